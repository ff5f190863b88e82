/*
 * Base screen for the bootloader's activities. At creation it pins the font scale and keeps the
 * screen on. While resumed it listens for system-dialog-close and silo-change broadcasts that end
 * the process, and it makes Back exit only on a second press within three seconds. It overlays
 * in-window message and error panels whose OK button exits, and it launches RePlugin plugin
 * activities after saving the visible window size through a content provider. Subclasses call the
 * show* and start*Plugin helpers; the receiver is registered in onResume and unregistered in
 * onPause, so those two calls must stay paired.
 */
package com.gardetia.v8.bootloader.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardetia.v8.bootloader.ChannelHelper;
import com.gardetia.v8.bootloader.R;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.PluginUpdateInfo;
import com.qihoo360.replugin.RePlugin;

import java.util.Iterator;
import java.util.Set;

public class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";
    /**
     * Time in milliseconds of the last Back press that showed the exit hint; 0 means none yet, so
     * the first press always falls outside the three-second window.
     */
    private long mExitTime = 0;
    /**
     * Message panel, inflated on the first ShowDialog call and reused afterwards; later calls only
     * replace its texts.
     */
    private View mDialogView;
    /**
     * Error panel, inflated on the first ShowErrorDialog call and reused; labels made visible by
     * an earlier call are never hidden again.
     */
    private View mErrorDialogView;
    private TextView mLabelSingle;
    private TextView mLabelDouble1;
    private TextView mLabelDouble2;
    private TextView mLabelMaintain1;
    private TextView mLabelMaintain2;

    public static final int DOWNLOAD_MSG = 1;
    public static final int UPDATE_VIEW_MSG = 2;
    public static final int UPDATE_DOWNLOAD_SUCCESS_MSG = 3;
    public static final int UPDATE_DOWNLOAD_FAILED_MSG = 4;
    public static final int UPDATE_DOWNLOAD_STARTGAME_MSG = 5;
    public static final int UPDATE_INSTALL_FAILED_MSG = 6;
    public static final int UPDATE_INSTALL_SUCCESS_MSG = 7;
    public static final int UPDATE_PRIVACY_SUCCESS_MSG = 8;

    /**
     * 收到系统对话框关闭（Home键）或切换到视频点播频道的广播时退出程序。
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {

        // The reason extra is read only for logging, so every close-system-dialogs broadcast leads
        // to an exit whatever its reason.
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.v(TAG, "onReceive action: " + action);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                Log.v(TAG, "HomeKeyEventReceiver ACTION_CLOSE_SYSTEM_DIALOGS + reason: " + reason);
                // Passing this receiver lets handleHomeKey unregister it before the process exits.
                handleHomeKey(context, this);
            } else if (action.equals("com.jamdeo.tv.systemui.SILO_CHANGED")) {
                String str = intent.getStringExtra("jamdeo_current_silo");
                Bundle b = intent.getExtras();
                Log.e(TAG, "===== jamdeo_current_silo b="+b);
                // Logs each extra key for diagnosis; the loop has no other effect.
                if(b != null) {
                    Set <String> szKey = b.keySet();
                    Iterator <String> iterator = szKey.iterator();
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        Log.e(TAG, "===== jamdeo_current_silo key="+key);
                    }
                }
                // Only a switch to this one silo value exits; any other silo change is logged and
                // ignored.
                if("com.jamdeo.tv.vod".equals(str)){
                    handleHomeKey(context, this);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //禁止系统字体影响达到适配的目的
        Resources res = super.getResources();
        // setToDefaults leaves fontScale at 1.0, so applying this configuration over the current
        // display metrics keeps the user's font-size setting from resizing text.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        //禁止息屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is added on each resume and removed in onPause, so broadcasts are handled
        // only while this activity is in the foreground.
        Register();

    }

    @Override
    protected void onPause() {
        super.onPause();
        Unregister();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown keycode: "+keyCode);

        // Subclasses may override handleBackKey; returning true consumes the key, so the default
        // Back handling, which would finish the activity, does not run.
        if (handleBackKey(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Double-press exit. For example, a press at t=10000 ms shows the hint and stores 10000.
     * Another press at 12500 ms (gap 2500, not over 3000) exits. A press at 13500 ms instead shows
     * the hint again and restarts the window. Any other key returns false.
     */
    protected boolean handleBackKey(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            if(System.currentTimeMillis()-mExitTime > 3000){
                Toast.makeText(getApplicationContext(), R.string.menu_back, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                Log.e(TAG, "umlog onKillProcess");
                CommonUtil.SystemExit(this);
            }
            return true;
        }
        return false;
    }

    private void Unregister(){
        if(mHomeKeyEventReceiver != null){
            unregisterReceiver(mHomeKeyEventReceiver);
        }
    }

    private void Register(){
        IntentFilter mHomeKeyEventFilter = new IntentFilter();
        // Priority affects only ordered broadcasts, where a value of 999 places this receiver
        // ahead of lower-priority ones.
        mHomeKeyEventFilter.setPriority(999);
        mHomeKeyEventFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Panel events are delivered, but onReceive has no branch for them, so they are only
        // logged.
        mHomeKeyEventFilter.addAction("com.jamdeo.tv.policy.PANEL_EVENT");
        mHomeKeyEventFilter.addAction("com.jamdeo.tv.systemui.SILO_CHANGED");
        registerReceiver(mHomeKeyEventReceiver, mHomeKeyEventFilter);
    }

    private void handleHomeKey(Context context, BroadcastReceiver receiver){
        context.unregisterReceiver(receiver);
        CommonUtil.SystemExit(this);
    }

    protected void showGoToMarketUpdate() {
        String text = getResources().getString(R.string.goto_market_update);
        ShowDialog(text);
    }

    protected void showDownloadError(int dialoglevel, String datatext, String readytext, String errortext) {
        ShowErrorDialog(dialoglevel, datatext, readytext, errortext);
    }

    protected void showInstallFailed(String pluginName) {
        // The plugin name goes before the localized message, separated by one space.
        String text = pluginName + " " + getResources().getString(R.string.pluginInstallFailed);
        ShowDialog(text);
    }

    protected void showPluginInfoMismatching(String pluginName) {
        String text = pluginName + " " + getResources().getString(R.string.pluginMismatching);
        ShowDialog(text);
    }

    /**
     * The single text goes into the middle field (dialogtext2); the first and third fields are set
     * to empty strings.
     */
    protected void ShowDialog(String str){
        ShowDialog("", str, "");
    }
    protected void ShowDialog(String str1, String str2, String str3){
        try {
            // Built only once; on later calls the texts are overwritten in the same view and no
            // second panel is added.
            if(mDialogView == null){
                Log.e(TAG, "ShowDialog "+str1+str2+str3);
                mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_new, null, false);
                // 计算宽高
                int iWidth = getResources().getDisplayMetrics().widthPixels;
                int iHeight = getResources().getDisplayMetrics().heightPixels;
                float iZoom1 = 1920;
                float iZoom2 = 1080;
                // Scales a 1000x833 panel designed for 1920x1080 to the real screen. At 1280x720,
                // width = 1000*(1280/1920) = 666 and height = 833*(720/1080) = 555, truncated by
                // the int cast.
                int iWidthZoom = (int) (1000 * (iWidth / iZoom1) * 1);
                int iHeightZoom = (int) (833 * (iHeight / iZoom2) * 1);
                FrameLayout.LayoutParams dialogViewParams = new FrameLayout.LayoutParams(iWidthZoom, iHeightZoom);

                Log.e(TAG, "ShowDialog "+mDialogView+", "+iWidthZoom+" "+iHeightZoom);

                dialogViewParams.gravity = Gravity.CENTER;
                // addContentView overlays the panel on the current content inside this activity's
                // own window rather than opening a separate dialog window.
                this.addContentView(mDialogView, dialogViewParams);

                // 确定按钮：退出程序
                Button leftButton = (Button) mDialogView.findViewById(R.id.dialogbtnok);
                if(leftButton != null) {
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Exits the channel helper, finishes the activity and then ends the
                            // process, so pressing OK always closes the app.
                            ChannelHelper.getInstance().exit();
                            BaseActivity.this.finish();
                            System.exit(0);
                        }
                    });
                    // Focus is forced onto OK, even in touch mode, so key navigation can press it
                    // at once without moving focus first.
                    leftButton.setFocusable(true);
                    leftButton.setFocusableInTouchMode(true);
                    leftButton.requestFocus();
                    leftButton.requestFocusFromTouch();
                }
            }
            TextView maintext = (TextView) mDialogView.findViewById(R.id.dialogtext1);
            TextView datatext = (TextView) mDialogView.findViewById(R.id.dialogtext2);
            TextView readytext = (TextView) mDialogView.findViewById(R.id.dialogtext3);
            // The null checks let a layout that lacks any of the three text fields still show the
            // others.
            if(maintext != null) {
                maintext.setText(str1);
            }
            if(datatext != null) {
                datatext.setText(str2);
            }
            if(readytext != null) {
                readytext.setText(str3);
            }
        }
        catch(Exception e) {
            // Any failure while inflating or filling the panel is printed and swallowed, so
            // callers get no signal that nothing appeared.
            e.printStackTrace();
        }
    }

    protected void ShowErrorDialog(int dialoglevel, String datatext, String readytext, String errortext){
        try {
            if(mErrorDialogView == null){
                Log.e(TAG, "ShowErrorDialog "+dialoglevel+" "+datatext+" "+readytext+" "+errortext);
                mErrorDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_download, null, false);
                // 计算宽高
                int iWidth = getResources().getDisplayMetrics().widthPixels;
                int iHeight = getResources().getDisplayMetrics().heightPixels;
                float iZoom1 = 1920;
                float iZoom2 = 1080;
                // Same scaling as ShowDialog for a 1075x663 design. At 3840x2160, width = 1075*2 =
                // 2150 and height = 663*2 = 1326.
                int iWidthZoom = (int) (1075 * (iWidth / iZoom1) * 1);
                int iHeightZoom = (int) (663 * (iHeight / iZoom2) * 1);
                FrameLayout.LayoutParams dialogViewParams = new FrameLayout.LayoutParams(iWidthZoom, iHeightZoom);

                Log.e(TAG, "ShowErrorDialog "+mErrorDialogView+", "+iWidthZoom+" "+iHeightZoom);

                dialogViewParams.gravity = Gravity.CENTER;
                this.addContentView(mErrorDialogView, dialogViewParams);

                // 确定按钮：退出程序
                Button leftButton = (Button) mErrorDialogView.findViewById(R.id.dialogbtnok);
                if(leftButton != null) {
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChannelHelper.getInstance().exit();
                            BaseActivity.this.finish();
                            System.exit(0);
                        }
                    });
                    leftButton.setFocusable(true);
                    leftButton.setFocusableInTouchMode(true);
                    leftButton.requestFocus();
                    leftButton.requestFocusFromTouch();
                }
            }
            TextView maintext = (TextView) mErrorDialogView.findViewById(R.id.errortitle);
            // The title always receives datatext; the level then picks which labels become
            // visible.
            maintext.setText(datatext);
            // Level 1 shows only the error reason and ignores readytext. Levels 2 and 3 show the
            // file name and reason in two different label pairs. Any other level shows only the
            // title.
            if(dialoglevel == 1) {
                TextView singleDesc = (TextView) mErrorDialogView.findViewById(R.id.labelsingle);
                singleDesc.setVisibility(View.VISIBLE);
                singleDesc.setText("错误原因: " + errortext );
            }else if(dialoglevel == 2) {
                TextView doubleDesc1 = (TextView) mErrorDialogView.findViewById(R.id.labeldouble1);
                TextView doubleDesc2 = (TextView) mErrorDialogView.findViewById(R.id.labeldouble2);
                doubleDesc1.setVisibility(View.VISIBLE);
                doubleDesc2.setVisibility(View.VISIBLE);
                doubleDesc1.setText("文件名: " + readytext );
                doubleDesc2.setText("错误原因: " + errortext );
            }else if(dialoglevel == 3) {
                TextView MaintainDesc1 = (TextView) mErrorDialogView.findViewById(R.id.labelmaintain1);
                TextView MaintainDesc2 = (TextView) mErrorDialogView.findViewById(R.id.labelmaintain2);
                MaintainDesc1.setVisibility(View.VISIBLE);
                MaintainDesc2.setVisibility(View.VISIBLE);
                MaintainDesc1.setText("文件名: " + readytext );
                MaintainDesc2.setText("错误原因: " + errortext );
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one key/value pair in the provider's launch-config table. It deletes any row with
     * that name and then inserts the new one, so repeated saves replace rather than add rows,
     * assuming the provider applies the name=? selection. Returns false if either call throws.
     */
    public boolean SaveGlobalData(String key, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("name",key);
            values.put("value",value);
            final ContentResolver resolver = getContentResolver();
            Uri configUri = Uri.parse("content://com.gardetia.tiantian.bootloader.host.Provider/launchConfig");
            resolver.delete(configUri, "name=?", new String[]{key});
            resolver.insert(configUri, values);
            Log.e(TAG, "SaveGlobalData key="+key+" value="+value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Default-plugin launch: it saves the window size, looks up the plugin's update info and
     * starts its launcher activity only if RePlugin reports it installed. It returns false and
     * starts nothing when the info is missing or the plugin is not installed; on success this
     * activity finishes.
     */
    protected boolean startDefaultPlugin() {
        //全局保存屏幕宽高
        Rect r = new Rect();
        // The visible display frame excludes system decorations. For example, a 1920x1080 screen
        // with a 40 px status bar gives 1920x1040; both values are stored as decimal strings.
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        SaveGlobalData("ScreenWidth", r.width()+"");
        SaveGlobalData("ScreenHeight", r.height()+"");

        PluginUpdateInfo mInfo = CommonUtil.getPluginUpdateInfo(CommonUtil.DefaultLaunchPluginName);
        Log.e(TAG, "startDefaultPlugin "+mInfo);
        if (mInfo == null)
        {
            return false;
        }

        // Fetched only for the log line below.
        Object currDefaultInfo = RePlugin.getPluginInfo(CommonUtil.DefaultLaunchPluginName);

        Log.i(TAG, "run: " + mInfo.getPluginName() + "  " + mInfo.getPluginLauncherActivity() + " currDefaultInfo " +
                (currDefaultInfo == null? "null" : currDefaultInfo) +
                "isArch="+CommonUtil.isArch64(this));

        if (RePlugin.isPluginInstalled(mInfo.getPluginName()))
        {
            CommonUtil.UMengEvent(this, "V8_Host_OnStartLobbyV8", "");
            Intent intent = new Intent();
            // When the shared client-info bundle exists it is modified in place, so these flags
            // remain in it for later launches too.
            Bundle flag = CommonUtil.mTVClientInfoBundle;
            if (flag == null)
                flag = new Bundle();
            flag.putBoolean("FromHost", true);
            flag.putBoolean("Arch", CommonUtil.isArch64(this));
            flag.putString("ServerType", "release");
            flag.putString("HTTP_ROOT", CommonUtil.mHttpRoot);
            flag.putBoolean("StartActivityFromHost", true);
            intent.putExtras(flag);
            intent.setComponent(new ComponentName(mInfo.getPluginName(),
                    mInfo.getPluginLauncherActivity()));
            RePlugin.startActivity(this, intent);
            // overridePendingTransition follows startActivity and finish, so the fade applies to
            // this switch from the host screen to the plugin.
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Relaunches the default plugin only when it has update info and RePlugin reports it not
     * running; unlike startDefaultPlugin it does not check installation. This activity finishes in
     * either case.
     */
    protected void BackToDefaultPlugin() {
        Log.d(TAG, "BackToDefaultPlugin");
        PluginUpdateInfo mInfo = CommonUtil.getPluginUpdateInfo(CommonUtil.DefaultLaunchPluginName);
        if (mInfo != null && !RePlugin.isPluginRunning(mInfo.getPluginName())) {
            Intent intent = new Intent();
            Bundle flag = CommonUtil.mTVClientInfoBundle;
            if(flag == null)
                flag = new Bundle();
            flag.putBoolean("FromHost", true);
            flag.putBoolean("Arch", CommonUtil.isArch64(this));
            flag.putString("ServerType", "release");
            flag.putString("HTTP_ROOT", CommonUtil.mHttpRoot);
            flag.putBoolean("StartActivityFromHost", true);
            intent.putExtras(flag);
            intent.setComponent(new ComponentName(mInfo.getPluginName(),
                    mInfo.getPluginLauncherActivity()));
            Log.d(TAG, "BackToDefaultPlugin " + CommonUtil.DefaultLaunchPluginName +" httproot=" + CommonUtil.mHttpRoot);
            RePlugin.startActivity(this, intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        finish();
    }

    /**
     * Works like startDefaultPlugin but passes the caller's extra bundle instead of the host
     * flags. It targets the given activity name and falls back to the plugin's launcher activity
     * when that name is null or empty.
     */
    protected boolean startCustomPlugin(String pluginName, String Activity, Bundle extra) {
        //全局保存屏幕宽高
        Rect r = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        SaveGlobalData("ScreenWidth", r.width()+"");
        SaveGlobalData("ScreenHeight", r.height()+"");

        PluginUpdateInfo mInfo = CommonUtil.getPluginUpdateInfo(pluginName);
        Log.e(TAG, "startCustomPlugin "+pluginName+", "+Activity+","+mInfo);
        if (mInfo == null)
        {
            return false;
        }

        Object currDefaultInfo = RePlugin.getPluginInfo(pluginName);

        Log.i(TAG, "run: " + mInfo.getPluginName() + "  " + mInfo.getPluginLauncherActivity() + " currDefaultInfo " +
                (currDefaultInfo == null? "null" : currDefaultInfo) +
                "isArch="+CommonUtil.isArch64(this));

        if (RePlugin.isPluginInstalled(mInfo.getPluginName()))
        {
            Intent intent = new Intent();
            if (extra == null)
            {
                extra = new Bundle();
            }

            intent.putExtras(extra);

            if (Activity == null || Activity.isEmpty()) {
                intent.setComponent(new ComponentName(mInfo.getPluginName(),
                        mInfo.getPluginLauncherActivity()));
            } else {
                intent.setComponent(new ComponentName(mInfo.getPluginName(), Activity));
            }

            RePlugin.startActivity(this, intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        }
        else
        {
            return false;
        }
    }
}
