/*
 * Shows the bookmark titles as an implicit list whose rows match reader.bookmarks index for index,
 * and handles adding, renaming, deleting and jumping. The constructor fills the rows and makes the
 * list current. The add and rename forms return to this list when they close.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BookmarkList extends List implements CommandListener {
    public Displayable parent;
    public PageCanvas canvas;

    public final void commandAction(Command command, Displayable displayable) {
        // Is -1 when the list is empty.
        int selected = getSelectedIndex();
        if (command == BookReader.backCommand) {
            Display.getDisplay(this.canvas.reader).setCurrent(this.parent);
        } else if (command == BookReader.addBookmarkCommand) {
            new NewBookmarkForm(this.canvas, this);
        } else if (selected < 0) {
            // An empty list has no row to rename, delete or go to.
        } else if (command == BookReader.renameCommand) {
            new BookmarkRenameForm(this.canvas, this, selected);
        } else if (command == BookReader.deleteCommand) {
            this.canvas.reader.removeBookmark(selected);
            // The row is removed after the vector entry so that both keep the same indexes.
            delete(selected);
        } else {
            // The goto command and selecting a row both land here and jump to the bookmark's
            // position.
            this.canvas.goToPosition(((Bookmark) this.canvas.reader.bookmarks.elementAt(selected)).position);
            Display.getDisplay(this.canvas.reader).setCurrent(this.canvas);
        }
    }

    public BookmarkList(PageCanvas c, Displayable m) {
        super("Закладки", List.IMPLICIT);
        this.canvas = c;
        this.parent = m;
        addCommand(BookReader.addBookmarkCommand);
        addCommand(BookReader.renameCommand);
        addCommand(BookReader.deleteCommand);
        addCommand(BookReader.gotoCommand);
        addCommand(BookReader.backCommand);
        Vector bm = c.reader.bookmarks;
        int bc = bm.size();
        for (int i = 0; i < bc; i++) {
            append(((Bookmark) bm.elementAt(i)).title, null);
        }
        setCommandListener(this);
        Display.getDisplay(c.reader).setCurrent(this);
    }
}
