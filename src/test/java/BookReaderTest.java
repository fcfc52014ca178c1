/*
 * Drives the BookReader MIDlet inside MicroEmulator's headless runner and checks what a user would
 * see and what lands in the record store. Before each test the book resources are decoded once
 * into a shared string, the emulator's stored data is wiped, and the MIDlet is started afresh
 * through start(), which also sets the reader and canvas fields the tests read. Key presses go
 * straight to the canvas's keyPressed and are followed by a forced repaint, while menu and list
 * choices fire commands on the shown screen and shown() polls until the expected screen appears.
 * Position checks read record 1 of the store, and bookmark checks read the bookmark's own record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.InvalidRecordIDException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The reader's jobs, driven as a user would through the MIDlet as MicroEmulator runs it. Each test
 * starts with an empty record store.
 */
public class BookReaderTest {
    /**
     * Static and filled only while null, so the resources are read once per test run and shared by
     * every test.
     */
    private static String text;
    private BookReader reader;
    private PageCanvas canvas;

    @Before
    public void startWithEmptyStore() throws Exception {
        if (text == null) {
            // The book decoded whole, so that its offsets are the reader's
            ByteArrayOutputStream book = new ByteArrayOutputStream();
            InputStream in;
            // Reads the resources chunk.0, chunk.1 and so on in order, stopping at the first index
            // with no resource, and appends their bytes into one buffer.
            for (int i = 0; (in = getClass().getResourceAsStream("/text/chunk." + i)) != null; i++) {
                for (int b; (b = in.read()) >= 0;) {
                    book.write(b);
                }
            }
            // Windows-1251 maps each byte to one char, which is what keeps string indices equal to
            // byte offsets in the book.
            text = book.toString("windows-1251");
        }
        // With "--rms file" the emulator keeps the record store on disk under this home directory,
        // so removing it gives each test an empty store.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        start();
    }

    /** Closes the store, so that a later start can't write it back. */
    @After
    public void destroy() {
        reader.destroyApp(true);
    }

    @Test
    public void startLaysOutTheFirstPageAndTakesTheChapterTitle() {
        assertEquals(0, canvas.lineStarts[0]);
        assertEquals(canvas.linesPerPage, canvas.linesDrawn);
        // The title line is a paragraph of its own, cut at its last space up to index 16
        String title = text.substring(0, text.indexOf('\n'));
        // The second line starting one past the first newline shows that the title line ends at
        // its newline rather than flowing into the next paragraph.
        assertEquals(text.indexOf('\n') + 1, canvas.lineStarts[1]);
        // lastIndexOf(' ', 16) searches backward from index 16, so a title with spaces at 12 and
        // 20 is cut to its first 12 chars.
        assertEquals(title.substring(0, title.lastIndexOf(' ', 16)), canvas.chapterTitle);
        // A loaded font can be loaded again
        int spaceWidth = canvas.textFont.charWidth(' ');
        // Loading the font a second time must leave its metrics unchanged.
        canvas.textFont.load();
        assertEquals(spaceWidth, canvas.textFont.charWidth(' '));
    }

    @Test
    public void pagingMovesThroughTheBookAndSavesThePosition() throws Exception {
        // The start of the line just past the page, which a page down is expected to make the
        // first line.
        int nextPage = canvas.lineStarts[canvas.linesPerPage];
        press(canvas.getKeyCode(Canvas.DOWN));
        assertPosition(nextPage);
        int nextLine = canvas.lineStarts[1];
        press(canvas.getKeyCode(Canvas.RIGHT));
        assertPosition(nextLine);
        int line1 = canvas.lineStarts[1];
        int line3 = canvas.lineStarts[3];
        // The '3' key is expected to move three lines on, to the fourth line start of the current
        // layout.
        press('3');
        assertPosition(line3);
        // LEFT only has to land between the old second and fourth line starts, so the test bounds
        // the position rather than fixing it.
        press(canvas.getKeyCode(Canvas.LEFT));
        assertTrue(reader.position >= line1 && reader.position < line3);
        assertPosition(reader.position);
        // From a few lines in, each UP must move back and reach position 0 within three presses; a
        // further UP at 0 stays at 0 and is still saved.
        for (int presses = 0; reader.position > 0; presses++) {
            int before = reader.position;
            press(canvas.getKeyCode(Canvas.UP));
            assertTrue(reader.position < before && presses < 3);
            assertPosition(reader.position);
        }
        press(canvas.getKeyCode(Canvas.UP));
        assertPosition(0);
    }

