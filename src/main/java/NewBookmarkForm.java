/*
 * Asks for a name and adds a bookmark at the reader's current position, inserting its row into the
 * bookmark list where the sorted vector placed it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NewBookmarkForm extends Form implements CommandListener {

    public TextField nameField;

    public BookmarkList list;
    public PageCanvas canvas;

    public final void commandAction(Command command, Displayable displayable) {
        if (command == BookReader.addBookmarkCommand) {
            String t = this.nameField.getString().trim();
            if (t.length() == 0) {
                this.canvas.reader.showError("Имя закладки не может быть пустым", this);
                return;
            }
            // addBookmark returns the bookmark's vector index, and using it as the row index keeps
            // the list and the vector aligned.
            this.list.insert(this.canvas.reader.addBookmark(new Bookmark(this.canvas.reader.position, t)), t, null);
        }
        Display.getDisplay(this.canvas.reader).setCurrent(this.list);
    }

    public NewBookmarkForm(PageCanvas canvas, BookmarkList list) {
        super("Новая закладка");
        this.canvas = canvas;
        this.list = list;
        addCommand(BookReader.addBookmarkCommand);
        addCommand(BookReader.backCommand);
        // Prefilled with the canvas's chapter title; the field holds at most 16 chars.
        this.nameField = new TextField("Название", canvas.chapterTitle, 16, TextField.ANY);
        append(this.nameField);
        setCommandListener(this);
        Display.getDisplay(canvas.reader).setCurrent(this);
    }
}
