/*
 * Acts as the process-wide application object. It keeps a static handle to itself, a shared thread
 * pool, a main-thread handler and a Gson instance, and it records which activity is in the
 * foreground. Startup runs in a fixed order: attachBaseContext loads two native libraries, and
 * onCreate compares the installed version with the one stored in preferences and clears caches on
 * a change. onCreate then chains a crash filter, calls native startup and checks, sets up
 * libraries in initFramework and registers activity callbacks. Static getters read identifiers
 * from native code and fall back to built-in defaults when the native call fails.
 */
package com.rensanix.android.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebStorage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.HandlerCompat;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.rensanix.android.tv.lvdou.Utils;
import com.rensanix.android.tv.ui.activity.CrashActivity;
import com.github.catvod.Init;
import com.github.catvod.bean.Doh;
import com.github.catvod.net.OkHttp;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.ServerEvent;
import unnamed.NetConfig;
import unnamed.UserStats;
import unnamed.PluginHost;
import unnamed.NotificationHelper;
import unnamed.ConfigInitializer;
import unnamed.ResourceLoader;

/**
 * Static helpers such as get(), post() and execute() read instance, so they need this object to
 * exist. It is set in the constructor, before attachBaseContext and onCreate run.
 */
public class App extends Application {

    public static App instance;
    /**
     * Written only by the lifecycle callbacks registered in onCreate. It is null between an
     * activity's pause, stop or destroy and the next activity's create, start or resume.
     */
    public Activity currentActivity;
    /**
     * While true, getPackageManager and getPackageName answer from the PluginHost plugin instead
     * of the base context. It stays false until setPluginMode is called.
     */
    public boolean pluginMode;
    /**
     * Ten worker threads shared by every caller of execute(). Tasks beyond ten wait in the pool's
     * unbounded queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(10);
    /**
     * Built with HandlerCompat.createAsync, so its messages are asynchronous and are not held back
     * by synchronization barriers on the main looper.
     */
    public final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    public final Gson gson = new Gson();

    public App() {
        instance = this;
    }

    public static Activity activity() {
        return get().currentActivity;
    }

    public final void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public static void execute(Runnable runnable) {
        get().executor.execute(runnable);
    }

    public static App get() {
        return instance;
    }

    /**
     * Each native getter below follows one pattern. On UnsatisfiedLinkError, which means the
     * library did not load, or on any Exception, it returns a fixed fallback. Here the fallback is
     * the empty JSON object "{}".
     */
    public static String getAppInfo() {
        try {
            return get().nativeGetAppInfo();
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception e) {
        }
        return "{}";
    }

    public static Gson gson() {
        return get().gson;
    }

    /**
     * Falls back to "10000" when the native call fails.
     */
    public static String getAppId() {
        try {
            return get().nativeGetStaticAppId();
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception e) {
        }
        return "10000";
    }

    public static String getAppMark() {
        try {
            return get().nativeGetStaticAppMark();
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception e) {
        }
        return "lvdou-box-ui-9";
    }

    /**
     * Both Umeng getters fall back to an empty string. An empty key makes initUmengSdk return
     * early.
     */
    public static String getUmengChannel() {
        try {
            return get().nativeGetUmengChannel();
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception e) {
        }
        return "";
    }

    public static String getUmengKey() {
        try {
            return get().nativeGetUmengKey();
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception e) {
        }
        return "";
    }

    public static void post(Runnable runnable) {
        get().mainHandler.post(runnable);
    }

    /**
     * Any pending copy of the same runnable is removed first, so repeated calls restart the delay
     * instead of queuing duplicates. A negative delay only cancels. Example: post(r, 500) then
     * post(r, -1) leaves r unscheduled.
     */
    public static void post(Runnable runnable, long delayMillis) {
        get().mainHandler.removeCallbacks(runnable);
        if (delayMillis >= 0) get().mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        get().mainHandler.removeCallbacks(runnable);
    }

    /**
     * With no arguments nothing is removed. Otherwise every pending post of each listed runnable
     * is dropped.
     */
    public static void removeAllCallbacks(Runnable... runnables) {
        for (Runnable r : runnables) {
            get().mainHandler.removeCallbacks(r);
        }
    }

