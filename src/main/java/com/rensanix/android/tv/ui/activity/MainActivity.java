/*
 * Runs the main screen. Startup shows a splash (a stored video or image, or the bundled drawable),
 * loads remote site settings through HawkAdm and, once they succeed, loads app config, the source
 * list and a server-supplied navigation entry, while the splash is dismissed five seconds later.
 * The bottom navigation swaps five fragments through FragmentStateManager by index, opens the live
 * screen, or opens a web page for the custom entry. Incoming intents (shared text, viewed URIs,
 * m3u files) and pushed ServerEvents are routed to the video, collect or live screens, the intent
 * of the launch only after the site list has loaded. When the site config enables auto
 * registration and nobody is logged in, a bounded login-register-retry loop runs.
 */
package com.rensanix.android.tv.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

import com.bumptech.glide.Glide;
import com.rensanix.android.tv.App;
import com.rensanix.android.tv.R;
import com.rensanix.android.tv.Updater;
import com.rensanix.android.tv.databinding.ActivityMainBinding;
import com.rensanix.android.tv.db.AppDatabase;
import com.rensanix.android.tv.impl.Callback;
import com.rensanix.android.tv.lvdou.AdSdkUtils;
import com.rensanix.android.tv.lvdou.AdmUtils;
import com.rensanix.android.tv.lvdou.HawkAdm;
import com.rensanix.android.tv.lvdou.HawkCustom;
import com.rensanix.android.tv.lvdou.HawkUser;
import com.rensanix.android.tv.lvdou.Utils;
import com.rensanix.android.tv.lvdou.bean.AdmUser;
import com.rensanix.android.tv.lvdou.dialog.BoxDialog;
import com.rensanix.android.tv.lvdou.dialog.NoticeDialog;
import com.rensanix.android.tv.lvdou.impl.AdmCallback;
import com.rensanix.android.tv.receiver.ShortcutReceiver;
import com.rensanix.android.tv.ui.base.BaseActivity;
import com.rensanix.android.tv.ui.custom.FragmentStateManager;
import com.rensanix.android.tv.ui.fragment.HomeFragment;
import com.rensanix.android.tv.ui.fragment.RankingFragment;
import com.rensanix.android.tv.ui.fragment.SettingCustomFragment;
import com.rensanix.android.tv.ui.fragment.SettingFragment;
import com.rensanix.android.tv.ui.fragment.SettingPlayerFragment;
import com.google.android.material.navigation.NavigationBarView;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.FileUtils;
import unnamed.MediaManager;
import unnamed.NotificationHelper;
import unnamed.PluginHost;
import unnamed.RefreshEvent;
import unnamed.ResourceManager;
import unnamed.ServerEvent;
import unnamed.ServiceManager;
import unnamed.SiteInfo;
import unnamed.SourceManager;
import unnamed.SplashFiles;
import unnamed.StateReset;
import unnamed.UriUtils;
import unnamed.UserStats;
import unnamed.VpnGuard;

/**
 * Implements the navigation listener so bottom-bar selections arrive in onNavigationItemSelected,
 * whose return value decides whether the tapped item becomes selected.
 */
public class MainActivity extends BaseActivity implements NavigationBarView.OnItemSelectedListener {
    /**
     * Budget for login attempts: startAutoLoginFlow passes 3, and each failed attempt hands 2,
     * then 1, then 0 to registerThenRetry, which stops at 0, so at most three login calls and two
     * register calls are made.
     */
    private static final int AUTO_LOGIN_MAX_RETRY = 3;
    /**
     * Wait between a register call's outcome and the next login attempt.
     */
    private static final long AUTO_LOGIN_RETRY_DELAY_MS = 2000L;

    private ActivityMainBinding mBinding;
    private FragmentStateManager mManager;
    /**
     * True only during the five-second window after the first back press on the root screen; a
     * second press inside it finishes the activity.
     */
    private boolean confirm;
    /**
     * Custom navigation label and target; the item is shown only when both are non-empty, and
     * every outcome of loadCustomNavConfig rewrites them inside an App.post callback.
     */
    private String customNavTitle = "";
    private String customNavUrl = "";
    /**
     * Stops a second auto-login loop from starting while one is pending; every terminal branch
     * resets it through finishAutoLoginFlow.
     */
    private boolean autoLoginInProgress = false;

    /**
     * SUCCESS ends the loop and refreshes the user, DEVICE_LIMIT ends it without further tries,
     * and RETRY triggers a register call followed by another attempt.
     */
    public enum AutoLoginResult {
        SUCCESS,
        DEVICE_LIMIT,
        RETRY
    }

