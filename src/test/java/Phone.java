import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.cldc.file.FileSystem;
import org.microemu.util.MemoryRecordStoreManager;

/** The parts of the phone that unit tests need: record stores in memory and a memory card in a temp folder. */
final class Phone {
    static File card;
    private static org.microemu.device.j2se.J2SEDevice device;
    private static org.microemu.EmulatorContext context;

    static synchronized File start() throws Exception {
        if (card != null) return card;
        AppState.gateway = "127.0.0.1:9";   // a closed loopback port: no test request leaves this machine
        card = Files.createTempDirectory("card").toFile();
        new File(card, "c").mkdirs();
        new File(card, "e").mkdirs();
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        MicroEmulator phone = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        };
        stores.init(phone);
        MIDletBridge.setMicroEmulator(phone);
        Map config = new HashMap();
        config.put("fsRoot", card.getAbsolutePath());
        new FileSystem().registerImplementation(config);
        return card;
    }

    /** The card plus a J2SE device, for code that needs fonts (Font, Resources.fonts, ScrollText). */
    static synchronized File device() throws Exception {
        start();
        if (device != null) {   // again over a device another test set up (the emulator context is static)
            device.init(context);
            org.microemu.device.DeviceFactory.setDevice(device);
            return card;
        }
        System.setProperty("java.awt.headless", "true");
        final org.microemu.device.DeviceDisplay[] display = new org.microemu.device.DeviceDisplay[1];
        final org.microemu.device.FontManager fonts = new org.microemu.device.j2se.J2SEFontManager();
        context = new org.microemu.EmulatorContext() {
            public org.microemu.DisplayComponent getDisplayComponent() { return null; }
            public org.microemu.device.InputMethod getDeviceInputMethod() { return new org.microemu.device.j2se.J2SEInputMethod(); }
            public org.microemu.device.DeviceDisplay getDeviceDisplay() { return display[0]; }
            public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        org.microemu.device.j2se.J2SEDeviceDisplay screen = new org.microemu.device.j2se.J2SEDeviceDisplay(context);
        display[0] = screen;
        device = new org.microemu.device.j2se.J2SEDevice();
        device.init(context);
        screen.setIsColor(true);   // images load as they are (a grey display needs its colours)
        screen.setNumColors(65536);
        screen.setBackgroundColor(new org.microemu.device.impl.Color(0xFFFFFF));
        screen.setForegroundColor(new org.microemu.device.impl.Color(0));
        org.microemu.device.DeviceFactory.setDevice(device);
        return card;
    }
}
