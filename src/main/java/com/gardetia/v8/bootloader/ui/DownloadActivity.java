/*
 * Downloads either one host APK or a set of plugin APKs into the app's files directory and shows
 * the progress. It then installs the host APK, or checks the plugin versions and starts the
 * default plugin. onCreate reads the mode and target from the launching intent and posts a start
 * message to the handler. Every DownloadListener callback becomes a handler message, so all view
 * updates and follow-up steps run on the handler's thread. The isHost and isFirstUpdate flags set
 * in onCreate pick the texts and the branch each message takes, and leaving the screen stops the
 * download and closes the activity.
 */
package com.gardetia.v8.bootloader.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardetia.v8.bootloader.R;
import com.gardetia.v8.bootloader.http.DownloadListener;
import com.gardetia.v8.bootloader.http.DownloadUtil;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.DownloadInfo;
import com.gardetia.v8.bootloader.utils.PluginUpdateInfo;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.util.ArrayList;

public class DownloadActivity extends BaseActivity {

    private static final String TAG = "DownloadActivity";
    private Context mContext = null;
    private ProgressBar mProgressBar = null;
    private TextView mProgressText = null;
    private TextView mVersionInfo = null;
    private String downloadUrl = "";
    private String downloadName = "";
    private boolean  isFirstUpdate = false; //updata the first plugin
    /**
     * True when the single host APK is downloaded; false when every entry of
     * CommonUtil.downloadPluginInfoMap is downloaded as a plugin.
     */
    private boolean isHost = false;
    private DownloadUtil mDownloadUtil = null;
    /**
     * Rebuilt from CommonUtil.downloadPluginInfoMap on each plugin download request; it is cleared
     * first so a repeated request does not queue duplicates.
     */
    ArrayList<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();

