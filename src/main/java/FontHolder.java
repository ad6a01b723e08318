import javax.microedition.lcdui.Font;

/** The lyrics font chosen in the settings (SettingsScreen.applyFontSize). */
public final class FontHolder {
    public static Font font = Font.getDefaultFont();
}
