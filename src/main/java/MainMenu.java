/*
 * Offers the app's main choices and opens the chosen screen, passing itself as the screen to
 * return to.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * An IMPLICIT list, so choosing an item fires the select command. Item order must match
 * the switch cases.
 */
public final class MainMenu extends List implements CommandListener {
    public PageCanvas canvas;

    public static String[] items = {"Закладки", "Поиск", "Подсказка", "Выход"};

    /**
     * Back returns to the reading canvas; every other command, including the implicit select, acts
     * on the selected row.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == BookReader.backCommand) {
            Display.getDisplay(this.canvas.reader).setCurrent(this.canvas);
            return;
        }
        // A selection of -1 falls to default and does nothing.
        switch (getSelectedIndex()) {
            case 0:
                new BookmarkList(this.canvas, this);
                return;
            case 1:
                new SearchForm(this.canvas, this);
                return;
            case 2:
                new HelpForm(this.canvas, this);
                return;
            case 3:
                // exitApp saves the position and closes the store before the app ends.
                this.canvas.reader.exitApp();
                return;
            default:
                return;
        }
    }

    public MainMenu(PageCanvas c) {
        super("Главное меню", List.IMPLICIT, items, null);
        this.canvas = c;
        addCommand(BookReader.backCommand);
        setCommandListener(this);
        Display.getDisplay(c.reader).setCurrent(this);
    }
}
