/*
 * Runs the startup screen: it downloads an update config file, keeps the splash up for a minimum
 * time, asks for privacy consent if none is stored, and then chooses between updating the host
 * app, downloading plugins, or starting the default plugin. Control runs from onCreate through
 * initView and startNormalView to DownloadConfig. mListener then posts to gMainHandler, whose
 * messages step through config loaded, consent given and the update check. The two document panels
 * fetch their text over HTTP when opened, and mReadHttpCallback fills them in.
 */
package com.gardetia.v8.bootloader.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardetia.v8.bootloader.BuildConfig;
import com.gardetia.v8.bootloader.R;
import com.gardetia.v8.bootloader.http.DownloadListener;
import com.gardetia.v8.bootloader.http.DownloadUtil;
import com.gardetia.v8.bootloader.http.ReadHttpListener;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.PluginUpdateInfo;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Views are bound once in initView and later only shown, hidden or focused. Progress between steps
 * goes through gMainHandler messages, not direct calls.
 */
public class WelcomeActivity extends BaseActivity {
    private final static String TAG = "WelcomeActivity";

    /**
     * Consent panel. ShowProtocolView shows it together with mNav_Layout, and the agree button
     * hides both.
     */
    private LinearLayout mProtocolView = null;
    private Button mClauseSubmitBtn = null;
    private Button mClauseCancelBtn = null;
    private LinearLayout mNav_Layout = null;
    private Button mPrivacyPolicyBtn = null;
    private Button mUserAgreementBtn = null;
    /**
     * Overlay panels for the two documents. While either one is visible, Back closes it instead of
     * leaving the screen.
     */
    private LinearLayout mPrivacyPolicyView = null;
    private TextView mPrivacyPolicyText = null;
    private Button mPPOkBtn = null;
    private LinearLayout mUserAgreementView = null;
    private TextView mUserAgreementText = null;
    private Button mUAOkBtn = null;
    private TextView mLoadingText = null;
    private TextView mVersionInfo = null;
    /**
     * Pointer image placed over whichever wired button has focus. It is hidden when that button
     * loses focus.
     */
    private ImageView mHandImg = null;

    private Context mContext = null;
    /**
     * Moment the config download was requested. onDownloadSuccess subtracts it to work out how
     * much longer the splash must stay.
     */
    private long mStartTm = 0;

    private DownloadUtil mDownloadUtil;

