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

    static synchronized File start() throws Exception {
        if (card != null) return card;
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
}
