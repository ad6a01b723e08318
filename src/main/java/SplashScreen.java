/*
 * Runs the startup splash. enter reads the status lines once and switches to the logo state; the
 * host then calls update each frame and drawBackground and drawContent to paint. After more than
 * 30 logo updates, once AppState.started is set, the screen moves to the text state. In that state
 * each update runs the startup step numbered by textIndex (stored settings, folders, resources,
 * language, then library and playback restore), and drawContent shows the matching line at the
 * bottom. setState and releaseLogo load the logo image when the logo state is entered and drop it
 * when it is left.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class SplashScreen implements PlayerListener
{
    /**
     * States: 0 before enter, 1 shows the logo image, 2 runs startup steps and shows a text line.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_LOGO = 1;
    private static final int STATE_TEXT = 2;

    /**
     * Lines from lang/logo.txt, split at carriage returns. The field is static, so the file is
     * read once for all instances, and its length caps textIndex.
     */
    private static String[] logoLines;

    /**
     * Screen size is copied from AppState at construction; later changes there are not picked up.
     */
    private int width;
    private int height;
    private int state;
    private PlaylistManager controller;
    private Image logo;
    /**
     * Counts updates spent in the logo state and is reset to 0 whenever that state is entered.
     */
    private int frameCount;
    /**
     * Selects both the startup step update runs and the line drawContent shows.
     */
    private int textIndex;

    public SplashScreen(PlaylistManager manager)
    {
        this.controller = manager;
        this.width = AppState.screenWidth;
        this.height = AppState.screenHeight;
    }

    public final void enter()
    {
        // Only the first enter reads the file; later instances reuse the static lines.
        if (logoLines == null)
        {
            logoLines = Resources.readLines("lang/logo.txt", '\r');
        }
        setState(STATE_LOGO);
    }

    public final void leave()
    {
        // The logo is freed only when the current state is the logo state.
        releaseLogo(state);
    }

    public final void drawBackground(Graphics g)
    {
        // Every state clears the whole screen to white before anything else is drawn.
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
        switch (state)
        {
            case STATE_LOGO:
                // Anchor 20 is TOP|LEFT, placing the image's top-left corner at the screen origin.
                g.drawImage(logo, 0, 0, 20);
                return;
            case STATE_TEXT:
            case STATE_INIT:
            default:
                return;
        }
    }

    public final void drawContent(Graphics g)
    {
        switch (state)
        {
            case 0:
            case STATE_LOGO:
                return;
            case STATE_TEXT:
                if ((logoLines != null) &&
                    (textIndex < logoLines.length))
                {
                    g.setColor(0x000000);
                    g.setFont(Resources.fonts[26]);
                    // Anchor 33 is BOTTOM|HCENTER: the text is centred at half the width (width >>
                    // 1), and its bottom edge sits on the screen's bottom edge.
                    g.drawString(logoLines[textIndex], width >> 1, height, 33);
                }
                return;
        }
    }

    public final void update()
    {
        TimeZone zone;
        switch (state)
        {
            case STATE_LOGO:

                // The post-increment compares the old count, so the earliest switch comes on the
                // 32nd logo update, when the old value is 31. The count keeps rising while
                // AppState.started is false.
                if ((frameCount++ > 30) &&
                    (AppState.started))
                {
                    setState(STATE_TEXT);
                }
                break;
            case STATE_TEXT:
                String tenant;

                // One startup step runs per update. The index advances after this switch, so step
                // 0 runs on the first update in the text state.
                switch (textIndex)
                {
                    case 0:
                        SettingsStore.loadSettings();
                        SettingsStore.loadLastPosition();
                        SettingsStore.loadSignCheck();
                        // The three record stores below share one pattern. If the store exists,
                        // record 1 is read back into AppState; otherwise the store is created and
                        // seeded with the current AppState values. Reads and writes must keep the
                        // same field order (here a boolean, then an int), or stored records decode
                        // into the wrong fields.
                        RmsStore fontRecord = new RmsStore("font");
                        if (fontRecord.exists())
                        {
                            try
                            {
                                RecordStore store = RecordStore.openRecordStore(fontRecord.name, false);
                                byte[] record = store.getRecord(1);
                                ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
                                DataInputStream input = new DataInputStream(byteInput);
                                AppState.debug = input.readBoolean();
                                AppState.mode = input.readInt();
                                input.close();
                                store.closeRecordStore();
                            }
                            catch (Exception e)
                            {
                                // A failed read is printed and startup goes on; fields not yet
                                // read keep their earlier values.
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // The current values are copied first, so the new record holds
                            // whatever AppState had before startup.
                            boolean bool = AppState.debug;
                            int i = AppState.mode;
                            try
                            {
                                RecordStore store = RecordStore.openRecordStore(fontRecord.name, true);
                                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                                DataOutputStream output = new DataOutputStream(byteOutput);
                                output.writeBoolean(bool);
                                output.writeInt(i);
                                byte[] bytes = byteOutput.toByteArray();
                                output.close();
                                // addRecord on a new store creates record 1, the ID the read
                                // branch fetches.
                                store.addRecord(bytes, 0, bytes.length);
                                store.closeRecordStore();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        AutoLoader autoLoader = new AutoLoader("automatic");
                        if (autoLoader.exists())
                        {
                            try
                            {
                                RecordStore store = RecordStore.openRecordStore(autoLoader.name, false);
                                byte[] record = store.getRecord(1);
                                ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
                                DataInputStream input = new DataInputStream(byteInput);
                                // This store's record layout is a single boolean.
                                AppState.repeatEnabled = input.readBoolean();
                                input.close();
                                store.closeRecordStore();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            boolean bool = AppState.repeatEnabled;
                            try
                            {
                                RecordStore store = RecordStore.openRecordStore(autoLoader.name, true);
                                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                                DataOutputStream output = new DataOutputStream(byteOutput);
                                output.writeBoolean(bool);
                                byte[] bytes = byteOutput.toByteArray();
                                output.close();
                                store.addRecord(bytes, 0, bytes.length);
                                store.closeRecordStore();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        RmsStore alarmStore = new RmsStore("alarmClock");
                        if (alarmStore.exists())
                        {
                            try
                            {
                                RecordStore store = RecordStore.openRecordStore(alarmStore.name, false);
                                byte[] record = store.getRecord(1);
                                ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
                                DataInputStream input = new DataInputStream(byteInput);
                                // Layout: boolean, long, int, int, matching the write order in the
                                // branch below.
                                AppState.alarmSet = input.readBoolean();
                                AppState.alarmTime = input.readLong();
                                AppState.alarmHour = input.readInt();
                                AppState.alarmMinute = input.readInt();
                                input.close();
                                store.closeRecordStore();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            boolean bool = AppState.alarmSet;
                            long l = AppState.alarmTime;
                            int i = AppState.alarmHour;
                            int j = AppState.alarmMinute;
                            try
                            {
                                RecordStore store = RecordStore.openRecordStore(alarmStore.name, true);
                                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                                DataOutputStream output = new DataOutputStream(byteOutput);
                                output.writeBoolean(bool);
                                output.writeLong(l);
                                output.writeInt(i);
                                output.writeInt(j);
                                byte[] bytes = byteOutput.toByteArray();
                                output.close();
                                store.addRecord(bytes, 0, bytes.length);
                                store.closeRecordStore();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // Runs only after the three stores above have been read or seeded.
                        SettingsScreen.applyFontSize();

                        // The daily key and the data-file record are both encoded as UTF-8.
                        tenant = "UTF-8";
                        try
                        {
                            zone = TimeZone.getDefault();
                            Calendar calendar = Calendar.getInstance(zone);
                            String year = calendar.get(Calendar.YEAR)+"";
                            String month = (calendar.get(Calendar.MONTH) < 9 ? "0" : "")+(calendar.get(Calendar.MONTH)+1);   // yyyymm then the day: one key a day
                            String day = calendar.get(Calendar.DAY_OF_MONTH)+"";
                            // The month is zero-based and padded to two digits, but the day is not
                            // padded. MONTH 2 gives "03" and day 5 gives "5", so the key is seven
                            // or eight characters.
                            String today = new StringBuffer(String.valueOf(year)).append(month).append(day).toString();
                            // readLoadTime returns the key stored by the last reset. It returns an
                            // empty string when the file or record is missing or unreadable, and
                            // that never equals today's key.
                            String loadTime = readLoadTime();
                            // the data cache is cleared at most once per day
                            if(today.equals(loadTime))
                            {
                                System.out.println("День!!!!");
                            }
                            else
                            {
                                // On a new day, music.db is deleted and recreated holding only the
                                // date record, so anything else it held is discarded.
                                String zzfilename = AppState.defaultRoot+"KuGou/data/"+"music.db";
                                System.out.println(zzfilename);
                                new FileUtil();
                                FileUtil.deleteFile(zzfilename);
                                System.out.println("Удалить!!!!");
                                FileUtil.createDir(new StringBuffer(String.valueOf(AppState.defaultRoot)).append("KuGou/data/").toString());
                                FileUtil.createFile(zzfilename);
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                // The record is the tag (three two-byte UTF-8 characters, 6
                                // bytes), the value length from ByteUtil.intToBytes, then the key
                                // bytes. readLoadTime reads it back as a 6-byte tag and a 4-byte
                                // length.
                                out.write("Врм".getBytes(tenant));
                                byte[] dateBytes = today.getBytes(tenant);
                                out.write(ByteUtil.intToBytes(dateBytes.length));
                                out.write(dateBytes);
                                FileUtil.writeFile(zzfilename, out.toByteArray());
                                out.close();

                                System.out.println("Создание и запись!!!!");
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        break;

                    case 1:
                        ByteUtil.reset();
                        controller.ensureDirs();
                        BgImageLoader.show();
                        new FileUtil();
                        // Builds the storage tree: the top app folder under the default root, then
                        // the service, rings and songs folders when FileUtil.ensureDir reports
                        // that folder usable.
                        String dirU = new StringBuffer(String.valueOf(AppState.defaultRoot)).append("KuGou/").toString();
                        if (FileUtil.ensureDir(dirU))
                        {
                            String dir1 = new StringBuffer(String.valueOf(AppState.defaultRoot)).append(AppState.serviceDir).toString();
                            FileUtil.createDir(dir1);
                            String dirU1 = new StringBuffer(String.valueOf(AppState.defaultRoot)).append(AppState.ringsDir).toString();
                            FileUtil.createDir(dirU1);
                            String dirU2 = new StringBuffer(String.valueOf(AppState.defaultRoot)).append(AppState.songsDir).toString();
                            FileUtil.createDir(dirU2);
                        }

                        // The version check and the current-directory update happen only once
                        // AppState.started is set.
                        if (AppState.started)
                        {
                            SettingsStore.checkVersion();
                            AppState.currentDir = AppCore.shift(AppCore.currentValue(), 31);
                        }
                        break;
                    case 2:
                        // Shared resources load here, before step 3 picks the language.
                        Resources.loadResources();
                        break;
                    case 3:
                        Resources.setLanguage(AppState.defaultLang);
                        // Language resources load after step 2, and setRefresh(true) asks for a
                        // redraw with them.
                        Resources.loadLanguage(AppState.defaultLang);
                        ImageLoader2.load(AppState.listTopMargin);

                        Resources.setRefresh(true);
                        break;
                    case 4:
                        // When firstRun is false, the lists are reset, the screen is set and
                        // dialog entry 8 is queued. The break then ends the step, so the equalizer
                        // and repeat blocks further down run only on the other path.
                        if (!AppState.firstRun)
                        {
                            controller.resetLists();
                            KuGouPlayer.screen.setScreen(AppState.bufferPercent);
                            AppState.dialogManager.enqueueFromTable(8);
                            break;
                        }

                        // errorCode 2 is painted at once with repaint and serviceRepaints because
                        // loadDatabase blocks this thread; without that, the screen would not
                        // change until it returns.
                        AppState.errorCode = 2;
                        ((Canvas) KuGouPlayer.screen).repaint();
                        ((Canvas) KuGouPlayer.screen).serviceRepaints();

                        // On failure, errorCode 1 is shown, reloadLibrary runs and taskDone is
                        // set. On success, the last list and position are restored.
                        if (!controller.loadDatabase())
                        {
                            KuGouPlayer.screen.setScreen(AppState.bufferPercent);

                            AppState.errorCode = 1;
                            ((Canvas) KuGouPlayer.screen).repaint();
                            ((Canvas) KuGouPlayer.screen).serviceRepaints();

                            controller.reloadLibrary();

                            AppState.taskDone = true;
                        }
                        else
                        {
                            KuGouPlayer.screen.setScreen(AppState.bufferPercent);
                            // retryCount holds the song index to resume. It is set to -1, turning
                            // resume off, when the last list can't be selected or is the
                            // auditions* list.
                            if (!controller.selectList(AppState.lastUrl, AppState.sampleRate))
                                AppState.retryCount = -1;
                            if ("auditions*".equals(AppState.lastUrl)) {
                                AppState.retryCount = -1;
                            }
                            // The index must lie inside the current list before playIndex is
                            // tried; for ten songs that means 0 to 9.
                            if ((AppState.retryCount >= 0) && (AppState.retryCount < controller.getCurrentList().size()))
                            {
                                int result = controller.playIndex(AppState.retryCount);
                                // Only a result of 1 seeks to startTime; any other result queues
                                // dialog entry 0.
                                if (result == 1)
                                {
                                    controller.seekTo(AppState.startTime);
                                    // play is called only when needsSave is set.
                                    if (AppState.needsSave) {
                                        controller.play();
                                    }
                                    // The assignment sits inside the condition. When pageNumber is
                                    // non-zero, || short-circuits, prepare is skipped and
                                    // cacheEnabled keeps its value. Only with pageNumber 0 is
                                    // prepare called and its result stored.
                                    if ((AppState.pageNumber != 0) || (AppState.cacheEnabled = AppState.playerCanvas.prepare(controller.getCurrentSong())))
                                    {
                                        Resources.setRefresh(true);
                                    }
                                }
                                else {
                                    AppState.dialogManager.enqueueFromTable(0);
                                }
                            }
                            // errorCode returns to 0 only on the success path; the failure path
                            // leaves it at 1.
                            AppState.errorCode = 0;
                            AppState.orderPending = true;
                        }

                        if (AppState.selecting)
                        {
                            // lyricOffset picks the equalizer. 0 turns it off, and 1 to 6 use the
                            // preset of the same number. 7 uses the saved custom bands, or preset
                            // 0 when none are saved. Any other value leaves the equalizer
                            // untouched.
                            int i = AppState.lyricOffset;
                            switch (i)
                            {
                                case 0:
                                    AppState.audioPlayer.setEqEnabled(false);
                                    break;
                                case 1:
                                    AppState.audioPlayer.setEqEnabled(true);
                                    AppState.audioPlayer.setEqPreset(1);
                                    break;
                                case 2:
                                    AppState.audioPlayer.setEqEnabled(true);
                                    AppState.audioPlayer.setEqPreset(2);
                                    break;
                                case 3:
                                    AppState.audioPlayer.setEqEnabled(true);
                                    AppState.audioPlayer.setEqPreset(3);
                                    break;
                                case 4:
                                    AppState.audioPlayer.setEqEnabled(true);
                                    AppState.audioPlayer.setEqPreset(4);
                                    break;
                                case 5:
                                    AppState.audioPlayer.setEqEnabled(true);
                                    AppState.audioPlayer.setEqPreset(5);
                                    break;
                                case 6:
                                    AppState.audioPlayer.setEqEnabled(true);
                                    AppState.audioPlayer.setEqPreset(6);
                                    break;
                                case 7:
                                    AppState.audioPlayer.setEqEnabled(true);
                                    int[] j = SettingsStore.getCustomEq();
                                    if (j == null)
                                    {
                                        AppState.audioPlayer.setEqPreset(0);
                                    }
                                    else {
                                        AppState.audioPlayer.setCustomEq(j);
                                    }
                            }

                        }

                        if (AppState.repeatEnabled)
                        {
                            // Task 23200 is started, stopped and then disabled around the launch
                            // of a thread running StartUpdateTask with the version file path under
                            // the service folder.
                            AppCore.startTask(23200);
                            AppCore.stopTask(23200);
                            String url = new StringBuffer(String.valueOf(AppState.defaultRoot)).append(AppState.serviceDir).append("version").toString();
                            // The update runs on its own thread, so this step does not wait for
                            // it.
                            Thread updateThread3 = new Thread(new StartUpdateTask(this, url));
                            updateThread3.start();
                            AppCore.setTaskEnabled(23200, false);
                            AppState.lyricEngine.setActive(false);
                        }
                }


                // Advances to the next step but never past the last line. With five lines the
                // index goes 0, 1, 2, 3, 4 and then stays at 4.
                textIndex = Math.min(logoLines.length - 1, textIndex + 1);
        }
    }

    /**
     * Scans music.db for the record with the tag written by update's daily reset and returns its
     * value as a string. Each record is a 6-byte tag, a 4-byte length decoded by
     * ByteUtil.bytesToInt, and that many value bytes. The result is an empty string when the file
     * is missing or can't be opened, when no record matches, or when an exception or
     * OutOfMemoryError occurs.
     */
    private static String readLoadTime()
    {
        String tenant = "UTF-8";
        new FileUtil();
        String response;
        try
        {
            response = new StringBuffer(String.valueOf(AppState.defaultRoot)).append("KuGou/data/").append("music.db").toString();
            System.out.println(response);
            boolean b = FileUtil.exists(response);
            if (!b)
            {
                return "";
            }
            // A one-element array lets openInput pass a length back. The loop treats dataLen[0] as
            // the bytes still unread and subtracts each read from it.
            int[] dataLen = new int[1];
            InputStream input = FileUtil.openInput(response, dataLen);
            if(input == null)return "";

            byte[] mark = new byte[6];
            byte[] mark2 = new byte[4];      //длина значения

            while (dataLen[0] > 0)
            {
                dataLen[0] -= input.read(mark);

                String markStr = new String(mark, tenant);
                System.out.println(new StringBuffer("mark_").append(markStr).toString());

                dataLen[0] -= input.read(mark2);
                System.out.println(6);

                int length = (int)ByteUtil.bytesToInt(mark2);
                System.out.println(new StringBuffer("7_").append(length).toString());

                // A record with length 0 or less has no value bytes, and the loop moves straight
                // on. An eight-character key makes a record of 6 + 4 + 8 = 18 bytes.
                if (length > 0)
                {
                    System.out.println(8);

                    byte[] value = new byte[length];
                    input.read(value);
                    dataLen[0] -= length;

                    // The first matching record wins, and the stream is closed before its value is
                    // returned.
                    if(markStr.equals("Врм"))
                    {
                        String loadTime = new String(value, tenant);
                        System.out.println(new StringBuffer("loadtime_").append(loadTime).toString());
                        input.close();

                        return loadTime;
                    }
                }
            }

            input.close();
            return "";
        }
        catch (Exception e)
        {
        }
        catch (OutOfMemoryError e)
        {
            // Running out of memory, for instance on a very large length field, also yields an
            // empty string, which update treats as a new day.
            return "";
        }

        return "";
    }




    /**
     * Switching to the current state does nothing. Otherwise the old state's resources are
     * released before the new state is set up, and state is assigned last.
     */
    public final void setState(int newState)
    {
        if (newState != state)
        {
            releaseLogo(state);
            switch (newState)
            {
                case STATE_INIT:
                case STATE_TEXT:
                    break;
                case STATE_LOGO:
                    try {
                        // When ImageLoader is available, a splash image in the splash folder under
                        // the default root is preferred. The bundled logo for the current language
                        // is used when that load returns null or anything throws.
                        if (ImageLoader.isAvailable())
                        {
                            ByteUtil.reset();
                            String str = new StringBuffer(String.valueOf(AppState.defaultRoot)).append("KuGou/splash/").append("splash_logo.jpg").toString();
                            logo = ImageLoader.load(str);
                        }
                        if (logo == null) {
                            logo = Image.createImage(new StringBuffer("/").append(AppState.defaultLang).append("/kugou_logo.jpg").toString());
                        }
                    }
                    catch (Exception e) {
                        try {
                            logo = Image.createImage(new StringBuffer("/").append(AppState.defaultLang).append("/kugou_logo.jpg").toString());
                        }
                        catch (IOException ex) {
                        }
                    }
                    // Resetting frameCount restarts the 30-update wait each time the logo state is
                    // entered.
                    frameCount = 0;

            }

            state = newState;

        }
    }

    /**
     * Drops the logo reference when the given state is the logo state, and requests garbage
     * collection on every call so the image can be reclaimed.
     */
    private void releaseLogo(int state)
    {
        switch (state)
        {
            case STATE_INIT:
            case STATE_TEXT:
                break;
            case STATE_LOGO:
                logo = null;
                break;
        }
        System.gc();
    }

    /**
     * Ends the logo early when a player reports end of media. The player is closed and, if
     * AppState.started is set, the text state begins without waiting for frameCount.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if (event == "endOfMedia")
        {
            player.close();

            if (AppState.started)
            {
                setState(STATE_TEXT);
            }
        }
    }
}
