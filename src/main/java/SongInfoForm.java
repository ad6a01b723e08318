/*
 * Builds an LCDUI form for one file entry. The form has editable title, artist, album and year
 * fields, a popup genre choice, and read-only details that depend on the file extension. Its
 * commands go to the listener given at construction. saveTo later copies the edited values back
 * into an entry and writes it through LyricsScreen.saveEntry, so fillForm must run first.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SongInfoForm {
    private Form form;
    /**
     * Shared by every form instance, so a listener can compare the command it receives against
     * these.
     */
    public static Command saveCommand;
    public static Command backCommand;
    private TextField titleField;
    private TextField artistField;
    private TextField albumField;
    private TextField yearField;
    private ChoiceGroup genreChoice;

    static {
        // Type 4 is Command.OK and type 2 is Command.BACK, both at priority 0.
        saveCommand = new Command("Сохр?", 4, 0);
        backCommand = new Command("Назад", 2, 0);
    }

    public SongInfoForm(String title, CommandListener listener) {
        this.form = new Form(title);
        this.form.setCommandListener(listener);
    }

    public final void fillForm(FileEntry entry) {
        if (entry != null) {
            // The form is emptied first so it can be refilled for another entry; a null entry
            // leaves it untouched.
            this.form.deleteAll();
            // Each editable field has its own try, so a failure leaves out only that field and the
            // later ones are still added; constraint 0 is TextField.ANY.
            try {
                // 标题
                this.titleField = new TextField("Название:", entry.getTitle(), fit(entry.getTitle(), 50), 0);
                this.form.append(this.titleField);
            } catch (Exception e) {
            }

            try {
                // 歌手名
                this.artistField = new TextField("Исполнитель:", entry
                        .getSinger(), fit(entry.getSinger(), 50), 0);
                this.form.append(this.artistField);
            } catch (Exception e) {
            }

            try {
                // 专辑名
                this.albumField = new TextField("Альбом:", entry.getAlbum(), fit(entry.getAlbum(), 50), 0);
                this.form.append(this.albumField);
            } catch (Exception e) {
            }

            try {
                // 发布年份
                this.yearField = new TextField("Год выпуска:", entry.getYear(), fit(entry.getYear(), 15), 0);
                this.form.append(this.yearField);
            } catch (Exception e) {
            }

            try {
                // 流派
                int choiceType = 4;
                this.genreChoice = new ChoiceGroup("Жанр:", choiceType, GenreList.genres, null);

                // Searching from the end picks the highest index when a genre name repeats; with
                // no match, the group keeps its default selection.
                for (int i = GenreList.genres
                        .length - 1; i >= 0; --i) {//从后往前遍历
                    if (GenreList.genres[i].
                            equals(entry.getGenre())) {
                        this.genreChoice.setSelectedIndex(i, true);
                        break;
                    }
                }

                this.form.append(this.genreChoice);
            } catch (Exception e) {
                Exception caught = e;
                e.printStackTrace();
            }

            // Bitrate, sample rate and channel lines appear only for these three extensions, and
            // -1 or null marks a value as unknown.
            if (entry.getExtension().equals("mp3") || entry.getExtension()
                    .equals("wma") || entry.getExtension().equals("wav")) {
                // 比特率、采样率、音轨
                if (entry.getBitrate() != -1) {
                    // Constraint 131072 is TextField.UNEDITABLE; for example, 128 with VBR set
                    // shows 128kbps(VBR).
                    this.form.append(new TextField("Качество:", (new StringBuffer(String
                            .valueOf(entry.getBitrate()))).append("kbps")
                            .append(entry.isVbr() ? "(VBR)" : "").toString(), 15, 131072));
                }

                if (entry.getSampleRate() != -1) {
                    this.form.append(new TextField("Частота:", (new StringBuffer(String
                            .valueOf(entry.getSampleRate()))).append("Hz")
                            .toString(), 15, 131072));
                }

                if (entry.getChannelMode() != null) {
                    this.form.append(new TextField("Дорожка:", entry.getChannelMode(), 15, 131072));
                }
            }

            if (entry.getExtension().equals("mp3")) {
                this.form
                        .append(new TextField("Первое издание:", entry.isOriginal() ? "Да" : "Нет", 15, 131072));
                this.form
                        .append(new TextField("CopyRight:", entry.isCopyrighted() ? "Да" : "Нет", 15, 131072));
            } else if (entry.getExtension().equals("wma")) {
                if (entry.getWmaVersion() != null) {
                    this.form.append(new TextField("WM版本:", (new StringBuffer())
                            .append(entry.getWmaVersion())
                            .toString(), 15, 131072));
                }
            }

            // 时长
            this.form.append(new TextField("Время:", (new StringBuffer())
                    .append(ByteUtil.formatTime(entry.getDuration(), 1)).toString(), 15, 131072));

            // 文件大小 最大长度设为30
            this.form.append(new TextField("Размер(bytes):", (new StringBuffer())
                    .append(entry.getFileSize()).toString(), 30, 131072));

            // 文件路径
            if (entry.getPath() != null) {
                // The field size equals the path's length, so the whole path always fits.
                this.form.append(new TextField("Нахождние:", entry.getPath(), entry.getPath()
                        .length(), 131072));
            }

            // addCommand has no effect for a command already on the form, so refilling does not
            // add duplicates.
            this.form.addCommand(saveCommand);
            this.form.addCommand(backCommand);
        }

    }

    // a field size that holds the whole text (a longer text makes TextField throw and leaves the field out)
    private static int fit(String text, int size) {
        // For example, a 60-character title with size 50 gives 60; null or shorter text gives 50.
        return text != null && text.length() > size ? text.length() : size;
    }

    public final void show(Display display) {
        display.setCurrent(this.form);
    }

    /**
     * Reads the four text fields and the genre selection into the entry, then returns saveEntry's
     * result; the fields are those created by the latest fillForm.
     */
    public final boolean saveTo(FileEntry entry) {
        // 标题
        entry.setTitle(this.titleField.getString());
        // 歌手名
        entry.setSinger(this.artistField.getString());
        // 专辑名
        entry.setAlbum(this.albumField.getString());
        // 发布年份
        entry.setYear(this.yearField.getString());
        // 流派
        entry.setGenre(GenreList.genres[this.genreChoice.getSelectedIndex()]);
        // 保存
        boolean saved = LyricsScreen.saveEntry(entry, false, true);
        return saved;
    }
}
