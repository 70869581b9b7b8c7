/*
 * Stand-in for the native encoder library (libMediaEncode.so) behind MediaEncoder. It does not
 * compress: init opens the output file and writes a header ("TAOENC1", then width, height, frame
 * rate, sample rate, channels, bits per sample, colour space, quality, clipping, degree), each
 * frame is appended as a record (type byte 'V' or 'A', time stamp, sample count, length, bytes),
 * and finish closes the file. merge joins the files in order. Errors are negative returns.
 */
package com.taobao.media;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaEncodeLibrary {

    public static final byte VIDEO = 'V';
    public static final byte AUDIO = 'A';

    private DataOutputStream out;
    private long samples;

    public synchronized int init(String path, long samRate, long channels, long bitsPerSample, int width, int height,
                                 int csp, int framerate, int quality, boolean clipping, int degree) {
        finish();
        try {
            out = new DataOutputStream(new FileOutputStream(path));
            out.writeBytes("TAOENC1");
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(framerate);
            out.writeLong(samRate);
            out.writeLong(channels);
            out.writeLong(bitsPerSample);
            out.writeInt(csp);
            out.writeInt(quality);
            out.writeBoolean(clipping);
            out.writeInt(degree);
            samples = 0;
            return 0;
        } catch (IOException e) {
            out = null;
            return -1;
        }
    }

    public synchronized int encode(byte type, byte[] data, long sampleCount, long timestampUs) {
        if (out == null || data == null) {
            return -1;
        }
        try {
            out.writeByte(type);
            out.writeLong(timestampUs);
            out.writeLong(sampleCount);
            out.writeInt(data.length);
            out.write(data);
            samples += sampleCount;
            return 0;
        } catch (IOException e) {
            return -2;
        }
    }

    public synchronized long inputSamples() {
        return samples;
    }

    public synchronized int finish() {
        if (out == null) {
            return 0;
        }
        try {
            out.close();
            return 0;
        } catch (IOException e) {
            return -3;
        } finally {
            out = null;
        }
    }

    public int merge(String[] inputs, String output) {
        try {
            OutputStream merged = new FileOutputStream(output);
            try {
                byte[] buffer = new byte[8192];
                for (String input : inputs) {
                    InputStream in = new FileInputStream(input);
                    try {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            merged.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
            } finally {
                merged.close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