    @Test
    public void key20TogglesTheClockBar() {
        int withClock = canvas.linesPerPage;
        // Key code 20 hides the clock bar and the freed height goes to text, so for a height of
        // 300, an adjust of 0 and a line height of 14 the page holds 300 / 14 = 21 lines.
        press(20);
        assertFalse(canvas.clockVisible);
        assertEquals((canvas.height + reader.pageHeightAdjust) / canvas.lineHeight, canvas.linesPerPage);
        assertTrue(canvas.linesPerPage > withClock);
        assertEquals(canvas.linesPerPage, canvas.linesDrawn);
        press(20);
        assertTrue(canvas.clockVisible);
        // Showing the clock again restores the earlier line count.
        assertEquals(withClock, canvas.linesDrawn);
    }

    @Test
    public void poundOpensTheMainMenuAndBackReturnsToThePage() {
        press(Canvas.KEY_POUND);
        MainMenu menu = (MainMenu) shown(MainMenu.class);
        menu.commandAction(BookReader.backCommand, menu);
        // Back must return the very same canvas instance, not a new one.
        assertSame(canvas, shown(PageCanvas.class));
    }

    @Test
    public void searchGoesToEachPlaceThenSaysNotFound() {
        // Before any search, * opens the menu
        press(Canvas.KEY_STAR);
        // Row 1 of the main menu opens the search form.
        SearchForm form = (SearchForm) select(shown(MainMenu.class), 1, SearchForm.class);
        // A query of only spaces leaves the form shown, a word absent from the book brings an
        // Alert, and an upper-case query still matches, so search ignores case.
        search(form, "  ");
        assertSame(form, shown(SearchForm.class));
        search(form, "пароход");
        shown(Alert.class);
        search(form, "КОЛОКОЛ");
        shown(PageCanvas.class);
        String lower = text.toLowerCase();
        // Steps through every occurrence, searching from one past the last hit so that overlapping
        // matches count, and expects * to land on each in turn and an Alert after the last.
        for (int at = lower.indexOf("колокол"); at >= 0; at = lower.indexOf("колокол", at + 1)) {
            assertEquals(at, reader.position);
            press(Canvas.KEY_STAR);
        }
        shown(Alert.class);
    }

    @Test
    public void findTextReadsAcrossChunksAndRunsOfSpaces() {
        int word = text.indexOf("молчалив");
        // The chosen word starts before the end of the first chunk and ends after it, so finding
        // it proves the search reads on into the next chunk.
        assertTrue(word < reader.chunkSize && word + 8 > reader.chunkSize);
        assertEquals(word, reader.findText(0, "Молчалив"));
        int run = text.indexOf("он.  - Ваш");
        assertTrue(run > 0);
        // The book has two spaces after the full stop while the query has one, so a run of spaces
        // matches a single space.
        assertEquals(run, reader.findText(0, "он. - ваш"));
    }

