/*
 * Persists player settings, the last playback position, a version flag, three update triples,
 * custom equalizer values and an announcement, each in its own record store, copying values
 * between those stores and AppState fields. Every method first opens its store and does nothing
 * more if that fails. Most readers treat a store holding exactly one record as never written,
 * returning defaults, zeros or null instead of reading. Loaders assign AppState fields directly,
 * so they must run before code that uses those fields, and each saver writes the same record
 * numbers its loader reads.
 */
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {
  // Record stores used as a lightweight storage system.
  private static RecordStorage playerStore = new RecordStorage("kugou_player");
  private static RecordStorage stateStore = new RecordStorage("kugou_state");
  /**
   * Record 1 holds the stored version number and record 2 the preview flag.
   */
  private static RecordStorage versionStore = new RecordStorage("kugou_version");
  private static RecordStorage update1Store = new RecordStorage("kugou_update1");
  private static RecordStorage update2Store = new RecordStorage("kugou_update2");
  private static RecordStorage update3Store = new RecordStorage("kugou_update3");
  private static RecordStorage signCheckStore = new RecordStorage("kugou_signcheck");
  private static RecordStorage customEqStore = new RecordStorage("kugou_customeq");
  private static RecordStorage announceStore = new RecordStorage("kugou_announce");

  /**
   * Gives "0" when the store fails to open, holds one record or reports not open; otherwise the
   * text in record 1.
   */
  public static String getAnnounce() {
    String result = "0";
    if (announceStore.open(2))
      try {
        if (announceStore.recordStore.getNumRecords() != 1) result = new String(announceStore.readChars(1));
      } catch (RecordStoreNotOpenException e) {
        e.printStackTrace();
        result = "0";
      }
    return result;
  }

  public static void setAnnounce(String text) {
    if (announceStore.open(2)) {
      announceStore.writeChars(1, text.toCharArray());
    }
  }

  // Stores the current version and raises the flag when the stored one differs.
  public static void checkVersion() {
    if (versionStore.open(3)) {
      // When record 1 differs from 23200, the number is written, the flag set and the change
      // reported once; later calls with the same stored number skip this block.
      if (23200 != versionStore.readInt(1)) {
        versionStore.writeInt(1, 23200);
        versionStore.writeBoolean(2, true);
        VersionManager.onVersionChanged(23200);
      }
      // Read back on every call, so a flag set by an earlier run stays on until clearVersionFlag.
      AppState.hasPreview = versionStore.readBoolean(2);
    }
  }

  /**
   * Clears both the stored flag and AppState.hasPreview, so later checkVersion calls keep it off.
   */
  public static void clearVersionFlag() {
    if (versionStore.open(3)) {
      versionStore.writeBoolean(2, false);
      AppState.hasPreview = false;
    }
  }

  public static void setSignCheck(boolean enabled) {
    if (signCheckStore.open(2)) {
      signCheckStore.writeBoolean(1, enabled);
    }
  }

  public static void loadSignCheck() {
    boolean bool = false;
    if (signCheckStore.open(2))
      try {
        // An unwritten store defaults to enabled; otherwise record 1 decides, and AppState.ringing
        // is left unchanged when the store fails to open.
        if (signCheckStore.recordStore.getNumRecords() == 1) bool = true;
        else bool = signCheckStore.readBoolean(1);
        AppState.ringing = bool;
      } catch (RecordStoreNotOpenException e) {
        e.printStackTrace();
      }
  }

  public static void setUpdate1(int first, int second, int third) {
    if (update1Store.open(4)) {
      update1Store.writeInt(1, first);
      update1Store.writeInt(2, second);
      update1Store.writeInt(3, third);
    }
  }

  public static int[] getUpdate1() {
    // The array stays all zeros when the store fails to open or holds one record.
    int[] values = new int[3];
    if (update2Store.open(4))
      try {
        if (update2Store.recordStore.getNumRecords() != 1) {
          values[0] = update2Store.readInt(1);
          values[1] = update2Store.readInt(2);
          values[2] = update2Store.readInt(3);
        }
      } catch (RecordStoreNotOpenException e) {
      }
    return values;
  }

  public static void setUpdate2(int first, int second, int third) {
    if (update2Store.open(4)) {
      update2Store.writeInt(1, first);
      update2Store.writeInt(2, second);
      update2Store.writeInt(3, third);
    }
  }

  public static int[] getUpdate2() {
    // The array stays all zeros when the store fails to open or holds one record.
    int[] values = new int[3];
    if (update3Store.open(4))
      try {
        if (update3Store.recordStore.getNumRecords() != 1) {
          values[0] = update3Store.readInt(1);
          values[1] = update3Store.readInt(2);
          values[2] = update3Store.readInt(3);
        }
      } catch (RecordStoreNotOpenException e) {
      }
    return values;
  }

  // 保存update3
  public static void setUpdate3(int first, int second, int third) {
    if (update3Store.open(4)) {
      update3Store.writeInt(1, first);
      update3Store.writeInt(2, second);
      update3Store.writeInt(3, third);
    }
  }

  // 读取设置
  public static void loadSettings() {
    if (playerStore.open(18))
      try {
        // A one-record store means nothing was saved, so fixed defaults are applied; otherwise
        // records 1 to 16 are read in the order saveSettings writes them.
        if (playerStore.recordStore.getNumRecords() == 1) {
          AppState.volume = 50;

          AppState.frameCounter = 1;
          AppState.progressValue = 0;
          AppState.pageNumber = 0;
          AppState.wantsUpdate = true;

          AppState.maxItems = 2;
          AppState.needsSave = false;
          AppState.cursorX = 0;
          AppState.accessPoint = 0;
          AppState.basePath = AppState.defaultRoot;
          // Seventeen option flags; the first sixteen match the defaults just set, for example
          // frameCounter 1 sets index 0 and maxItems 2 sets index 5.
          AppState.selectionFlags = new boolean[]{true,
              false,
              false,
              false,
              true,

              true,
              false,
              false,
              true,
              false,

              false,
              true,
              false,
              true,
              false,

              false,
              false};
          AppState.cursorY = 0;
          AppState.online = true;
          AppState.colorTheme = 7;

          AppState.lyricOffset = 0;
          AppState.dirty = true;
          AppState.showTitles = false;
        } else {
          AppState.volume = playerStore.readInt(1);

          AppState.frameCounter = playerStore.readInt(2);
          AppState.progressValue = playerStore.readInt(3);
          AppState.pageNumber = playerStore.readInt(4);
          AppState.wantsUpdate = playerStore.readBoolean(5);

          AppState.maxItems = playerStore.readInt(6);
          AppState.needsSave = playerStore.readBoolean(7);
          AppState.cursorX = playerStore.readInt(8);
          AppState.accessPoint = playerStore.readInt(9);
          // Record 10 holds the path as chars, which saveSettings takes from basePath, so basePath
          // must not be null when saving.
          AppState.basePath = new String(playerStore.readChars(10));

          // Flags follow the values just read: indexes 0 to 3 for frameCounter 1, 0, 2, 3; 4
          // wantsUpdate; 5 to 7 maxItems 2, 0, 1; 8 and 9 pageNumber 0 and 2; 10 needsSave; 11 and
          // 12 accessPoint; 13 to 15 cursorX; 16 sleepTimerSet, which is not loaded here, so it
          // must come after records 2 to 9.
          AppState.selectionFlags = new boolean[]{
              AppState.frameCounter == 1,
              AppState.frameCounter == 0,
              AppState.frameCounter == 2,
              AppState.frameCounter == 3,
              AppState.wantsUpdate,

              AppState.maxItems == 2,
              AppState.maxItems == 0,
              AppState.maxItems == 1,
              AppState.pageNumber == 0,
              AppState.pageNumber == 2,

              AppState.needsSave,
              AppState.accessPoint == 0,
              AppState.accessPoint == 1,
              AppState.cursorX == 0,
              AppState.cursorX == 1,

              AppState.cursorX == 2,
              AppState.sleepTimerSet};
          AppState.cursorY = playerStore.readInt(11);

          AppState.online = playerStore.readBoolean(12);

          AppState.colorTheme = playerStore.readInt(13);

          AppState.lyricOffset = playerStore.readInt(14);

          AppState.dirty = playerStore.readBoolean(15);

          AppState.showTitles = playerStore.readBoolean(16);
        }
      } catch (RecordStoreNotOpenException e) {
        e.printStackTrace();
      }
  }

  public static void saveSettings() {
    if (playerStore.open(18)) {
      // Record numbers here must stay in step with loadSettings; changing only one side makes
      // fields load into the wrong AppState members.
      playerStore.writeInt(1, AppState.volume);

      playerStore.writeInt(2, AppState.frameCounter);
      playerStore.writeInt(3, AppState.progressValue);
      playerStore.writeInt(4, AppState.pageNumber);
      playerStore.writeBoolean(5, AppState.wantsUpdate);

      playerStore.writeInt(6, AppState.maxItems);
      playerStore.writeBoolean(7, AppState.needsSave);
      playerStore.writeInt(8, AppState.cursorX);
      playerStore.writeInt(9, AppState.accessPoint);
      playerStore.writeChars(10, AppState.basePath.toCharArray());

      playerStore.writeInt(11, AppState.cursorY);
      playerStore.writeBoolean(12, AppState.online);
      playerStore.writeInt(13, AppState.colorTheme);
      playerStore.writeInt(14, AppState.lyricOffset);
      playerStore.writeBoolean(15, AppState.dirty);
      playerStore.writeBoolean(16, AppState.showTitles);
    }
  }

  public static void loadLastPosition() {
    if (stateStore.open(6))
      try {
        int recordCount = stateStore.recordStore.getNumRecords();

        // A one-record store gets defaults; otherwise the saved values are read and the records at
        // once reset to defaults (time 0 rather than -1), so a saved position is restored by one
        // load only.
        if (recordCount == 1) {
          AppState.bufferPercent = 3;
          AppState.sampleRate = -1;
          AppState.lastUrl = "";
          AppState.retryCount = -1;
          AppState.startTime = -1L;
        } else {
          AppState.bufferPercent = stateStore.readInt(1);
          AppState.sampleRate = stateStore.readInt(2);

          char[] urlChars = stateStore.readChars(3);
          // A null read becomes an empty URL so later string use does not fail.
          if (urlChars == null) AppState.lastUrl = "";
          else AppState.lastUrl = new String(urlChars);

          AppState.retryCount = stateStore.readInt(4);
          AppState.startTime = stateStore.readLong(5);

          stateStore.writeInt(1, 3);
          stateStore.writeInt(2, -1);
          stateStore.writeChars(3, "".toCharArray());
          stateStore.writeInt(4, -1);
          stateStore.writeLong(5, 0L);
        }
        System.out.println("-------------------lastList:" + AppState.lastUrl);
        System.out.println("-------------------lastIndex:" + AppState.retryCount);
        System.out.println("-------------------lastTime:" + AppState.startTime);
      } catch (RecordStoreNotOpenException e) {
        e.printStackTrace();
      }
  }

  /**
   * Record 5 gets the caller's time, not AppState.startTime.
   */
  public static void saveLastPosition(long time) {
    if (stateStore.open(6)) {
      stateStore.writeInt(1, AppState.bufferPercent);
      stateStore.writeInt(2, AppState.sampleRate);
      stateStore.writeChars(3, AppState.lastUrl.toCharArray());
      stateStore.writeInt(4, AppState.retryCount);
      stateStore.writeLong(5, time);
    }
  }

  public static int[] getCustomEq() {
    // Null, not an empty array, is returned when the store fails to open or is unwritten, so
    // callers must check; otherwise records 1 to 5 fill five ints.
    int[] values = null;
    if (customEqStore.open(6))
      try {
        if (customEqStore.recordStore.getNumRecords() != 1) {
          int i = 1;
          values = new int[5];
          for (int j = 0; j < 5; j++) {
            values[j] = customEqStore.readInt(i++);
          }
        }
      } catch (RecordStoreNotOpenException e) {
        e.printStackTrace();
      }
    return values;
  }

  public static void setCustomEq(int[] values) {
    // Writes values.length records starting at 1, while getCustomEq reads back only the first
    // five.
    if (values == null) return;
    if (customEqStore.open(6)) {
      int i = 1;
      for (int j = 0; j < values.length; j++) {
        customEqStore.writeInt(i++, values[j]);
      }
    }
  }
}