    /**
     * Handles clicks by view id for the six buttons wired in initView. Any other id does nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.clause_cancel:
                    // finish and then a process exit, so declining closes the app rather than
                    // leaving the splash behind.
                    finish();
                    System.exit(0);
                    break;
                case R.id.clause_submit:
                    // Stores consent so that UPDATE_DOWNLOAD_SUCCESS_MSG skips the protocol view on
                    // later launches.
                    CommonUtil.SetPrivacyAgreement(WelcomeActivity.this);
                    // Both consent panels are hidden before the message is posted, so they are
                    // gone while the later startup steps run.
                    mProtocolView.setVisibility(View.INVISIBLE);
                    mNav_Layout.setVisibility(View.INVISIBLE);
                    gMainHandler.sendEmptyMessage(UPDATE_PRIVACY_SUCCESS_MSG);
                    break;
                case R.id.clause_todo1:
                    // The panel opens at once, but its OK button stays hidden until
                    // onReadHttpSuccess fills the text. If the fetch fails, only Back can close
                    // the panel.
                    mPrivacyPolicyView.setVisibility(View.VISIBLE);
                    mPPOkBtn.setVisibility(View.INVISIBLE);
                    try{
                        // An exception while issuing the request is only printed. The fetched text
                        // arrives later in mReadHttpCallback.
                        DownloadUtil.get().ReadHttpFile(CommonUtil.PrivacyUrl,mReadHttpCallback);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case R.id.clause_todo2:
                    mUserAgreementView.setVisibility(View.VISIBLE);
                    mUAOkBtn.setVisibility(View.INVISIBLE);
                    try {
                        DownloadUtil.get().ReadHttpFile(CommonUtil.AgreeUrl,mReadHttpCallback);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case R.id.pp_ok:
                    // Closing a panel gives focus back to the button that opened it, and through
                    // the focus listener the pointer image moves back to that button.
                    mPrivacyPolicyView.setVisibility(View.INVISIBLE);
                    mPrivacyPolicyBtn.requestFocus();
                    break;
                case R.id.ua_ok:
                    mUserAgreementView.setVisibility(View.INVISIBLE);
                    mUserAgreementBtn.requestFocus();
                    break;
                default:
                    break;
            }
        }
    };

    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus)
                mHandImg.setVisibility(View.INVISIBLE);
            else
                moveHandToBtn(view);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        CommonUtil.HideVirtualSystemMenu(WelcomeActivity.this);
        CommonUtil.BroadcastPluginToExceptionQuit(WelcomeActivity.this);

        mContext = this;
        // Order matters here: the layout must be set before initView looks up views, and
        // mDownloadUtil must be set before startNormalView begins the download.
        initView();

        mDownloadUtil = DownloadUtil.get();

        startNormalView();

        // Runs after the download request has been issued. The log line only reports whether
        // CommonUtil.mTVClientInfoBundle ended up non-null.
        CommonUtil.CreateTVInfoBundle(WelcomeActivity.this);

        Log.i(TAG,"onCreate mTVClientInfoBundle: "+(CommonUtil.mTVClientInfoBundle != null));

        // These two metadata values are only logged.
        String channel = CommonUtil.GetMetaData(this,"UMENG_CHANNEL");
        String apknumber = CommonUtil.GetMetaData(this,"APK_NUMBER");

        // Stored as "1" or "0", based on CommonUtil.isArch64.
        SaveGlobalData("Arch64",CommonUtil.isArch64(WelcomeActivity.this)?"1":"0");

        Log.i(TAG,"onCreate channel=" + channel + " apknumber="+apknumber
                +" nativedir="+getApplicationInfo().nativeLibraryDir);
    }
    @Override
    protected void onResume() {
        Log.i(TAG,"onResume");
        super.onResume();

        CommonUtil.UMengResume(WelcomeActivity.this);

        // Runs on every resume, so these device figures are sent again each time the screen comes
        // back to the foreground.
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("APIlevel", CommonUtil.GetSdkLevelName());
        eventValue.put("TotalDisk", CommonUtil.GetSDTotalSize());
        eventValue.put("FreeDisk", CommonUtil.GetSDAvailableSize());
        eventValue.put("TotalMem", CommonUtil.GetTotalMemory());
        eventValue.put("FreeMem", CommonUtil.GetFreeMemory(mContext));

        CommonUtil.UMengEventObject(mContext, "V8_Host_OnCreated", eventValue);
        Log.e(TAG,"new umlog V8_Host_OnCreated");
    }

    @Override
    protected void onPause() {
        Log.i(TAG,"onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Only logs the visible display frame size once the content view has been set.
        Rect frame = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        Log.e(TAG,"onContentChanged getWindowVisibleDisplayFrame: " + frame.width() + " " + frame.height());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown keycode: " + keyCode);

        // Back is consumed only while a document panel is visible. The privacy panel is checked
        // first, so if both were visible only it would close. In every other case the default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mPrivacyPolicyView.getVisibility() == View.VISIBLE) {
                Log.i(TAG, "KEYCODE_BACK: mPrivacyPolicyView.getVisibility() == View.VISIBLE");
                mPrivacyPolicyView.setVisibility(View.INVISIBLE);
                mPrivacyPolicyBtn.requestFocus();
                return true;
            }
            else if (mUserAgreementView.getVisibility() == View.VISIBLE) {
                Log.i(TAG, "KEYCODE_BACK: mUserAgreementView.getVisibility() == View.VISIBLE");
                mUserAgreementView.setVisibility(View.INVISIBLE);
                mUserAgreementBtn.requestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * mLoadingText must already be bound by initView, and mDownloadUtil must be set, because
     * CheckDebugVersion starts the config download.
     */
    private void startNormalView() {
        mLoadingText.setVisibility(View.VISIBLE);

        // Set before the request, so a fetch that ends at once is still timed from here.
        mStartTm = System.currentTimeMillis();

        CheckDebugVersion();
    }