    @Test
    public void bookmarksAreListedAddedRenamedVisitedAndDeleted() throws Exception {
        press(canvas.getKeyCode(Canvas.DOWN));
        int page = reader.position;
        press('0');
        BookmarkList list = (BookmarkList) shown(BookmarkList.class);
        // The list opens with the two fixed entries for the start and the end of the book.
        assertEquals("В начало", list.getString(0));
        assertEquals("В конец", list.getString(1));

        list.commandAction(BookReader.addBookmarkCommand, list);
        NewBookmarkForm add = (NewBookmarkForm) shown(NewBookmarkForm.class);
        // The new bookmark's name defaults to the current chapter title.
        assertEquals(canvas.chapterTitle, add.nameField.getString());
        add.nameField.setString(" ");
        // A blank name raises an Alert and adds nothing, so the list keeps its two rows.
        add.commandAction(BookReader.addBookmarkCommand, add);
        shown(Alert.class);
        assertEquals(2, list.size());
        add.nameField.setString("Буря");
        add.commandAction(BookReader.addBookmarkCommand, add);
        assertSame(list, shown(BookmarkList.class));
        // A new bookmark is inserted at row 1, between the fixed entries.
        assertEquals("Буря", list.getString(1));
        int id = ((Bookmark) reader.bookmarks.elementAt(1)).recordId;
        assertStored(id, page, "Буря");
        // The store holds one record more than the list has rows; the extra one is record 1, which
        // holds the reading position.
        assertEquals(list.size() + 1, reader.recordStore.getNumRecords());

        list.setSelectedIndex(1, true);
        list.commandAction(BookReader.renameCommand, list);
        BookmarkRenameForm rename = (BookmarkRenameForm) shown(BookmarkRenameForm.class);
        rename.nameField.setString("");
        // Renaming to an empty name is refused with an Alert, while a valid rename rewrites the
        // same record id.
        rename.commandAction(BookReader.renameCommand, rename);
        shown(Alert.class);
        rename.nameField.setString("Гудок");
        rename.commandAction(BookReader.renameCommand, rename);
        assertSame(list, shown(BookmarkList.class));
        assertEquals("Гудок", list.getString(1));
        assertStored(id, page, "Гудок");

        // Row 0 jumps to the start, and row 1, the saved bookmark, goes back to the page saved
        // earlier.
        select(list, 0, PageCanvas.class);
        assertEquals(0, reader.position);
        press('0');
        select(shown(BookmarkList.class), 1, PageCanvas.class);
        assertEquals(page, reader.position);

        press('0');
        list = (BookmarkList) shown(BookmarkList.class);
        list.setSelectedIndex(1, true);
        // Deleting removes both the row and its record, so reading the old id throws
        // InvalidRecordIDException.
        list.commandAction(BookReader.deleteCommand, list);
        assertEquals("В конец", list.getString(1));
        assertEquals(list.size() + 1, reader.recordStore.getNumRecords());
        try {
            reader.recordStore.getRecord(id);
            fail("record " + id + " was kept");
        } catch (InvalidRecordIDException e) {
        }

        // The end bookmark backs up half a page, so the page runs out of text
        select(list, 1, PageCanvas.class);
        paint();
        // The end entry leaves the position strictly inside the text, and the page draws more than
        // one line but fewer than a full page.
        assertTrue(reader.position > 0 && reader.position < reader.textLength);
        assertTrue(canvas.linesDrawn > 1 && canvas.linesDrawn < canvas.linesPerPage);

        // With every bookmark deleted, no row is selected: delete, rename and go-to do nothing
        press('0');
        list = (BookmarkList) shown(BookmarkList.class);
        while (list.size() > 0) {
            list.setSelectedIndex(0, true);
            list.commandAction(BookReader.deleteCommand, list);
        }
        // With the list empty, these commands must neither throw nor change the screen.
        list.commandAction(BookReader.deleteCommand, list);
        list.commandAction(BookReader.renameCommand, list);
        list.commandAction(List.SELECT_COMMAND, list);
        assertSame(list, shown(BookmarkList.class));
        assertEquals(0, reader.bookmarks.size());
    }

    @Test
    public void helpListsTheKeysAndBackReturnsToTheMenu() {
        press(Canvas.KEY_POUND);
        Displayable menu = shown(MainMenu.class);
        // Row 2 of the main menu opens help, whose first item lists the keys.
        HelpForm help = (HelpForm) select(menu, 2, HelpForm.class);
        assertTrue(((StringItem) help.get(0)).getText().contains("0  закладки"));
        help.commandAction(BookReader.backCommand, help);
        assertSame(menu, shown(MainMenu.class));
    }

