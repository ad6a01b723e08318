/** The popup-menu commands all screens share, and the check mark of a checkable item. */
final class MenuActions {
    static final int SETTINGS = 1, ABOUT = 2, DOWNLOADS = 3, BACKGROUND = 4, EXIT = 5;

    static void toggleMark(PopupItem item) {
        item.marked = !item.marked;
        AppState.orderPending = true;
    }

    /**
     * The popup is closed before the switch, so unknown ids only close it.
     */
    static void execute(int id, PlaylistManager player) {
        AppState.popupMenu.setOpen(false);
        switch (id) {
            case SETTINGS: KuGouPlayer.screen.setScreen(7); break;
            case ABOUT: KuGouPlayer.screen.setScreen(8); break;
            case DOWNLOADS: KuGouPlayer.screen.setScreen(10); break;
            case BACKGROUND: AppState.dialogManager.enqueueFromTable(24); break;
            case EXIT: AppState.dialogManager.enqueueFromTable(12); break;
        }
    }

    /**
     * Same as execute.
     */
    static void perform(int id, PlaylistManager player) {
        execute(id, player);
    }
}
