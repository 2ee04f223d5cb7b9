/*
 * Downloads one Book's file into the books cache directory on a worker thread, resuming from the
 * length of any partial file with an HTTP Range request. Progress is broadcast through BooksUtil
 * at most every two seconds, and also on completion. At the end of run, the finally block sends a
 * Message to the service Handler carrying the Book and a *_TAG code in arg2. Pausing works by
 * changing the Book's download status from elsewhere: readBytes checks it before each read and
 * returns -1 once it is no longer LOADING, which ends the loop.
 */
package com.zalvibex.books.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalvibex.books.R;
import com.zalvibex.books.model.Book;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask implements Runnable {

    /**
     * These status strings are stored on the Book; the *_TAG ints below are what
     * sendTaskFinishedMsg puts into Message.arg2.
     */
    public static final String LOADED = "loaded";
    public static final String LOADING = "loading";
    public static final String PAUSE = "pause";///////暂停，没有下载
    public static final String WAITING = "waiting";/////等待，多线程执行了，这个放到了缓存中
    public static final String UNLOAD = "unload";///////未下载
    public static final int LOADED_TAG = 1;
    public static final int PAUSE_TAG = 0;
    public static final int WAITING_TAG = 3;
    public static final int LOADING_TAG = 4;
    public static final int RELOAD_TAG = 5;
    public static final int UNLOAD_TAG = 6;
    /**
     * Minimum gap in milliseconds between progress broadcasts, so a fast download broadcasts about
     * once every two seconds plus the final one.
     */
    private static final long DELTA_TIME = 2000;

    /**
     * Starts at 0, so the first chunk read always passes the two-second check and is broadcast.
     */
    private long lastUpdateTime;
    private Book mBook;
    private Handler serviceHandler;
    private Context context;
    /**
     * Set only by a 416 answer; it takes priority over every other outcome in sendTaskFinishedMsg.
     */
    private boolean isNeedReload;

    public DownloadTask(Book book, Handler handler, Context context) {
        this.mBook = book;
        this.serviceHandler = handler;
        this.context = context;
    }

    @Override
    public void run() {
        startDownload();
    }

    private void startDownload() {
    	long loadedLength = 0;
        InputStream in = null;
        FileOutputStream out = null;
        HttpURLConnection conn = null;
        boolean hasDownloadCompleted = false;
        // The partial file name comes from the Book, so a later run finds the same file and uses
        // its length as the resume offset.
        File file = new File(FileCache.getBooksDirectory(context), mBook.getLoadingNameFromUrl());
        int responseCode;
        if (file.exists())
            loadedLength = file.length();
        try {
            URL url = new URL(mBook.getFile());
            conn = (HttpURLConnection) url.openConnection();
            // 断点续传：从已下载的长度处继续请求
            if (loadedLength > 0) {
                conn.setRequestProperty("Range", "bytes=" + loadedLength + "-");
            }
            Log.d("NewBook", "url = " + url);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.connect();
            responseCode = conn.getResponseCode();
            if (responseCode == 200 || responseCode == 206) {
                // A 200 answer ignored the Range and sends the whole file, which replaces the part on disk.
                if (responseCode == 200) {
                    loadedLength = 0;
                }
                in = conn.getInputStream();
                // Append when resuming so earlier bytes are kept; otherwise the file is truncated
                // and written from the start.
                if (loadedLength > 0) {
                    out = new FileOutputStream(file, true);
                } else {
                    out = new FileOutputStream(file);
                }
                // With a Range request, content length is only the remainder. Example: 500 bytes
                // on disk plus 1500 remaining gives 2000. A length of -1 (a chunked answer) leaves
                // the total unknown: the percent stays 0 and the end of the stream completes it.
                long contentLength = conn.getContentLength();
                long totalSize = (contentLength + loadedLength);
                int hasRead = 0;
                long totalReaded = loadedLength;
                byte[] buffer = new byte[1024];
                // The loop ends either at end of stream or as soon as readBytes sees that the
                // status is no longer LOADING.
                while ((hasRead = readBytes(in, buffer)) != -1) {
                	out.write(buffer, 0, hasRead);
                    totalReaded += hasRead;
                    int percent = contentLength < 0 ? 0 : (int) (100 * totalReaded / totalSize);
                    // Completion is detected only when the count lands exactly on totalSize; for
                    // example, 2000 of 2000 sets the flag, so the last broadcast bypasses the
                    // throttle.
                    if (totalReaded == totalSize) {
                        hasDownloadCompleted = true;
                    }
                    sendLoadingPercentToUI(hasDownloadCompleted, percent);
                }
                // For an unknown length, reaching end of stream while still LOADING counts as
                // complete; a pause also yields -1 but has changed the status, so it is excluded
                // here.
                if (contentLength < 0 && LOADING.equals(mBook.getDownloadStatus())) {
                    hasDownloadCompleted = true;
                    sendLoadingPercentToUI(hasDownloadCompleted, 100);
                }
            } else if (responseCode == 416) {
                Log.d("NewBook", "connection.getResponseCode() = " + responseCode);
                if (file.delete()) {
                    isNeedReload = true;
                } else {
                    isNeedReload = false;
                }
            } else {
                Log.e("NewBook", "" + conn.getResponseCode());
                mBook.setDownloadStatus(UNLOAD);
            }
        } catch (MalformedURLException e) {
            Log.e("NewBook", "MalformedURLException:" + e.getMessage());
            BooksUtil.showToast(context, R.string.url_error);
        } catch (IOException e) {
            Log.e("NewBook", "IOException:" + e.getMessage());
        } catch (Exception e) {
            Log.e("NewBook", "Exception:" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Sent after the streams are closed, so the handler is notified only once the file is
            // no longer being written.
            sendTaskFinishedMsg(hasDownloadCompleted);
        }
    }
    
    /**
     * 发送广播，通知UI更新
     * @param hasDownloadCompleted
     * @param percent
     */
    private void sendLoadingPercentToUI(boolean hasDownloadCompleted, int percent){
    	long ct = System.currentTimeMillis();
        // A completed download forces a broadcast even inside the two-second window, so the final
        // percent is not swallowed.
        if ((ct - lastUpdateTime) > DELTA_TIME || hasDownloadCompleted) {
        	lastUpdateTime = ct;
        	BooksUtil.sendDownloadPercentBroadcast(context, mBook.getId(), percent, mBook.getDownloadStatus());
        }
    }
    
    /**
     * 发送Task完成的msg给service的Handler处理
     */
    private void sendTaskFinishedMsg(boolean hasDownloadCompleted){
    	Message msg = new Message();
        msg.obj = mBook;
        // The handler tells this message apart by HANDLER_TAG_SERVICE; arg2 carries one of the *_TAG values.
        msg.what = BooksUtil.HANDLER_TAG_SERVICE;
        String bookStatus = mBook.getDownloadStatus();
        // Order matters: reload beats completion, and completion beats the stored status. If the
        // status matches none of the strings, arg2 stays 0, which equals PAUSE_TAG.
        if(isNeedReload){
        	msg.arg2 = RELOAD_TAG;
        }else if(hasDownloadCompleted){
        	msg.arg2 = LOADED_TAG;
        }else if(bookStatus.equals(WAITING)){
        	msg.arg2 = WAITING_TAG;
        }else if(bookStatus.equals(PAUSE)){
        	msg.arg2 = PAUSE_TAG;
        }else if(bookStatus.equals(LOADING)){
        	/*
        	 * 用户暂停下载时，并没有关闭正在下载的线程
        	 * 暂停本质上只单纯的修改了Book的状态
        	 * 在这里用LOADING_TAG来标记没有下载完，但线程已经停止了的Book状态
        	 */
        	msg.arg2 = LOADING_TAG;
        }else if(bookStatus.equals(UNLOAD)){
        	msg.arg2 = UNLOAD_TAG;
        }
        // sendMessage returns false when the handler's looper is exiting; the result is only
        // logged.
        boolean isSuccessed = serviceHandler.sendMessage(msg ) ;
        Log.d("NewBook", "DownloadTask---finally----callback.sendMessage(msg) = " + isSuccessed);
    }

    /**
     * 只有Book处于下载状态时才读取数据，用户暂停了当前下载的Book后返回-1，停止读写操作
     */
    private int readBytes(InputStream in, byte[] buffer) throws IOException{
    	// The status is checked before every 1024-byte read, so a pause stops the loop within one
    	// buffer, although a read already blocked still waits for data.
    	int len = -1;
    	if(LOADING.equals(mBook.getDownloadStatus())){
    		len = in.read(buffer, 0, buffer.length);
    	}
    	return len;
    }
}
