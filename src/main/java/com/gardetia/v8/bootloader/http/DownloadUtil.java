/*
 * Downloads files over HTTP with one shared OkHttp client and reports every outcome to listener
 * callbacks, which run on OkHttp or worker threads rather than the caller's thread. A single file
 * is fetched asynchronously into a temporary file that is renamed once complete. A batch is
 * fetched one file at a time on a background thread, while an InstallThread installs each finished
 * file as a plugin. The two threads share a queue and two flags guarded by one lock.
 * mStopDownloading cancels any running transfer loop, and ReadHttpFile fetches a small text body.
 */
package com.gardetia.v8.bootloader.http;

import android.util.Log;

import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.DownloadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {

    private static final String TAG = "DownloadUtil";
    /**
     * Created lazily by get() and reused for every call after that.
     */
    private static DownloadUtil downloadUtil;
    /**
     * Static list that DealMaintain clears and refills; the same list object is handed to
     * onServerMaintain.
     */
    private static ArrayList<String> mMaintainMessageList = new ArrayList<String>();
    /**
     * Bytes received across the whole batch, so progress covers all files rather than the current
     * one.
     */
    private long  mDownloadSize = 0;
    /**
     * Sum of the sizes that buildDownloadInfo measured before the batch starts.
     */
    private long  mDownloadFileTotal = 0;
    /**
     * Volatile because the caller sets it while the transfer loops and InstallThread read it on
     * other threads.
     */
    private volatile boolean mStopDownloading = false;
    /**
     * Files downloaded but not yet installed: the batch thread appends and InstallThread takes
     * from the front, both under lock.
     */
    private ArrayList<DownloadInfo> downloadSuccessInfos = new ArrayList<>();
    private DownloadInfo threadDownloadInfo = null;

    /**
     * Set by the batch thread when it stops; InstallThread exits once this is true and the queue
     * is empty.
     */
    private boolean bIsDownloadFinish = false;
    /**
     * Becomes false when a batch download fails, which suppresses both batch success callbacks.
     */
    private boolean isSuccess = true;
    private Lock lock = new ReentrantLock();

    /**
     * Every request uses this client, which retries failed connections and waits at most 10
     * seconds to connect or for each socket read.
     */
    private OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .build();

    private DownloadUtil() {}

    public static DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    public void StopDownloading()
    {
        // Loops see the flag only after their current 2048-byte chunk, and InstallThread sees it
        // only at its next pass.
        mStopDownloading = true;
        //在线程sync_download中判断停止并跳出循环
        Log.i(TAG, "StopDownloading: " + mStopDownloading);
    }

    //处理服务器维护消息
    private void DealMaintain(InputStream inputStream)
    {
        // Keeps the text between "<h4>" and "</h4>" on each line; for example "<h4>Back soon</h4>"
        // yields "Back soon". On an exception, the lines gathered so far stay in the list.
        try {
            mMaintainMessageList.clear();
            Scanner scanner = new Scanner(inputStream);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                Log.e(TAG, "onResponse " + line);

                if(line.contains("<h4>") && line.contains("</h4>"))
                {
                    String maintain = line.substring(line.indexOf("<h4>") + 4, line.indexOf("</h4>"));
                    mMaintainMessageList.add(maintain);
                    Log.e(TAG, "onResponse " + maintain);
                }
            }
            scanner.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once and delivers results later on an OkHttp thread. It records filename in
     * CommonUtil.DownloadErrorFile and writes into filename plus ".tmp" under savePath, so a
     * partial file never takes the final name.
     */
    public void download(final String url, final String filename, final String savePath, final DownloadListener listener) {
        try {
            Log.e(TAG, "DownloadUtil url=" + url);
            mStopDownloading = false;
            CommonUtil.DownloadErrorFile = filename;
            final String tempfilename = filename + ".tmp";
            // The identity encoding asks the server not to compress, so contentLength matches the
            // bytes actually written.
            Request request = new Request.Builder()
                    .addHeader("Accept-Encoding", "identity")
                    .url(url)
                    .build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    listener.onDownloadFail(CommonUtil.GetHttpErrorMsg(e.toString()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;
                    try {
                        Log.e(TAG, "onResponse httpcode=" + response.code());
                        if (response.isSuccessful()) {
                            is = response.body().byteStream();
                            long total = response.body().contentLength();
                            Log.i(TAG, "onResponse total: " + total);

                            File file = new File(savePath,tempfilename);
                            fos = new FileOutputStream(file);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                sum += len;
                                // Progress is a percentage of this file; for example 500,000 of
                                // 2,000,000 bytes gives 25. An unknown length (negative total)
                                // reports 0.
                                int progress = (total > 0)? ((int) (sum * 1.0f / total * 100)) : 0;
                                listener.onDownloading(progress);

                                // A cancel returns straight after the chunk without calling any
                                // listener method; the finally block still closes both streams.
                                if (mStopDownloading)
                                {
                                    Log.i(TAG, "cancel download");
                                    return;
                                }
                            }
                            fos.flush();

                            //全部接收完毕再重命名文件
                            try {
                                File file_real = new File(savePath,filename);
                                // Removing an older copy first lets the rename take over the final
                                // name.
                                if(file_real.exists())
                                {
                                    file_real.delete();
                                }
                                if (!file.renameTo(file_real))
                                    throw new IOException("rename " + file);
                                // Makes the file readable and executable by everyone, but writable
                                // only by the owner.
                                file_real.setReadable(true, false);
                                file_real.setWritable(true, true);
                                file_real.setExecutable(true, false);
                                listener.onDownloadSuccess(filename, file_real.getAbsolutePath());
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                                listener.onDownloadFail(CommonUtil.GetHttpErrorMsg("Error-RenameFile"));
                            }
                        } else {
                            // A 403 response is read as server maintenance, and its messages go to
                            // onServerMaintain instead of onDownloadFail.
                            if(response.code() == 403)
                            {
                                DealMaintain(response.body().byteStream());
                                listener.onServerMaintain(mMaintainMessageList);
                            }
                            else
                            {
                                response.close();
                                // Any other failing status is passed on as "Error-" plus the code,
                                // for example "Error-404".
                                listener.onDownloadFail(CommonUtil.GetHttpErrorMsg("Error-"+response.code()));//其它错误
                            }
                        }
                    } catch (Exception e) {
                        listener.onDownloadFail(CommonUtil.GetHttpErrorMsg(e.toString()));
                    } finally {
                        // Runs on every path, including a cancel or a failure, so neither stream
                        // stays open.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            listener.onDownloadFail(CommonUtil.GetHttpErrorMsg(e.toString()));
        }
    }

    /**
     * Fetches the whole body as a string asynchronously and passes the URL back, so one listener
     * can serve several requests. It clears mStopDownloading but never checks it.
     */
    public void ReadHttpFile(final String url, final ReadHttpListener listener) {
        try {
            Log.e(TAG, "ReadHttpFile url=" + url);
            mStopDownloading = false;

            Request request = new Request.Builder()
                    .addHeader("Accept-Encoding", "identity")
                    .url(url)
                    .build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    listener.onReadHttpFail(url, CommonUtil.GetHttpErrorMsg(e.toString()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        Log.e(TAG, "onResponse httpcode=" + response.code());
                        if (response.isSuccessful()) {
                            String content = response.body().string();
                            listener.onReadHttpSuccess(url, content);
                        } else {
                            listener.onReadHttpFail(url, CommonUtil.GetHttpErrorMsg("Error-" + response.code()));
                        }
                    } catch (Exception e) {
                        listener.onReadHttpFail(url, CommonUtil.GetHttpErrorMsg(e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            listener.onReadHttpFail(url, CommonUtil.GetHttpErrorMsg(e.toString()));
        }
    }


    /**
     * Consumer side of a batch: it polls the queue every 10 ms and installs each file through
     * CommonUtil.InstallExternalPlugin. It stops at the first install failure, on cancel, or when
     * the queue is empty and the batch is finished. It reports onInstallSuccess("") only when
     * every download succeeded.
     */
    private class InstallThread extends Thread {
        private DownloadListener downloadListener;
        private boolean isInstallSuccess = true;

        public InstallThread(DownloadListener downloadListener) {
            this.downloadListener = downloadListener;
        }

        @Override
        public void run() {
            while (!mStopDownloading) {
                threadDownloadInfo = null;
                // The lock covers only reading the queue and flags, so the download thread can
                // keep adding files while an install runs.
                lock.lock();

                if (downloadSuccessInfos.size() > 0) {
                    threadDownloadInfo = downloadSuccessInfos.remove(0);
                }else if(bIsDownloadFinish) {
                    if (isSuccess)
                        downloadListener.onInstallSuccess("");
                    lock.unlock();
                    return;
                }

                lock.unlock();

                if (threadDownloadInfo != null) {
                    String fileNameString = threadDownloadInfo.getFileName();
                    String apkFullPath = threadDownloadInfo.getSavaPath() + File.separator + fileNameString;
                    Log.i(TAG, "doDownloadSuccess apkFullPath: " + apkFullPath + " thread_id: " + Thread.currentThread().getId());

                    boolean isSuccess = CommonUtil.InstallExternalPlugin(apkFullPath);
                    // The plugin name is the file name before its last dot; for example "chat.apk"
                    // gives "chat".
                    String pluginName = fileNameString.substring(0, fileNameString.lastIndexOf("."));

                    if (!isSuccess) {
                        isInstallSuccess = false;
                        downloadListener.onInstallFail(pluginName);
                        return;
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    }catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            Log.i(TAG, "InstallThread end");
        }
    }


    /**
     * Returns at once. A worker thread measures and sorts the files, starts the installer and then
     * downloads them in order, so installing overlaps with later downloads.
     */
    public void download(final ArrayList<DownloadInfo> downloadInfos, final DownloadListener listener) {
        mStopDownloading = false;
        Log.i(TAG, "download multifiles " + downloadInfos.size());

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!buildDownloadInfo(downloadInfos, listener)) {
                    Log.i(TAG, "download buildDownloadInfo error ");
                    return;
                }
                // Resetting the flags and queue before the installer starts stops it from acting
                // on state left over from an earlier batch.
                isSuccess = true;
                bIsDownloadFinish = false;
                downloadSuccessInfos.clear();
                //下载一个安装一个
                new InstallThread(listener).start();

                for (DownloadInfo downloadInfo : downloadInfos){
                    //同步方法下载
                    boolean bIsdownloadSuccess = sync_download(downloadInfo, listener);
                    if(bIsdownloadSuccess){
                        lock.lock();
                        downloadInfo.setDownloadStatus(true);
                        downloadSuccessInfos.add(downloadInfo);
                        lock.unlock();
                    }else {
                        lock.lock();
                        bIsDownloadFinish = true;
                        isSuccess = false;
                        lock.unlock();
                        Log.i(TAG, "download failed " + downloadInfo.toString());
                        break;
                    }
                }

                // Lets the installer exit once it has drained the queue.
                lock.lock();
                bIsDownloadFinish = true;
                lock.unlock();

                // This signals only that the downloads succeeded; install results arrive
                // separately through the install callbacks.
                if (isSuccess)
                    listener.onDownloadSuccess("" ,"");
            }
        }).start();
    }

    /**
     * Blocking download straight into the final file name, with no temporary file. It returns true
     * only after the stream is fully read. An HTTP or I/O error calls onDownloadFail and returns
     * false, while a cancel returns false without any callback.
     */
    private boolean sync_download(final DownloadInfo downloadInfo, final DownloadListener listener) {
        CommonUtil.DownloadErrorFile = CommonUtil.getFileNameFromUrl(downloadInfo.getUrl());
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        File file = new File(downloadInfo.getSavaPath(), downloadInfo.getFileName());
        Log.i(TAG, "sync_download: " + downloadInfo.toString());

        try {
            //同步请求
            Request request = new Request.Builder()
                    .addHeader("Accept-Encoding", "identity")
                    .url(downloadInfo.getUrl())
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            if(response.isSuccessful()){
                is = response.body().byteStream();
                fos = new FileOutputStream(file);
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    mDownloadSize += len;
                    //各种更新下载情况
                    int progress = (mDownloadFileTotal > 0)? ((int) (mDownloadSize * 1.0f / mDownloadFileTotal * 100)) : 0;
                    listener.onDownloading(progress);

                    if (mStopDownloading) {
                        Log.i(TAG, "cancel download");
                        return false;
                    }
                }
                fos.flush();
                Log.i(TAG, "sync_download success ");
                return true;
            }else {
                response.close();
                listener.onDownloadFail(CommonUtil.GetHttpErrorMsg("Error-" + response.code()));
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "sync_download fail " + e.toString());
            listener.onDownloadFail(CommonUtil.GetHttpErrorMsg(e.toString()));
            return false;
        } finally {
            Log.i(TAG, "sync_download finally ");
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Costs one extra request per file to learn its size, then sorts the list so the largest files
     * come first; for example sizes 3, 10 and 1 MB are fetched as 10, 3, 1. The result is true in
     * every case.
     */
    private boolean buildDownloadInfo(ArrayList<DownloadInfo> downloadInfos, DownloadListener downloadListener) {
        mDownloadSize = 0;
        mDownloadFileTotal = 0;

        for (DownloadInfo downloadInfo : downloadInfos) {
            downloadInfo.setFileSize(getContentLength(downloadInfo.getUrl()));
            mDownloadFileTotal += downloadInfo.getFileSize();
        }

        Collections.sort(downloadInfos, new Comparator<DownloadInfo>() {
            @Override
            public int compare(DownloadInfo d1,DownloadInfo d2) {
                return (int) (d2.getFileSize() - d1.getFileSize());
            }
        });

        return true;
    }

    /**
     * Sends a full GET but reads only the reported length before closing the body. It returns 0
     * when the request fails or the status is not a success.
     */
    private long getContentLength(String url) {
        Request request = new Request.Builder()
                .addHeader("Accept-Encoding", "identity")
                .url(url).build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                long contentLenth = response.body().contentLength();
                Log.i(TAG, "getContentLength: " + contentLenth);
                response.body().close();
                return contentLenth;
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
