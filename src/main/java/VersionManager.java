/** Called once when a new program version starts for the first time. */
final class VersionManager {

    /** Drops the cached lists' version so that the portal lists are fetched anew. */
    static void onVersionChanged(int version) {
        AppCore.showMessage("new version " + version);
        FileUtil.deleteFile(AppState.defaultRoot + AppState.serviceDir + "version");
    }
}
