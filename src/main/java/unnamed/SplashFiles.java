/*
 * Returns the file for a splash id inside the app's files/splash folder, and creates the folder if
 * it is missing.
 */
package unnamed;

import com.rensanix.android.tv.App;

import java.io.File;

public class SplashFiles {

    public static File getFile(int id) {
        File dir = new File(App.get().getFilesDir(), "splash");
        dir.mkdirs();
        return new File(dir, String.valueOf(id));
    }
}
