/*
 * Helpers for reading texture data: filling a ByteBuffer from a stream, choosing a bit depth from
 * a FourCC code, and finding the shift that scales a channel mask to 8 bits.
 */
package nl.zalrerio.dds;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class DdsUtil {

    /**
     * Fills bb from its position to its limit, then resets the position to where it started so the
     * caller can read what was filled; a stream that ends early raises EOFException.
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
            // Direct buffers have no backing array, so bytes pass through a scratch array of at
            // most 8192 bytes.
            byte[] b = new byte[Math.min(bb.remaining(), 8192)];
            while (bb.hasRemaining()) {
                int result = in.read(b, 0, Math.min(b.length, bb.remaining()));
                if (result < 0) {
                    throw new EOFException(bb.position() + "");
                }
                bb.put(b, 0, result);
            }                        
        }
        ((Buffer) bb).reset();
    }
    
    public static int getBitDepthForFourCC(int fourCC) {
        // FourCC codes that return 8; everything else returns 16
        switch (fourCC) {
        case 540099394:
        case 540296002:
        case 541283397:
        case 827611204:
            return 8;
        default:
            return 16;
        }
    }

    public static int getPixelSize(int mFourCC) {
        return 4;
    }

    /**
     * Gives the right shift that puts the mask's top bit at bit 7, e.g. mask 0xF800: 16 leading
     * and 11 trailing zeros, 5 used bits, shift 11 - (8 - 5) = 8.
     */
    public static int getChannelShift(int mReqMask) {
        int leadingZeros = Integer.numberOfLeadingZeros(mReqMask); 
        int trailingZeros = Integer.numberOfTrailingZeros(mReqMask);
        int usedBits = 32 - leadingZeros - trailingZeros;
        return trailingZeros - (8 - usedBits);        
    }
    
}