    /**
     * Gives every button both listeners, so each can be clicked and can carry the pointer image.
     * mLoadingText starts hidden until startNormalView shows it.
     */
    private void initView() {
        mProtocolView = (LinearLayout) this.findViewById(R.id.ProtocolView);
        mClauseSubmitBtn = (Button) this.findViewById(R.id.clause_submit);
        mClauseCancelBtn = (Button) this.findViewById(R.id.clause_cancel);

        mClauseCancelBtn.setOnClickListener(onClickListener);
        mClauseSubmitBtn.setOnClickListener(onClickListener);
        mClauseCancelBtn.setOnFocusChangeListener(onFocusChangeListener);
        mClauseSubmitBtn.setOnFocusChangeListener(onFocusChangeListener);

        mNav_Layout = (LinearLayout) this.findViewById(R.id.nav_layout);
        mPrivacyPolicyBtn = (Button) this.findViewById(R.id.clause_todo1);
        mUserAgreementBtn = (Button) this.findViewById(R.id.clause_todo2);

        mPrivacyPolicyBtn.setOnClickListener(onClickListener);
        mUserAgreementBtn.setOnClickListener(onClickListener);
        mPrivacyPolicyBtn.setOnFocusChangeListener(onFocusChangeListener);
        mUserAgreementBtn.setOnFocusChangeListener(onFocusChangeListener);

        mPrivacyPolicyView = (LinearLayout) this.findViewById(R.id.PrivacyPolicyView);
        mPrivacyPolicyText = (TextView) this.findViewById(R.id.PrivacyPolicyText);
        mUserAgreementView = (LinearLayout) this.findViewById(R.id.UserAgreementView);
        mUserAgreementText = (TextView) this.findViewById(R.id.UserAgreementText);

        mPPOkBtn = (Button) this.findViewById(R.id.pp_ok);
        mUAOkBtn = (Button) this.findViewById(R.id.ua_ok);

        mPPOkBtn.setOnClickListener(onClickListener);
        mUAOkBtn.setOnClickListener(onClickListener);
        mPPOkBtn.setOnFocusChangeListener(onFocusChangeListener);
        mUAOkBtn.setOnFocusChangeListener(onFocusChangeListener);

        mHandImg = (ImageView) this.findViewById(R.id.handImg);
        mHandImg.setVisibility(View.INVISIBLE);

        mLoadingText = (TextView) this.findViewById(R.id.loadingText);
        mLoadingText.setVisibility(View.INVISIBLE);
        mVersionInfo = (TextView) this.findViewById(R.id.versionInfoText);
        // The version text is set once here and never changed later.
        String text = CommonUtil.getVersionInfo(this);
        mVersionInfo.setText(text);
    }

    /**
     * Saves the file as update_config.xml in the app's private files directory. Success, failure
     * and maintenance results all come back through mListener.
     */
    private void DownloadConfig() {
        CommonUtil.UMengEvent(mContext, "V8_Host_PreConfig", "");
        mDownloadUtil.download(CommonUtil.UpdateConfigUrl, "update_config.xml",
                mContext.getFilesDir().getAbsolutePath(), mListener);
    }

    /**
     * For non-release build types, the build type is shown in a centred long toast. DownloadConfig
     * is called in every branch, including when the toast throws, so the config fetch never
     * depends on the toast.
     */
    private void CheckDebugVersion() {
        String strText = null;
        if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
            strText = BuildConfig.BUILD_TYPE;
        }

        if (strText != null) {
            try {
                Toast toast = Toast.makeText(WelcomeActivity.this, strText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                DownloadConfig();
            }
            catch (Exception e) {
                e.printStackTrace();
                DownloadConfig();
            }
        }
        else {
            DownloadConfig();
        }
    }

    /**
     * Returns true only when neither the host nor any plugin needs a download. Otherwise it starts
     * DownloadActivity or shows the market prompt, then returns false so the caller stops. The
     * same intent and bundle serve both the host and plugin branches.
     */
    private boolean checkUpdate(){
        PluginUpdateInfo hostupdateInfo = CommonUtil.getHostUpdateInfo();
        long apkVersion = CommonUtil.getAppVersionCode();
        Intent intent = new Intent(WelcomeActivity.this,DownloadActivity.class);
        Bundle bundle = new Bundle();

        Log.i(TAG, "checkUpdate hostVersion：" + hostupdateInfo.getPluginVersion()
                +" currVersion: "+apkVersion + " autoUpate: "+hostupdateInfo.isAutoUpdate());
        // The host is checked before the plugins. For example, with apkVersion 10 and config
        // version 12, autoUpdate true opens DownloadActivity with isHost true, while autoUpdate
        // false calls showGoToMarketUpdate. In both cases the plugin map is left untouched.
        if (apkVersion < hostupdateInfo.getPluginVersion()
                &&hostupdateInfo.isAutoUpdate()) {
            bundle.putString("downloadUrl", hostupdateInfo.getPluginDownloadUrl());
            bundle.putBoolean("isHost", true);
            bundle.putBoolean("isFirstUpdate", false);
            bundle.putString("downloadName", hostupdateInfo.getPluginName());
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); // activity切换淡入淡出效果
            return false;
        } else if (apkVersion < hostupdateInfo.getPluginVersion()) {
            showGoToMarketUpdate();
            return false;
        }

