/*
 * Packs and unpacks integers and strings for byte arrays and input streams. Array ints are
 * big-endian and strings take two bytes per char, high byte first. The stream readers are
 * little-endian and return a caller-given default instead of failing.
 */
import java.io.IOException;
import java.io.InputStream;

public final class BinaryUtils {

    /**
     * Stores v big-endian in four bytes, e.g. 258 becomes 0, 0, 1, 2.
     */
    public static final void writeInt(byte[] buf, int offset, int v) {
        buf[offset] = (byte) (v >> 24);
        buf[offset + 1] = (byte) (v >> 16);
        buf[offset + 2] = (byte) (v >> 8);
        buf[offset + 3] = (byte) v;
    }

    public static final int readInt(byte[] buf, int offset) {
        return (buf[offset] << 24) | ((buf[offset + 1] & 255) << 16) | ((buf[offset + 2] & 255) << 8) | (buf[offset + 3] & 255);
    }

    public static final byte[] stringToBytes(String str) {
        char[] cbuf = str.toCharArray();
        byte[] r = new byte[cbuf.length * 2];
        for (int i = 0; i < cbuf.length; i++) {
            r[i * 2] = (byte) (cbuf[i] >> 8);
            r[(i * 2) + 1] = (byte) cbuf[i];
        }
        return r;
    }

    /**
     * An odd length drops the last byte, e.g. length 5 gives two chars.
     */
    public static final String bytesToString(byte[] buf, int offset, int length) {
        int strLen = length >> 1;
        char[] cbuf = new char[strLen];
        for (int i = 0; i < strLen; i++) {
            cbuf[i] = (char) ((buf[offset + (i * 2)] << 8) | (buf[offset + (i * 2) + 1] & 255));
        }
        return new String(cbuf);
    }

    /**
     * Reads the low byte first, e.g. bytes 16 and 1 give 16 + 256 = 272; a sum below zero, such as
     * -1 + -256 when both reads hit the end, gives defval.
     */
    public static final int readUnsignedShort(InputStream in, int defval) {
        int r;
        try {
            r = in.read() + (in.read() * 256);
        } catch (IOException e) {
            r = defval;
        }
        if (r >= 0) {
            return r;
        }
        return defval;
    }

    /**
     * Combines two little-endian shorts, low first; a negative total, such as when the high short
     * is 32768 or more, gives defval.
     */
    public static final int readIntFromStream(InputStream in, int defval) {
        int r = readUnsignedShort(in, -1) + (readUnsignedShort(in, -1) << 16);
        if (r >= 0) {
            return r;
        }
        return defval;
    }

    public static final int readByte(InputStream in, int defval) {
        int r;
        try {
            // Only the end of stream, -1, returns defval.
            r = in.read();
        } catch (IOException e) {
            r = defval;
        }
        if (r >= 0) {
            return r;
        }
        return defval;
    }
}