    /**
     * Init.set gets the base context first, whether or not library loading succeeds. A library
     * that fails to load is ignored here. The failure appears later as UnsatisfiedLinkError from
     * the native methods.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Init.set(base);

        try {
            System.loadLibrary("security");
            System.loadLibrary("app_core");

        } catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * Decides from two stored keys whether caches must be cleared. With no stored code (-1) but
     * leftover data, the launch counts as an upgrade from a build that kept no record. A stored
     * code that differs from the installed one, e.g. 5 against 6, clears. Equal codes with
     * different names, e.g. "1.2" against "1.2.1", also clear. Otherwise nothing is cleared.
     */
    public final void checkVersionUpgrade() {
        System.out.println("========== 版本升级检查开始 ==========");
        try {
            SharedPreferences prefs = getSharedPreferences("app_version_prefs", MODE_PRIVATE);
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
            int currentVersionCode = packageInfo.versionCode;
            String currentVersionName = packageInfo.versionName;

            int lastVersionCode = prefs.getInt("last_version_code", -1);
            String lastVersionName = prefs.getString("last_version_name", "");

            String versionInfo = "当前版本: " + currentVersionName + " (" + currentVersionCode +
                               "), 上次版本: " + lastVersionName + " (" + lastVersionCode + ")";
            System.out.println("版本检查: " + versionInfo);

            boolean needClearCache = false;
            String clearReason = "";

            if (lastVersionCode == -1) {
                System.out.println("版本检查: 没有版本记录，检查是否有旧数据...");
                boolean legacyData = hasLegacyData();
                System.out.println("版本检查: 旧数据检查结果 = " + legacyData);
                if (legacyData) {
                    clearReason = "从老版本升级到 " + currentVersionName + "（老版本无版本记录）";
                    System.out.println("版本检查: 检测到从老版本升级，需要清理缓存");
                    needClearCache = true;
                } else {
                    System.out.println("版本检查: 首次安装，无需清理缓存");
                }
            } else if (currentVersionCode != lastVersionCode) {
                clearReason = "版本号从 " + lastVersionName + " 升级到 " + currentVersionName;
                System.out.println("版本检查: 版本号变化，需要清理缓存");
                needClearCache = true;
            } else if (!currentVersionName.equals(lastVersionName)) {
                clearReason = "版本名从 " + lastVersionName + " 变更为 " + currentVersionName;
                System.out.println("版本检查: 版本名变化，需要清理缓存");
                needClearCache = true;
            } else {
                System.out.println("版本检查: 版本未变化，无需清理缓存");
            }

            if (needClearCache) {
                System.out.println("版本检查: 开始清理缓存，原因: " + clearReason);
                clearCache();
                System.out.println("版本检查: 缓存清理完成");
            }

            // Written whether or not a clear happened, so the next launch compares against this
            // version and clears at most once per change. If anything above throws, this write is
            // skipped and the next launch repeats the check.
            prefs.edit()
                    .putInt("last_version_code", currentVersionCode)
                    .putString("last_version_name", currentVersionName)
                    .apply();
            System.out.println("版本检查: 已保存当前版本信息");
            System.out.println("========== 版本升级检查结束 ==========");

        } catch (Exception e) {
            System.out.println("版本检查失败: " + e.getMessage());
        }
    }

    /**
     * Skips the native consistency check when the native API string is null or empty. Any
     * Exception from the app info lookup or either native call is swallowed here.
     */
    public final void checkApiConsistency() {
        try {
            String appInfo = getAppInfo();

            String codeApi = this.nativeGetAppApi();

            if (codeApi == null || codeApi.isEmpty()) {
                return;
            }

            nativeCheckApiConsistency(appInfo);

        } catch (Exception e) {
        }
    }

    /**
     * The native VPN check runs first. Any Exception thrown by either step ends the process
     * through killProcess.
     */
    public final void checkSecurity() {
        try {
            nativeCheckVpnAndTerminate();

            if (!isDebuggerAttached() && Debug.isDebuggerConnected()) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        } catch (Exception e) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Reports data left by an earlier install: any .xml in shared_prefs other than the version
     * file, or any entry in the cache or files directories. The version file is excluded so the
     * record this class writes does not count as old data. A failure returns false, which
     * checkVersionUpgrade treats as a fresh install.
     */
    public final boolean hasLegacyData() {
        try {
            File sharedPrefsDir = new File(getApplicationInfo().dataDir, "shared_prefs");
            if (sharedPrefsDir.exists()) {
                File[] files = sharedPrefsDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName();
                        if (!name.equals("app_version_prefs.xml") && name.endsWith(".xml")) {
                            return true;
                        }
                    }
                }
            }

            File cacheDir = getCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                String[] cacheFiles = cacheDir.list();
                if (cacheFiles != null && cacheFiles.length > 0) {
                    return true;
                }
            }

