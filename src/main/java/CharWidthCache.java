/*
 * Measures text in pixels for one font and remembers character widths. Every character above
 * U+4DFF gets the width of one character sampled in the constructor. Any other character is
 * measured by the font on first use and stored in a Hashtable that is created on demand. clear
 * drops the table, and the next charWidth call builds a new one.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class CharWidthCache
{
    private Font font;
    private Hashtable cache;
    private int wideCharWidth;

    public CharWidthCache(Font font)
    {
        this.font = font;
        this.wideCharWidth = font.charWidth('\u9177');
        font.getHeight();
    }

    public final void clear()
    {
        if (cache != null)
        {
            cache.clear();
            cache = null;
        }
    }

    public final int stringWidth(String s)
    {
        if (s == null)
        {
            return 0;
        }
        int width = 0;
        int len = s.length();
        for (int i = len - 1; i >= 0; i--)
        {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    public final int charWidth(char ch)
    {
        // CJK characters share one fixed width
        if (ch > '\u4dff')
        {
            return wideCharWidth;
        }

        if (cache == null)
        {
            cache = new Hashtable();
        }

        // Character keys compare by value, so the same char always finds its one entry.
        Character character = new Character(ch);
        Integer width = (Integer)cache.get(character);
        if (width == null)
        {
            width = new Integer(font.charWidth(ch));

            cache.put(character, width);
            return width.intValue();
        }

        return width.intValue();
    }
}
