import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the MIDlet in the headless emulator (system class loader, so the program's statics are this JVM's) and prints
 * what StartTest checks: the screens from the start, pause and resume, and the screen that exit saves.
 */
public class StartProbe {
    /** A field of an object, or a static one of a class, of the program as the emulator loaded it. */
    static Object field(Object o, String name) throws Exception {
        // A Class argument reads a static field, and get is then given null for the instance.
        Class c = o instanceof Class ? (Class) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /** The emulator's arguments: a JAD that points the gateway at a closed loopback port, so no request leaves this machine. */
    static String[] headless(String first) throws Exception {
        // StartTest gives each run its own user.home, so this JAD and the record stores it leaves
        // stay with that run.
        java.io.File jad = new java.io.File(System.getProperty("user.home"), "probe.jad");
        jad.getParentFile().mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(jad);
        out.write("MIDlet-1: KuGouPlayer,,KuGouPlayer\nKuGou-Gateway: 127.0.0.1:9\n".getBytes("UTF-8"));
        out.close();
        // main passes --usesystemclassloader ahead of the JAD options; startOnPlayer passes
        // nothing extra.
        return first == null ? new String[]{"--propertiesjad", jad.getPath(), "KuGouPlayer"}
                : new String[]{first, "--propertiesjad", jad.getPath(), "KuGouPlayer"};
    }

    /** Starts the MIDlet in the emulator's own class loader, waits for the player screen and returns the main canvas. */
    static Object startOnPlayer() throws Exception {
        new Thread() {
            public void run() {
                try {
                    org.microemu.app.Headless.main(headless(null));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        javax.microedition.midlet.MIDlet m = null;
        Object canvas = null;
        // Up to 600 polls 100 ms apart (about 60 s), ending early once the canvas shows screen 3.
        for (int i = 0; i < 600 && (canvas == null || ((Integer) field(canvas, "screenId")).intValue() != 3); i++, Thread.sleep(100)) {
            m = org.microemu.MIDletBridge.getCurrentMIDlet();
            // Read through reflection because this MIDlet's classes come from the emulator's
            // loader, whose statics are not the ones this class links against.
            canvas = m == null ? null : field(m.getClass(), "screen");
        }
        ClockProbe.app = m.getClass().getClassLoader();
        return canvas;
    }

    static int screenId() throws Exception {
        Field f = MainCanvas.class.getDeclaredField("screenId");
        f.setAccessible(true);
        return KuGouPlayer.screen == null ? -1 : f.getInt(KuGouPlayer.screen);
    }

    public static void main(String[] args) throws Exception {
        // With the system class loader, KuGouPlayer and AppState below are the program's own
        // classes, read directly.
        org.microemu.app.Headless.main(headless("--usesystemclassloader"));
        int last = -1;
        for (int i = 0; i < 1200 && last != 3; i++, Thread.sleep(50)) {
            int id = screenId();
            // Ids of 0 or below (no screen yet gives -1) are not printed, so each screen from 1
            // onward is printed once.
            if (id != last && id > 0) System.out.println("SCREEN " + (last = id));
        }
        System.out.println("GATEWAY " + AppState.gateway);
        MainCanvas canvas = KuGouPlayer.screen;
        Method pause = KuGouPlayer.class.getDeclaredMethod("pauseApp");
        Method start = KuGouPlayer.class.getDeclaredMethod("startApp");
        pause.setAccessible(true);
        start.setAccessible(true);
        pause.invoke(KuGouPlayer.instance);
        // Read between the two calls, so the PAUSE line shows the flag after pauseApp and then
        // after startApp.
        boolean paused = KuGouPlayer.paused;
        start.invoke(KuGouPlayer.instance);
        System.out.println("PAUSE " + paused + " " + KuGouPlayer.paused + " " + (canvas == KuGouPlayer.screen));
        canvas.setScreen(4);
        AppState.pendingRedraw = false;   // what the exit dialog's OK does
        Thread.sleep(1500);
        // 3 is what loadLastPosition leaves when no position is saved, so SAVED 4 shows that exit
        // saved screen 4.
        AppState.bufferPercent = 3;
        SettingsStore.loadLastPosition();
        System.out.println("SAVED " + AppState.bufferPercent);
        // Ends the emulator's threads too, so the test's readLine loop reaches end of stream.
        System.exit(0);
    }
}
