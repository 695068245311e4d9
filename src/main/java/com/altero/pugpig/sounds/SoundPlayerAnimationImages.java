/*
 * Builds small animation frames in memory as complete PNG files. frame lays out raw RGBA scanlines
 * for a bar of the frame's height, compresses them with Deflater, and wraps them in IHDR, IDAT and
 * IEND chunks. Each nested holder class builds its frame on first use, so a frame costs nothing
 * until it is read and is then kept.
 */
package com.altero.pugpig.sounds;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The 14 frames of the "now playing" animation as PNG bytes. Each frame is one solid white bar on
 * a transparent background (tinted later by SoundPlayerControl); the bar rises over frames 1-7 and
 * falls again over frames 8-14.
 */
class SoundPlayerAnimationImages {

    private static final int SIZE = 16;

    static class image_01 { static final byte[] image = frame(1); }
    static class image_02 { static final byte[] image = frame(2); }
    static class image_03 { static final byte[] image = frame(3); }
    static class image_04 { static final byte[] image = frame(4); }
    static class image_05 { static final byte[] image = frame(5); }
    static class image_06 { static final byte[] image = frame(6); }
    static class image_07 { static final byte[] image = frame(7); }
    static class image_08 { static final byte[] image = frame(8); }
    static class image_09 { static final byte[] image = frame(9); }
    static class image_10 { static final byte[] image = frame(10); }
    static class image_11 { static final byte[] image = frame(11); }
    static class image_12 { static final byte[] image = frame(12); }
    static class image_13 { static final byte[] image = frame(13); }
    static class image_14 { static final byte[] image = frame(14); }

    /**
     * Frame n (1-14) is a centred bar, 6 pixels wide, whose height goes 2,4,..14 then 14,12,..2.
     */
    static byte[] frame(int n) {
        // step climbs from 1 to 7 and then falls back: frame 8 gives 15 - 8 = 7, and frame 14
        // gives 1.
        int step = n <= 7 ? n : 15 - n;
        int barHeight = 2 * step;
        // (16 - 6) / 2 = 5, so the bar covers columns 5 to 10.
        int left = (SIZE - 6) / 2;

        // Raw scanlines: filter byte 0, then RGBA pixels.
        byte[] raw = new byte[SIZE * (1 + SIZE * 4)];
        int pos = 0;
        // Each row adds 1 filter byte plus 16 pixels of 4 bytes, 65 bytes in all, or 1040 for the
        // whole image.
        for (int y = 0; y < SIZE; y++) {
            raw[pos++] = 0;
            for (int x = 0; x < SIZE; x++) {
                // Rows count from the top, so the bar fills the bottom barHeight rows; frame 1
                // lights rows 14 and 15.
                boolean inBar = x >= left && x < left + 6 && y >= SIZE - barHeight;
                byte v = inBar ? (byte) 0xFF : 0;
                raw[pos++] = v;
                raw[pos++] = v;
                raw[pos++] = v;
                raw[pos++] = v;
            }
        }

        // Deflater's default output is a zlib stream, which is the form IDAT data takes.
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // deflate is called until finished, because one call may not drain all the output into the
        // 1024-byte buffer.
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            compressed.write(buffer, 0, count);
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        byte[] header = new byte[13];
        putInt(header, 0, SIZE);
        putInt(header, 4, SIZE);
        header[8] = 8;  // bit depth
        header[9] = 6;  // colour type RGBA
        // Header bytes 10 to 12 (compression, filter and interlace) stay 0, the standard methods
        // with no interlacing.
        writeChunk(png, "IHDR", header);
        writeChunk(png, "IDAT", compressed.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /**
     * Each chunk is a big-endian length, the 4-byte type, the data, and then a CRC over the type
     * and data but not the length.
     */
    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.write(length, 0, 4);
        byte[] typeBytes = type.getBytes();
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] crcBytes = new byte[4];
        // CRC32 keeps its value in the low 32 bits of a long, and the cast keeps exactly those
        // bits.
        putInt(crcBytes, 0, (int) crc.getValue());
        out.write(crcBytes, 0, 4);
    }

    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >>> 24);
        b[offset + 1] = (byte) (value >>> 16);
        b[offset + 2] = (byte) (value >>> 8);
        b[offset + 3] = (byte) value;
    }
}