    /**
     * Created with the looper of the thread that builds the activity, so each case may touch
     * views; listener callbacks post here instead of touching views themselves.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_MSG:{
                    handle_download_msg();
                    break;
                }
                case UPDATE_VIEW_MSG:{

                    // arg1 carries the percentage from onDownloading; for 42 the chosen text is
                    // followed by "( 42 %)". Host downloads use the host-update text; plugin
                    // downloads use the first-download text when isFirstUpdate is set, else the
                    // plugin-update text.
                    int progress = msg.arg1;
                    mProgressBar.setProgress(progress);
                    if(isHost){
                        mProgressText.setText(getResources().getString(R.string.updateHost)+"( "+progress+" %)");
                    }else {
                        if(isFirstUpdate){
                            mProgressText.setText(getResources().getString(R.string.downloadPlugin)+"( "+progress+" %)");
                        }else {
                            mProgressText.setText(getResources().getString(R.string.updatePlugin)+"( "+progress+" %)");
                        }

                    }


                    break;
                }
                case UPDATE_DOWNLOAD_SUCCESS_MSG: {
                    // Host mode asks to install the downloaded APK; plugin mode only shows the
                    // installing text, and the next step waits for the install-success or
                    // install-failure message.
                    if(isHost) {
                        doDownloadSuccess();
                    }else {
                        mProgressText.setText(getResources().getString(R.string.installPlugin));
                    }
                    mProgressBar.setProgress(100);


                    break;
                }
                case UPDATE_DOWNLOAD_FAILED_MSG: {
                    // The error details come from static fields of CommonUtil, not from msg.obj,
                    // so the errorinfo string put into the message is not what is shown here.
                    showDownloadError(CommonUtil.DownloadErrorType, CommonUtil.DownloadErrorTitle,
                            CommonUtil.DownloadErrorFile, CommonUtil.DownloadErrorReason);
                    break;
                }
                case UPDATE_DOWNLOAD_STARTGAME_MSG: {
                    // The activity closes only if the default plugin started; otherwise it stays
                    // on screen.
                    if(startDefaultPlugin()){
                       finish();
                    }
                    break;
                }

                case UPDATE_INSTALL_FAILED_MSG: {
                    // String.valueOf turns a null obj into the text "null" instead of throwing.
                    String reason = String.valueOf(msg.obj);
                    doInstallFailed(reason);
                    break;
                }

                case UPDATE_INSTALL_SUCCESS_MSG: {
                    doInstallSuccess();
                    break;
                }

                default:
                    break;
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is kept on during the transfer because onPause stops the download and
        // finishes the activity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_download);
        CommonUtil.HideVirtualSystemMenu(this);
        mContext = this;
        mDownloadUtil = DownloadUtil.get();
        initView();

        // Extras must be present, since a null Bundle would throw on the next line; missing keys
        // give null strings and false flags.
        Bundle extras = getIntent().getExtras();

        downloadUrl = extras.getString("downloadUrl");
        isHost =  extras.getBoolean("isHost");
        downloadName = extras.getString("downloadName");
        isFirstUpdate = extras.getBoolean("isFirstUpdate");

        //START DOWNLOAD
        Message mess = Message.obtain();
        // The download starts through the handler instead of directly, so it runs only after
        // onCreate has returned.
        mess.what = DOWNLOAD_MSG;
        handler.sendMessage(mess);
    }

    private void initView(){

        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressText = (TextView) findViewById(R.id.progressBarText);


        mVersionInfo = (TextView) findViewById(R.id.downversionInfoText);
        mVersionInfo.setText(CommonUtil.getVersionInfo(this));

        mVersionInfo.setVisibility(View.INVISIBLE);
    }
    private void doInstallFailed(String msg){

        showInstallFailed(msg);
    }
    private void handle_download_msg(){
        if(isHost) {

            CommonUtil.UMengEvent(mContext, "V8_Host_PreDownloadHostApk", "");
            String hostName = downloadName+".apk";
            // This path must match the directory and file name passed to download below and the
            // path installApk builds; downloadName "app" gives <filesDir>/app.apk.
            String savePath = getFilesDir().getAbsolutePath() + File.separator +hostName;


            File file = new File(savePath);
            // A file left from an earlier attempt is removed before downloading; the result of
            // delete is not checked.
            if (file.exists()) {
               file.delete();
            }

            Log.i(TAG, "handleMessage download Path: " + savePath);

            mDownloadUtil.download(downloadUrl, hostName, mContext.getFilesDir().getAbsolutePath(), mListener);

        }else{

            CommonUtil.UMengEvent(mContext, "V8_Host_PreUpdatePlugin", "");
            downloadInfos.clear();

            // One DownloadInfo per map entry, each saved as <plugin name>.apk in the files
            // directory; the whole list goes to a single download call that shares mListener.
            for(String key: CommonUtil.downloadPluginInfoMap.keySet()){

                PluginUpdateInfo pInfo = CommonUtil.downloadPluginInfoMap.get(key);
                String url = pInfo.getPluginDownloadUrl();

                DownloadInfo dInfo = new DownloadInfo(url);
                dInfo.setFileName(pInfo.getPluginName()+".apk");
                dInfo.setSavaPath(mContext.getFilesDir().getAbsolutePath());
                downloadInfos.add(dInfo);
                Log.i(TAG, "handle_download_msg: "+dInfo.toString());
            }

             mDownloadUtil.download(downloadInfos, mListener);


        }

    }
    /**
     * Acts only in host mode: it finishes the activity when CommonUtil.install reports success,
     * otherwise it shows a toast and stays.
     */
    private void installApk(){
        String hostName = downloadName+".apk";
        if(isHost) {
            String fullPath = getFilesDir().getAbsolutePath()+ File.separator+hostName;
            Log.i(TAG, "doDownloadSuccess fullPath: " + fullPath);
            if (CommonUtil.install(mContext, fullPath)) {
                this.finish();
            }else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.installFailed), Toast.LENGTH_LONG).show();
            }
            return;
        }
    }
    /**
     * Runs on the install-success message. Each plugin in downloadPluginInfoMap must be known to
     * RePlugin with either its current version or its pending-update version equal to the expected
     * one. The first plugin failing both stops the loop and shows the mismatch prompt, and the
     * default plugin starts only when none fail.
     */
    private void doInstallSuccess(){

        CommonUtil.UMengEvent(mContext, "V8_Host_OnUpdatePluginOk", "");

        boolean canStart = true;
        for(String key: CommonUtil.downloadPluginInfoMap.keySet()){

            PluginUpdateInfo pInfo = CommonUtil.downloadPluginInfoMap.get(key);
            String plugName  = pInfo.getPluginName();
            PluginInfo rInfo = RePlugin.getPluginInfo(plugName);

            // With expected version 5, installed 4 plus a pending update of 5 passes; installed 4
            // with no pending update, or no plugin info at all, fails.
            if(!(rInfo!= null &&rInfo.getVersion()== pInfo.getPluginVersion())&&!(rInfo!= null && rInfo.getPendingUpdate()!= null && rInfo.getPendingUpdate().getVersion() == pInfo.getPluginVersion())){

                Log.i(TAG, "doInstallSuccess pluginInfo.getVersion()： "
                        + (rInfo != null? rInfo.getVersion():" -1 ") +  " updateInfo.getPluginVersion(): " + pInfo.getPluginVersion()
                        + " pendingInfo " +  (rInfo != null? (rInfo.getPendingUpdate()!= null?rInfo.getPendingUpdate().toString() : " null "):" null "));
                canStart = false;
                showPluginInfoMismatching(plugName);
                break;
            }

        }
        if(canStart){

            if(startDefaultPlugin()){
                finish();
            }
        }
    }

    /**
     * In plugin mode it compares only the installed version, with no pending update accepted, and
     * posts the start message when all match. In host mode it shows a dialog whose button installs
     * the APK.
     */
    private void doDownloadSuccess(){

        if(!isHost) {


            boolean canStart = true;
            for(String key: CommonUtil.downloadPluginInfoMap.keySet()){

                PluginUpdateInfo pInfo = CommonUtil.downloadPluginInfoMap.get(key);
                String plugName  = pInfo.getPluginName();
                PluginInfo rInfo = RePlugin.getPluginInfo(plugName);

                if(rInfo== null ||rInfo.getVersion()!= pInfo.getPluginVersion())
                   {
                    Log.i(TAG, "doDownloadSuccess pluginInfo.getVersion()： "
                            + (rInfo != null? rInfo.getVersion():" -1 ") +  " updateInfo.getPluginVersion(): " + pInfo.getPluginVersion());
                    canStart = false;
                    showPluginInfoMismatching(plugName);
                    break;
                }

            }
            if(canStart){
                Message mess = Message.obtain();
                mess.what = UPDATE_DOWNLOAD_STARTGAME_MSG;
                handler.sendMessage(mess);
            }


        }else{

            CommonUtil.UMengEvent(mContext, "V8_Host_OnDownloadHostApkOk", "");

            // Not cancelable, so the user leaves this dialog only through the button that calls
            // installApk.
            new AlertDialog.Builder(mContext)
                    .setCancelable(false)
                    .setTitle("")
                    .setMessage(getResources().getString(R.string.newApp))
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            installApk();

                        }
                    })
                    .create()
                    .show();
        }

    }

    /**
     * Each callback only wraps its data in a message for the handler, so the UI work happens on
     * the handler's thread whatever thread DownloadUtil calls from.
     */
    private DownloadListener mListener = new DownloadListener() {

        @Override
        public void onServerMaintain(ArrayList<String> result) {

        }

        @Override
        public void onDownloadSuccess(String url, String result) {

            Message mess = Message.obtain();
            mess.what = UPDATE_DOWNLOAD_SUCCESS_MSG;
            handler.sendMessage(mess);
        }

        @Override
        public void onDownloading(int progress) {

            Message mess = Message.obtain();
            mess.what = UPDATE_VIEW_MSG;
            mess.arg1 = progress;
            handler.sendMessage(mess);
        }

        @Override
        public void onDownloadFail(String errorinfo) {

            Message mess = Message.obtain();
            mess.obj = errorinfo;
            mess.what = UPDATE_DOWNLOAD_FAILED_MSG;
            handler.sendMessage(mess);
        }

        @Override
        public void onInstallFail( String plugName){
            Message mess = Message.obtain();
            mess.obj = plugName;
            mess.what = UPDATE_INSTALL_FAILED_MSG;
            handler.sendMessage(mess);
        }

        @Override
        public void onInstallSuccess( String plugName){
            Message mess = Message.obtain();
            mess.obj = plugName;
            mess.what = UPDATE_INSTALL_SUCCESS_MSG;
            handler.sendMessage(mess);
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The transfer is cancelled and the activity closed as soon as it leaves the foreground;
        // nothing resumes the download on return.
        mDownloadUtil.StopDownloading();
        finish();
        Log.i(TAG, "onPause: ");
    }

}