    /**
     * Chooses splash content in three cases: a missing or empty file shows the bundled drawable, a
     * file recognised as video plays looped in the VideoView, and anything else is loaded as an
     * image with the bundled drawable as placeholder and error image. Any exception falls back to
     * the bundled image. A splash ad is then posted one second later; the early return for a
     * missing ImageView skips that ad too.
     */
    private void LoadImage() {
        try {
            File path = SplashFiles.getFile(8888);
            // The container is made visible before any checks, so even the early return leaves the
            // splash on screen.
            mBinding.splash.setVisibility(View.VISIBLE);
            ImageView splashImage = mBinding.splash.findViewById(R.id.splash_image);
            VideoView splashVideo = mBinding.splash.findViewById(R.id.splash_video);

            if (splashImage == null) {
                // 控件未初始化，直接return
                return;
            }

            // A zero-length file counts as absent, so a truncated download never reaches the
            // decoders.
            if (!path.exists() || path.length() < 1) {
                hideSystemUIForSplash(); // 使用专门的启动页隐藏方式
                splashImage.setVisibility(View.VISIBLE);
                if (splashVideo != null) splashVideo.setVisibility(View.GONE);
                Glide.with(this).load(R.drawable.ic_app_splash).into(splashImage);
            } else {
                // Lower-casing lets isVideoFile match extensions such as ".MP4" with lower-case
                // literals.
                String fileName = path.getName().toLowerCase();
                boolean isVideo = isVideoFile(path, fileName);

                if (isVideo && splashVideo != null) {
                    // 使用专门的启动页隐藏方式
                    hideSystemUIForSplash();
                    splashImage.setVisibility(View.GONE);
                    splashVideo.setVisibility(View.VISIBLE);

                    try {
                        // Returning true from the error listener marks the error as handled, so
                        // the VideoView goes no further with it; the UI swap is posted to the main
                        // thread and uses hideSystemUI, which leaves the navigation bar visible.
                        splashVideo.requestFocus();
                        String videoPath = path.getAbsolutePath();
                        // 添加错误监听，防止黑屏
                        splashVideo.setOnErrorListener((mp, what, extra) -> {
                            runOnUiThread(() -> {
                                // 确保正确停止并释放视频资源
                                if (splashVideo.isPlaying()) {
                                    splashVideo.stopPlayback();
                                }
                                splashVideo.setVisibility(View.GONE);
                                splashImage.setVisibility(View.VISIBLE);
                                hideSystemUI();
                                Glide.with(this).load(R.drawable.ic_app_splash).into(splashImage);
                            });
                            return true; // 已处理，不再触发系统错误对话框
                        });

                        // Both listeners are registered before setVideoPath, so the asynchronous
                        // prepare cannot complete before they are in place.
                        splashVideo.setOnPreparedListener(mp -> {
                            try {
                                // 设置循环播放
                                mp.setLooping(true);
                                // 按站点配置决定启动视频是否有声，默认静音
                                float volume = 0f;
                                try {
                                    if (HawkAdm.getSiteConfig() != null && HawkAdm.getSiteConfig().getApp_config() != null
                                            && "1".equals(HawkAdm.getSiteConfig().getApp_config().getSplashsound())) {
                                        volume = 1f;
                                    }
                                } catch (Exception e) {
                                }

                                mp.setVolume(volume, volume);

                                // 设置视频缩放模式
                                adjustVideoScale(splashVideo, mp);
                            } catch (Exception e) {
                            }

                            // Playback starts in its own try, so a failure while scaling or
                            // setting volume still lets the video run.
                            try {
                                splashVideo.start();
                            } catch (Exception e) {
                            }
                        });

                        // 设置视频路径
                        splashVideo.setVideoPath(videoPath);

                    } catch (Exception e) {
                        // 确保正确释放视频资源
                        if (splashVideo.isPlaying()) {
                            splashVideo.stopPlayback();
                        }
                        splashVideo.setVisibility(View.GONE);
                        splashImage.setVisibility(View.VISIBLE);
                        hideSystemUI();
                        // 如果视频播放失败，显示默认图片
                        Glide.with(this).load(R.drawable.ic_app_splash).into(splashImage);
                    }
                } else {
                    // 使用专门的启动页隐藏方式
                    hideSystemUIForSplash();
                    splashImage.setVisibility(View.VISIBLE);
                    if (splashVideo != null) splashVideo.setVisibility(View.GONE);
                    Glide.with(this).load(path)
                            .placeholder(R.drawable.ic_app_splash)
                            .error(R.drawable.ic_app_splash)
                            .into(splashImage);
                }
            }
        } catch (Exception e) {
            // Fallback for any failure above: the views are looked up again because the try
            // block's locals are out of scope here, and a failure in this fallback is swallowed so
            // startup continues.
            SplashFiles.getFile(9999).delete();
            try {
                ImageView splashImage = mBinding.splash.findViewById(R.id.splash_image);
                VideoView splashVideo = mBinding.splash.findViewById(R.id.splash_video);
                if (splashVideo != null) splashVideo.setVisibility(View.GONE);
                if (splashImage != null) {
                    splashImage.setVisibility(View.VISIBLE);
                    // 使用专门的启动页隐藏方式
                    hideSystemUIForSplash();
                    Glide.with(this).load(R.drawable.ic_app_splash).into(splashImage);
                }
            } catch (Exception ex) {
                // 忽略默认图片加载异常
            }
        }
        // The ad result callback is empty, so the ad outcome has no effect on when the splash is
        // dismissed; that is handled by getAdmConf.
        App.post(() -> new AdSdkUtils().splashAD(this, mBinding.splash, code -> {
        }), 1000);
    }

