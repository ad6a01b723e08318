import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EditBox extends Widget {

    public String name;
    public String text = "";
    private String displayText;
    public String maxLength;

    public EditBox() {
    }

    /**
     * Opens a full-screen TextBox over the current screen. The screen shown before is handed to
     * the listener so it can be put back once editing ends.
     */
    public final void handleKey(int keyCode) {
        Displayable current = Browser.display.getCurrent();

        // maxLength is a decimal string, and null or empty means 20 characters. A non-numeric
        // value makes parseInt throw NumberFormatException.
        int maxLen = 20;
        if (maxLength != null && maxLength.length() > 0)
            maxLen = Integer.parseInt(maxLength);

        TextBox textBox = new TextBox(null, text, maxLen, TextField.ANY);
        Command cmdOk = new Command("\u041e\u043f\u0440\u0435\u0434\u0435\u043b\u044f\u0442\u044c", Command.OK, 1);
        Command cmdCancel = new Command("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c", Command.BACK, 1);

        textBox.addCommand(cmdOk);
        textBox.addCommand(cmdCancel);
        textBox.setCommandListener(new TextBoxCommandListener(this, cmdOk,
                textBox, current));
        Browser.display.setCurrent(textBox);
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.drawRect(x, y, width, height);
        if (displayText != null)
            g.drawString(displayText, x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * displayText is the text cut to fit width - 4 pixels, which matches the 2-pixel inset paint
     * uses on each side.
     */
    public final void setText(String text) {
        this.text = text;
        if (Browser.textWidth(text) > width - 4)
            if (text.length() > 0)
                displayText = TextUtil.truncateToWidth(text, width - 4);
            else
                displayText = text;
        else
            displayText = text;
    }

    /**
     * When visible, the box is filled and the text is drawn in white; otherwise it draws like
     * paint.
     */
    public final void paintOverlay(Graphics g) {
        if (visible) {
            g.setColor(0x53a6);
            g.fillRect(x, y, width, height);
        }
        g.setColor(0);
        g.drawRect(x, y, width, height);
        if (visible)
            g.setColor(0xffffff);
        if (displayText != null)
            g.drawString(displayText, x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
    }
}
