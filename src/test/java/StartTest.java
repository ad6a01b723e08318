import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** The MIDlet started in the headless emulator, as a separate process. */
public class StartTest {

    // the gateway comes from the JAD; the splash hands over to the start screen; pause releases and a new start restores; exit saves the screen the next start opens
    @Test
    public void startPauseAndExitKeepTheProgramsState() throws Exception {
        // Its own JVM and user.home, so the program's statics and stores do not carry over from
        // another test.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + new File("target/home").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), "StartProbe").redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        StringBuffer out = new StringBuffer();
        // The emulator's output shares the stream, so only the tagged lines are kept, each
        // followed by a space.
        for (String line; (line = in.readLine()) != null; ) if (line.matches("(SCREEN|GATEWAY|PAUSE|SAVED) .*")) out.append(line).append(' ');
        p.destroy();
        // The trailing space comes from the append after every kept line.
        assertEquals("SCREEN 1 SCREEN 3 GATEWAY 127.0.0.1:9 PAUSE true false true SAVED 4 ", out.toString());
    }

    // the alarm rings at its time; a sleep time past midnight waits for the next day, then ends the program with its settings saved
    @Test
    public void alarmRingsAndSleepTimerEndsTheProgramOnItsDay() throws Exception {
        // target/home2 keeps this run's stores apart from the start test's target/home.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + new File("target/home2").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), "ClockProbe").redirectErrorStream(true);
        pb.environment().put("PULSE_SERVER", "unix:/tmp/pa.sock");   // HOST.md's null sink: without a sound line the alarm's Player throws
        Process p = pb.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        StringBuffer out = new StringBuffer();
        for (String line; (line = in.readLine()) != null; ) if (line.matches("(ALARM|TOMORROW|DUE|SAVED) .*")) out.append(line).append(' ');
        p.destroy();
        assertEquals("ALARM true true TOMORROW false DUE true SAVED 37 ", out.toString());
    }
}
