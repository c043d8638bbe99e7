/*
 * Stream and byte-order helpers for binary data: four-byte alignment, reading and writing ints in
 * a chosen byte order, filling and draining ByteBuffers, UTF-8 decoding of zero-padded strings,
 * and in-place byte swapping. readInt depends on readFully restoring the buffer position, so
 * getInt starts at the first byte read.
 */
package nl.zalrerio.jktx;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class JktxUtil {

    /**
     * Rounds up to the next multiple of 4 using the low two bits: 5 has remainder 1 and becomes 8,
     * while 8 stays 8.
     */
    public static int align4(int a) {
        int mod = a & 3;
        if (mod > 0) {
            return a + (4 - mod);
        }
        return a;
    }

    public static int readInt(InputStream in, ByteOrder bo) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(bo);
        readFully(in, bb);
        return bb.getInt();
    }

    /**
     * Drops trailing zero bytes before decoding, so a zero-padded field yields only its text.
     */
    public static String toTrimmedString(byte[] b) {
        if (b == null) {
            return null;
        }
        int length = b.length;
        while (length > 0 && b[length - 1] == 0) {
            length--;
        }
        return decodeUtf8(b, 0, length);
    }

    public static String decodeUtf8(byte[] b, int offset, int len) {
        if (b == null) {
            return null;
        }
        try {
            return new String(b, offset, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is reported unsupported.
            return new String(b, offset, len);
        }
    }

    /**
     * Fills bb from position to limit, then restores the starting position so the filled bytes are
     * ready to read; a stream that ends first raises EOFException.
     */
    public static void readFully(InputStream in, ByteBuffer bb) throws IOException {
        ((Buffer) bb).mark();
        if (bb.hasArray()) {
            while (bb.hasRemaining()) {
                int result = in.read(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
                if (result < 0) {
                    throw new EOFException();
                }
                ((Buffer) bb).position(bb.position() + result);
            }
        } else {
            byte[] b = new byte[Math.min(bb.remaining(), 8192)];
            while (bb.hasRemaining()) {
                int result = in.read(b, 0, Math.min(b.length, bb.remaining()));
                if (result < 0) {
                    throw new EOFException();
                }
                bb.put(b, 0, result);
            }
        }
        ((Buffer) bb).reset();
    }

    /**
     * Writes the bytes between position and limit; mark and reset leave the position where it was,
     * so the same bytes can be read or written again.
     */
    public static void writeFully(OutputStream out, ByteBuffer bb) throws IOException {
        ((Buffer) bb).mark();
        if (bb.hasArray()) {
            out.write(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
        } else {
            byte[] b = new byte[Math.min(bb.remaining(), 8192)];
            while (bb.hasRemaining()) {
                int avail = Math.min(b.length, bb.remaining());
                bb.get(b, 0, avail);
                out.write(b, 0, avail);
            }
        }
        ((Buffer) bb).reset();
    }

    public static void writeInt(OutputStream out, ByteOrder bo, int i) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(bo);
        bb.putInt(i);
        out.write(bb.array(), bb.arrayOffset(), 4);
    }

    /**
     * Size 1 needs no swap; any size other than 1, 2 or 4 throws.
     */
    public static void swapBytes(ByteBuffer bb, int glTypeSize) {
        //Swap bytes
        switch (glTypeSize) {
        case 1: break;//No action needed
        case 2: swap16Bytes(bb); break;
        case 4: swap32Bytes(bb); break;
        default:
            throw new RuntimeException("Unimplemented glTypeSize: " + glTypeSize);
        }
    }

    public static void swap16Bytes(ByteBuffer bb) {
        // Absolute gets and puts leave the position unchanged; an odd trailing byte is not
        // touched.
        final int count = bb.remaining() / 2;
        int basePos = bb.position();
        for (int n = 0; n < count; n++) {
            short i = bb.getShort(basePos);
            // The 0xFFFF mask stops sign extension: 0x8000 widens to 0xFFFF8000, and without the
            // mask >>> 8 would carry ones into the result instead of giving 0x0080.
            bb.putShort(basePos, (short) (i << 8 | (i & 0xFFFF) >>> 8));
            basePos += 2;
        }
    }

    public static void swap32Bytes(ByteBuffer bb) {
        final int count = bb.remaining() / 4;
        int basePos = bb.position();
        for (int n = 0; n < count; n++) {
            int i = bb.getInt(basePos);
            // Mirrors the byte order, e.g. 0x11223344 becomes 0x44332211; >>> 24 keeps the sign
            // bit from spreading into the low byte.
            i = ((i << 24) | ((i & 0x0000FF00) << 8) | ((i & 0x00FF0000) >> 8) | (i >>> 24));
            bb.putInt(basePos, i);
            basePos += 4;
        }
    }

}
