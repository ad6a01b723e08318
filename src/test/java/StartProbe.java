import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

/** Starts the MIDlet in the headless emulator and prints the main canvas's screen id as it changes. */
public class StartProbe {
    static Object field(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    public static void main(String[] args) throws Exception {
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"KuGouPlayer"});
            }
        }.start();
        int last = -1;
        for (long end = System.currentTimeMillis() + Integer.parseInt(args[0]) * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            Object canvas = m == null ? null : field(m.getClass(), "canvas");
            int id = canvas == null ? -1 : ((Integer) field(canvas, "screenId")).intValue();
            if (id != last && id > 0) System.out.println("SCREEN " + (last = id));
        }
        System.exit(0); // the emulator keeps its threads
    }
}
