/*
 * Holds one download: its title, episode, file location and size, time, image and video URLs, and
 * status. Only the id, file path, size and status can change after construction, so a record can
 * be filled in as its file is written.
 */
package unnamed;

/** A downloaded or downloading episode. Status: 0 downloading, 1 done, 3 failed. */
public class DownloadRecord {

    /**
     * Not set by the constructor, so it stays 0 until setId is called.
     */
    private long id;
    private final String title;
    private final String episode;
    /**
     * The file path and size are not final and are updated through their setters after the record
     * is built.
     */
    private String filePath;
    private long fileSize;
    private final long time;
    private final String imageUrl;
    private final String videoUrl;
    /**
     * Stored exactly as passed to the constructor or setDownloadStatus; no value is checked
     * against the status codes.
     */
    private int downloadStatus;

    public DownloadRecord(String title, String episode, String filePath, long fileSize, long time, String imageUrl, String videoUrl, int downloadStatus) {
        this.title = title;
        this.episode = episode;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.time = time;
        this.imageUrl = imageUrl;
        this.videoUrl = videoUrl;
        this.downloadStatus = downloadStatus;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getEpisode() {
        return episode;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getTime() {
        return time;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
