import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The headless MIDlet plays the ringtones found on its card: what follows the end of a song. */
public class PlaybackProbe {
    static Object pm;

    static Object call(String name, Object arg1, Object arg2) throws Exception {
        Method[] ms = pm.getClass().getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == (arg1 == null ? 0 : arg2 == null ? 1 : 2)) {
                ms[i].setAccessible(true);
                return ms[i].invoke(pm, arg1 == null ? new Object[0] : arg2 == null ? new Object[]{arg1} : new Object[]{arg1, arg2});
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int index() throws Exception {
        return ((Integer) call("getCurrentIndex", null, null)).intValue();
    }

    static boolean started() throws Exception {
        return ((Boolean) call("isStarted", null, null)).booleanValue();
    }

    static long position() throws Exception {
        return ((Long) call("getPosition", null, null)).longValue();
    }

    public static void main(String[] args) throws Exception {
        try {
            probe();
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            System.exit(0); // the emulator keeps its threads
        }
    }

    static void probe() throws Exception {
        Object canvas = StartProbe.startOnPlayer();
        pm = StartProbe.field(canvas, "musicPlayer");
        for (int i = 0; i < 200 && (call("getRingtones", null, null) == null || ((java.util.Vector) call("getRingtones", null, null)).size() < 2); i++) Thread.sleep(100);   // the first start's scan (no list before its first ringtone)
        ClockProbe.field("AppState", "errorCode").setInt(null, 0);   // its panel closed
        Field mode = ClockProbe.field("AppState", "frameCounter");

        mode.setInt(null, 1);                                   // in order, then stop
        call("selectList", "rings*", new Integer(4));
        call("playAt", new Integer(0), null);
        int first = index();
        for (int i = 0; i < 150 && !(index() == 1 && started()); i++) Thread.sleep(100);
        System.out.println("ORDER " + first + " " + index());
        for (int i = 0; i < 150 && started(); i++) Thread.sleep(100);
        Thread.sleep(1000);
        System.out.println("STOP " + index() + " " + started());

        mode.setInt(null, 0);                                   // repeat one
        call("playAt", new Integer(0), null);
        for (int i = 0; i < 100 && position() < 1500000L; i++) Thread.sleep(50);
        boolean again = false;
        for (int i = 0; i < 200 && !again; i++, Thread.sleep(50)) again = started() && position() < 1000000L && index() == 0;
        System.out.println("REPEAT " + index() + " " + again);
    }
}
