/*
 * Static byte-array helpers: read whole files or URLs into memory, write arrays out, produce MD5
 * hex, and pack floats and ints in little-endian order. Every read goes through readFully, which
 * closes its stream; every write closes its stream on all paths. Failures are turned into null or
 * false, and only write failures are logged.
 */
package com.altero.pugpig.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

/**
 * byte[] helpers (NSData). Nothing throws: failures give null or false.
 */
public class DataUtils {
    // Numbers are stored little-endian, both ways.
    private static final ByteOrder ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * Reads file: URLs (asset paths included) and http(s); null on any failure.
     */
    public static byte[] dataWithContentsOfURL(URL url) {
        if (url == null)
            return null;
        // Opening the stream is left to FileManager; null means it could not be opened.
        InputStream input = FileManager.inputStreamWithURL(url);
        if (input == null)
            return null;
        return readFully(input);
    }

    public static byte[] dataWithContentsOfFile(String path) {
        if (path == null)
            return null;
        File file = new File(path);
        if (!file.isFile())
            return null;
        try {
            // readFully closes the stream. The catch also covers the FileNotFoundException the
            // constructor throws for a file that cannot be opened.
            return readFully(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeToFile(byte[] data, String path) {
        if (data == null || path == null)
            return false;
        // Try-with-resources closes the stream even when the write fails; an existing file is
        // overwritten.
        try (OutputStream output = new FileOutputStream(path)) {
            output.write(data);
            return true;
        } catch (IOException e) {
            PPLog.Log("DataUtils: cannot write %s: %s", path, e);
            return false;
        }
    }

    public static boolean writeToURL(byte[] data, URL fileUrl) {
        if (data == null || fileUrl == null)
            return false;
        OutputStream output = FileManager.outputStreamWithURL(fileUrl);
        if (output == null)
            return false;
        try {
            output.write(data);
            return true;
        } catch (IOException e) {
            PPLog.Log("DataUtils: cannot write %s: %s", fileUrl, e);
            return false;
        } finally {
            try {
                // The result has already been decided by this point, so a failure while closing is
                // ignored and does not change it.
                output.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Lower-case hex MD5 of the data; null data is digested as empty.
     */
    public static String MD5DigestString(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(data != null ? data : new byte[0]);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] dataWithFloat(float f) {
        return ByteBuffer.allocate(4).order(ORDER).putFloat(f).array();
    }

    /**
     * 0 when the data is null or too short.
     */
    public static float floatFromData(byte[] data) {
        if (data == null || data.length < 4)
            return 0;
        // Only the first four bytes are read; anything after them is ignored.
        return ByteBuffer.wrap(data).order(ORDER).getFloat();
    }

    /**
     * Packs the ints into byteLength bytes (4 per int).
     */
    public static byte[] dataWithBytes(int[] values, int byteLength) {
        if (values == null || byteLength < 0)
            return null;
        ByteBuffer buffer = ByteBuffer.allocate(byteLength).order(ORDER);
        // At most byteLength/4 ints are packed and any remainder stays zero. For example, 3 ints
        // with byteLength 8 keeps only the first two, while byteLength 16 leaves the last 4 bytes
        // as zero.
        int count = Math.min(values.length, byteLength / 4);
        for (int i = 0; i < count; i++)
            buffer.putInt(values[i]);
        return buffer.array();
    }

    public static int[] intArrayFromData(byte[] data) {
        if (data == null)
            return null;
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ORDER);
        // Trailing bytes that do not fill a whole int are dropped; for example, 10 bytes give 2
        // ints.
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++)
            values[i] = buffer.getInt();
        return values;
    }

    private static byte[] readFully(InputStream input) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1)
                output.write(buffer, 0, n);
            return output.toByteArray();
        } catch (IOException e) {
            // Data already read is discarded on an error, so a partial read returns null.
            return null;
        } finally {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }
}