        // The static map is rebuilt from scratch on each call, so entries from an earlier pass
        // never carry over. The plugin intent below carries only two flags, and the list of
        // plugins to fetch stays in this map.
        CommonUtil.downloadPluginInfoMap.clear();
        Map<String, PluginUpdateInfo> tmpMap = CommonUtil.getPluginMap();
        for (String key : tmpMap.keySet()) {
            PluginUpdateInfo pInfo = tmpMap.get(key);
            PluginInfo localPInfo = RePlugin.getPluginInfo(pInfo.getPluginName());

            // A plugin is queued if it is not installed, if its installed version is lower, or if
            // test mode is set. For example, installed 3 against config 4 is queued, and installed
            // 4 against 4 with test mode off is skipped.
            if (localPInfo == null
                    || localPInfo.getVersion() < pInfo.getPluginVersion()
                    || pInfo.isTestMode()) {
                CommonUtil.downloadPluginInfoMap.put(pInfo.getPluginName(), pInfo);
            }
        }

        if (CommonUtil.downloadPluginInfoMap.size() > 0) {
            // isFirstUpdate is true when RePlugin reports no installed plugins at all.
            bundle.putBoolean("isFirstUpdate", RePlugin.getPluginInfoList().isEmpty());
            bundle.putBoolean("isHost", false);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); // activity切换淡入淡出效果
            return false;
        }

        return true;
    }

    private void ShowProtocolView(){
        mProtocolView.setVisibility(View.VISIBLE);
        mNav_Layout.setVisibility(View.VISIBLE);
        // Default focus goes to the decline button, and the focus listener places the pointer
        // image on it.
        mClauseCancelBtn.requestFocus();
    }

    /**
     * Places the image at three quarters of the button's width and one quarter of its height,
     * using integer maths. A button at (100,200) sized 80x40 puts it at (160,210).
     */
    private void moveHandToBtn(View btn){
        if (btn != null && mHandImg != null){
            mHandImg.setVisibility(View.VISIBLE);
            int[] location = new int[2];
            btn.getLocationInWindow(location);
            int x = location[0];
            int y = location[1];
            Log.i(TAG,"moveHandToBtn x: "+x+" y: "+y);
            mHandImg.setX(x + btn.getWidth() * 3 /4);
            mHandImg.setY(y + btn.getHeight() * 1/4);
        }
    }

    /**
     * Created during construction, so it is tied to the looper of the thread building the
     * activity. Message handling, and therefore the startup steps, run on that thread.
     */
    private Handler gMainHandler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after this screen is destroyed starts no later screen.
            if (isDestroyed())
                return;
            switch (msg.what){
                case UPDATE_DOWNLOAD_SUCCESS_MSG: //配置拉取完成
                    CommonUtil.UMengEvent(mContext, "V8_Host_OnConfigOk", "");
                    CommonUtil.ReadUpdateConfig();
                    if (!CommonUtil.GetPrivacyAgreement(WelcomeActivity.this)) {
                        ShowProtocolView();
                    } else {
                        gMainHandler.sendEmptyMessage(UPDATE_PRIVACY_SUCCESS_MSG);
                    }
                    break;

                case UPDATE_DOWNLOAD_FAILED_MSG:
                    // String.valueOf turns a null obj into the text "null" instead of throwing.
                    String strMessage = String.valueOf(msg.obj);
                    showDownloadError(2,CommonUtil.DownloadErrorTitle,"UpdateConfig.xml",strMessage);
                    break;

                // Reached either from the agree button or from UPDATE_DOWNLOAD_SUCCESS_MSG when
                // agreement was already stored. The analytics and SDK initialisation below
                // therefore only run once the user has consented.
                case UPDATE_PRIVACY_SUCCESS_MSG: {//用户服务协议点击同意后，进入后续初始化流程
                    CommonUtil.UMengInit(WelcomeActivity.this);
                    CommonUtil.MiguSdkInit(getApplicationContext());

                    // The && short-circuits: if saving ServerType fails, HTTP_ROOT is not saved
                    // and the event is skipped.
                    if (SaveGlobalData("ServerType","release")
                            && SaveGlobalData("HTTP_ROOT",CommonUtil.mHttpRoot)) {
                        CommonUtil.UMengEvent(mContext, "V8_Host_SaveGlobalDataOk", "");
                    }

                    // false means checkUpdate has already handed off to another screen or prompt.
                    if (!checkUpdate()) {
                        break;
                    }

                    // The screen finishes only if startDefaultPlugin returns true. Otherwise it
                    // stays and shows the invalid-file error.
                    if (startDefaultPlugin()) {
                        finish();
                    } else {
                        showDownloadError(2,getString(R.string.error_title_file),"UpdateConfig.xml",getString(R.string.error_invalidFile));
                    }
                    }
                    break;
            }
        }
    };

    /**
     * Holds the splash for at least 3000 ms after mStartTm before UPDATE_DOWNLOAD_SUCCESS_MSG is
     * handled. For example, a download done in 1200 ms posts it with an 1800 ms delay, and one
     * taking 3500 ms posts it at once. mStartTm is set just before the download request is issued,
     * so the measured cost starts there.
     */
    private DownloadListener mListener = new DownloadListener() {
        @Override
        public void onDownloadSuccess(String url, String path) {
            Log.i(TAG,"onDownloadSuccess: ");
            long cost = System.currentTimeMillis() - mStartTm;
            Message message = Message.obtain();
            message.what = UPDATE_DOWNLOAD_SUCCESS_MSG;
            if (cost > 3000) {
                gMainHandler.sendMessage(message);
            } else {
                gMainHandler.sendMessageDelayed(message,3000 - cost);
            }
        }
        @Override
        public void onDownloading(int progress) {
            Log.i(TAG,"onDownloading: " + progress);
        }
        @Override
        public void onDownloadFail(final String msg) {
            Log.i(TAG,"onDownloadFail: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDownloadError(CommonUtil.DownloadErrorType,CommonUtil.DownloadErrorTitle,CommonUtil.DownloadErrorFile,msg);
                }
            });

        }
        // Left empty because this screen only downloads a file and installs nothing.
        @Override
        public void onInstallSuccess(String pluginName) {}
        @Override
        public void onInstallFail(String msg) {}
        // Missing entries keep the defaults: index 0 replaces the title and index 1 the text. A
        // one-element list changes only the title.
        @Override
        public void onServerMaintain(ArrayList<String> maintainData) {
            Log.i(TAG,"onServerMaintain:");
            String title = "亲爱的用户:";
            String text = "服务器正在常规维护，";
            if (maintainData.size() > 0) {
                title = maintainData.get(0);
            }
            if (maintainData.size() > 1) {
                text = maintainData.get(1);
            }

            final String dialogTitle = title;
            final String dialogMessage = text;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowErrorDialog(3,getString(R.string.error_title_maintain),dialogTitle,dialogMessage);
                }
            });
        }
    };
    /**
     * One callback serves both documents. The url, compared without regard to case, picks which
     * panel gets the text, and a url matching neither is ignored. Any exception while parsing or
     * showing the HTML is printed and the panel is left as it was.
     */
    private ReadHttpListener mReadHttpCallback = new ReadHttpListener() {
        @Override
        public void onReadHttpSuccess(final String url, final String content) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Spanned spannedContent = Html.fromHtml(content);
                        if (url.equalsIgnoreCase(CommonUtil.PrivacyUrl)){
                            mPrivacyPolicyText.setText(spannedContent);
                            mPrivacyPolicyText.requestFocus();
                            mPPOkBtn.setVisibility(View.VISIBLE);
                        } else if (url.equalsIgnoreCase(CommonUtil.AgreeUrl)){
                            mUserAgreementText.setText(spannedContent);
                            mUserAgreementText.requestFocus();
                            mUAOkBtn.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
        @Override
        public void onReadHttpFail(String url, String errMsg) {
            Log.e(TAG,"ReadHttpListener err: "+errMsg);
        }
    };
}
