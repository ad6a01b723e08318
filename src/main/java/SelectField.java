/*
 * A drop-down style form field: paint and paintOverlay draw a bordered box with a down arrow and
 * the possibly truncated text, and any key opens a full-screen LCDUI List of the options.
 * updateDisplay must run after fullText or width changes, because painting uses only its cached
 * displayText.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class SelectField extends Widget
{

    public final void handleKey(int i)
    {
        Displayable displayable = Browser.display.getCurrent();
        // The multiple flag picks checkbox or single-choice list mode.
        int j = multiple ? List.MULTIPLE : List.EXCLUSIVE;
        List list1 = new List("", j);
        Command command = new Command("Определять", Command.OK, 1);
        Command command1 = new Command("Отменить", Command.BACK, 1);
        list1.addCommand(command);
        list1.addCommand(command1);
        for(int k = 0; k < options.size(); k++)
        {
            ListEntry listentry = (ListEntry)options.elementAt(k);
            list1.append(listentry.text, null);
        }
        // The listener is handed this field, the OK command, the list and the Displayable that was
        // current before the list replaces it.
        list1.setCommandListener(new ListSelectCommandListener(this, command, list1, displayable));

        Browser.display.setCurrent(list1);
    }

    public final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        // The arrow is 6 pixels wide and sits 9 pixels in from the right edge; with height 20 it
        // spans from y + 5 down to its tip at y + 11.
        int arrowX = x + width - 9;
        int arrowY = y + height / 4;
        g.fillTriangle(arrowX, arrowY, arrowX + 6, arrowY, arrowX + 3, arrowY + height / 3);
        g.setColor(0);
		if(displayText != null)
        g.drawString(displayText, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		
    }

    public final void updateDisplay()
    {
        // Ten pixels are held back for the arrow, and text wider than width - 10 is cut to fit.
        if(Browser.textWidth(fullText) > width - 10)
        {
            if(fullText.length() > 0)
            {
                displayText = TextUtil.truncateToWidth(fullText, width - 10);
                return;
            } else
            {
                displayText = fullText;
                return;
            }
        } else
        {
            displayText = fullText;
            return;
        }
    }

    public final void paintOverlay(Graphics g)
    {
        // visible selects the highlighted look, fill 21414 with white text; otherwise the field is
        // drawn the same way as in paint.
        if(visible)
        {
            g.setColor(21414);
            g.fillRect(x, y, width, height);
            g.setColor(0);
            g.drawRect(x, y, width, height);
            int arrowX = x + width - 9;
            int arrowY = y + height / 4;
            g.fillTriangle(arrowX, arrowY, arrowX + 6, arrowY, arrowX + 3, arrowY + height / 3);
            g.setColor(0xffffff);
		if(displayText != null)
            g.drawString(displayText, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        } else
        {
            g.setColor(0xffffff);
            g.fillRect(x, y, width, height);
            g.setColor(0);
            g.drawRect(x, y, width, height);
            int arrowX = x + width - 9;
            int arrowY = y + height / 4;
            g.fillTriangle(arrowX, arrowY, arrowX + 6, arrowY, arrowX + 3, arrowY + height / 3);
            g.setColor(0);
		if(displayText != null)
            g.drawString(displayText, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            
        }
    }

    /**
     * Holds ListEntry objects, whose text values become the List entries in order.
     */
    public Vector options = new Vector();
    public boolean multiple;
    public String selection;
    public String name;
    public String fullText;
    private String displayText;
}
