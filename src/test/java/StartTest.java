import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** The MIDlet started in the headless emulator leaves the splash (1) for the start screen (3). */
public class StartTest {

    @Test
    public void startLeavesTheSplashForThePlayer() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + new File("target/home").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), "StartProbe", "60").redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        StringBuffer screens = new StringBuffer();
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("SCREEN ")) screens.append(line.substring(7)).append(' ');
            if (line.equals("SCREEN 3")) break;
        }
        p.destroy();
        assertEquals("1 3 ", screens.toString());
    }

    // issue 9: the alarm rings at its time; a sleep time past midnight waits for the next day, then ends the program with its settings saved
    @Test
    public void alarmRingsAndSleepTimerEndsTheProgramOnItsDay() throws Exception {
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
