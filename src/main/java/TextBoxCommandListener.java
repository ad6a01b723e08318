/*
 * Closes a text box editor. The OK command copies the box's text into the EditBox, and every
 * command then returns to the previous displayable in full-screen mode through Browser.display.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextBoxCommandListener implements CommandListener {
    private EditBox editBox;
    private final Command okCommand;
    private final TextBox textBox;
    private final Displayable previous;

    TextBoxCommandListener(EditBox editBox, Command okCommand, TextBox textBox, Displayable previous) {
        this.editBox = editBox;
        this.okCommand = okCommand;
        this.textBox = textBox;
        this.previous = previous;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            this.editBox.setText(this.textBox.getString());
        }

        ((Canvas)this.previous).setFullScreenMode(true);
        // Full-screen mode is set before the canvas is made current again.
        Browser.display.setCurrent(this.previous);
    }
}
