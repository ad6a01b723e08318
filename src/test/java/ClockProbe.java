import java.lang.reflect.Field;
import java.util.Calendar;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

/** The headless MIDlet on screen 3, then the alarm and the sleep timer as MainCanvas.run fires them. */
public class ClockProbe {
    static ClassLoader app;

    // a static field of the MIDlet's class (loaded by the emulator's own class loader)
    static Field field(String cls, String name) throws Exception {
        Field f = app.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int seconds() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    public static void main(String[] args) throws Exception {
        try {
            probe();
        } finally {
            System.exit(0); // the emulator keeps its threads
        }
    }

    static void probe() throws Exception {
        StartProbe.startOnPlayer();
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        Field alarmSet = field("AppState", "alarmSet"), player = field("AppState", "alarmPlayer"), destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        field("AppState", "alarmTime").setLong(null, System.currentTimeMillis() + 300);   // the alarm as SettingsScreen sets it
        alarmSet.setBoolean(null, true);
        for (int i = 0; i < 50 && (alarmSet.getBoolean(null) || player.get(null) == null); i++) Thread.sleep(100);   // "/login.mp3" rings
        System.out.println("ALARM " + !alarmSet.getBoolean(null) + " " + (player.get(null) != null));
        Field volume = field("AppState", "volume");
        volume.setInt(null, 37);                                                           // a setting to be saved at the exit
        field("AppState", "sleepTime").setInt(null, Math.max(0, seconds() - 60));          // a sleep time past midnight: tomorrow
        field("AppState", "sleepTomorrow").setBoolean(null, true);
        field("AppState", "sleepTimerSet").setBoolean(null, true);
        Thread.sleep(1500);
        System.out.println("TOMORROW " + destroyed.get(m));
        field("AppState", "sleepTime").setInt(null, seconds() + 2);                       // that day has come: due in 2 s
        for (int i = 0; i < 60 && !destroyed.getBoolean(m); i++) Thread.sleep(100);
        System.out.println("DUE " + destroyed.get(m));
        volume.setInt(null, 0);
        app.loadClass("SettingsStore").getMethod("loadSettings").invoke(null);
        System.out.println("SAVED " + volume.getInt(null));
    }
}
