/*
 * Shows fixed help text about the keys with a back command; any command returns to the main menu
 * it was opened from.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpForm extends Form implements CommandListener {
    public PageCanvas canvas;
    public MainMenu menu;

    public final void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(this.canvas.reader).setCurrent(this.menu);
    }

    /**
     * The constructor makes the form current, so creating one is enough to show it.
     */
    public HelpForm(PageCanvas c, MainMenu m) {
        super("Подсказка");
        this.canvas = c;
        this.menu = m;
        addCommand(BookReader.backCommand);
        append("Управляющие клавиши:\nвниз:экран вперёд\nвправо:строку вперёд\nвлево:строку назад\nвверх:экран назад\n*  повторить поиск\n#  главное меню\n0  закладки\n1-9 на N строк вперёд\n");
        setCommandListener(this);
        Display.getDisplay(c.reader).setCurrent(this);
    }
}