    /**
     * Decides by extension first and, failing that, by reading up to 12 header bytes and matching
     * fixed signatures at fixed offsets. Returns false when fewer than 4 bytes can be read, when
     * no signature matches, or when opening or reading throws. Playlist and transport-stream
     * extensions count as video even though their content is not inspected.
     */
    private boolean isVideoFile(File file, String fileName) {
        // 先根据文件扩展名初步判断
        boolean isVideoByExtension = fileName.endsWith(".mp4") || fileName.endsWith(".avi") || 
                                   fileName.endsWith(".mkv") || fileName.endsWith(".mov") ||
                                   fileName.endsWith(".flv") || fileName.endsWith(".webm") ||
                                   fileName.endsWith(".m3u8") || fileName.endsWith(".ts");
        
        if (isVideoByExtension) {
            return true;
        }
        
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // 初始化 byte 数组
            byte[] input = new byte[12];
            // A single read may return fewer than 12 bytes, so each check that looks past index 3
            // also tests the read count first.
            final int read = fileInputStream.read(input);
            
            // 需要首先检查是否至少读取到一些字节
            if (read < 4) return false; // 至少需要4个字节进行签名检查
            
            // 检查 MP4 (ftyp 在第 4-7 字节)
            if (read >= 8 && input[4] == (byte)0x66 && input[5] == (byte)0x74 && 
                input[6] == (byte)0x79 && input[7] == (byte)0x70) {
                return true;
            }
            
            // 检查 AVI (RIFF 在前4字节, AVI 在第 8-10 字节; WebP 也以 RIFF 开头)
            if (input[0] == (byte)0x52 && input[1] == (byte)0x49 && 
                input[2] == (byte)0x46 && input[3] == (byte)0x46 &&
                read >= 11 && input[8] == (byte)0x41 && input[9] == (byte)0x56 && input[10] == (byte)0x49) {
                return true;
            }
            
            // 检查 FLV (FLV 在前3字节)
            if (input[0] == (byte)0x46 && input[1] == (byte)0x4C && input[2] == (byte)0x56) {
                return true;
            }
            
            // 检查 MKV (EBML 在开头)
            if ((input[0] & 0xFF) == 0x1A && (input[1] & 0xFF) == 0x45 && (input[2] & 0xFF) == 0xDF && (input[3] & 0xFF) == 0xA3) {
                return true;
            }
        } catch (Exception e) {
            // 文件读取出错，返回false
        } finally {
            // Closing in finally releases the stream on every return path, including the early
            // returns from inside the try.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    // 忽略关闭异常
                }
            }
        }
        
        return false;
    }

    /**
     * Scales the VideoView to cover the whole screen, cropping overflow. Example: a 1920x1080
     * video (ratio 1.778) on a 1080x2400 screen (ratio 0.45) takes the height branch, giving 2448
     * tall and 4352 wide, centred so the sides are cut. A 1080x1920 video on a 1920x1080 screen
     * takes the width branch: 1958 wide and 3481 tall.
     */
    private void adjustVideoScale(VideoView videoView, MediaPlayer mediaPlayer) {
        try {
            // 获取视频实际尺寸
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();

            // 获取屏幕真实尺寸（包括底部虚拟按键区域）
            android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
            // Real metrics include the system bar areas, which the splash hides, so the video also
            // covers the space under them.
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            // Float division by a zero height would yield infinity instead of throwing, so unknown
            // sizes leave the layout untouched.
            if (videoWidth <= 0 || videoHeight <= 0 || screenWidth <= 0 || screenHeight <= 0) {
                return;
            }

            float videoRatio = (float) videoWidth / videoHeight;
            float screenRatio = (float) screenWidth / screenHeight;

            // 稍微放大2%，确保没有黑边
            float scaleFactor = 1.02f;
            int newWidth, newHeight;

            // 完全填满屏幕（可能会裁剪）
            if (videoRatio > screenRatio) {
                // 视频比屏幕更宽，按高度填满
                newWidth = (int) (videoRatio * screenHeight * scaleFactor);
                newHeight = (int) (screenHeight * scaleFactor);
            } else {
                // 视频比屏幕更窄，按宽度填满
                newWidth = (int) (screenWidth * scaleFactor);
                newHeight = (int) (screenWidth / videoRatio * scaleFactor);
            }

            // 获取VideoView的LayoutParams并设置尺寸
            android.widget.FrameLayout.LayoutParams layoutParams =
                (android.widget.FrameLayout.LayoutParams) videoView.getLayoutParams();

            layoutParams.width = newWidth;
            layoutParams.height = newHeight;
            layoutParams.gravity = android.view.Gravity.CENTER;

            videoView.setLayoutParams(layoutParams);

        } catch (Exception e) {
        }
    }

    /**
     * Tolerates a missing binding, container or VideoView, and calls stopPlayback only while
     * playing, so it is harmless when the splash showed an image.
     */
    private void stopSplashVideo() {
        try {
            if (mBinding != null && mBinding.splash != null) {
                VideoView splashVideo = mBinding.splash.findViewById(R.id.splash_video);
                if (splashVideo != null) {
                    // 确保正确停止视频播放
                    if (splashVideo.isPlaying()) {
                        splashVideo.stopPlayback();
                    }
                    splashVideo.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the splash, then loads site settings. On success the splash is dismissed after 5000
     * ms, while app config, sources and custom navigation start loading at once, so they overlap
     * the splash. On error a dialog offers retry, which reruns this whole method including
     * LoadImage, or close, which finishes the activity. Progress messages go into the speed label.
     */
    private void getAdmConf() {
        try {
            LoadImage();
            mBinding.speed.setText("正在选择线路");
            HawkAdm.get().load(new AdmCallback() {
                @Override
                public void success() {
                    try {
                        App.post(() -> {
                            try {
                                // The visibility check lets the delayed dismissal and the notice
                                // dialog run only if the splash is still showing when the post
                                // fires.
                                if (mBinding != null && mBinding.splash != null && isVisible(mBinding.splash)) {
                                    // 确保正确释放视频资源
                                    stopSplashVideo();

                                    mBinding.splash.setVisibility(View.GONE);
                                    showSystemUI(); // 恢复系统UI
                                    if (mBinding.home != null) {
                                        // showSystemUI keeps the full-screen layout flag, so
                                        // fitting system windows pads the home view out from under
                                        // the status bar.
                                        mBinding.home.setFitsSystemWindows(true);
                                    }
                                    NoticeDialog.get().start(getActivity());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, 5000);
                        // These run immediately inside success, not inside the delayed post, so
                        // they do not wait the five seconds.
                        getAppConfig();
                        initConfig();
                        infoList();
                        loadCustomNavConfig();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String msg) {
                    try {
                        if (mBinding != null && mBinding.speed != null) {
                            mBinding.speed.setText(msg);
                        }
                        BoxDialog.create(getActivity(), new BoxDialog.Callback() {
                            @Override
                            public void retry() {
                                // Both stored entries are removed before the full startup sequence
                                // runs again.
                                Hawk.delete("adm_url");
                                Hawk.delete("app_urls");
                                getAdmConf();
                            }

                            @Override
                            public void close() {
                                finish();
                            }
                        }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void message(String msg) {
                    if (mBinding != null && mBinding.speed != null) {
                        mBinding.speed.setText(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // 如果启动失败，确保页面正常显示
            App.post(() -> {
                try {
                    if (mBinding != null && mBinding.splash != null) {
                        // 确保正确释放视频资源
                        stopSplashVideo();

                        mBinding.splash.setVisibility(View.GONE);
                        hideSystemUI();
                    }
                    // 显示错误提示
                    NotificationHelper.show("初始化失败，请重启应用");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }, 2000);
        }
    }

    /**
     * Auto login is enabled only when the site config and its app_config exist and auto_register
     * equals "1"; a missing config disables it.
     */
    private void setAppConfig() {
        index(HawkAdm.getSiteConfig() != null && HawkAdm.getSiteConfig().getApp_config() != null && "1".equals(HawkAdm.getSiteConfig().getApp_config().getAuto_register()));
    }

    /**
     * Loads the custom config first when none is stored. Only a successful load reaches
     * setAppConfig, since this Callback overrides success alone.
     */
    private void getAppConfig() {
        if (!HawkCustom.get().hasConfig()) {
            HawkCustom.get().load(new Callback() {
                @Override
                public void success() {
                    setAppConfig();
                }
            });
        } else {
            setAppConfig();
        }
    }

    /**
     * A logged-in user is refreshed from the server: a response with code 1 and data is saved,
     * anything else saves null. A logged-out user enters auto login only when checkAppConfig is
     * true.
     */
    private void index(boolean checkAppConfig) {
        if (HawkUser.checkLogin()) {
            new AdmUtils().index(new Callback() {
                @Override
                public void success(String msg) {
                    AdmUser admUser = AdmUser.objectFromData(msg);
                    if (admUser != null && admUser.getCode() == 1 && admUser.getData() != null) {
                        HawkUser.saveUser(admUser);
                    } else {
                        HawkUser.saveUser(null);
                    }
                }
            });
        } else if (checkAppConfig) {
            startAutoLoginFlow();
        }
    }

    /**
     * Two guards: a loop already running, or a user already logged in, means nothing starts.
     */
    private void startAutoLoginFlow() {
        if (autoLoginInProgress) {
            return;
        }
        if (HawkUser.checkLogin()) {
            return;
        }
        autoLoginInProgress = true;
        attemptAutoLogin(new AdmUtils(), AUTO_LOGIN_MAX_RETRY);
    }

    /**
     * Each attempt first checks whether a login happened meanwhile, then stops when the budget is
     * spent. A response classed as RETRY and a transport error both go to registerThenRetry with
     * one fewer try.
     */
    private void attemptAutoLogin(final AdmUtils admUtils, final int remainingRetries) {
        if (HawkUser.checkLogin()) {
            finishAutoLoginFlow();
            return;
        }

        if (remainingRetries <= 0) {
            finishAutoLoginFlow();
            return;
        }

        admUtils.autoLogon(new Callback() {
            @Override
            public void success(String msg) {
                AutoLoginResult result = handleAutoLoginResponse(msg);
                if (result == AutoLoginResult.SUCCESS) {
                    finishAutoLoginFlow();
                    // Passing false refreshes the saved user without letting index start another
                    // auto-login loop.
                    App.post(() -> MainActivity.this.index(false));
                } else if (result == AutoLoginResult.DEVICE_LIMIT) {
                    finishAutoLoginFlow();
                } else {
                    registerThenRetry(admUtils, remainingRetries - 1);
                }
            }

            @Override
            public void error(String msg) {
                registerThenRetry(admUtils, remainingRetries - 1);
            }
        }, true);
    }

    /**
     * Calls autoLogon with false, ignores what comes back, and schedules the next attempt either
     * way. The count passed in has already been decremented by the caller, so it is not reduced
     * again here.
     */
    private void registerThenRetry(final AdmUtils admUtils, final int remainingRetries) {
        if (remainingRetries <= 0) {
            finishAutoLoginFlow();
            return;
        }

        admUtils.autoLogon(new Callback() {
            @Override
            public void success(String msg) {
                scheduleAutoLoginRetry(admUtils, remainingRetries);
            }

            @Override
            public void error(String msg) {
                scheduleAutoLoginRetry(admUtils, remainingRetries);
            }
        }, false);
    }

    private void scheduleAutoLoginRetry(final AdmUtils admUtils, final int remainingRetries) {
        App.post(() -> attemptAutoLogin(admUtils, remainingRetries), AUTO_LOGIN_RETRY_DELAY_MS);
    }

    private void finishAutoLoginFlow() {
        autoLoginInProgress = false;
    }

    /**
     * Success needs valid user data, which is then saved and recorded. A parse failure or any
     * other response counts as RETRY unless the message carries the device-limit phrase.
     */
    private AutoLoginResult handleAutoLoginResponse(String msg) {
        try {
            AdmUser admUser = AdmUser.objectFromData(msg);
            if (isValidUserData(admUser)) {
                HawkUser.saveUser(admUser);
                trackAutoRegister(admUser);
                return AutoLoginResult.SUCCESS;
            }
            if (isDeviceLimitError(admUser)) {
                return AutoLoginResult.DEVICE_LIMIT;
            }
        } catch (Exception parseError) {
        }
        return AutoLoginResult.RETRY;
    }

    /**
     * A code-1 response whose user info or token is missing is not accepted and ends up as RETRY.
     */
    private boolean isValidUserData(AdmUser admUser) {
        return admUser != null
                && admUser.getCode() == 1
                && admUser.getData() != null
                && admUser.getData().getUserinfo() != null
                && admUser.getData().getUserinfo().getToken() != null;
    }

    /**
     * Matched by substring of the server's message text, so a reworded message falls through to
     * RETRY.
     */
    private boolean isDeviceLimitError(AdmUser admUser) {
        return admUser != null
                && admUser.getMsg() != null
                && admUser.getMsg().contains("设备登陆数量超过上限");
    }

    /**
     * Stats failures are swallowed, so they can never change the login result.
     */
    private void trackAutoRegister(AdmUser admUser) {
        try {
            String userId = String.valueOf(admUser.getData().getUserinfo().getId());
            UserStats.recordRegistration(this, userId, "auto_mobile");
        } catch (Exception statsError) {
        }
    }

    /**
     * The flag resets itself after 5000 ms, so the exit needs two back presses within five
     * seconds.
     */
    private void setConfirm() {
        confirm = true;
        NotificationHelper.showToast(R.string.app_exit);
        App.post(() -> confirm = false, 5000);
    }

    /**
     * Index map: 0 Home, 1 Ranking, 2 Setting, 3 SettingPlayer, 4 SettingCustom; any other index
     * yields null. The initial switch to Home is skipped when the activity is recreated from saved
     * state.
     */
    private void initFragment(Bundle savedInstanceState) {
        mManager = new FragmentStateManager(mBinding.container, getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int index) {
                if (index == 0) return HomeFragment.newInstance();
                if (index == 1) return new RankingFragment();
                if (index == 2) return SettingFragment.newInstance();
                if (index == 3) return SettingPlayerFragment.newInstance();
                if (index == 4) return SettingCustomFragment.newInstance();
                return null;
            }
        };
        if (savedInstanceState == null) mManager.change(0);
    }

    /**
     * Order matters: services and the plugin registry are prepared before sites load, and the site
     * result goes to getCallback, which only then processes the launch intent.
     */
    private void initConfig() {
        ServiceManager.get().init();
        PluginHost.get().getRegistry().refresh();
        SourceManager.get().getRepository().loadSites(getCallback(), true);
    }

    /**
     * Before switching sites, the process ends if a VPN or proxy is detected or if the check
     * itself throws. Otherwise the site is selected and, on success, the video opens and refresh
     * listeners are notified; on error only a message is shown.
     */
    private void loadConfig(SiteInfo siteInfo, String keys, String vodId, String vodName, String picUrl) {
        // VPN检测
        try {
            if (VpnGuard.isVpnConnected(this)) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                return;
            }
            if (VpnGuard.isProxyActive(this)) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                return;
            }
        } catch (Exception vpnCheckException) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
            return;
        }

        SourceManager.selectSite(siteInfo, new Callback() {
            @Override
            public void success() {
                VideoActivity.start(getActivity(), keys, vodId, vodName, picUrl);
                RefreshEvent.clear();
                RefreshEvent.notifyChanged();
            }

            @Override
            public void error(String msg) {
                NotificationHelper.show(msg);
            }
        });
    }

    /**
     * Routes intents: shared text is pushed as a video; a plain-text or ".m3u" view URI loads
     * live. Other view URIs read id, cid, keys, name and pics. Example: cid=5&name=X opens the
     * video directly when site 5 is current, and switches sites first when it is not. A missing
     * name or cid pushes the whole URI string instead.
     */
    private void checkAction(Intent intent) {
        // VPN检测 - 在检查Intent之前先检测VPN状态
        VpnGuard.checkAndTerminateIfVpnActive(this);

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            VideoActivity.push(this, intent.getStringExtra(Intent.EXTRA_TEXT));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            if ("text/plain".equals(intent.getType()) || UriUtils.getPath(intent.getData()).endsWith(".m3u")) {
                // The resolved file path is prefixed with "file:/" to build the live source URL.
                loadLive("file:/" + FileUtils.getPath(this, intent.getData()));
            } else {
                Uri uri = intent.getData();
                String flag = uri.getQueryParameter("id");
                String cid = uri.getQueryParameter("cid");
                String keys = uri.getQueryParameter("keys");
                String vodName = uri.getQueryParameter("name");
                String picUrl = uri.getQueryParameter("pics");
                if (TextUtils.isEmpty(vodName) || TextUtils.isEmpty(cid)) {
                    VideoActivity.push(this, intent.getData().toString());
                } else {
                    SiteInfo result = null;
                    try {
                        result = SiteInfo.findById(Integer.parseInt(cid));
                    } catch (NumberFormatException ignored) {
                    }
                    // An unknown or non-numeric cid falls back to CollectActivity with the name. A
                    // cid that differs from the current site switches sites first.
                    if (result == null) {
                        CollectActivity.start(getActivity(), vodName);
                    } else if (Integer.parseInt(cid) != SourceManager.getCurrentId()) {
                        loadConfig(result, keys, flag, vodName, picUrl);
                    } else {
                        VideoActivity.start(getActivity(), keys, flag, vodName, picUrl);
                    }
                }
            }
        }
    }

    /**
     * On success the live screen opens; a failed load has no handler here, so nothing is shown.
     */
    private void loadLive(String url) {
        PluginHost.loadLive(SiteInfo.fromUrl(url, 1), new Callback() {
            @Override
            public void success() {
                openLive();
            }
        });
    }

    /**
     * Returning false makes the navigation bar leave live unselected, so the current tab stays
     * highlighted after the live screen opens.
     */
    private boolean openLive() {
        LiveActivity.start(this);
        return false;
    }

    /**
     * Requests a pinned home-screen shortcut to the live screen, with ShortcutReceiver notified
     * through an immutable broadcast PendingIntent. Returning true consumes the long press.
     */
    private boolean addShortcut(View v) {
        ShortcutManagerCompat.requestPinShortcut(MainActivity.this, new ShortcutInfoCompat.Builder(MainActivity.this, getString(R.string.nav_live)).setIcon(IconCompat.createWithResource(MainActivity.this, R.mipmap.ic_launcher)).setIntent(new Intent(Intent.ACTION_VIEW, null, MainActivity.this, LiveActivity.class)).setShortLabel(getString(R.string.nav_live)).build(), PendingIntent.getBroadcast(MainActivity.this, 0, new Intent(MainActivity.this, ShortcutReceiver.class).setAction(ShortcutReceiver.ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        return true;
    }

    /**
     * On success the activity's own intent is routed only now, because deep links need the site
     * list. On error, refresh state is cleared and reset before the message is shown.
     */
    private Callback getCallback() {
        return new Callback() {
            @Override
            public void success() {
                checkAction(getIntent());
                RefreshEvent.clear();
                RefreshEvent.notifyChanged();
            }

            @Override
            public void error(String msg) {
                RefreshEvent.clear();
                StateReset.reset();
                NotificationHelper.show(msg);
            }
        };
    }

    /**
     * 加载自定义导航配置
     */
    private void loadCustomNavConfig() {
        // Fetches custom navigation on a background thread and applies the result through
        // App.post. Only the first entry of a code-1 response is used; an empty list, a non-1
        // code, an HTTP failure or any exception clears both fields. Every path ends in
        // setNavigation.
        App.execute(() -> {
            try {
                String apiUrl = "api/advertisement/list?position=mobile_custom_nav";
                String fullUrl = Utils.getApi(apiUrl);

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(fullUrl)
                        .build();

                Response response = client.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    String jsonData = response.body().string();

                    JSONObject json = new JSONObject(jsonData);
                    int code = json.optInt("code");

                    if (code == 1) {
                        JSONArray data = json.optJSONArray("data");

                        App.post(() -> {
                            if (data != null && data.length() > 0) {
                                try {
                                    // Only the first entry counts; if reading it throws, the
                                    // fields and the menu keep their previous state.
                                    JSONObject firstItem = data.getJSONObject(0);
                                    customNavTitle = firstItem.optString("title", "");
                                    customNavUrl = firstItem.optString("url", "");

                                    // 配置加载完成后重新设置导航栏
                                    setNavigation();
                                } catch (Exception e) {
                                }
                            } else {
                                // 如果没有配置，清空自定义导航
                                customNavTitle = "";
                                customNavUrl = "";
                                // 重新设置导航栏
                                setNavigation();
                            }
                        });
                    } else {
                        App.post(() -> {
                            // API返回失败，清空自定义导航
                            customNavTitle = "";
                            customNavUrl = "";
                            // 重新设置导航栏
                            setNavigation();
                        });
                    }
                } else {
                    App.post(() -> {
                        // HTTP请求失败，清空自定义导航
                        customNavTitle = "";
                        customNavUrl = "";
                        // 重新设置导航栏
                        setNavigation();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                App.post(() -> {
                    // 发生异常，清空自定义导航
                    customNavTitle = "";
                    customNavUrl = "";
                    // 重新设置导航栏
                    setNavigation();
                });
            }
        });
    }

    /**
     * 设置导航栏
     */
    private void setNavigation() {
        // Re-applies every item's visibility from current state: live depends on plugin
        // availability, and custom_nav needs both a title and a URL.
        mBinding.navigation.getMenu().findItem(R.id.vod).setVisible(true);
        mBinding.navigation.getMenu().findItem(R.id.ranking).setVisible(true);
        mBinding.navigation.getMenu().findItem(R.id.setting).setVisible(true);
        mBinding.navigation.getMenu().findItem(R.id.live).setVisible(PluginHost.isLiveAvailable());

        // 设置自定义导航
        boolean hasCustomNav = !customNavTitle.isEmpty() && !customNavUrl.isEmpty();
        mBinding.navigation.getMenu().findItem(R.id.custom_nav).setVisible(hasCustomNav);
        if (hasCustomNav) {
            mBinding.navigation.getMenu().findItem(R.id.custom_nav).setTitle(customNavTitle);
        }
    }

    /**
     * 点击自定义导航
     */
    private void onCustomNavClick() {
        // Absolute http or https URLs open as they are; anything else is treated as relative and
        // resolved with Utils.getAdminUrl. An empty URL does nothing.
        if (!customNavUrl.isEmpty()) {
            if (customNavUrl.startsWith("http://") || customNavUrl.startsWith("https://")) {
                // 如果是完整的URL，直接打开
                WebActivity.start(this, customNavUrl);
            } else {
                // 如果是相对路径，拼接域名
                String fullUrl = Utils.getAdminUrl(customNavUrl);
                WebActivity.start(this, fullUrl);
            }
        }
    }

    public void infoList() {
    }

    /**
     * 隐藏状态栏，实现沉浸式体验
     */
    private void hideSystemUI() {
        // Hides only the status bar; the navigation bar stays visible, which is why the splash
        // uses hideSystemUIForSplash instead.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | // 隐藏状态栏
            View.SYSTEM_UI_FLAG_FULLSCREEN | // 隐藏状态栏
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | // 保持布局稳定
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // 粘性沉浸式
        );
    }

    /**
     * 启动页全屏模式：同时隐藏状态栏和底部导航栏
     * 适用于启动页视频/图片播放场景
     */
    private void hideSystemUIForSplash() {
        // Also hides the navigation bar, so the splash image or video covers the whole real screen
        // size that adjustVideoScale measures.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | // 隐藏导航栏
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | // 隐藏状态栏
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // 隐藏导航栏
            View.SYSTEM_UI_FLAG_FULLSCREEN | // 隐藏状态栏
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | // 保持布局稳定
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // 粘性沉浸式
        );
    }

    /**
     * 显示系统UI，恢复正常显示
     */
    private void showSystemUI() {
        // setSystemUiVisibility replaces every flag at once, so this call clears both hide flags
        // and keeps content laid out beneath the status bar.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | // 保持布局稳定性
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 内容延伸到状态栏下方
        );
    }


    @Override
    public ViewBinding getBinding() {
        // The field is assigned while the binding is returned, so mBinding is set only once this
        // method has run.
        return mBinding = ActivityMainBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Fragments are created before getAdmConf because navigation and back handling use
        // mManager. Any failure is reported in the speed label instead of crashing.
        try {
            Utils.ensureDeviceIdConsistency();
            Updater.get().release().start(this);
            initFragment(savedInstanceState);
            MediaManager.get().init();
            getAdmConf();
        } catch (Exception e) {
            e.printStackTrace();
            // 如果初始化失败，确保页面正常显示
            mBinding.speed.setText("初始化失败，请重启应用");
        }
    }

    @Override
    public void initEvent() {
        mBinding.navigation.setOnItemSelectedListener(this);
        // A long press on the live tab offers a pinned shortcut instead of opening live.
        mBinding.navigation.findViewById(R.id.live).setOnLongClickListener(this::addShortcut);
    }

    @Override
    public void onBackPress() {
        // Checked in order: a hidden vod item restores the navigation; the player and custom
        // settings pages return to settings; settings and ranking return to vod; on root, the
        // first press arms confirm and the second finishes.
        if (!mBinding.navigation.getMenu().findItem(R.id.vod).isVisible()) setNavigation();
        else if (mManager.isVisible(4)) mManager.change(2);
        else if (mManager.isVisible(3)) mManager.change(2);
        else if (mManager.isVisible(2)) mBinding.navigation.setSelectedItemId(R.id.vod);
        else if (mManager.isVisible(1)) mBinding.navigation.setSelectedItemId(R.id.vod);
        else if (mManager.canBack(0)) {
            if (!confirm) setConfirm();
            else finish();
        }
    }

    public void change(int index) {
        mManager.change(index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The VPN check runs right after super.onCreate, before the window flags are set; any
        // exception in this block is printed and swallowed.
        try {
            super.onCreate(savedInstanceState);
            // 在创建主界面时检测VPN状态
            VpnGuard.checkAndTerminateIfVpnActive(this);
            // 隐藏系统UI，实现沉浸式启动页
            hideSystemUI();

            // 友盟统计 - 记录APP联网首页启动
            try {
                UserStats.checkHomePageLaunch(this);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent is routed immediately, without waiting for the site-load callback that
        // handles the launch intent.
        checkAction(intent);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Notifies refresh listeners so they can respond to configuration changes such as
        // rotation.
        RefreshEvent.notifyChanged();
    }

    @Override
    public void onDestroy() {
        // Releases the managers started in initView and initConfig and closes the database.
        super.onDestroy();
        ServiceManager.get().release();
        PluginHost.get().release();
        SourceManager.get().release();
        AppDatabase.close();
        ResourceManager.get().clear();
        MediaManager.get().release();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Reselecting the current item returns false, so there is no animation and no fragment
        // change.
        if (mBinding.navigation.getSelectedItemId() == item.getItemId()) return false;

        // 找到点击的导航项视图
        View navItem = mBinding.navigation.findViewById(item.getItemId());
        if (navItem != null) {
            // 添加点击动画
            android.view.animation.Animation clickAnim = android.view.animation.AnimationUtils.loadAnimation(MainActivity.this, R.anim.nav_item_click);
            navItem.startAnimation(clickAnim);

            // 添加颜色渐变动画
            startColorGradientAnimation(navItem);
        }

        // Returns whatever mManager.change reports, so a failed switch leaves the item unselected;
        // live and custom_nav return false and keep the previous selection.
        if (item.getItemId() == R.id.vod) {
            return mManager.change(0);
        } else if (item.getItemId() == R.id.ranking) {
            return mManager.change(1);
        } else if (item.getItemId() == R.id.setting) {
            return mManager.change(2);
        } else if (item.getItemId() == R.id.live) {
            return openLive();
        } else if (item.getItemId() == R.id.custom_nav) {
            onCustomNavClick();
        }
        return false;
    }

    @Override
    public void onRefreshEvent(RefreshEvent event) {
        super.onRefreshEvent(event);
        // Only CONFIG refreshes rebuild the menu visibility.
        if (event.getType().equals(RefreshEvent.RefreshEventType.CONFIG)) setNavigation();
    }

    @Override
    public boolean handleBack() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(ServerEvent event) {
        // EventBus delivers this on the main thread; only PUSH events are handled, and their data
        // is pushed as a video.
        if (event.getType() != ServerEvent.ServerEventType.PUSH) return;
        VideoActivity.push(this, event.getData());
    }

    /** 找到 NavigationBarView 中的图标 ImageView（兼容不同层级结构） */
    private ImageView findIconView(View navItem) {
        // Depth-first search that returns the first ImageView found, or null when the subtree has
        // none.
        if (navItem instanceof ImageView) return (ImageView) navItem;
        if (navItem instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) navItem;
            for (int i = 0; i < vg.getChildCount(); i++) {
                ImageView iv = findIconView(vg.getChildAt(i));
                if (iv != null) return iv;
            }
        }
        return null;
    }

    /** 为导航项图标播放颜色渐变动画 */
    private void startColorGradientAnimation(View navItem) {
        // Tints the icon through three colour segments over 2000 ms, split at 0.33 and 0.66.
        // Example: at fraction 0.5, t = (0.5 - 0.33) × 3 = 0.51, about halfway from colors[1] to
        // colors[2]. When the animation ends, the tint is removed and a relayout of the bar is
        // posted.
        ImageView icon = findIconView(navItem);
        if (icon == null) return;
        // 颜色过渡流程（绿 -> 黄 -> 红 -> 灰）
        final int[] colors = new int[]{ 0xFF1E9600, 0xFFFFF200, 0xFFCC3333, 0xFF999999 };

        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(2000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float p = animation.getAnimatedFraction();
                int color;
                if (p <= 0.33f) {
                    float t = p * 3f;
                    color = (Integer) new ArgbEvaluator().evaluate(t, colors[0], colors[1]);
                } else if (p <= 0.66f) {
                    float t = (p - 0.33f) * 3f;
                    color = (Integer) new ArgbEvaluator().evaluate(t, colors[1], colors[2]);
                } else {
                    float t = (p - 0.66f) * 3f;
                    color = (Integer) new ArgbEvaluator().evaluate(t, colors[2], colors[3]);
                }
                icon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                icon.clearColorFilter();
                // 刷新底部导航栏布局
                mBinding.navigation.post(new Runnable() {
                    @Override
                    public void run() {
                        mBinding.navigation.requestLayout();
                    }
                });
            }
        });
        anim.start();
    }

}
