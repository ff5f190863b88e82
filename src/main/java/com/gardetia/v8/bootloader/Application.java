/*
 * Host application for RePlugin. It supplies the plugin framework's config and callbacks, and it
 * runs the host's own setup only in the main process. The static context is set first in every
 * process. Process identity comes from getProcessName, and a mismatch ends onCreate early. In the
 * main process, setup then runs the package registration, host info, UMeng pre-init and channel
 * helper in that order. Activities can be tracked by instance through put and remove, which share
 * a copy-on-write list.
 */
package com.gardetia.v8.bootloader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.annotation.NonNull;
import android.util.Log;

import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.SignaturesUtil;
import com.gardetia.v8.gamesdk.data.Constants;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.RePluginApplication;
import com.qihoo360.replugin.RePluginCallbacks;
import com.qihoo360.replugin.RePluginConfig;
import com.qihoo360.replugin.RePluginEventCallbacks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 宿主层Application
 */


public class Application extends RePluginApplication {
    /**
     * Shared by put and remove; being copy-on-write, the for-each loops there iterate over a
     * snapshot, so a concurrent add or remove does not throw ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Activity> mActivityArray = new CopyOnWriteArrayList<>();
    private static final String TAG = "Application";
    /**
     * Assigned in onCreate of every process before the main-process check, so getContext returns
     * null only until onCreate has run.
     */
    private static Context mContext;

    public static Context  getContext() {
        return mContext;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        //NOTE 1：可以在这里面做一些全局性的初始化
        //NOTE 2：注意，不要在这里直接往宿主里塞很多东西！大量动态加载的事情还是放到插件中去做吧~
        mContext = this;
        // getProcessName returns null when the pid is not listed, and equalsIgnoreCase(null) is
        // false, so that case counts as non-main. For example, package "a.b" running in process
        // "a.b:p1" returns here.
        if (!mContext.getPackageName().equalsIgnoreCase(getProcessName(this, Process.myPid()))) { // 只在主进程中初始化
            return;
        }
        addActionPackageName();
        CommonUtil.initHostInfo();

        CommonUtil.UMengPreInit(this);
        initByChannel(this);

        Log.e(TAG, "Process.myPid "+Process.myPid() );
    }
    /**
     * Scans ActivityManager's running processes and returns the name of the entry whose pid
     * matches. It returns null when the list is null or holds no match.
     */
    public String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager)cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
    //添加跳转包名
    private void addActionPackageName(){
        Constants.setAddPackage(getPackageName());
    }

    /**
     * Compares by reference (==), so the exact instance is added at most once, while two different
     * instances of the same Activity class are both kept.
     */
    public void put(@NonNull Activity activity) {

        boolean isBreak = false;
        for (Activity acts : mActivityArray){
            if(activity == acts){
                isBreak = true;
                break;
            }
        }
        if(!isBreak){
            mActivityArray.add(activity);
        }
    }

    /**
     * Removes only the first identical instance and then stops; an activity that is not in the
     * list leaves it unchanged.
     */
    public void remove(@NonNull Activity activity) {
        for (Activity act : mActivityArray){
            if(activity!=null && activity == act){
                mActivityArray.remove(activity);
                break;
            }
        }
    }

    private void initByChannel(android.app.Application application){
        Log.i(TAG, "initByChannel pid: "+Process.myPid());
        // Reached only in the main process, because onCreate returns before initByChannel in other
        // processes.
        ChannelHelper.getInstance().init(application);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

    }

    /**
     * [宿主必须实现] 配置RePlugin
     */
    @Override
    protected RePluginConfig createConfig() {
    	// Host classes serve as a fallback when a plugin lacks a class, and HostEventCallbacks
    	// receives RePlugin events.
    	RePluginConfig config = new RePluginConfig();

        // 设置当插件找不到时，寻找宿主中的类
        config.setUseHostClassIfNotFound(true);

        // 配置事件回调
        config.setEventCallbacks(new HostEventCallbacks(this));

        try {
            // Hashes this app's own signing certificates with MD5 and registers the hash with
            // RePlugin as an accepted plugin signature. If the package lookup throws, the stack
            // trace is printed and the config is returned without a signature added.
            String sig = SignaturesUtil.signatureMD5(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures);
            Log.i(TAG, "SignaturesUtil signatureMD5 sig:  " + sig);
            RePlugin.addCertSignature(sig);
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * [宿主必须实现] 配置RePlugin
     */
    @Override
    protected RePluginCallbacks createCallbacks() {
        // Gives RePlugin the HostCallbacks instance, which handles requests for plugin activities
        // that do not exist.
        return new HostCallbacks(this);
    }

    /**
     * RePlugin.App的回调只放在这里（其它回调请放在RePluginCallbacks中）
     */
    private class HostEventCallbacks extends RePluginEventCallbacks {

        /**
         * Shadows the outer TAG so that log lines from these event callbacks carry their own tag.
         */
        private static final String TAG = "HostEventCallbacks";

        public HostEventCallbacks(Context context) {
            super(context);
        }

        /**
         * 插件安装失败时被调用
         * 
         * @param path 插件存放路径
         * @param i    失败事由，安装时的错误码。
         */
        @Override
        public void onInstallPluginFailed(String path, InstallResult i) {
            // Only logs the path and result; the superclass does the actual failure handling.
            Log.i(TAG, "onInstallPluginFailed: Failed! path=" + path + "; r=" + i);

            // 安装失败
            super.onInstallPluginFailed(path, i);
        }

        /**
         * 在插件的Activity需要启动跳转的时候，系统会调用该方法
         *
         * @param plugin   Activity所在的插件
         * @param activity 被启动的Activity
         * @param result   启动Activity的结果，成功为true，失败为false
         */
        @Override
        public void onStartActivityCompleted(String plugin, String activity, boolean result) {
            Log.i(TAG, "onStartActivityCompleted plugin: " + plugin + " activity:  " + activity + " result: " + result);
            super.onStartActivityCompleted(plugin, activity, result);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(TAG, "onActivityDestroyed: " + activity.getClass().getName());

            super.onActivityDestroyed(activity);
        }
    }

    /**
     * RePlugin.App的回调只放在这里（其它回调请放在RePluginEventCallbacks中）
     */
    private class HostCallbacks extends RePluginCallbacks {

        private static final String TAG = "HostCallbacks";

        private HostCallbacks(Context context) {
            super(context);
        }

        /**
         * 当需要启动的插件Activity不存在的时候，系统会调用该方法
         *
         * @param plugin   不存在的插件名字
         * @param intent   原本需要启动的Activity的意图
         * @param process
         * @return 是否需要处理本逻辑。如果为true，本次启动会被中断；如果为false，则默认行为
         */
        @Override
        public boolean onPluginNotExistsForActivity(Context context, String plugin, Intent intent, int process) {
            // The log only records the request. The return value comes from the superclass, so
            // RePlugin's default behaviour decides whether the launch is interrupted.
            Log.i(TAG, "onPluginNotExistsForActivity: Start download... p=" + plugin + "; i=" + intent);

            // 交由默认行为处理
            return super.onPluginNotExistsForActivity(context, plugin, intent, process);
        }
    }
}
