/*
 * Edits the title of one bookmark, chosen by its index in both the bookmark vector and the list
 * screen, and writes the change to the store and to the list row.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class BookmarkRenameForm extends Form implements CommandListener {

    public TextField nameField;

    public Bookmark bookmark;
    public PageCanvas canvas;

    public BookmarkList list;

    public int index;

    /**
     * Only the rename command saves; back returns to the list unchanged. A name that trims to
     * empty shows an error and keeps the form open.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == BookReader.renameCommand) {
            String t = this.nameField.getString().trim();
            if (t.length() == 0) {
                this.canvas.reader.showError("Имя закладки не может быть пустым", this);
                return;
            }
            this.bookmark.title = t;
            this.canvas.reader.updateBookmark(this.bookmark);
            this.list.set(this.index, t, null);
        }
        Display.getDisplay(this.canvas.reader).setCurrent(this.list);
    }

    public BookmarkRenameForm(PageCanvas canvas, BookmarkList list, int index) {
        super("Переименовать закладку");
        this.canvas = canvas;
        this.list = list;
        this.index = index;
        addCommand(BookReader.renameCommand);
        addCommand(BookReader.backCommand);
        // This is the same object the vector holds, so setting its title also changes the
        // in-memory bookmark.
        this.bookmark = (Bookmark) canvas.reader.bookmarks.elementAt(index);
        // At most 16 chars.
        this.nameField = new TextField("Название", this.bookmark.title, 16, TextField.ANY);
        append(this.nameField);
        setCommandListener(this);
        Display.getDisplay(canvas.reader).setCurrent(this);
    }
}
