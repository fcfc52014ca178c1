/*
 * Runs the reader app. It reads layout and text settings from a config resource, keeps the book
 * text in fixed-size chunk resources with only one chunk held in memory, and keeps the reading
 * position and the bookmarks in a record store. The constructor reads the config and loads chunk
 * 0, then opens the store. byteAt and charAt swap chunks on demand, so any text access, including
 * findText, can replace chunkBuffer. Screens change the bookmark vector and the store together
 * through addBookmark, updateBookmark and removeBookmark, and pauseApp and destroyApp save the
 * position.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class BookReader extends MIDlet {
    /**
     * The last argument is the priority.
     */
    public static final Command backCommand = new Command("Назад", Command.BACK, 1);

    public static final Command gotoCommand;

    public static final Command addBookmarkCommand;

    public static final Command renameCommand;

    public static final Command deleteCommand;

    public static final Command searchCommand;

    // The exit, bookmarks and help commands are built but never kept or added to any screen
    static {
        new Command("Выход", Command.EXIT, 2);
        new Command("Закладки", Command.SCREEN, 1);
        gotoCommand = new Command("Переход", Command.SCREEN, 1);
        addBookmarkCommand = new Command("Добавить", Command.SCREEN, 2);
        renameCommand = new Command("Переименовать", Command.SCREEN, 1);
        deleteCommand = new Command("Удалить", Command.SCREEN, 3);
        searchCommand = new Command("Поиск", Command.SCREEN, 2);
        new Command("Подсказка", Command.SCREEN, 3);
    }

    /**
     * Index of the chunk now held in chunkBuffer; byteAt reloads when an offset falls in a
     * different chunk.
     */
    public int chunkIndex;
    public int chunkCount;
    public int chunkSize;
    /**
     * Bytes of text in the last chunk, set in the constructor.
     */
    public int lastChunkSize;
    public int pageStart;
    public int clockPlacement;
    /**
     * The config resource holds, little-endian: text length (4 bytes), line overlap (1), colour
     * (3), page height adjustment (1), chunk count (2), chunk size (4) and clock placement (1, the
     * top; any other value, the bottom). loadChunk later reuses this field for chunk streams.
     */
    public InputStream resourceStream = getClass().getResourceAsStream("config");
    /**
     * Kept sorted by ascending position by insertSorted; the list screens use its indexes as their
     * row indexes.
     */
    public Vector bookmarks;
    public RecordStore recordStore;
    /**
     * Reading position that savePosition stores in record 1 and that new bookmarks take.
     */
    public int position;
    // The config fields are read in declaration order, then in the constructor
    public int textLength = BinaryUtils.readIntFromStream(this.resourceStream, 0);
    public int lineOverlap = BinaryUtils.readByte(this.resourceStream, 0);
    public int pageHeightAdjust;
    /**
     * Packs three bytes with the first in the low 8 bits; each missing byte reads as 255, so an
     * exhausted stream gives 16777215.
     */
    public int colorRgb = BinaryUtils.readByte(this.resourceStream, 255) | (BinaryUtils.readByte(this.resourceStream, 255) << 8) | (BinaryUtils.readByte(this.resourceStream, 255) << 16);
    public byte[] chunkBuffer;

    public final void startApp() {
        Display.getDisplay(this).setCurrent(new PageCanvas(this));
    }

    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * A next record id of 1 or less means a new store, which gets record 1 for the position and
     * the default bookmarks. Otherwise the position comes from record 1 and each record from 2 to
     * nextId - 1 becomes a bookmark; ids of deleted records throw InvalidRecordIDException and are
     * skipped.
     */
    private void openStore() {
        try {
            recordStore = RecordStore.openRecordStore("BOOK_READER", true);
            int nextId = recordStore.getNextRecordID();
            if (nextId <= 1) {
                // Record 1 holds the saved reading position
                byte[] data = new byte[4];
                recordStore.addRecord(data, 0, data.length);
                // The end bookmark's Integer.MAX_VALUE position sorts it after every smaller
                // position.
                addBookmark(new Bookmark(0, "В начало"));
                if (this.textLength != 0) {
                    addBookmark(new Bookmark(Integer.MAX_VALUE, "В конец"));
                }
                return;
            }
            this.position = BinaryUtils.readInt(recordStore.getRecord(1), 0);
            for (int recordId = 2; recordId < nextId; recordId++) {
                try {
                    insertSorted(new Bookmark(recordId, recordStore.getRecord(recordId)));
                } catch (InvalidRecordIDException e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * recordStore is cleared only after a successful close.
     */
    private void closeStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Binary search for the first element whose position is not less than the new one, so an equal
     * position goes before the existing entries. E.g. inserting 100 into 0, 100, MAX: mid 1 sets
     * hi to 1, then mid 0 sets lo to 1, so it goes at index 1. The index is returned so a list
     * screen can insert its row there.
     */
    private int insertSorted(Bookmark bookmark) {
        int position = bookmark.position;
        int lo = 0;
        int hi = this.bookmarks.size();
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (position > ((Bookmark) this.bookmarks.elementAt(mid)).position) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        this.bookmarks.insertElementAt(bookmark, hi);
        return hi;
    }

    /**
     * The record id is set only if the store accepts the record; the bookmark joins the vector
     * either way.
     */
    public final int addBookmark(Bookmark bookmark) {
        byte[] data = bookmark.toBytes();
        try {
            bookmark.recordId = recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }
        return insertSorted(bookmark);
    }

    public final void updateBookmark(Bookmark bookmark) {
        byte[] data = bookmark.toBytes();
        try {
            recordStore.setRecord(bookmark.recordId, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /**
     * i is the vector index, not the record id; the vector entry is removed even if the store
     * delete fails.
     */
    public final void removeBookmark(int i) {
        try {
            recordStore.deleteRecord(((Bookmark) this.bookmarks.elementAt(i)).recordId);
        } catch (Exception e) {
        }
        this.bookmarks.removeElementAt(i);
    }

    /**
     * Written big-endian, matching the readInt in openStore.
     */
    public final void savePosition() {
        byte[] data = new byte[4];
        BinaryUtils.writeInt(data, 0, this.position);
        try {
            recordStore.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /**
     * Saves before closing, since savePosition needs an open store.
     */
    public final void destroyApp(boolean unconditional) {
        savePosition();
        closeStore();
    }

    public final void pauseApp() {
        savePosition();
    }

    public final void loadChunk() {
        System.out.println(new StringBuffer("refill, chunk:").append(this.chunkIndex).toString());
        // Replaces the config stream field with the chunk resource, e.g. index 2 opens
        // /text/chunk.2.
        this.resourceStream = getClass().getResourceAsStream(new StringBuffer("/text/chunk.").append(this.chunkIndex).toString());
        try {
            // A read can stop short, so it is repeated until the chunk is full or the stream ends.
            int n = 0;
            int r;
            while (n < this.chunkSize && (r = this.resourceStream.read(this.chunkBuffer, n, this.chunkSize - n)) > 0) {
                n += r;
            }
            this.resourceStream.close();
        } catch (IOException e) {
        }
        // Mark the end of the text when the last chunk is not full
        if (this.chunkIndex == this.chunkCount - 1 && this.lastChunkSize < this.chunkSize) {
            // byteAt then returns 0 here, and findText treats 0 as the end of the text.
            this.chunkBuffer[this.lastChunkSize] = 0;
        }
    }

    /**
     * The alert stays until dismissed, after which parent is shown.
     */
    public final void showError(String message, Displayable parent) {
        Alert alert = new Alert("Ошибка", message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, parent);
    }

    /**
     * Splits the offset into a chunk and a position, e.g. with chunk size 32767, offset 40000 is
     * byte 7233 of chunk 1. Offsets past the last chunk read as 0. Reaching a different chunk
     * reloads chunkBuffer, so alternating between two chunks reloads on every switch.
     */
    public final char byteAt(int offset) {
        int chunk = offset / this.chunkSize;
        int chunkOffset = offset % this.chunkSize;
        if (chunk >= this.chunkCount) {
            return (char) 0;
        }
        if (chunk != this.chunkIndex) {
            this.chunkIndex = chunk;
            loadChunk();
        }
        return CharUtils.byteToChar(this.chunkBuffer[chunkOffset]);
    }

    /**
     * Passes the raw byte through byteToChar, then decodeChar.
     */
    public final char charAt(int offset) {
        return CharUtils.decodeChar(byteAt(offset));
    }

    /**
     * Returns the offset of the first case-insensitive match at or after startOffset, or -1 once a
     * 0 char ends the text. Each char read goes into a ring buffer, which is compared from its
     * oldest slot and wraps to slot 0. The query must not be empty, since every char read needs a
     * buffer slot.
     */
    public final int findText(int startOffset, String query) {
        char[] pattern = query.toLowerCase().toCharArray();
        int length = pattern.length;
        // Ring buffer with the last characters read
        char[] buffer = new char[length];
        // Where each buffered character stands in the text, since skipped spaces widen a match
        int[] offsets = new int[length];
        char lastChar = 0;
        int fill = 0;
        char c;
        // E.g. query ab in text xab: after x and a, the oldest slot holds x and the compare fails;
        // b then overwrites x, the buffer read from its oldest slot is a, b, and the offset of the
        // a slot gives 1.
        outer: while ((c = charAt(startOffset++)) != 0) {
            // A run of spaces counts as a single space
            if (c == ' ' && lastChar == ' ') {
                continue;
            }
            lastChar = c;
            // Wraps the write index so that it overwrites the oldest char.
            if (fill == length) {
                fill = 0;
            }
            offsets[fill] = startOffset - 1;
            buffer[fill++] = Character.toLowerCase(c);
            int patternIndex = 0;
            // fill now points at the oldest char, or at length when the buffer is in order; slots
            // not yet written hold 0 and so do not match a letter.
            int bufferIndex = fill;
            while (true) {
                if (bufferIndex >= length) {
                    int wrapIndex = 0;
                    for (; patternIndex < length; patternIndex++) {
                        if (pattern[patternIndex] != buffer[wrapIndex]) {
                            continue outer;
                        }
                        wrapIndex++;
                    }
                    // The match starts at the oldest buffered char.
                    return offsets[fill % length];
                }
                if (pattern[patternIndex] != buffer[bufferIndex]) {
                    break;
                }
                bufferIndex++;
                patternIndex++;
            }
        }
        return -1;
    }

    /**
     * Order matters. Field initializers have read the first config bytes, the rest are read here
     * before the stream is closed, and loadChunk then replaces the stream. The bookmarks vector must
     * exist before openStore inserts into it.
     */
    public BookReader() {
        this.pageHeightAdjust = BinaryUtils.readByte(this.resourceStream, 0);
        this.chunkCount = BinaryUtils.readUnsignedShort(this.resourceStream, 0);
        this.chunkSize = BinaryUtils.readIntFromStream(this.resourceStream, 32767);
        this.clockPlacement = BinaryUtils.readByte(this.resourceStream, 1);
        System.out.println(this.clockPlacement);
        try {
            this.resourceStream.close();
        } catch (IOException e) {
        }
        // The last chunk is full when the text divides into exactly chunkCount chunks; otherwise
        // it holds the remainder, e.g. text 70000 with size 32767 and 3 chunks gives 70000 - 65534
        // = 4466.
        this.lastChunkSize = this.textLength / this.chunkSize == this.chunkCount ? this.chunkSize : this.textLength % this.chunkSize;
        this.chunkBuffer = new byte[this.chunkSize];
        this.chunkIndex = 0;
        loadChunk();
        this.bookmarks = new Vector();
        openStore();
    }
}
