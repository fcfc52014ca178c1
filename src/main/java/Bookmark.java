/**
 * Holds a bookmark's title, text position and record id, and converts it to and from a store
 * record: four big-endian position bytes followed by the title at two bytes per char, so a
 * two-char title makes an 8-byte record.
 */
public final class Bookmark {
    public String title;
    public int position;
    public int recordId;

    public final byte[] toBytes() {
        byte[] tb = BinaryUtils.stringToBytes(this.title);
        byte[] buf = new byte[4 + tb.length];
        BinaryUtils.writeInt(buf, 0, this.position);
        System.arraycopy(tb, 0, buf, 4, tb.length);
        return buf;
    }

    public final void parseBytes(byte[] buf) {
        this.position = BinaryUtils.readInt(buf, 0);
        this.title = BinaryUtils.bytesToString(buf, 4, buf.length - 4);
    }

    public Bookmark(int id, byte[] data) {
        this.recordId = id;
        parseBytes(data);
    }

    public Bookmark(int pos, String t) {
        this.position = pos;
        this.title = t;
    }
}