            File filesDir = getFilesDir();
            if (filesDir != null && filesDir.exists()) {
                String[] fileNames = filesDir.list();
                if (fileNames != null && fileNames.length > 0) {
                    return true;
                }
            }

            return false;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both overrides switch on pluginMode. With it false they delegate to the base context and
     * behave like the defaults. In plugin mode they rely on PluginHost already holding a plugin.
     */
    @Override
    public PackageManager getPackageManager() {
        return !pluginMode ? getBaseContext().getPackageManager()
                : PluginHost.getInstance().getPlugin().getPackageManager();
    }

    @Override
    public String getPackageName() {
        return !pluginMode ? getBaseContext().getPackageName()
                : PluginHost.getInstance().getPlugin().getPackageName();
    }

    /**
     * Clears in this order: the internal and external cache directories, chosen files under
     * files/, chosen preference files, all WebView storage, then seven Hawk keys. WebStorage and
     * Hawk each have their own try. An exception in an earlier step skips everything after it.
     */
    public final void clearCache() {
        try {
            File cacheDir = getCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                // deleteRecursively removes the cache directory itself, not just its contents.
                deleteRecursively(cacheDir);
            }

            File externalCacheDir = getExternalCacheDir();
            if (externalCacheDir != null && externalCacheDir.exists()) {
                deleteRecursively(externalCacheDir);
            }

            File filesDir = getFilesDir();
            if (filesDir != null && filesDir.exists()) {
                clearCacheFiles(filesDir);
            }

            clearSharedPreferences();

            try {
                WebStorage.getInstance().deleteAllData();
            } catch (Exception e) {
            }

            try {
                Hawk.delete("config_cache");
                Hawk.delete("main_config");
                Hawk.delete("site_config");
                Hawk.delete("depot_config");
                Hawk.delete("parses_config");
                Hawk.delete("home_config");
                Hawk.delete("notice_list");
            } catch (Exception e) {
            }

        } catch (Exception e) {
        }
    }

    /**
     * Looks only at the direct children of dir, by lowercased name, and tests the keep rules
     * before the delete rules. Example: "Site_Config.json" and "config_cache.json" are kept for
     * "config" plus ".json". "image_cache" and "temp.log" are deleted. "movies.db" matches no rule
     * and stays.
     */
    public final void clearCacheFiles(File dir) {
        if (dir == null || !dir.exists()) return;

        File[] files = dir.listFiles();
        if (files == null) return;

        for (File file : files) {
            String name = file.getName().toLowerCase();

            if (name.contains("config") && name.endsWith(".json")) {
                continue;
            }

            if (name.equals("app_config.dat") || name.equals("external_config.dat")) {
                continue;
            }

            if (name.endsWith(".tmp") ||
                name.endsWith(".cache") ||
                name.contains("cache") ||
                name.contains("temp")) {

                // A matching directory is removed with all its contents. A plain file is deleted
                // on its own, and a failed delete is ignored.
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * Skip rules are tested before clear rules, so "user_settings.xml" is kept even though it
     * contains "setting". Matching files are emptied through the editor, not deleted. Unlike
     * clearCacheFiles, the name tests here are case sensitive.
     */
    public final void clearSharedPreferences() {
        try {
            File sharedPrefsDir = new File(getApplicationInfo().dataDir, "shared_prefs");
            if (!sharedPrefsDir.exists()) return;

            File[] files = sharedPrefsDir.listFiles();
            if (files == null) return;

            for (File file : files) {
                String name = file.getName();

                if (name.equals("app_version_prefs.xml")) {
                    continue;
                }

                if (name.contains("user") ||
                    name.contains("login") ||
                    name.contains("token") ||
                    name.contains("device") ||
                    name.contains("umeng") ||
                    name.contains("hawk")) {
                    continue;
                }

                if (name.contains("cache") || name.contains("config") || name.contains("setting")) {
                    // replace strips every ".xml" in the name, not only the suffix. Example:
                    // "app_config.xml" becomes the preference name "app_config".
                    String prefName = name.replace(".xml", "");
                    getSharedPreferences(prefName, MODE_PRIVATE).edit().clear().apply();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Works depth first. It returns false at the first child that cannot be deleted and leaves the
     * rest of the siblings and the parent in place. A null file returns false. A directory is
     * deleted only after its children because File.delete fails on a non-empty directory.
     */
    public final boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    if (!deleteRecursively(new File(file, child))) {
                        return false;
                    }
                }
            }
        }
        return file != null && file.delete();
    }

    /**
     * isLoggable returns true for every priority and tag, so this adapter filters nothing. The
     * format leaves method frames and thread info out of each entry.
     */
    public final LogAdapter createLogAdapter() {
        return new AndroidLogAdapter(PrettyFormatStrategy.newBuilder()
                .methodCount(0)
                .showThreadInfo(false)
                .tag("")
                .build()) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return true;
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Runs before the crash handler and initFramework, so any cache clearing is finished
        // before the framework setup starts.
        checkVersionUpgrade();

        // Keeps the previous default handler from the moment it is built and hands non-dropped
        // throwables to it. If there was no previous handler, those throwables go nowhere.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            private final Thread.UncaughtExceptionHandler defaultHandler = 
                Thread.getDefaultUncaughtExceptionHandler();
            private final String appPackageName = "com.rensanix.android.tv";

            @Override
            public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
                try {
                    // A NullPointerException off the main thread whose top stack frame lies
                    // outside the app package is dropped here and never reaches the previous
                    // handler. Every other throwable, any NPE with an empty stack and any on the
                    // main thread, whose looper it has ended, is passed on.
                    if (throwable instanceof NullPointerException && thread != Looper.getMainLooper().getThread()) {
                        StackTraceElement[] stack = throwable.getStackTrace();
                        if (stack.length > 0) {
                            String topClass = stack[0].getClassName();
                            if (!topClass.startsWith(appPackageName)) {
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });

        Logger.addLogAdapter(createLogAdapter());

        nativeOnAppCreate();

        nativeCheckVpnAndTerminate();

        initFramework();

        // A Handler built with no arguments binds to the calling thread's looper, which is the
        // main thread during onCreate. The report runs there about 3000 ms later, after
        // checkAndSetNewUser and init below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UserStats.report(App.this);
            }
        }, 3000);

        UserStats.checkAndSetNewUser(this);

        UserStats.init(this);

        // Tracks the top activity. With A open and B launched: A pauses and clears the field, then
        // B is created, started and resumed and is set. When A stops it no longer matches, so B
        // stays current. Clearing only on a match keeps a late callback from an older activity
        // from wiping the newer one.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                if (activity != activity()) setCurrentActivity(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                if (activity != activity()) setCurrentActivity(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (activity != activity()) setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (activity == activity()) setCurrentActivity(null);
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                if (activity == activity()) setCurrentActivity(null);
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                if (activity == activity()) setCurrentActivity(null);
            }
        });
    }

    /**
     * Receives ServerEvent posts on the main thread once initFramework has registered this object.
     * It only logs the event type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(ServerEvent event) {
        Logger.d("App接收到ServerEvent: " + event.getType());
    }

    @Override
    public void onTerminate() {
        // Mirrors the registration in initFramework. On production devices the platform does not
        // call onTerminate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onTerminate();
    }

    /**
     * A single try covers every step, so an Exception in one step skips all later ones. For
     * example, a failure in ConfigInitializer.init leaves EventBus unregistered, the proxy and DoH
     * unset, and neither delayed check scheduled.
     */
    public final void initFramework() {
        try {
            Utils.init(this, getAppInfo());

            NotificationHelper.createChannel();

            ConfigInitializer.init(false);

            ResourceLoader.get();

            // EventBus throws when a subscriber registers twice, hence the check.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            // The proxy and DoH settings come from NetConfig and are applied to the shared OkHttp
            // client.
            OkHttp.get().setProxy(NetConfig.getProxy());
            OkHttp.get().setDoh(Doh.objectFrom(NetConfig.getDoh()));

            // Sets CrashActivity and silent background mode, but enabled(false) turns this crash
            // screen off.
            CaocConfig.Builder.create()
                    .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
                    .errorActivity(CrashActivity.class)
                    .enabled(false)
                    .apply();

            initUmengSdk();

            // Emulator detection is switched off only when no debugger is connected or waiting.
            if (!isDebuggerAttached()) {
                nativeSetEmulatorDetection(false);
            }

            try {
                checkApiConsistency();
            } catch (Exception e) {
            }

            schedulePeriodicApiCheck();
            schedulePeriodicSecurityCheck();

        } catch (Exception e) {
        }
    }

    /**
     * A missing or blank key skips all setup. A null channel becomes "default", but the
     * empty-string fallback from getUmengChannel is passed on unchanged. A session continue time
     * of 1000 ms means returning more than one second after leaving starts a new session.
     */
    public final void initUmengSdk() {
        try {
            String umengKey = getUmengKey();
            String channel = getUmengChannel();
            
            if (umengKey == null || umengKey.trim().isEmpty()) {
                return;
            }
            
            UMConfigure.setLogEnabled(false);
            UMConfigure.init(this, umengKey, channel != null ? channel : "default",
                UMConfigure.DEVICE_TYPE_PHONE, null);
            
            MobclickAgent.setSessionContinueMillis(1000);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
            MobclickAgent.setCatchUncaughtExceptions(true);
            
        } catch (Exception e) {
        }
    }

    /**
     * True when a debugger is connected or the process is waiting for one. An exception reads as
     * false.
     */
    public final boolean isDebuggerAttached() {
        boolean isConnected = false;
        try {
            isConnected = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
        } catch (Exception e) {
        }
        return isConnected;
    }

    /**
     * Each native method binds to a library loaded in attachBaseContext. If loading failed,
     * calling one throws UnsatisfiedLinkError, which the static getters above turn into fallbacks.
     */
    private native String nativeGetAppInfo();

    private native void nativeOnAppCreate();

    public native String nativeGetAppKey();
    
    public native String nativeGetAppApi();

    public native String nativeGetDeviceId();

    public native String nativeGetTimeToken(long timestamp);

    public native String nativeGetSecurityHash(long timestamp);

    public native String nativeGetDynamicParamNames(String safeMode);

    public native boolean nativeSetAppKey(String newKey);

    public native boolean nativeSetAppId(String newAppId);

    private native boolean nativeCheckApiConsistency(String appInfo);

    public native boolean nativeSetAppIdToExternalFile(String newAppId);

    public native boolean nativeSetConfigToExternalFiles(String apiAddress, String downloadAddress, String annoAddress, String version);

    private native void nativeShowMessageAndExit(String message);

    private native void nativeSetEmulatorDetection(boolean enable);

    public native String nativeGetStaticAppId();

    public native String nativeGetStaticAppMark();

    public native String nativeGetUmengChannel();

    public native String nativeGetUmengKey();

    public native boolean nativeSetUmengChannel(String newChannel);

    public native boolean nativeSetUmengKey(String newKey);

    public native void nativeCheckVpnAndTerminate();

    /**
     * Gives checkApiConsistency a Runnable-shaped entry point for the main handler.
     */
    public final void periodicApiCheck() {
        try {
            checkApiConsistency();
        } catch (Exception e) {
        }
    }

    public final void periodicSecurityCheck() {
        try {
            checkSecurity();
        } catch (Exception e) {
        }
    }

    public void setPluginMode(boolean mode) {
        this.pluginMode = mode;
    }

    /**
     * A static native method, bound like the instance methods but called without an App instance.
     */
    public static native String getNativeApiAddress();

    /**
     * Posts a single run 30 000 ms later on the main handler. periodicApiCheck does not post
     * itself again.
     */
    public final void schedulePeriodicApiCheck() {
        App.post(this::periodicApiCheck, 30 * 1000L);
    }

    /**
     * Same pattern with 15 000 ms, so the first security check runs before the first API check.
     */
    public final void schedulePeriodicSecurityCheck() {
        App.post(this::periodicSecurityCheck, 15 * 1000L);
    }
}
