/*
 * Drives the ringtone order panel: it takes a song and artist from a file entry or free text, lets
 * the user edit them, asks a server for a price offer, shows the reply in a scrolling dialog and
 * starts the chosen order action. Network work runs on separate threads, PriceRequestTask for the
 * offer and OrderLoadTask, OrderStartTask, XjoyOrderTask or MessageSendTask for orders, which
 * other classes reach through the static accessors at the end. pageState -1 marks a price request
 * and requestState -1 an order action in flight; either makes isReady false and paint draw a
 * waiting panel. handleKey does nothing until handleOrderResponse has raised a dialog.
 */
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class RingtoneOrderPage {

    /**
     * Copied once at construction from AppState; later changes there are not seen.
     */
    private int screenWidth;
    private int screenHeight;
    public String songName;
    public String artistName;
    /**
     * Playback position and length in seconds, taken only when the entry is the song now playing
     * and otherwise 0; both go into the price URL.
     */
    private int startPos;
    private int endPos;
    /**
     * Index into Resources.fonts for the input strip drawn by paint.
     */
    private int fieldIndex = 26;
    public boolean active;
    /**
     * Set by select and cleared by reset or when an order finishes; while set, paint skips the
     * input strip.
     */
    public boolean loading;
    /**
     * True while alert is on screen; only handleOrderResponse sets it, and handleKey ignores keys
     * unless it is set.
     */
    public boolean dialogShown;
    private TextField nameField;
    private TextField artistField;
    private static Command fullCommand = new Command("Полный", 4, 0);
    private static Command backCommand = new Command("Назад", 2, 0);
    private static Command orderCommand, cancelCommand; // the content box's own: the edit form keeps its labels
    /**
     * -1 while an order action thread runs, -2 otherwise.
     */
    private int requestState;
    /**
     * -2 idle or editing, -1 while the price request runs, -3 draws the access-denied panel.
     */
    private int pageState;
    /**
     * Which dialog handleKey answers: 0 the order offer, 1 a step that sends a message, 2 a notice
     * that only needs closing.
     */
    private int orderStep;
    private int orderType; // 订铃音类型
    private ScrollText alert;
    private TextBox contentBox;
    /**
     * Set only for an offer with result code 0, so confirming any other reply closes the panel.
     */
    private boolean orderPending;
    private OrderResponseParser orderParser = new OrderResponseParser();
    private OrderResponse orderResponse;
    private HttpClient loader;
    /**
     * Holds the price request URL from select until handleOrderResponse replaces it with the
     * offer's download URL; the free-download branch takes its extension from it.
     */
    private String priceUrl = "http://";
    private ResponseParser callback;
    private OrderReply listener;
    private Thread worker;
    private Timer timeoutTimer;
    private FileUtil fileHelper;

    public RingtoneOrderPage() {
        screenWidth = AppState.screenWidth;
        screenHeight = AppState.screenHeight;
        fileHelper = new FileUtil();
    }

    /**
     * A null entry leaves the page unchanged. Titles come from LyricsScreen.splitTitle as song
     * then artist, and start and end seconds are read from the playlist only when this entry is
     * its current song.
     */
    public final void setTrack(FileEntry entry, PlaylistManager playlist) {
        if(entry == null) {
            return;
        }
        String allText[] = LyricsScreen.splitTitle(entry, true);
        songName = allText[0];
        artistName = allText[1];
        startPos = 0;
        endPos = 0;
        if(entry.equals(playlist.getCurrentSong())) {
            startPos = (int)ByteUtil.toSeconds(playlist.getPosition());
            endPos = (int)ByteUtil.toSeconds(playlist.getDuration());
        }
        pageState = -2;
        dialogShown = false;
        active = true;
    }

    public final void setMessage(String text) {
        if(text == null) {
            return;
        }
        // The first ASCII hyphen splits artist from song, else the first full-width hyphen, else
        // the first space; "Artist - Title" gives artist "Artist" and song "Title", and text with
        // none of them becomes the song with an empty artist.
        int index = text.indexOf('-');
        if(index == -1) {
            index = text.indexOf('－');
        }
        if(index == -1) {
            index = text.indexOf(' ');
        }
        if(index != -1) {
            songName = text.substring(index + 1).trim();
            artistName = text.substring(0, index).trim();
        } else {
            songName = text;
            artistName = "";
        }
        if(songName == null)
            songName = "";
        if(artistName == null)
            artistName = "";
        // Free text carries no position, so the price URL gets 0 for both seconds.
        startPos = 0;
        endPos = 0;
        pageState = -2;
        dialogShown = false;
        active = true;
    }


    public final void close() {
        active = false;
        AppState.orderPending = true;
    }


    public final void paint(Graphics graphics, int x, int y, int w, int h) {
        // In the idle state paint shows either the dialog or, when not loading and active, a white
        // 60-pixel strip with the label, the artist right-aligned, and the song name in a grey
        // field with a cursor after it.
        if(pageState == -2) {
            if (dialogShown) {
                alert.paint(graphics, Resources.dialogLayout[3], Resources.dialogLayout[4], Resources.panelImage.getWidth(), Resources.panelImage.getHeight());
            } else if(!loading) {
                if(active) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, y, w, 60);
                    // 13421772 is 0xCCCCCC, the light grey used for the border and the text field.
                    graphics.setColor(13421772);
                    graphics.drawRect(0, y, w, 60);
                    int txtW = w - 20;
                    y += 5;
                    graphics.setFont(Resources.fonts[fieldIndex]);
                    graphics.setColor(0);
                    graphics.drawString("Название:", 10, y, 20);
                    if (artistName != null) graphics.drawString(artistName, w - 10, y, 24); // the singer, right of the label
                    graphics.setColor(13421772);
                    int txtX = 0 + (w - txtW) / 2;
                    y += 20;
                    graphics.fillRect(txtX, y, txtW, 20);
                    // The clip keeps a long song name inside the 20-pixel field and is left in
                    // place afterwards.
                    graphics.setClip(txtX, y, txtW, 20);
                    txtX += 2;
                    graphics.setColor(0);
                    // Anchor 36 is BOTTOM|LEFT, so the text sits on the field's lower edge; the
                    // cursor line is drawn at the end of the measured text width.
                    graphics.drawString(songName, txtX, 20 + y, 36);
                    int cursorX = txtX + Resources.fonts[fieldIndex].stringWidth(songName);
                    graphics.drawLine(cursorX, y + 3, cursorX, (y + 20) - 3);
                }
            }
        }
        int panelX = Resources.panelLayout[3];
        int panelY = Resources.panelLayout[4];
        graphics.setFont(Resources.fonts[Resources.dialogLayout[0]]);
        int txtBaseline;
        // Centres the dialog font in a 24-pixel title bar on screens under 200 pixels wide and 30
        // otherwise: a 14-pixel font gives (30 - 14) / 2 + 14 = 22 below the panel top, drawn with
        // anchor 33 (BOTTOM|HCENTER).
        if(screenWidth < 200) {
            txtBaseline = (24 - Resources.fontHeights[Resources.dialogLayout[0]]) / 2 + Resources.fontHeights[Resources.dialogLayout[0]];
        } else {
            txtBaseline = (30 - Resources.fontHeights[Resources.dialogLayout[0]]) / 2 + Resources.fontHeights[Resources.dialogLayout[0]];
        }
        // With nothing in flight only state -3 draws here, the access-denied panel; any other idle
        // state returns with just what was drawn above.
        if (requestState != -1 && pageState != -1)
        {
            if (pageState == -3)
            {
                graphics.setClip(panelX, panelY, Resources.panelImage.getWidth(), Resources.panelImage.getHeight());
                ByteUtil.drawBackground(Resources.panelImage, panelX, panelY, graphics);
                graphics.setColor(0xffffff);
                graphics.drawString("Информация", screenWidth / 2, panelY + txtBaseline, 33);
                graphics.drawString("Доступ к данным запрещен!", screenWidth / 2, screenHeight / 2 + Resources.fontHeights[Resources.dialogLayout[0]], 33);
            }
            return;
        }
        String labelText = "";
        // A running price request wins over a running order action for the label.
        if(pageState == -1)
        {
            labelText = "Информация о рингтоне";
        } else if (requestState == -1)
        {
            labelText = "Обработка запроса";
        }
        graphics.setClip(panelX, panelY, Resources.panelImage.getWidth(), Resources.panelImage.getHeight());
        ByteUtil.drawBackground(Resources.panelImage, panelX, panelY, graphics);
        graphics.setColor(0xffffff);
        graphics.drawString("Информация", Resources.panelLayout[5], Resources.panelLayout[6], 33);
        graphics.drawString(labelText, screenWidth / 2, panelY + Resources.panelImage.getHeight() / 2, 17);
    }

    /**
     * The fields start with the current names and accept at least 15 characters, more if a name is
     * longer; NameFormListener receives the Full and Back commands.
     */
    public final void openDetails(Display display, MainCanvas canvas) {
        Form editForm = new Form("Скачать рингтоны!");
        nameField = new TextField("Название:", songName, Math.max(songName.length(), 15), 0);
        artistField = new TextField("Исполнитель:", artistName, Math.max(artistName.length(), 15), 0);
        editForm.append(nameField);
        editForm.append(artistField);

        editForm.addCommand(fullCommand);
        editForm.addCommand(backCommand);
        editForm.setCommandListener(new NameFormListener(this, display, canvas));
        display.setCurrent(editForm);
    }

    public final void select() {
        loading = true;
        dialogShown = false;
        // The price URL carries the song name and the start and end seconds.
        priceUrl = AppCore.buildPriceUrl(songName, startPos, endPos);
        AppState.orderPending = true;

        // The thread receives the URL as it is now; handleOrderResponse later overwrites the
        // priceUrl field with the download URL.
        String priceUrl2 = priceUrl;

        // Setting pageState -1 before the thread starts makes isReady false at once.
        pageState = -1;
        orderResponse = null;

        // One HttpClient serves the page: a later select cancels any request still on it and
        // reuses it.
        if (loader != null) {
            loader.cancel();
        } else {
            loader = new HttpClient();
        }
        // CancelTimerTask runs after 30 seconds on a new Timer unless reset cancels it first.
        CancelTimerTask timerTask = new CancelTimerTask(this);
        timeoutTimer = new Timer();
        timeoutTimer.schedule(timerTask, 30000);
        worker = new Thread(new PriceRequestTask(this, priceUrl2));
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
        System.out.println((new StringBuffer("CRPriceUrl_")).append(priceUrl).toString());
    }

    /**
     * Cancels the timer and any request on the loader, then drops the worker reference without
     * interrupting that thread.
     */
    public final void reset() {
        active = false;
        pageState = -2;
        requestState = -2;
        dialogShown = false;
        loading = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (loader != null) {
            loader.cancel();
        }
        if (worker != null) {
            worker = null;
        }
        pageState = -2;
        requestState = -2;
    }

    public final void handleKey(int keyCode) {
        // Keys act only while a dialog is shown: -6 or -5 confirm, -7 backs out, and -1 or -2
        // scroll the text whatever the step.
        if (dialogShown) {
            switch (orderStep) {
                case 0:
                    if(keyCode == -7) {
                        reset();
                        dialogShown = false;
                        active = false;
                        AppState.orderPending = true;
                        break;
                    }else if (keyCode != -6 && keyCode != -5){
                        break;
                    }
                    // orderPending is cleared first, so when the download list is full and dialog
                    // 25 appears, the next confirm takes the else branch and closes the panel.
                    if(orderPending) {
                        orderPending = false;
                        if (AppState.downloadForm.isFull()) {
                            AppState.dialogManager.enqueueFromTable(25);
                            break;
                        }

                        // Types 0 to 2 set requestState -1 and repaint at once so the processing
                        // panel shows before their thread starts; type 3 queues an ordinary
                        // download itself.
                        switch (orderType) {
                            default:
                                break;
                            case 0:
                                System.out.println("orderType_");
                                dialogShown = false;
                                requestState = -1;
                                AppState.orderPending = true;
                                KuGouPlayer.screen.repaint();
                                KuGouPlayer.screen.serviceRepaints();
                                new Thread(new OrderLoadTask(this)).start();
                                break;
                            case 1:
                                System.out.println("orderType_Sms");
                                dialogShown = false;
                                requestState = -1;
                                AppState.orderPending = true;
                                KuGouPlayer.screen.repaint();
                                KuGouPlayer.screen.serviceRepaints();
                                // The target is defaultRoot plus ringsDir plus the track name with
                                // slashes replaced, ending in .mp3.
                                String rpath = (new StringBuffer(String.valueOf(AppState.defaultRoot))).append(AppState.ringsDir).append(toFileName(orderResponse.trackName)).append(".mp3").toString();
                                new Thread(new OrderStartTask(this, rpath)).start();
                                break;
                            case 2:
                                System.out.println("orderType_Xjoy");
                                dialogShown = false;
                                requestState = -1;
                                AppState.orderPending = true;
                                KuGouPlayer.screen.repaint();
                                KuGouPlayer.screen.serviceRepaints();
                                new Thread(new XjoyOrderTask(this)).start();
                                break;
                            case 3:
                                System.out.println("orderType_FreeOrOther");
                                dialogShown = false;
                                String fext = priceUrl.substring(priceUrl.length() - 4);
                                String fname = orderResponse.trackName;
                                String fpath = (new StringBuffer(String.valueOf(AppState.defaultRoot))).append(AppState.songsDir).append(FileUtil.uniqueName((new StringBuffer("file:///")).append(AppState.defaultRoot).append(AppState.songsDir).toString(), toFileName(fname), fext)).append(fext).toString();
                                if (ByteUtil.addDownload(AppState.downloadForm, new DownloadItem(priceUrl, fpath, true))) {
                                    AppState.dialogManager.enqueue(new ScrollText("Информация", (new StringBuffer("Музыка \"")).append(fname).append("\"Добавлено в список загрузки").toString(), "Определять", null, 26));
                                }
                                // Step 2 makes the next confirm close the dialog.
                                orderStep = 2;
                                loading = false; active = false; // the dialog tells the result: close the panel (it stayed loading, keys swallowed)
                                break;
                        }
                    }else{
                        reset();
                        dialogShown = false;
                        active = false;
                        AppState.orderPending = true;
                    }
                    break;
                case 1:
                    if (keyCode == -6 || keyCode == -5) {
                        System.out.println("list_OrderList");
                        requestState = -1;
                        dialogShown = false;
                        AppState.orderPending = true;
                        KuGouPlayer.screen.repaint();
                        KuGouPlayer.screen.serviceRepaints();
                        new Thread(new MessageSendTask(this)).start();
                    } else if (keyCode == -7) {
                        dialogShown = false;
                        active = false;
                        AppState.orderPending = true;
                    }
                    break;
                case 2:
                    if (keyCode == -6 || keyCode == -5) {
                        dialogShown = false;
                        loading = false;
                        active = false;
                        AppState.orderPending = true;
                    }
                    break;
            }
            if (keyCode == -1) {
                alert.scrollUp();
            } else if (keyCode == -2) {
                alert.scrollDown();
            }
        }
    }

    public final boolean isBusy() { return !isReady(); }

    public final void cancel() { reset(); }

    public final boolean isReady() {
        if(pageState == -1 || requestState == -1) {
            return false;
        }
        return true;
    }

    /**
     * Needs orderResponse to be set. The two commands are recreated on each call, and 0x20000 is
     * TextField.UNEDITABLE, so the box only shows the content; its size is at least 100
     * characters, or the content's length if longer.
     */
    public final void showContentBox(ContentListener listener) {
        cancelCommand = new Command("Отменить", 2, 0);
        orderCommand = new Command("Порядок", 4, 0);
        String body = orderResponse.content;
        contentBox = new TextBox("Содержание:", body, body == null ? 100 : Math.max(body.length(), 100), 0 | 0x20000);
        contentBox.addCommand(cancelCommand);
        contentBox.addCommand(orderCommand);
        contentBox.setCommandListener(new OrderCommandListener(this, listener));
        KuGouPlayer.display.setCurrent(contentBox);
    }

    /**
     * Replaces both slash kinds so a track name cannot add folders to a path, AC/DC becoming
     * AC_DC; null stays null.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * The static methods from here on let other classes read and set this page's private fields
     * through a page reference.
     */
    static Command getFullCommand() {
        return fullCommand;
    }

    static TextField getNameField(RingtoneOrderPage ringtoneOrderPanel) {
        return ringtoneOrderPanel.nameField;
    }


    static TextField getArtistField(RingtoneOrderPage ringtoneOrderPanel)
    {
        return ringtoneOrderPanel.artistField;
    }

    static Command getBackCommand()
    {
        return backCommand;
    }

    static Command getOrderCommand() {
        return orderCommand;
    }

    static Command getCancelCommand() {
        return cancelCommand;
    }


    static HttpClient getLoader(RingtoneOrderPage ringtoneOrderPanel)
    {
        return ringtoneOrderPanel.loader;
    }

    static void setPageState(RingtoneOrderPage ringtoneOrderPanel, int pageStateStep)
    {
        ringtoneOrderPanel.pageState = pageStateStep;
    }


    static Thread getWorker(RingtoneOrderPage ringtoneOrderPanel)
    {
        return ringtoneOrderPanel.worker;
    }

    static Timer getTimeoutTimer(RingtoneOrderPage ringtoneOrderPanel)
    {
        return ringtoneOrderPanel.timeoutTimer;
    }

    static OrderResponseParser getOrderParser(RingtoneOrderPage ringtoneOrderPanel)
    {
        return ringtoneOrderPanel.orderParser;
    }

    static void setOrderResponse(RingtoneOrderPage ringtoneOrderPanel, OrderResponse response)
    {
        ringtoneOrderPanel.orderResponse = response;
    }

    static OrderResponse getOrderResponse(RingtoneOrderPage ringtoneOrderPanel)
    {
        return ringtoneOrderPanel.orderResponse;
    }

    /**
     * Clears orderPending; a null reply raises no dialog. Otherwise the text is built by
     * resultCode, which must be non-null, and shown as step 0. Only code 0 gets a title, becomes
     * orderable and switches priceUrl to the download URL; 999999 opens redirectUrl through
     * AppCore.openUrl or shows resultMessage, 900001, 900002 and 102 show resultMessage, and any
     * other code shows a generic failure text.
     */
    static void handleOrderResponse(RingtoneOrderPage ringtoneOrderPanel, OrderResponse value) {
        ringtoneOrderPanel.orderPending = false;
        if(value != null) {
            String titleText = "";
            StringBuffer stringbuffer = new StringBuffer();
            String buttonText;
            if(value.resultCode.equals("0")) {
                titleText = "- Заказ рингтона -";
                ringtoneOrderPanel.orderType = value.orderType;
                ringtoneOrderPanel.priceUrl = value.downloadUrl;
                if (value.header != null) {
                    stringbuffer.append((new StringBuffer(String.valueOf(value.header))).append("\n").toString());
                }
                stringbuffer.append("Название трека: ");
                stringbuffer.append(value.trackName);
                stringbuffer.append("\nНазвание:\n");
                stringbuffer.append(value.title);
                stringbuffer.append("\nСтоимость($):\n");
                stringbuffer.append(value.price);
                buttonText = "Порядок";
                ringtoneOrderPanel.orderPending = true;
            } else if(value.resultCode.equals("999999")) {
                try {
                    // A redirect leaves the dialog body empty; if the platform cannot open the
                    // URL, the no-access text is shown instead.
                    if (value.redirectUrl != null) {
                        AppCore.openUrl(value.redirectUrl, KuGouPlayer.instance);
                    } else if (value.resultMessage != null) {
                        stringbuffer.append(value.resultMessage);
                    }
                } catch(ConnectionNotFoundException connectionnotfoundexception) {
                    stringbuffer.append("Нет доступа!");
                }
                buttonText = "Определять";
            } else if(value.resultCode.equals("900001")) {
                stringbuffer.append(value.resultMessage);
                buttonText = "Определять";
            } else if(value.resultCode.equals("900002")) {
                stringbuffer.append(value.resultMessage);
                buttonText = "Определять";
            } else if(value.resultCode.equals("102")) {
                stringbuffer.append(value.resultMessage);
                buttonText = "Определять";
            } else {
                stringbuffer.append("Неудача,повторите посже!");
                buttonText = "Определять";
            }
            // The two button texts are only labels in the ScrollText; handleKey decides what each
            // key does.
            ringtoneOrderPanel.alert = new ScrollText(titleText, stringbuffer.toString(), buttonText, "Назад", 26);
            ringtoneOrderPanel.dialogShown = true;
            ringtoneOrderPanel.orderStep = 0;
        }
    }

    static OrderReply getListener(RingtoneOrderPage ringtoneOrderPanel)
    {
        return ringtoneOrderPanel.listener;
    }

    static void setAlert(RingtoneOrderPage ringtoneOrderPanel, ScrollText scrolltext)
    {
        ringtoneOrderPanel.alert = scrolltext;
    }

    static ScrollText getAlert(RingtoneOrderPage ringtoneOrderPanel)
    {
        return ringtoneOrderPanel.alert;
    }

    static void markOrderStep(RingtoneOrderPage ringtoneOrderPanel, int orderStep)
    {
        ringtoneOrderPanel.orderStep = orderStep;
    }

    static void resetRequestState(RingtoneOrderPage ringtoneOrderPanel, int requestState)
    {
        ringtoneOrderPanel.requestState = -2;
    }

    static String getPriceUrl(RingtoneOrderPage ringtoneOrderPanel)
    {
        return ringtoneOrderPanel.priceUrl;
    }

    static ResponseParser getCallback(RingtoneOrderPage ringtoneOrderPanel)
    {
        return ringtoneOrderPanel.callback;
    }

    static void setCallback(RingtoneOrderPage ringtoneOrderPanel, ResponseParser parser)
    {
        ringtoneOrderPanel.callback = parser;
    }

    static void setListener(RingtoneOrderPage ringtoneOrderPanel, OrderReply reply)
    {
        ringtoneOrderPanel.listener = reply;
    }
}
