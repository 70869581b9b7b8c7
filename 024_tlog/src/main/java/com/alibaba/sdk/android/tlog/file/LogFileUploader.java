/*
 * Zips one log file into the tmp folder under the configured log directory and passes it to the
 * shared upload service. addTask calls zipLogFile first and falls back to the unzipped path when
 * that returns null. It records the chosen path in an UploadFileInfo under a fixed biz code.
 */
package com.alibaba.sdk.android.tlog.file;

import android.util.Log;

import com.alibaba.sdk.android.tlog.collect.TlogConfig;
import com.alibaba.sdk.android.tlog.service.TlogContext;
import com.alibaba.sdk.android.tlog.util.FileUtils;
import com.alibaba.sdk.android.upload.UploadFileContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LogFileUploader {
    /**
     * The info is returned even when no upload starts, since upload runs only if TlogContext holds
     * a listener; that listener is given the original path, not the zip path.
     */
    public static UploadFileInfo addTask(String filePath) {
        UploadFileInfo fileInfo = new UploadFileInfo();
        String zipFilePath = zipLogFile(filePath);
        if (zipFilePath != null) {
            fileInfo.setFilePath(zipFilePath);
        } else {
            fileInfo.setFilePath(filePath);
        }
        fileInfo.setBizCode("baichuan-SDKfdbk");
        Log.i("TLog.LogFileUploader", new StringBuilder("the file ").append(fileInfo.getFilePath()).append(" is addTask to the uploader thread!").toString());
        UploadFileContext uploadContext = new UploadFileContext();
        uploadContext.setBizCode("baichuan-SDKfdbk");
        if (TlogContext.tlogFileUploadListener != null) {
            TlogContext.tlogFileUploadListener.setFileName(filePath);
            TlogContext.uploadService.upload(uploadContext, fileInfo.getFilePath(), TlogContext.tlogFileUploadListener);
        }
        return fileInfo;
    }

    // Zips the file into the "tmp" folder of the log directory; returns the zip path or null on failure.
    private static String zipLogFile(String filePath) {
        File sourceFile = new File(filePath);
        try {
            if (TlogConfig.getLogDir() == null) {
                return null;
            }
            // tmp must exist before the FileOutputStream opens the archive, or opening it throws.
            File tmpDir = new File(TlogConfig.getLogDir() + File.separator + "tmp");
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            // This runs before the new archive is created, so it cannot remove it.
            FileUtils.deleteFilesIn(tmpDir);
            // The archive takes the source name plus .log, so app.txt becomes tmp/app.txt.log,
            // though it holds zip data.
            File zipFile = new File(tmpDir.getAbsolutePath() + File.separator + sourceFile.getName() + ".log");
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceFile));
                 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(zipFile));
                 ZipOutputStream zos = new ZipOutputStream(bos)) {
                byte[] bufferData = new byte[1024];
                zos.putNextEntry(new ZipEntry(sourceFile.getName()));
                // Copies up to 1024 bytes at a time until read returns -1; writing only bytes_read
                // keeps stale buffer bytes out of the short last chunk.
                while (true) {
                    int bytes_read = bis.read(bufferData);
                    if (bytes_read == -1) {
                        break;
                    }
                    zos.write(bufferData, 0, bytes_read);
                    zos.flush();
                }
                bis.close();
                // Closing writes the zip's closing records, so the returned path names a complete
                // archive.
                zos.close();
                return zipFile.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
