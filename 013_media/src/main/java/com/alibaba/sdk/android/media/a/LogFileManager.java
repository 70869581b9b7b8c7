/*
 * Appends report entries as JSON lines to a per-day file in a log folder under the app cache
 * directory, and pushes finished day files to a remote endpoint. The constructor sweeps leftover
 * files, trims the folder toward a size cap, starts the write worker and tries a first upload.
 * record switches files when the day name changes, and tryUpload, also run on every network state
 * change, sends queued files on a background thread; uploadFiles, inUpload and uploadRetries are
 * shared by all three paths.
 */
package com.alibaba.sdk.android.media.a;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.media.Config;
import com.alibaba.sdk.android.media.Constants;
import com.alibaba.sdk.android.media.utils.HttpUtils;
import com.alibaba.sdk.android.media.utils.MainThreadDelivery;
import com.alibaba.sdk.android.media.utils.MultipartBuilder;
import com.alibaba.sdk.android.media.utils.NetState;
import com.alibaba.sdk.android.media.utils.NetUtils;
import com.alibaba.sdk.android.media.utils.NetworkResponse;
import com.alibaba.sdk.android.media.utils.Process;
import com.alibaba.sdk.android.media.utils.ThreadDispatcher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 日志文件管理
 * 暂不启动文件锁
 * 单条日志不添加时间戳，可能存在写入时间差
 */
public final class LogFileManager implements LogRecorder {

    /**
     * 18 * 1048576 = 18874368 bytes; a folder total above this at startup makes the constructor
     * delete files.
     */
    static final int FILE_LOG_LIMIT = 18 * Constants.MB;//文件日志多上限
    private static final String PATHNAME = "log";
    /**
     * The pattern quotes the word log, so names are log_ followed by eight date digits with no
     * extension. record compares this string to the current file's name to detect a new day.
     */
    private final SimpleDateFormat dateFormat;//日志文件转化格式
    private final File logDir;//日志存储目录

    //upload
    final AtomicBoolean inUpload = new AtomicBoolean(false);//上传锁，防多线程重复上传
    /**
     * Files wait here until the server reports success. Only then are the files that were sent
     * deleted and taken off the list; files queued meanwhile stay. It is changed under its own lock.
     */
    final ArrayList<File> uploadFiles = new ArrayList<File>();//待上传文件id
    /**
     * Counts down once per scheduled retry and is never reset, so one instance schedules at most
     * two hourly retries.
     */
    int uploadRetries = 2;//上传重试次数

    //record，单线程写入方式
    private FileWriter writer;//文件记录者
    File currentLogFile;//当前日志文件
    private final BlockingQueue<Runnable> taskQueue;


    public LogFileManager(Context context) {
        taskQueue = new LinkedBlockingQueue<Runnable>();
        dateFormat = new SimpleDateFormat("'" + PATHNAME + "'_yyyyMMdd", Locale.getDefault());
        // context cache dir
        logDir = new File(context.getCacheDir(), PATHNAME);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        //创建日志文件
        rotateLogFile();
        final LogFileManager manager = this;

        // handle exist log file
        forEachFile(logDir, new Process<File>() {
            @Override
            public void perform(File file) {
                // Every file's size is added first, the current one included, so logSize starts as
                // the whole folder's total.
                manager.logSize += file.length();
                if (file.equals(manager.currentLogFile)) {// skip current log file
                } else {
                    // Files without the log prefix, and empty ones, are removed; their size comes
                    // back off the total only when the delete succeeds.
                    if (!file.getName().startsWith(PATHNAME) || file.length() == 0) {//空日志和无用单文件 立即删除
                        long length = file.length();
                        if (file.delete()) {
                            manager.logSize -= length;
                        }
                    } else {// log file from other day
                        // Any other non-empty log file, such as one left from an earlier day, is
                        // queued for upload.
                        manager.uploadFiles.add(file);
                    }
                }
            }
        });

        // delete if file size too large
        if (manager.logSize > FILE_LOG_LIMIT) {
            // Deletion follows the listing order, which File.listFiles does not fix, and stops
            // once the total drops below the cap. Example: old files of 8, 8 and 4 MB beside a
            // small current file; the first listed 8 MB file goes, leaving about 12 MB, and the
            // rest stay.
            forEachFile(manager.logDir, new Process<File>() { // foreach file
                @Override
                public void perform(File file) {
                    // skip current log file
                    if (!file.equals(manager.currentLogFile) && manager.logSize >= FILE_LOG_LIMIT) {
                        long length = file.length();
                        if (file.delete()) {
                            manager.logSize -= length;
                            manager.uploadFiles.remove(file);
                        }
                    }
                }
            });
        }

        // log worker
        new ThreadDispatcher(taskQueue).start();

        // try upload history log files
        tryUpload();

        // try upload when network connected
        NetUtils.getInstance(context).register(new NetUtils.CallBack() {
            @Override
            public void onStateChanged(NetState state) {
                // Runs on any state change; tryUpload itself checks for a connection and for a
                // running upload.
                tryUpload();
            }
        });
    }