    @Test
    public void exitSavesThePositionAndAStartReadsItBack() throws Exception {
        press(canvas.getKeyCode(Canvas.DOWN));
        press('0');
        BookmarkList list = (BookmarkList) shown(BookmarkList.class);
        list.commandAction(BookReader.addBookmarkCommand, list);
        NewBookmarkForm add = (NewBookmarkForm) shown(NewBookmarkForm.class);
        String title = add.nameField.getString();
        add.commandAction(BookReader.addBookmarkCommand, add);
        // Going to a bookmark does not save the position; exit does
        select(shown(BookmarkList.class), 2, PageCanvas.class);
        int position = reader.position;
        press(Canvas.KEY_POUND);
        // Row 3 of the main menu exits, and nothing is shown after it, so no screen is awaited.
        select(shown(MainMenu.class), 3, null);
        // Exit closes the store and clears the field, and the emulator no longer reports this
        // MIDlet as current.
        assertNull(reader.recordStore);
        assertNotSame(reader, MIDletBridge.getCurrentMIDlet());

        // A fresh start must reopen at the saved position, with the first drawn line starting
        // there, and read back all three entries and the bookmark's title.
        start();
        assertEquals(position, reader.position);
        assertEquals(position, canvas.lineStarts[0]);
        assertEquals(3, reader.bookmarks.size());
        assertEquals(title, ((Bookmark) reader.bookmarks.elementAt(1)).title);
    }

    private void start() {
        // Runs the MIDlet class BookReader with a file-backed store and the system class loader,
        // so the casts below to the MIDlet's own classes work.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "BookReader"});
        reader = (BookReader) MIDletBridge.getCurrentMIDlet();
        canvas = (PageCanvas) shown(PageCanvas.class);
        // Draws the first page before any assertion reads the canvas.
        paint();
    }

    private void paint() {
        // repaint only queues a paint, and serviceRepaints blocks until queued paints are done, so
        // state set while drawing is ready on return.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private void press(int keyCode) {
        // Calls the canvas handler directly instead of going through the emulator's key events,
        // then waits for the repaint.
        canvas.keyPressed(keyCode);
        paint();
    }

    /** Display changes can land a moment after the call. */
    private Displayable shown(Class type) {
        Displayable current = null;
        // Polls up to 200 times, 10 ms apart, about two seconds in all; an interrupt only shortens
        // a wait.
        for (int wait = 0; wait < 200; wait++) {
            current = Display.getDisplay(reader).getCurrent();
            if (type.isInstance(current)) {
                return current;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        fail("expected " + type.getName() + " but " + current + " is shown");
        // fail always throws, but the compiler still needs a return here.
        return null;
    }

    private Displayable select(Displayable list, int index, Class next) {
        ((List) list).setSelectedIndex(index, true);
        ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
        // A null next means no screen is expected, as after exit.
        return next == null ? null : shown(next);
    }

    private void search(SearchForm form, String query) {
        form.queryField.setString(query);
        form.commandAction(BookReader.searchCommand, form);
    }

    private void assertPosition(int expected) throws Exception {
        assertEquals(expected, reader.position);
        // Record 1 starts with the position as a big-endian int, which is how DataInputStream
        // reads it.
        byte[] record = reader.recordStore.getRecord(1);
        assertEquals(expected, new DataInputStream(new ByteArrayInputStream(record)).readInt());
    }

    private void assertStored(int id, int position, String title) throws Exception {
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(reader.recordStore.getRecord(id)));
        assertEquals(position, record.readInt());
        StringBuffer stored = new StringBuffer();
        // After the int, the title fills the rest of the record as two-byte chars, read until
        // nothing remains.
        while (record.available() > 0) {
            stored.append(record.readChar());
        }
        assertEquals(title, stored.toString());
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children go first because a directory must be empty to delete.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
