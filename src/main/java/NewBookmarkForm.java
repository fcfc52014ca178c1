import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Creates a bookmark at the current reading position.
 */
public final class NewBookmarkForm extends Form implements CommandListener {

    public TextField nameField;

    public BookmarkList list;
    public PageCanvas app;

    public final void commandAction(Command command, Displayable displayable) {
        if (command == BookReader.addBookmarkCommand) {
            String t = this.nameField.getString().trim();
            if (t.length() == 0) {
                this.app.reader.showError("Имя закладки не может быть пустым", this);
                return;
            }
            // addBookmark returns the sorted index, so the row lands where the bookmark sits in
            // reader.bookmarks and the two stay aligned.
            this.list.insert(this.app.reader.addBookmark(new Bookmark(this.app.reader.position, t)), t, null);
        }
        Display.getDisplay(this.app.reader).setCurrent(this.list);
    }

    public NewBookmarkForm(PageCanvas app, BookmarkList list) {
        super("Новая закладка");
        this.app = app;
        this.list = list;
        addCommand(BookReader.addBookmarkCommand);
        addCommand(BookReader.backCommand);
        // The default name is the current chapter title.
        this.nameField = new TextField("Название", app.chapterTitle, 16, 0);
        append(this.nameField);
        setCommandListener(this);
        Display.getDisplay(app.reader).setCurrent(this);
    }
}
