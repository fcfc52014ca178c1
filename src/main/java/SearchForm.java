/*
 * Takes a search query, finds its first occurrence from the start of the text and moves the canvas
 * there, storing the query and the found offset on the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener {

    public TextField queryField;
    public PageCanvas canvas;

    public MainMenu menu;

    public final void commandAction(Command command, Displayable displayable) {
        if (command == BookReader.searchCommand) {
            // The query is kept on the canvas, so the field opens with the last query next time.
            this.canvas.searchQuery = this.queryField.getString().trim();
            if (this.canvas.searchQuery.length() == 0) {
                // An empty query leaves the form open; findText needs at least one char.
                return;
            }
            // Searching always starts at offset 0, so this finds the first match in the text.
            this.canvas.searchPos = this.canvas.reader.findText(0, this.canvas.searchQuery);
            if (this.canvas.searchPos < 0) {
                this.canvas.reader.showError("Подстрока не найдена", this);
                return;
            } else {
                this.canvas.goToPosition(this.canvas.searchPos);
                Display.getDisplay(this.canvas.reader).setCurrent(this.canvas);
                return;
            }
        }
        Display.getDisplay(this.canvas.reader).setCurrent(this.menu);
    }

    public SearchForm(PageCanvas c, MainMenu m) {
        super("Поиск");
        this.canvas = c;
        this.menu = m;
        addCommand(BookReader.searchCommand);
        addCommand(BookReader.backCommand);
        this.queryField = new TextField("Поиск", c.searchQuery, 64, TextField.ANY);
        append(this.queryField);
        setCommandListener(this);
        Display.getDisplay(c.reader).setCurrent(this);
    }
}
