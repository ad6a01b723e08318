/*
 * Copies a multiple-choice list's selection back into its SelectField and returns to the screen
 * that opened the list. On OK the selected rows are walked in list order, each row index is used
 * as the index into field.options, and the joined values and labels are stored on the field before
 * it redraws. Any other command only returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** The choice list of a <select>: OK takes the chosen options (values joined by ';'); both commands go back. */
final class ListSelectCommandListener implements CommandListener {
    private final SelectField field;
    private final Command okCommand;
    private final List list;
    private final Displayable previous;

    ListSelectCommandListener(SelectField field, Command okCommand, List list, Displayable previous) {
        this.field = field;
        this.okCommand = okCommand;
        this.list = list;
        this.previous = previous;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            StringBuffer values = new StringBuffer();
            StringBuffer texts = new StringBuffer();
            // Example: rows 0 and 2 selected, with values "a" and "c" and texts "A" and "C", give
            // selection "a;c" and fullText "A, C". No selected rows give two empty strings.
            for (int i = 0; i < list.size(); i++) {
                if (!list.isSelected(i)) continue;
                ListEntry entry = (ListEntry) field.options.elementAt(i);
                if (values.length() > 0) {
                    values.append(';');
                    texts.append(", ");
                }
                values.append(entry.value);
                texts.append(entry.text);
            }
            field.selection = values.toString();
            field.fullText = texts.toString();
            field.updateDisplay();
        }
        ((Canvas) previous).setFullScreenMode(true);
        Browser.display.setCurrent(previous);
    }
}
