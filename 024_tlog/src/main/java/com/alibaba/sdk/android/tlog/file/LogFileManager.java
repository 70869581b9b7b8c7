/*
 * Buffers log text in memory, runs it through the callback's process method from TlogConfig and
 * appends the result to a .tlog file as length-prefixed records behind a fixed header. open() must
 * run first: it allocates the 50000-byte buffer, opens the append channel and checks or writes the
 * header. write() fills the buffer and emits a record whenever the next entry would not fit, while
 * flushBuffer and flushBufferWhenBack emit whatever is buffered. Records written through
 * writeBytes also switch files when a stored deadline passes or the file reaches the size limit.
 * archiveAndReopen renames the current file aside and starts a fresh one under the old path.
 */
package com.alibaba.sdk.android.tlog.file;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.tlog.collect.TlogConfig;
import com.alibaba.sdk.android.tlog.collect.TlogFormat;
import com.alibaba.sdk.android.tlog.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 日志写文件，以及相关文件管理
 */
public final class LogFileManager {
    // 写入文件相关；
    private ByteBuffer buffer;
    /**
     * Channel of outputStream, replaced together with it on every reopen or rollover; it stays
     * null until open() gets that far, which both flush methods check before touching the buffer.
     */
    private FileChannel channel;
    // 写入目标文件名；
    private String     filePath;
    // 写入源文件
    private File outputFile;
    /**
     * Append-mode stream on outputFile; it is always closed and reopened together with channel
     * when the file is switched.
     */
    private FileOutputStream outputStream;
    // Set when the last writeBytes call hit an I/O error.
    private boolean writeFailed;
    // 写入文件大小限制
    private static long MAXFILESIZE = 0L;

    /**
     * Only stores the path; nothing is opened or allocated until open() is called, so write() has
     * no buffer before a successful open().
     */
    public LogFileManager(String filePath) {
        super();
        this.filePath = filePath;
    }

