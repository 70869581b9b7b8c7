/*
 * Reads files and streams into byte arrays, either by memory mapping or by stream copies, and
 * writes bitmaps and byte arrays into files in a given directory. The writers first check with
 * isCanSave that external storage is mounted, then get their target through getFile, which creates
 * the last directory level when it is missing. The copying readers and getMappedByteBuffer log
 * failures and return null, while the mapped byte readers and the writers throw to the caller.
 * toString and toBytes turn a stream into a UTF-8 string or bytes and close the stream.
 */
package com.alibaba.sdk.android.media.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.sdk.android.media.core.Config;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class IoUtils {

    private static final String TAG = "IoUtils";

    /**
     * 获取文件的map字节数据, 当文件较大时,此方法效率高.
     *
     * @param file 文件
     * @return 返回字节数据
     */
    public static byte[] getBytesByMappedBuffer(File file) throws Exception{
        // Offset 0 and length -1 map the whole file, with its size taken from available().
        return getBytesByMappedBuffer(file, 0, -1);
    }

    /**
     * 获取文件的map字节数据, 当文件较大时,此方法效率高
     *
     * @param file 文件
     * @param offset,文件读取的偏移量
     * @param length,文件读取的长度,当length=-1的时候,读取剩余所有的长度
     * @return 返回字节数据
     */
    public static byte[] getBytesByMappedBuffer(File file, int offset, int length) throws Exception{
        FileInputStream stream = new FileInputStream(file);
        try {
            byte[] data = null;
            // -1 is replaced by the stream's available count, which for a fresh FileInputStream is
            // the file size counted from the start, not from offset.
            if (length == -1) {
                length = stream.available();
            }
            FileChannel fileChannel = stream.getChannel();
            // The mapped region is copied into a heap array, so the returned bytes stay valid
            // after the channel and stream are closed.
            MappedByteBuffer inputBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, offset, length); // 读取大文件
            data = new byte[length];
            inputBuffer.get(data);

            fileChannel.close();
            return data;
        } finally {
            stream.close();
        }
    }

    /**
     * 获取文件写成的字节数据
     * 
     * @param file
     *            文件
     * @return 返回字节数据
     */
    public static byte[] getBytes(File file, int cacheSize) {

        byte[] content = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
            // cacheSize sets only how many bytes each read takes; the collected result is the
            // whole file.
            byte[] b = new byte[cacheSize];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            // Closing a ByteArrayOutputStream has no effect, so its bytes can still be taken after
            // close; the second fis.close in finally does nothing on a stream that is already
            // closed.
            content = bos.toByteArray();

        } catch (FileNotFoundException e) {
            MediaLog.printStack(e);
        } catch (IOException e) {
            MediaLog.printStack(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    MediaLog.printStack(e);
                }
            }
        }
        // content stays null when the file is missing or a read fails.
        return content;
    }

    /**
     * 获取文件写成的字节数据
     * 
     * @param file
     *            文件
     * @return 返回字节数据
     */
    public static byte[] getBytes(File file) {
        FileInputStream fis = null;
        byte[] content = null;
        try {
            fis = new FileInputStream(file);
            // The array is sized from available(), which is the file size for a fresh stream, and
            // filled by a single read call.
            content = new byte[fis.available()];
            fis.read(content);
        } catch (Exception e) {
            MediaLog.printStack(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    MediaLog.printStack(e);
                }
            }
        }
        // null when the file cannot be opened.
        return content;
    }

    /**
     * 判断文件是为空
     * 
     * @param path
     *            文件路径
     * @return
     */
    public static boolean isBlankFile(String path) {
        return isBlankFile(new File(path));
    }

    /**
     * 检查文件是不是空的.
     * 
     * @param file,文件对象
     * @return
     */
    public static boolean isBlankFile(File file) {
        // A null file, a missing path, a directory and a zero-length file all count as blank;
        // anything else returns false.
        if (null == file) {
            return true;
        }

        if (false == file.exists() || true == file.isDirectory() || 0 == file.length()) {
            return true;
        }

        return false;
    }

    /**
     * 获取文件的MappedByteBuffer,此种方式当文件特别大时效率高,MappedByteBuffer存放在磁盘中,因此不会占用内存
     * 
     * @param file,文件对象
     * @return
     */
    public static MappedByteBuffer getMappedByteBuffer(File file) {

        FileInputStream fInStream = null;
        MappedByteBuffer byteBuffer = null;
        try {

            fInStream = new FileInputStream(file);

            FileChannel channel = fInStream.getChannel();

            // The whole file is mapped read-only. A mapping stays valid after its channel is
            // closed, so closing the stream in finally does not invalidate the returned buffer.
            byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());

        } catch (Exception e) {
            MediaLog.e(TAG, "Exception---getMappedByteBuffer(...):" + e.toString());
        } finally {
            if (null != fInStream) {
                try {
                    fInStream.close();
                } catch (IOException e) {
                }
            }
        }

        // null when opening or mapping fails.
        return byteBuffer;

    }

    /**
     * 读取MappedByteBuffer中的字节数据
     * 
     * @param inputBuffer,MappedByteBuffer对象
     * @param offset,开始读取的位置
     * @return
     */
    public static byte[] getBytes(MappedByteBuffer inputBuffer, int offset, int byteCount) throws Exception{
        byte[] data = new byte[byteCount];
        // Leaves the position at offset + byteCount, and throws if fewer than byteCount bytes
        // remain after offset. The block threads share one buffer: one position and read at a time.
        synchronized (inputBuffer) {
            inputBuffer.position(offset);
            inputBuffer.get(data);
        }
        return data;
    }

    /**
     * Bitmap保存成图片
     * 
     * @param bm
     *            图片
     * @param dir
     *            路径
     * @param fileName
     *            文件名称
     * @return
     */
    public static File saveBitamp(Bitmap bm, String dir, String fileName) throws Exception{
        // Saves as PNG at quality 100.
        return saveBitamp(bm, 100, dir, fileName);
    }

    /**
     * Bitmap保存成图片
     * 
     * @param bm
     *            图片
     * @param format
     *            Bitmap.CompressFormat
     * @param compress
     *            1-100 压缩率
     * @param dir
     *            路径
     * @param fileName
     *            文件名称
     * @return
     */
    public static File saveBitamp(Bitmap bm, Bitmap.CompressFormat format, int compress, String dir, String fileName) throws Exception{
        // Returns null without writing for a null bitmap, a quality of 0 or less, or unmounted
        // external storage.
        if (null == bm || compress <= 0 || false == isCanSave()) {
            return null;
        }

        File file = getFile(dir, fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        try {
            bm.compress(format, compress, bos);
            bos.flush();
        } finally {
            bos.close();
        }
        // The bitmap is recycled after a successful write, so the caller must not draw or reuse it
        // afterwards; if compress or the stream throws first, the bitmap is left as it is.
        bm.recycle();

        return file;
    }

    /**
     * Bitmap保存成图片
     * 
     * @param bm
     *            图片
     * @param compress
     *            压缩率 （1-100）
     * @param dir
     *            路径
     * @param fileName
     *            文件名称
     * @return
     */
    public static File saveBitamp(Bitmap bm, int compress, String dir, String fileName) throws Exception{
        // PNG is lossless and ignores the quality value, so here compress only has to pass the
        // positive-value check in the overload above.
        return saveBitamp(bm, Bitmap.CompressFormat.PNG, compress, dir, fileName);
    }

    /**
     * 保存字节数据成文件
     * 
     * @param bytes
     *            字节数据
     * @param dir
     *            路径
     * @param fileName
     *            文件名称
     * @return
     */
    public static void saveBytes(byte[] bytes, String dir, String fileName) throws IOException {
        // When storage is not mounted, nothing is written and no error is raised, so callers
        // cannot tell the save was skipped.
        if (false == isCanSave()) {
            return;
        }

        File file = getFile(dir, fileName);

        // An existing file with that name is overwritten.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * 获取文件对象
     * 
     * @param dirPath
     *            文件夹路径
     * @param fileName
     *            文件的名称
     * @return
     */
    public static File getFile(String dirPath, String fileName) {
        // A null or empty path gives null instead of a File.
        if (TextUtils.isEmpty(dirPath)) {
            return null;
        }

        File dir = new File(dirPath);
        return getFile(dir, fileName);

    }

    /**
     * 获取文件对象
     * 
     * @param dir
     *            文件夹
     * @param fileName
     *            文件的名称
     * @return
     */
    public static File getFile(File dir, String fileName) {
        if (!dir.exists()) {
            // mkdir creates only the last level and its result is not checked; if a parent is
            // missing, the later FileOutputStream throws FileNotFoundException.
            dir.mkdir();
        }

        return new File(dir, fileName);
    }

    /**
     * @return true表示能保存, false表示不能保存
     */
    public static boolean isCanSave() {
        // Checks only the external storage mount state, whatever directory the writers are given.
        String state = Environment.getExternalStorageState();

        if (false == Environment.MEDIA_MOUNTED.equals(state)) {
            MediaLog.e(TAG, " isCanSave()--:mounted state error");
            return false;
        }

        return true;
    }

    /**
     * 删除文件
     * 
     * @param file
     */
    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * inputStream to string
     * 
     * @param is
     * @return
     */
    public static String toString(InputStream is) throws Exception{
        byte[] data = toBytes(is);
        return toString(data);
    }

    /**
     * bytes to string
     * 
     * @param data
     * @return
     */
    public static String toString(byte[] data) throws Exception{
        // Decodes as UTF-8; toString(InputStream) passes along a null from toBytes, and a null
        // array makes this throw.
        return new String(data, "UTF-8");
    }

    /**
     * inputStream result byte
     * 
     * @param input
     * @return
     * @throws Exception
     */
    public static byte[] toBytes(InputStream input) throws Exception{
        try {
            ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
            // Reads in Config.BUFFER_SIZE chunks until the end of the stream.
            byte[] buff = new byte[Config.BUFFER_SIZE];
            int rc = 0;
            while (-1 != (rc = input.read(buff))) {
                swapStream.write(buff, 0, rc);
            }

            return swapStream.toByteArray();

        } catch (Exception e) {
            // A read error is logged and null is returned; the stream is still closed in finally,
            // and an exception from close reaches the caller.
            MediaLog.printStack(e);
            return null;
        } finally {
            input.close();
        }
    }
}
