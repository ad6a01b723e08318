import javax.microedition.rms.RecordStore;

/** The "font" record store: record 1 = bold flag and size (written by SettingsScreen/SplashScreen). */
public final class FontRecord {
    public String name;

    public FontRecord(String name) {
        this.name = name;
    }

    public final boolean exists() {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