    // 打开日志文件准备输出
    public final boolean open() {

        // A null or empty path fails at once, leaving buffer and channel unset.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        try {
            // The limit is static, so each open() overwrites it for every instance; a non-positive
            // limit makes open fail before the buffer is allocated.
            MAXFILESIZE = FileUtils.getMaxFileSize(TlogConfig.getContext());
            if (MAXFILESIZE <= 0) {
                return false;
            }

            // The 50000-byte capacity matches the threshold that write() checks before every put.
            buffer = ByteBuffer.allocate(50000);
            outputFile = new File(filePath);
            // An existing file is reused only if it already starts with the expected header;
            // otherwise it is replaced by a fresh file with a header.
            if (outputFile.exists()) {

                FileInputStream fis = new FileInputStream(outputFile);
                BufferedInputStream bis = new BufferedInputStream(fis);
                byte[] tlogHeadCheck = new byte[5];
                // Reads the first five bytes: four are compared with MAGIC_BYTES and the fifth
                // must be the version 0x04, the same value writeHeader writes.
                bis.read(tlogHeadCheck);

                boolean needsFix = false;
                // 判断log文件是否已经有log文件头
                for (int i = 0; i < 5; i++) {
                    // A mismatch in the first four bytes closes both streams and ends the loop;
                    // reaching the fifth byte closes them whether or not the version matches.
                    if (i < 4) {
                        if (TlogFormat.MAGIC_BYTES[i] != tlogHeadCheck[i]) {
                            // 文件头未通过；
                            needsFix = true;
                            bis.close();
                            fis.close();
                            break;
                        }
                    } else {
                        // 第五位字段是版本号；
                        if (tlogHeadCheck[i] != 0x04) {
                            needsFix = true;
                        }
                        bis.close();
                        fis.close();
                    }
                }

                // A bad header means the old content is discarded: the file is deleted, recreated
                // and given a new header before appending starts.
                if (needsFix) {
                    // 把旧的文件删除，然后重新创建一个填充好log头文件的log文件；
                    outputFile.delete();
                    createFile(outputFile);
                    outputStream = new FileOutputStream(outputFile, true);
                    channel = outputStream.getChannel();
                    // 向日志文件写入头文件；
                    writeHeader(channel);
                    return true;
                } else {
                    // 走读取已有文件，然后进行append模式写入；
                    outputStream = new FileOutputStream(outputFile, true);
                    // A valid header means new records are appended after the existing ones
                    // without a second header.
                    channel = outputStream.getChannel();
                    return true;
                }
            } else {
                // A brand-new file also records its name prefix through FileUtils.saveExtraName
                // before its header is written.
                createFile(outputFile);
                String fileName = outputFile.getName();
                if (!TextUtils.isEmpty(fileName)) {
                    FileUtils.saveExtraName(FileUtils.getNamePrefix(fileName));
                }
                // 使用append模式访问文件；
                outputStream = new FileOutputStream(outputFile, true);
                channel = outputStream.getChannel();
                // 向新日志文件写入头文件；
                writeHeader(channel);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates missing parent directories and then the file; returns false for a null file, a
     * failed mkdirs, an IOException, or when createNewFile reports the file already existed. The
     * callers here ignore the result and open the stream regardless.
     */
    private static boolean createFile(File file) {
        boolean success = true;
        if (file != null) {
            // 文件及文件路径不存在则创建文件夹
            File filePath = file.getParentFile();
            if (!filePath.exists()) {
                success &= filePath.mkdirs();
            }

            // 进行文件创建
            if (success) {
                try {
                    Log.i("TLog.LogFileManager", "createFile path is : " + file.getAbsolutePath());
                    success &= file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            success = false;
        }
        return success;
    }

    // 写入文件；
    public final void write(String output) {
        // Null or empty text is ignored. The length check uses the platform default charset, and
        // each put encodes the string the same way again, so both lengths agree.
        if (!TextUtils.isEmpty(output)) {
            // 对需要写入的log进行压缩和加密；

            byte[] outputbyte = output.getBytes();
            // Without a callback nothing is buffered or written; only an error is logged.
            if (TlogConfig.getCallback() != null) {
                // * byte数组一次写入一定的日志量在50000长度以内
                // * byte数组一次如果超过50000字节，就说明日志过大，不允许入缓存；
                // 只有缓存超过50000的时候才去进行写入；为了进行加密压缩，裁剪成合适的大小进行单独加密写入；
                if (buffer.position() + outputbyte.length <= 50000) {
                    buffer.put(output.getBytes());
                } else {
                    // 先进行加密压缩等逻辑，让buffer 始终维持在一个较小的大小；
                    byte[] buffer_bytes = new byte[buffer.position()];
                    // The entry would push the buffer past 50000 bytes, so the buffered bytes are
                    // copied out and processed into one record first. For example, with 49000
                    // bytes buffered and a 2000-byte entry, 51000 exceeds the limit, so the 49000
                    // bytes become a record and the 2000 bytes start the emptied buffer.
                    System.arraycopy(buffer.array(), 0, buffer_bytes, 0, buffer.position());
                    byte[] zipBytes = TlogConfig.getCallback().process(buffer_bytes);
                    if (zipBytes != null) {
                        // 保证写入的结构性：当前日志的长度
                        int lengthOfN = zipBytes.length;
                        // A record is the 4-byte big-endian length of the processed bytes followed
                        // by those bytes; writeRecord joins them so they go out in one writeBytes
                        // call.
                        byte[] lengthBytes = intToBytes(lengthOfN);
                        // 注：这里需要保证log和前面的日志长度属性同步写入，不能有其他写入事件插入其中；
                        writeRecord(lengthBytes, zipBytes);
                    } else {
                        // When processing returns null the chunk is not written, and the rewind
                        // below discards the buffered bytes anyway.
                        if (TlogConfig.isDebugMode()) {
                            Log.e("TLog.LogFileManager", "日志加密失败");
                        }
                    }

                    // 清空buffer，将新日志写入buffer
                    buffer.rewind();

                    // 超过50000字节就说明日志过大，不允许入缓存；
                    if (buffer.position() + outputbyte.length <= 50000) {
                        // After the rewind the position is 0, so this branch is taken whenever the
                        // entry alone is at most 50000 bytes.
                        try {
                            buffer.put(output.getBytes());
                        } catch (BufferOverflowException e) {
                            return;
                        }
                    } else {
                        // 过大的日志单独加密写入；
                        zipBytes = TlogConfig.getCallback().process(outputbyte);
                        // An entry larger than the whole buffer is processed on its own and
                        // written as a separate record, never entering the buffer.
                        if (zipBytes != null) {
                            // 保证写入的结构性：当前日志的长度
                            int lengthOfN = zipBytes.length;
                            byte[] lengthBytes = intToBytes(lengthOfN);
                            // 注：这里需要保证log和前面的日志长度属性同步写入，不能有其他写入事件插入其中；
                            writeRecord(lengthBytes, zipBytes);
                        } else {
                            if (TlogConfig.isDebugMode()) {
                                Log.e("TLog.LogFileManager", "日志加密失败");
                            }
                        }
                        Log.e("TLog.LogFileManager", "the log is too large and can not write to file");
                        return;
                    }
                }
            } else {
                Log.e("TLog.LogFileManager", "The TLogControler can not be null!");
            }
        }
    }

    /**
     * 写入log内容；
     *
     * @param context 写入文件内容；
     */
    private void writeBytes(byte[] context) {
        // Null does nothing. Every other call clears writeFailed first, so the flag reflects only
        // this call; flushBufferWhenBack reads it right afterwards.
        if (context == null) {
            return;
        }
        writeFailed = false;
        try {
            // 如果当前时间已经超过记录的过期时间，则重新建立日志文件；
            long now = System.currentTimeMillis();

            // The value from TlogConfig.getMaxLogSize is compared as a millisecond deadline: once
            // the current time passes it, the file is switched and setMaxLogSize moves the
            // deadline to the next midnight.
            long lastTime = TlogConfig.getMaxLogSize();
            if (lastTime < now) {
                channel.close();
                outputStream.close();
                // The new path is derived from the current file's name prefix; if FileUtils
                // returns no path the write is abandoned with writeFailed set, after the old
                // channel has already been closed.
                String extraName = FileUtils.getNamePrefix(outputFile.getName());
                String currentLogFile = FileUtils.getLogFilePath(TlogConfig.getContext(), extraName);
                if (TextUtils.isEmpty(currentLogFile)) {
                    writeFailed = true;
                    return;
                }
                outputFile = new File(currentLogFile);
                // A file already at the new path is not recreated; the stream appends to it, and
                // writeHeader runs in either case.
                if (!outputFile.exists()) {
                    createFile(outputFile);
                }

                FileUtils.saveExtraName(extraName);
                outputStream = new FileOutputStream(outputFile, true);
                channel = outputStream.getChannel();
                writeHeader(channel);
                TlogConfig.setMaxLogSize(FileUtils.getNextMidnightMillis());
            }

            // 判断当前的日志文件是否过大；
            if (outputFile != null && outputFile.length() >= MAXFILESIZE) {
                // 关闭并删除原有的文件，创建一个新的文件；
                channel.close();
                // Reaching MAXFILESIZE (length at least the limit) closes and deletes the current
                // file, so its content is dropped rather than archived; a file at the path from
                // getLogFilePath then gets a fresh header before this record is written.
                outputStream.close();
                outputFile.delete();
                String extraName = FileUtils.getNamePrefix(outputFile.getName());
                String currentLogFile = FileUtils.getLogFilePath(TlogConfig.getContext(), extraName);

                if (TlogConfig.isDebugMode()) {
                    Log.i("TLog.LogFileManager", "Create new File and the new file name is : " + currentLogFile);
                }

                if (!TextUtils.isEmpty(currentLogFile)) {
                    outputFile = new File(currentLogFile);
                    createFile(outputFile);
                    FileUtils.saveExtraName(extraName);
                    outputStream = new FileOutputStream(outputFile, true);
                    channel = outputStream.getChannel();
                    writeHeader(channel);
                    int len = context.length;
                    // The position before writing lets a short write be undone: truncating back to
                    // it cuts off the partly written record instead of leaving it in the file.
                    long oldPos = channel.position();// 获取最初的position
                    if (len != channel.write(ByteBuffer.wrap(context))) {
                        // 未完整写入则回退到原位置
                        channel.truncate(oldPos);
                    }
                } else {
                    // 新创建文件失败了，写入日志也就失败了；
                    writeFailed = true;
                    return;
                }
            } else {
                // 不满足条件，则直接写入；
                int len = context.length;
                // Same short-write rollback as in the size-rollover branch.
                long oldPos = channel.position();// 获取最初的position
                if (len != channel.write(ByteBuffer.wrap(context))) {
                    // 未完整写入则回退到原位置
                    channel.truncate(oldPos);
                }
            }
        } catch (IOException E) {
            // An I/O error while closing, opening or writing marks the call as failed; the record
            // is not retried here.
            writeFailed = true;
            E.printStackTrace();
        }
    }

    /**
     * Big-endian encoding of n: for 300 (0x12C) the bytes are 0x00, 0x00, 0x01, 0x2C.
     */
    private static byte[] intToBytes(int n) {
        byte[] b = new byte[4];

        b[0] = (byte) (n >> 24 & 0xff);
        b[1] = (byte) (n >> 16 & 0xff);
        b[2] = (byte) (n >> 8 & 0xff);
        b[3] = (byte) (n & 0xff);

        return b;
    }

    /**
     * Copies prefix and payload into one array so writeBytes writes them in a single
     * channel.write, keeping the length next to its data and applying the same rollover and size
     * checks.
     */
    private void writeRecord(byte[] lengthBytes, byte[] data) {
        byte[] record = new byte[lengthBytes.length + data.length];
        System.arraycopy(lengthBytes, 0, record, 0, lengthBytes.length);
        System.arraycopy(data, 0, record, lengthBytes.length, data.length);
        writeBytes(record);
    }

    /**
     * Closes the channel and stream if they were ever set; any exception, including one from
     * super.finalize, is only printed.
     */
    @Override
    protected final void finalize() {
        try {
            if (channel != null) {
                channel.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            super.finalize();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the buffered bytes as one processed record straight to the channel and forces it to
     * disk, without the deadline or size rollover of writeBytes. Returns false for a null channel
     * or callback, an empty buffer, a null processing result or an IOException; in each of these
     * cases the buffer keeps its content.
     */
    public final boolean flushBuffer() {

        try {
            if (channel == null) {
                return false;
            }
            if (TlogConfig.getCallback() == null) {
                return false;
            }
            if (TlogConfig.isDebugMode()) {
                Log.i("TLog.LogFileManager", "flushBuffer and the length of bytebuffer is : " + buffer.position());
            }

            // buffer 为空则跳出；
            if (buffer.position() <= 0) {
                return false;
            }
            // 开始 flush 缓存；
            byte[] buffer_bytes = new byte[buffer.position()];
            System.arraycopy(buffer.array(), 0, buffer_bytes, 0, buffer.position());
            byte[] bs = TlogConfig.getCallback().process(buffer_bytes);
            if (bs != null) {
                // 保证写入的结构性：当前日志的长度
                int lengthOfN = bs.length;
                byte[] lengthBytes = intToBytes(lengthOfN);
                // 注：这里需要保证log和前面的日志长度属性同步写入，不能有其他写入事件插入其中；
                channel.write(ByteBuffer.wrap(lengthBytes));
                channel.write(ByteBuffer.wrap(bs));
                // force完成之后，相关数据才会被写进去
                channel.force(true);

                // The buffer is emptied only after both writes and the force have succeeded.
                buffer.rewind();
            } else {
                // 加密失败，不把日志写入磁盘中；
                if (TlogConfig.isDebugMode()) {
                    Log.i("TLog.LogFileManager", "日志加密失败");
                }
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same flush as flushBuffer, but the record goes through writeRecord and writeBytes, so day
     * and size rollover apply, no force to disk is done, and failure is detected through
     * writeFailed.
     */
    public final boolean flushBufferWhenBack() {
        if (channel == null) {
            return false;
        }
        if (TlogConfig.getCallback() == null) {
            return false;
        }

        if (TlogConfig.isDebugMode()) {
            Log.i("TLog.LogFileManager", "flushBufferWhenBack and the length of bytebuffer is : " + buffer.position());
        }

        // buffer 为空则跳出；
        if (buffer.position() <= 0) {
            return false;
        }
        // 开始 flush 缓存；
        byte[] buffer_bytes = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, buffer_bytes, 0, buffer.position());
        byte[] bs = TlogConfig.getCallback().process(buffer_bytes);
        if (bs != null) {
            // 保证写入的结构性：当前日志的长度
            int lengthOfN = bs.length;
            byte[] lengthBytes = intToBytes(lengthOfN);
            // 注：这里需要保证log和前面的日志长度属性同步写入，不能有其他写入事件插入其中；
            writeRecord(lengthBytes, bs);
            // A failed write returns before the rewind, so the buffered bytes stay for a later
            // flush.
            if (writeFailed) {
                return false;
            }
        } else {
            // 加密失败，不把日志写入磁盘中；
            if (TlogConfig.isDebugMode()) {
                Log.i("TLog.LogFileManager", "日志加密失败");
            }
            return false;
        }
        buffer.rewind();

        return true;
    }

    /**
     * Returns only the name, not the path; null while open() has not reached the point of creating
     * outputFile.
     */
    public final String getFileName() {
        if (null != outputFile) {
            return outputFile.getName();
        } else {
            return null;
        }
    }

    public final void archiveAndReopen() {
        // 先重命名当前文件；
        // 在文件名后面填上timestamp，再做文件的重命名；
        String absolutePath = outputFile.getAbsolutePath();
        // The archive name inserts an underscore and the current millisecond time before the last
        // .tlog, so /logs/app.tlog becomes /logs/app_123.tlog when the time reads 123; the path
        // must contain .tlog for this split.
        int endIndex = absolutePath.lastIndexOf(".tlog");
        String frontpart = absolutePath.substring(0, endIndex);
        String archiveFileName = frontpart + "_" + System.currentTimeMillis() + ".tlog";
        File archived = new File(archiveFileName);
        // The rename result is not checked here; success is inferred later by testing whether the
        // original path still exists.
        outputFile.renameTo(archived);

        // 重新打开文件；
        try {
            try {
                if (channel != null) {
                    // The pending buffer is flushed before closing; if that flush returns false,
                    // the rewind below still empties the buffer.
                    flushBuffer();
                    channel.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.i("TLog.LogFileManager", "Close the outputStream failed!");
            }

            // The original path being gone means the rename succeeded: a fresh file with a header
            // takes its place and the archived path is registered with UploadRecordStore for
            // upload.
            if (!outputFile.exists()) {
                createFile(outputFile);
                FileUtils.saveExtraName(FileUtils.getNamePrefix(outputFile.getName()));
                // 使用append模式访问文件；
                outputStream = new FileOutputStream(outputFile, true);
                channel = outputStream.getChannel();
                // 清空buffer；
                if (buffer.position() != 0) {
                    buffer.rewind();
                }
                writeHeader(channel);
                UploadRecordStore.getInstance(TlogConfig.getContext()).addRecord(archiveFileName);
            } else {
                // The rename did not happen, so keep appending to the current file.
                outputStream = new FileOutputStream(outputFile, true);
                channel = outputStream.getChannel();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // If reopening throws, the current file's path is registered for upload instead of the
            // archive name.
            UploadRecordStore.getInstance(TlogConfig.getContext()).addRecord(outputFile.getAbsolutePath());
        }
    }

    /**
     * 向日志文件写入文件头：MAGIC、VER、TOPIC_LEN + TOPIC、START；
     */
    private static void writeHeader(FileChannel tempchannel) {
        // Header layout: MAGIC_BYTES, one version byte 0x04, then, only when a topic is set, one
        // byte with the topic's byte length followed by the topic bytes, and finally the start
        // bytes 0x01 0x02. The length is cast to a single byte, so only its low eight bits are
        // kept; an IOException is printed and can leave the header partial.
        try {
            // MAGIC
            tempchannel.write(ByteBuffer.wrap(TlogFormat.MAGIC_BYTES));
            // VER
            byte[] temp = new byte[1];
            byte[] varTemp = new byte[1];
            // 向头部版本字段写入当前tlog版本；
            varTemp[0] = (byte) 0x04;
            tempchannel.write(ByteBuffer.wrap(varTemp));
            // TOPIC_LEN + TOPIC;
            String topic = TlogConfig.getTopic();
            if (topic != null) {
                // TOPIC_LEN
                varTemp[0] = (byte) topic.getBytes().length;
                byte[] topic_temp = topic.getBytes();
                tempchannel.write(ByteBuffer.wrap(varTemp));
                // TOPIC;
                tempchannel.write(ByteBuffer.wrap(topic_temp));
            }
            // START;
            temp = new byte[2];
            temp[0] = 0x01;
            temp[1] = 0x02;
            tempchannel.write(ByteBuffer.wrap(temp));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