    /**
     * 刷新当前日志文件
     */
    private void rotateLogFile() {
        // rotate log file
        currentLogFile = new File(logDir, createFileName());

        // close old writer
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Opened in append mode, so a restart on the same day adds to that day's file instead of
        // truncating it. openWriter yields null when the file cannot be opened.
        writer = openWriter(currentLogFile);
    }

    /**
     * @return log_yyyyMMdd
     */
    private String createFileName() {
        Date date = new Date(System.currentTimeMillis());
        return dateFormat.format(date);
    }

    private static FileWriter openWriter(File file) {
        try {
            return new FileWriter(file, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Byte total of the log folder, updated only in the constructor, not when record writes.
     */
    int logSize = 0;

    /**
     * do something for each file
     */
    private static void forEachFile(File logDir, Process<File> process) {
        // foreach file
        File[] files = logDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    process.perform(file);
                }
            }
        }
    }

    @Override
    public void record(final Map<String, String> map) {
        //切换日志文件
        synchronized (LogFileManager.class) {
            // A different name means the date has moved on since currentLogFile was created. The
            // check runs under the class lock, so two callers cannot both rotate.
            if (!createFileName().equals(currentLogFile.getName())) {
                // An empty old file is just deleted. A non-empty one is queued only when no upload
                // is running; otherwise it stays on disk and the next constructor sweep queues it.
                if (currentLogFile.length() == 0) {
                    currentLogFile.delete();
                } else if (!inUpload.get()) {
                    // rotate log file, upload previous
                    synchronized (uploadFiles) {
                        uploadFiles.add(currentLogFile);
                    }
                }
                // create new file
                rotateLogFile();
            }
        }
        // All writes run on the single ThreadDispatcher worker, under the class lock that
        // rotateLogFile runs under, so the writer is never closed mid-write. The task reads writer
        // when it runs, not when it is queued.
        taskQueue.add(new Runnable() {
            @Override
            public void run() {
                // log text
                String text = new StringBuilder(new JSONObject(map).toString()).append("\n").toString();
                try {
                    synchronized (LogFileManager.class) {
                        writer.write(text);
                        writer.flush();
                    }
                } catch (IOException e) {
                    Log.e("MediaReport", "  log:" + text);
                    e.printStackTrace();
                }
            }
        });
    }

    final void tryUpload() {
        Log.i("MediaReport", "inUpload:" + inUpload.get() + " uploadFiles.size:" + uploadFiles.size() + " Net.isConnection: " + NetUtils.isConnection());

        // All three must hold. compareAndSet goes last, so the flag is claimed only when there is
        // work and a connection, and a second caller sees true and skips.
        if (uploadFiles.size() != 0 // has log files to upload
                && NetUtils.isConnection() // network is connected
                && inUpload.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<File> files;
                        synchronized (uploadFiles) {
                            // Copied under the list's lock, so the request works on a fixed set
                            // while record may keep adding.
                            files = new ArrayList<File>(uploadFiles);
                        }
                        MultipartBuilder builder = new MultipartBuilder();
                        for (File file : files) {
                            builder.addPart(file.getName(), file);
                        }
                        NetworkResponse result = HttpUtils.post(Config.BI_HOST_LOGPUSH, null, builder.build(null));
                        if (result != null) {
                            Log.w("MediaReport", "uploadLogFiles  " + result.getStrBody());
                        }
                        // Files are deleted only when the HTTP status is OK and the JSON body has
                        // success true. Any other reply, or an exception, leaves them queued for a
                        // later attempt.
                        if (result != null && result.isOk()) {
                            JSONObject json = new JSONObject(result.getStrBody());
                            if (json.optBoolean("success")) {
                                // delete succeeded files
                                for (File file : files) {
                                    file.delete();
                                }
                                synchronized (uploadFiles) {
                                    uploadFiles.removeAll(files);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Example: with files still queued and uploadRetries at 2, it drops to 1
                        // and a retry is posted an hour later. After the second failure it reaches
                        // 0, and only a network change or a new instance tries again.
                        if (!uploadFiles.isEmpty() && uploadRetries > 0) {
                            uploadRetries--;
                            // retry after 1 hour
                            MainThreadDelivery.MAIN_HANDLER.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tryUpload();
                                }
                            }, 1000 * 60 * 60); // 1 hour
                        }
                        // Cleared after any retry is posted, so the delayed retry finds the flag
                        // free.
                        inUpload.set(false);
                    }
                }
            }).start();
        }
    }

}
