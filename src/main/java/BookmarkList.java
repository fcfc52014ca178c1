import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Rows follow reader.bookmarks one to one. Every add, rename and delete updates both at the same
 * index.
 */
public final class BookmarkList extends List implements CommandListener {
    public Displayable parent;
    public PageCanvas app;

    public final void commandAction(Command command, Displayable displayable) {
        int bi = getSelectedIndex();
        if (command == BookReader.backCommand) {
            Display.getDisplay(this.app.reader).setCurrent(this.parent);
        } else if (command == BookReader.addBookmarkCommand) {
            new NewBookmarkForm(this.app, this);
        } else if (bi < 0) {
            // An empty list has no row to rename, delete or go to.
        } else if (command == BookReader.renameCommand) {
            new BookmarkRenameForm(this.app, this, bi);
        } else if (command == BookReader.deleteCommand) {
            this.app.reader.removeBookmark(bi);
            // Store and vector are updated before the row, with the same index.
            delete(bi);
        } else {
            this.app.goToPosition(((Bookmark) this.app.reader.bookmarks.elementAt(bi)).position);
            Display.getDisplay(this.app.reader).setCurrent(this.app);
        }
    }

    public BookmarkList(PageCanvas c, Displayable m) {
        super("Закладки", 3);
        this.app = c;
        // The screen that back returns to.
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
