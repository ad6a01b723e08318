/*
 * Runs a music player's list screen: a root menu of sources whose rows open song lists, singer and
 * folder groups, playlists, ringtones and auditions, drawn by the ListModel in `list` and filled
 * from PlaylistManager. Key events only record a pending key; `tick` acts on it, handles
 * hold-to-repeat, and runs the slide animation that `setState` and `refresh` start through
 * `buildList`. Popup menu commands arrive in `handleCallback`, which edits, removes, sorts or
 * rescans through the player and often starts a background task. Mode is shared with other screens
 * through AppState flags such as `exiting`, `buffering` and `orderPending`. `enter` must run
 * before any drawing or `tick`, because the first call creates the list and the index stack.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Receives popup menu commands in handleCallback; the callback is set again on every `enter` and
 * every real state change, so it points here whenever this screen owns the popup.
 */
public final class PlaylistController implements PopupMenuListener {
   /**
    * Source of every song vector, group map and playlist shown, and the target of play, pause and
    * remove calls.
    */
   private PlaylistManager player;
   /**
    * Set only by the tag editor branch of handleCallback: it records whether playback was running
    * before that branch paused it. It is package-visible, so code holding this controller can read
    * it.
    */
   boolean resumePlayback = false;
   private int width;
   private int height;
   /**
    * Screen level: 0 before the first `enter`, 1 for the root menu, 2 to 7 for the lists that
    * buildList fills (2 all songs, 3 singer groups, 4 playlists, 5 folders, 6 ringtones, 7
    * auditions).
    */
   private int state;
   /**
    * Rows on screen. In every list level row 0 is the back entry added by addBackItem, so a song's
    * position in its source vector is the selected row minus one.
    */
   private ListModel list;
   /**
    * Copy of the previous rows, painted beside the new list while a slide runs; tick clears and
    * drops it once the slide ends.
    */
   private ListModel snapshotList;
   /**
    * Key of the vector being shown: a fixed literal for the all-songs, ringtone and audition
    * lists, or the value of the chosen singer, folder or playlist row. It is passed to the player
    * and to matchesPending.
    */
   private String currentKey;
   /**
    * True while inside one singer's songs rather than the list of singers; buildList and the key
    * handling in tick branch on it.
    */
   private boolean inArtistGroup;
   private boolean inPlaylistGroup;
   private boolean inFolderGroup;
   /**
    * Non-null only while a folder is being picked (AppState.buffering set by handleCallback); tick
    * routes navigation keys to it in that mode.
    */
   private FolderBrowser folderBrowser;
   /**
    * Playlist chooser built by handleCallback; tick routes keys to it while AppState.exiting is
    * set.
    */
   private Menu menu;
   SongInfoForm editor;
   /**
    * Root menu labels, loaded once and shared by all instances; buildList makes one root row per
    * label.
    */
   private static String[] menuLabels;
   /**
    * Selected row indexes saved when going one level deeper; popState restores them so the
    * selection returns to the row that was opened. It holds at most three entries.
    */
   private int[] stateStack;
   private int stackDepth;
   /**
    * Key still held since handleKey; once held past AppState.holdDelay ticks it moves to
    * releasedKey and starts repeating.
    */
   private int heldKey;
   /**
    * Key waiting for the next tick; each key press is acted on once, and tick resets this to 0
    * afterwards.
    */
   private int pendingCommand;
   /**
    * Key released before the hold delay; it makes the next tick skip the repeat branch once, then
    * clears.
    */
   private int prevHeldKey;
   /**
    * Key repeated on every tick while it stays held; handleKeyRelease and resetScroll clear it.
    */
   private int releasedKey;
   /**
    * Repeating key at release time; when non-zero, the next tick re-arms the repeat toast by
    * clearing hintShown.
    */
   private int prevReleasedKey;
   private int holdTicks;
   /**
    * True while the slide animation runs. scrollOffset moves by one step per frame toward plus or
    * minus the list area width, and scrollForward gives the direction.
    */
   private boolean scrolling;
   private boolean scrollForward;
   private int scrollOffset;
   /**
    * Counter for quick single steps: repeatCount counts presses that come within four ticks of
    * each other, repeatTicks counts idle ticks, and six presses show a toast.
    */
   private boolean repeatActive;
   private int repeatCount;
   private int repeatTicks;
   /**
    * Keeps the hold-repeat toast to one showing per hold; tick clears it after a repeating key is
    * released.
    */
   private boolean hintShown;

   public PlaylistController(PlaylistManager player) {
      // Screen size is read once here; later draws use these copies, and some paths read AppState
      // directly.
      this.player = player;
      this.width = AppState.screenWidth;
      this.height = AppState.screenHeight;
   }

   public final void enter() {
      // Labels load lazily on the first enter and stay cached in the static field.
      if(menuLabels == null) {
         menuLabels = Resources.readLines("lang/list.txt", '\r');
      }

      AppState.popupMenu.setCallback(this);
      // The first entry builds the list model and a three-slot index stack, then opens the root
      // menu; later entries only rebuild the current level from player data.
      if(this.state == 0) {
         this.list = new ListModel(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
         this.list.setSpacing(10, 2);
         this.stateStack = new int[3];
         this.setState(1);
      } else {
         this.refresh();
      }

      // orderPending is raised after most visual changes in this class; it is also passed to
      // ListModel.paint when no slide runs.
      AppState.orderPending = true;
      // When the shown list is the one the player is working through, select that song's row
      // (player index plus one, for the back row). The root menu never matches because it has no
      // list type.
      if(this.state != 1 && matchesPending(this.currentKey, this.state - 2)) {
         this.list.select(this.player.getCurrentIndex() + 1);
      }

      // Clears any key, hold or repeat left over from before, so no stale repeat fires on return.
      this.resetScroll();
   }

   /**
    * Picks the softkey set for the popup menu from the target state and the selected row; it is
    * called when the state changes and when the popup opens.
    */
   private void showHint(int targetState) {
      if(targetState == 1) {
         AppState.popupMenu.setItems(AppState.defaultSoftkeys, Resources.softkeyLayout[0]);
      } else {
         // Row 0 is the back entry, so it gets no song actions: the all-songs list shows its own
         // set for this row, and every other state shows the defaults.
         if(this.list.getSelectedIndex() == 0) {
            if(targetState == 2) {
               AppState.popupMenu.setItems(AppState.emptySongsSoftkeys, Resources.softkeyLayout[0]);
            } else {
               AppState.popupMenu.setItems(AppState.defaultSoftkeys, Resources.softkeyLayout[0]);
            }

            return;
         }

         // In the playlist state, rows inside a playlist get song actions; the top-level rows get
         // playlist actions, except the create row, whose title is playlistNames[0] and which gets
         // the defaults.
         if(targetState == 4) {
            if(this.inPlaylistGroup) {
               AppState.popupMenu.setItems(AppState.playlistSongSoftkeys, Resources.softkeyLayout[0]);
            } else if(!this.list.getSelectedItem().getTitle().equals(AppState.playlistNames[0])) {
               AppState.popupMenu.setItems(AppState.playlistSoftkeys, Resources.softkeyLayout[0]);
            } else {
               AppState.popupMenu.setItems(AppState.defaultSoftkeys, Resources.softkeyLayout[0]);
            }

            return;
         }

         if(targetState == 6) {
            AppState.popupMenu.setItems(AppState.ringtoneSoftkeys, Resources.softkeyLayout[0]);
         } else if(targetState == 7) {
            AppState.popupMenu.setItems(AppState.auditionSoftkeys, Resources.softkeyLayout[0]);
         } else if(targetState == 2) {
            AppState.popupMenu.setItems(AppState.songSoftkeys, Resources.softkeyLayout[0]);
         } else if(this.inArtistGroup || this.inPlaylistGroup || this.inFolderGroup) {
            AppState.popupMenu.setItems(AppState.groupSongSoftkeys, Resources.softkeyLayout[0]);
         } else {
            AppState.popupMenu.setItems(AppState.defaultSoftkeys, Resources.softkeyLayout[0]);
         }
      }

   }

   /**
    * Drops pending and repeating keys and closes the popup so nothing from this screen acts after
    * it is left.
    */
   public final void leave() {
      this.resetScroll();
      AppState.popupMenu.setOpen(false);
   }

   /**
    * Paints the layer behind the list. On page 0 it prefers the player cover, then the wallpaper,
    * then the logo; other pages show only the logo. Anchor 20 is TOP|LEFT, and 40 is BOTTOM|RIGHT,
    * which pins the logo to the bottom-right corner.
    */
   public final void drawBackground(Graphics graphics, boolean overlayBar) {
      if(AppState.pageNumber == 0) {
         if(AppState.playerCanvas.getCover() != null) {
            graphics.drawImage(AppState.playerCanvas.getCover(), 0, 0, 20);
         } else if(Resources.wallpaper != null) {
            graphics.drawImage(Resources.wallpaper, 0, 0, 20);
         } else if(Resources.cornerLogo != null) {
            graphics.drawImage(Resources.cornerLogo, this.width, this.height, 40);
         }
      } else if(Resources.cornerLogo != null) {
         graphics.drawImage(Resources.cornerLogo, this.width, this.height, 40);
      }

      // The bar image is drawn here only when it is not overlaid; drawContent draws it over the
      // list in the overlay case, so it is painted exactly once either way.
      if(!overlayBar && AppState.backgroundImage != null) {
         ImageLoader2.drawRegion(graphics, AppState.backgroundImage, Resources.barLayout[2], Resources.barLayout[3], AppState.barWidth, AppState.barHeight, 16, 20, Resources.barLayout[2], Resources.barLayout[3], Resources.barLayout[4], Resources.barLayout[5]);
      }

   }

   public final void drawContent(Graphics graphics, boolean overlayBar) {
      // Resets the clip to the full screen, since earlier drawing may have narrowed it.
      graphics.setClip(0, 0, this.width, this.height);
      if(overlayBar && AppState.backgroundImage != null) {
         ImageLoader2.drawRegion(graphics, AppState.backgroundImage, Resources.barLayout[2], Resources.barLayout[3], AppState.barWidth, AppState.barHeight, 16, 20, Resources.barLayout[2], Resources.barLayout[3], Resources.barLayout[4], Resources.barLayout[5]);
      }

      int listX;
      // During a slide everything is shifted by scrollOffset. The old rows sit at their normal x
      // and the new rows one screen width away, so both move together. For example, going forward
      // with width 240 and offset 120, the old list sits 120 pixels to the right and the new one
      // 120 pixels to the left of its final place.
      if(this.scrolling) {
         graphics.translate(this.scrollOffset, 0);
         // No snapshot exists when startTransition ran with AppState.pressKey equal to 2; then
         // only the new list slides.
         if(this.snapshotList != null) {
            this.snapshotList.paint(graphics, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], true, this.player);
         }

         // the new list slides in from the side opposite to the scroll direction
         if(this.scrollForward) {
            listX = Resources.listLayout[5] - AppState.screenWidth;
         } else {
            listX = AppState.screenWidth + Resources.listLayout[5];
         }

         this.list.paint(graphics, listX, Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], true, this.player);
         // Undoes the horizontal translation, whatever its value, so later drawing in this frame
         // is not shifted.
         graphics.translate(-graphics.getTranslateX(), 0);
      } else {
         this.list.paint(graphics, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], AppState.orderPending, this.player);
      }

   }

   /**
    * Shows the folder picker only while it exists, that is while AppState.buffering mode is
    * active.
    */
   public final void drawSideMenu(Graphics graphics) {
      if(this.folderBrowser != null) {
         this.folderBrowser.paint(graphics, Resources.popupLayout[4], Resources.popupLayout[5], Resources.popupLayout[13]);
      }

   }

   /**
    * Paints the playlist chooser dialog: frame, title and menu rows, then two softkey icons at the
    * top corners. The icons are drawn even when no menu exists yet.
    */
   public final void drawConfirm(Graphics graphics) {
      ByteUtil.drawBackground(Resources.popupFrame, Resources.popupLayout[4], Resources.popupLayout[5], graphics);
      if(this.menu != null) {
         graphics.setColor(Resources.popupLayout[1]);
         graphics.drawString(this.menu.getTitle(), Resources.popupLayout[6], Resources.popupLayout[7], Resources.popupLayout[8]);
         this.menu.paint(Resources.popupLayout[9], Resources.popupLayout[10], Resources.popupLayout[11], Resources.popupLayout[12], graphics);
      }

      // Clip is widened again because menu.paint may leave it narrowed to the dialog.
      graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
      graphics.drawImage(Resources.softkeyIcons[1], Resources.softkeyMargins[0], Resources.softkeyMargins[1], 20);
      // Right icon x is the screen width minus the icon width minus the same margin used on the
      // left, which mirrors the left icon.
      graphics.drawImage(Resources.softkeyIcons[2], this.width - Resources.softkeyIcons[2].getWidth() - Resources.softkeyMargins[0], Resources.softkeyMargins[1], 20);
   }

   /**
    * Selects a row index directly; no back-row offset is applied.
    */
   public final void select(int index) {
      this.list.select(index);
   }

   /**
    * Main per-frame step. In order it re-arms the hold toast, acts once on the pending key,
    * repeats a held key, plays the slide animation to its end, drops the snapshot, and ages the
    * quick-press counter.
    */
   public final void tick() {
      if(this.prevReleasedKey != 0) {
         this.hintShown = false;
         this.prevReleasedKey = 0;
      }

      // Key routing has priority: the playlist chooser (AppState.exiting), then the folder picker
      // (AppState.buffering), then popup navigation, page jumps, delete and popup opening, and
      // finally per-state actions when the popup is hidden.
      if(this.pendingCommand != 0) {
         int key = this.pendingCommand;
         if(AppState.exiting) {
            if(key == -1) {
               this.menu.moveUp();
            } else if(key == -2) {
               this.menu.moveDown();
            } else if(key == -7) {
               this.menu = null;
               AppState.exiting = false;
               AppState.orderPending = true;
            } else if(key == -6 || key == -5) {
               AppState.exiting = false;
               AppState.orderPending = true;
               int selected;
               if((selected = this.menu.getSelected()) == this.menu.getSize() - 1) {
                  this.resetScroll();
                  KuGouPlayer.screen.showInputForm(AppState.playlistNames[1], this.songAt(this.list.getSelectedIndex() - 1));
               } else {
                  String playlistKey = this.menu.getValue(selected);
                  this.player.addToPlaylist(this.songAt(this.list.getSelectedIndex() - 1), playlistKey);
                  AppState.errorCode = 3;
                  (new Thread(new SavePlaylistTask(this, playlistKey))).start();
               }
            }
         } else if(AppState.buffering) {
            if(key == -1) {
               this.folderBrowser.selectPrevious();
            } else if(key == -2) {
               this.folderBrowser.selectNext();
            } else if(key == -4) {
               this.folderBrowser.enterFolder();
            } else if(key == -3) {
               // leaveFolder returning false is taken as having no parent left to go to; the
               // picker then closes and normal list mode resumes.
               if(!this.folderBrowser.leaveFolder()) {
                  this.folderBrowser = null;
                  AppState.buffering = false;
                  AppState.orderPending = true;
               }
            } else if(key == -5) {
               AppState.buffering = false;
               AppState.orderPending = true;
               AppState.currentPath = this.folderBrowser.getCurrentPath();
               AppState.errorCode = 1;
               this.setState(1);
               (new Thread(new ScanFolderTask(this))).start();
            } else if(key == -6) {
               this.folderBrowser.toggleSelection();
            } else if(key == -7) {
               AppState.orderPending = true;
               AppState.popupState = 3;
            }
         } else if(key == -1) {
            if(AppState.popupMenu.isVisible()) {
               AppState.popupMenu.up();
            } else {
               // Each single step in a list state counts toward the quick-press toast and restarts
               // the four-tick idle window aged at the end of tick.
               if(this.state == 2 || this.state == 6 || this.state == 7 || this.state == 3 || this.state == 4 || this.state == 5) {
                  ++this.repeatCount;
                  this.repeatActive = true;
                  this.repeatTicks = 0;
               }

               this.list.selectPrevious();
            }
         } else if(key == -2) {
            if(AppState.popupMenu.isVisible()) {
               AppState.popupMenu.down();
            } else {
               if(this.state == 2 || this.state == 6 || this.state == 7 || this.state == 3 || this.state == 4 || this.state == 5) {
                  ++this.repeatCount;
                  this.repeatActive = true;
                  this.repeatTicks = 0;
               }

               this.list.selectNext();
            }
         } else if(key == '1') {
            if(!AppState.popupMenu.isVisible() && (this.state == 2 || this.state == 6 || this.state == 7 || this.state == 3 || this.state == 4 || this.state == 5)) {
               int halfPage = this.list.getPageSize() >> 1;
               int selected;
               if((selected = this.list.getSelectedIndex()) > halfPage) {
                  // A selection within the last half page is first pulled back to size - half - 1,
                  // so a jump from the bottom lands one full page above that point.
                  if(selected >= this.list.size() - halfPage) {
                     selected = this.list.size() - halfPage - 1;
                  }

                  this.list.select(Math.max(halfPage, selected - this.list.getPageSize()));
                  this.repeatActive = true;
                  this.repeatTicks = 0;
               } else {
                  this.list.select(0);
                  this.repeatActive = true;
                  this.repeatTicks = 0;
               }
            }
         } else if(key == '3') {
            System.out.println("state:" + this.state);
            if(!AppState.popupMenu.isVisible() && (this.state == 2 || this.state == 6 || this.state == 7 || this.state == 3 || this.state == 4 || this.state == 5)) {
               int halfPage = this.list.getPageSize() >> 1;
               int selected;
               if((selected = this.list.getSelectedIndex()) < this.list.size() - halfPage - 1) {
                  if(selected < halfPage) {
                     selected = halfPage;
                  }

                  this.list.select(Math.min(this.list.size() - halfPage - 1, selected + this.list.getPageSize()));
                  this.repeatActive = true;
                  this.repeatTicks = 0;
               } else {
                  this.list.select(this.list.size() - 1);
                  this.repeatActive = true;
                  this.repeatTicks = 0;
               }
            }
         } else if(key == -8) {
            // Removal needs a song row; row 0 is the back entry, so the guard requires an index
            // above 0.
            if(!AppState.popupMenu.isVisible() && (this.state == 2 || this.state == 6 || this.state == 7 || this.state == 3 || this.state == 4 || this.state == 5) && this.list.getSelectedIndex() > 0) {
               System.out.println("remove song");
               FileEntry removed = this.songAt(this.list.getSelectedIndex() - 1);
               AppState.popupMenu.setOpen(false);
               // Removing the song now playing also resets the lyric and player views first.
               if(this.player.getCurrentSong() == removed) {
                  AppState.lyricEngine.reset();
                  AppState.playerCanvas.reset();
                  AppState.lyricEngine.setActive(false);
                  AppState.playerCanvas.setActive(true);
               }

               // Reference comparison matches because buildList stores these exact string
               // literals, and identical literals are the same interned object. A key taken from a
               // row value would not match here.
               if(this.currentKey == "rings*") {
                  this.player.removeRingtone(removed);
                  this.list.removeAt(this.list.getSelectedIndex());
               } else if(this.currentKey == "auditions*") {
                  this.player.removeAudition(removed);
                  this.list.removeAt(this.list.getSelectedIndex());
               } else {
                  this.player.removeSong(removed);
                  this.list.removeAt(this.list.getSelectedIndex());
                  // Singer and folder groups are derived from the song set, so their maps are
                  // rebuilt after a song is removed in those states.
                  if(this.state == 3) {
                     this.player.rebuildSingerMap();
                  } else if(this.state == 5) {
                     this.player.rebuildFolderMap();
                  }
               }

               // When only the back row is left, a singer or folder group is left and the level is
               // rebuilt. In other states refresh just reloads the same level.
               if(this.list.size() <= 1) {
                  if(this.state == 3) {
                     this.inArtistGroup = false;
                  } else if(this.state == 5) {
                     this.inFolderGroup = false;
                  }

                  this.refresh();
               }

               AppState.listDirty = true;
               AppState.dialogManager.enqueue(new ScrollText(AppState.playlistNames[15], removed.getName() + "\n" + AppState.playlistNames[19], AppState.playlistNames[17], null, Resources.dialogTypes[0]));
            }
         } else if(key == -6 && !AppState.popupMenu.isVisible()) {
            this.showHint(this.state);
            KuGouPlayer.screen.repaintAll();
            AppState.modalShown = true;
            AppState.popupMenu.setOpen(true);
         } else if(!AppState.popupMenu.isVisible()) {
            switch(this.state) {
            case 1:
               // Root rows map to states by position: 0 all songs, 1 ringtones, 2 singers, 3
               // playlists, 4 folders, 6 auditions. The row index is pushed first so returning
               // restores it.
               if(key == -5) {
                  this.pushState(this.list.getSelectedIndex());
                  switch(this.list.getSelectedIndex()) {
                  case 0:
                     this.setState(2);
                     break;
                  case 1:
                     this.setState(6);
                     break;
                  case 2:
                     this.setState(3);
                     break;
                  case 3:
                     this.setState(4);
                     break;
                  case 4:
                     this.setState(5);
                     break;
                  case 5:
                     this.popState();   // the online screen is left by its own keys: keep no index for it
                     KuGouPlayer.screen.setScreen(5);
                     break;
                  case 6:
                     this.setState(7);
                  }
               }
               break;
            case 2:
               // In every list state the back key and confirming the back row both return to the
               // root. setState must run first, because the rebuild selects row 1 and popState
               // then overrides that with the saved root row.
               if(key == -7) {
                  this.setState(1);
                  this.popState();
               } else if(key == -5) {
                  if(this.hasSelection()) {
                     this.playAt(this.currentKey, 0);
                  } else {
                     this.setState(1);
                     this.popState();
                  }
               }
               break;
            case 3:
            case 5:
               // The singer and folder states share this logic: outside a group, confirming a row
               // enters it by storing its value as the key; inside a group, the key plays the
               // chosen song with list type 1 for singers or 3 for folders.
               if(!this.inArtistGroup && !this.inFolderGroup) {
                  if(key == -5) {
                     if(this.hasSelection()) {
                        if(this.state == 3) {
                           this.inArtistGroup = true;
                        } else {
                           this.inFolderGroup = true;
                        }

                        this.currentKey = this.list.getSelectedItem().getValue();
                        this.pushState(this.list.getSelectedIndex());
                        this.refresh();
                     } else {
                        this.setState(1);
                        this.popState();
                     }
                  } else if(key == -7) {
                     this.setState(1);
                     this.popState();
                  }
               } else if(key == -7) {
                  if(this.state == 3) {
                     this.inArtistGroup = false;
                  } else {
                     this.inFolderGroup = false;
                  }

                  // Leaving a group rebuilds the group list first, then popState selects the group
                  // row that was opened.
                  this.refresh();
                  this.popState();
               } else if(key == -5) {
                  if(this.hasSelection()) {
                     this.playAt(this.currentKey, this.state == 3?1:3);
                  } else {
                     if(this.state == 3) {
                        this.inArtistGroup = false;
                     } else {
                        this.inFolderGroup = false;
                     }

                     this.refresh();
                     this.popState();
                  }
               }
               break;
            case 4:
               if(this.inPlaylistGroup) {
                  if(key == -7) {
                     this.inPlaylistGroup = false;
                     this.refresh();
                     this.popState();
                  } else if(key == -5) {
                     if(this.hasSelection()) {
                        this.playAt(this.currentKey, 2);
                     } else {
                        this.inPlaylistGroup = false;
                        this.refresh();
                        this.popState();
                     }
                  }
               } else if(key == -7) {
                  this.setState(1);
                  this.popState();
               } else if(this.list.getSelectedIndex() == this.list.size() - 1) {
                  // the last entry creates a new playlist
                  if(key == -5) {
                     Hashtable playlists;
                     // Creating a playlist is refused once the player holds 50; a dialog is queued
                     // instead of the form.
                     if((playlists = this.player.getPlaylists()).size() >= 50) {
                        AppState.dialogManager.enqueue(new ScrollText("Информация", "Плейлист", "Да", null, 26));
                     } else {
                        this.resetScroll();
                        KuGouPlayer.screen.showInputForm(AppState.playlistNames[1], (FileEntry)null);
                     }
                  }
               } else if(key == -5) {
                  if(this.hasSelection()) {
                     this.inPlaylistGroup = true;
                     this.currentKey = this.list.getSelectedItem().getValue();
                     // Debug trace of the opened playlist key.
                     System.out.println("??:" + this.currentKey);
                     this.pushState(this.list.getSelectedIndex());
                     this.refresh();
                  } else {
                     this.setState(1);
                     this.popState();
                  }
               }
               break;
            case 6:
               if(key == -7) {
                  this.setState(1);
                  this.popState();
               } else if(key == -5) {
                  if(this.hasSelection()) {
                     this.playAt(this.currentKey, 4);
                  } else {
                     this.setState(1);
                     this.popState();
                  }
               }
               break;
            case 7:
               if(key == -7) {
                  this.setState(1);
                  this.popState();
               } else if(key == -5) {
                  if(this.hasSelection()) {
                     this.playAt(this.currentKey, 5);
                  } else {
                     this.setState(1);
                     this.popState();
                  }
               }
            }
         } else if(key == -5 || key == -6) {
            PopupItem selectedNode = AppState.popupMenu.current();
            if(!AppState.popupMenu.openSubmenu() && selectedNode.isLeaf()) {
               AppState.popupMenu.confirm();
            }
         } else if(key == -4 && AppState.popupMenu.current().getChildCount() > 0) {
            AppState.popupMenu.openSubmenu();
         } else if(key == -3) {
            AppState.popupMenu.closeSubmenu();
         }

         // Clearing here makes each press act once, however many ticks pass before release.
         this.pendingCommand = 0;
      }

      // a key held longer than the hold delay starts auto-repeat
      if(this.heldKey != 0) {
         // Post-increment counts this tick too. The key becomes a repeating key on the tick after
         // holdTicks passes holdDelay.
         if(this.holdTicks++ > AppState.holdDelay) {
            this.releasedKey = this.heldKey;
            this.heldKey = 0;
         }
      } else if(this.prevHeldKey != 0) {
         this.prevHeldKey = 0;
      } else if(this.releasedKey != 0) {
         int repeatKey = this.releasedKey;
         // Only movement repeats inside the chooser and the folder picker; confirming keys never
         // repeat.
         if(AppState.exiting) {
            if(repeatKey == -1) {
               this.menu.moveUp();
            } else if(repeatKey == -2) {
               this.menu.moveDown();
            }
         } else if(AppState.buffering) {
            if(repeatKey == -1) {
               this.folderBrowser.selectPrevious();
            } else if(repeatKey == -2) {
               this.folderBrowser.selectNext();
            }
         } else if(repeatKey == -1) {
            if(AppState.popupMenu.isVisible()) {
               AppState.popupMenu.up();
            } else {
               if(this.state == 2 || this.state == 6 || this.state == 7 || this.state == 3 || this.state == 4 || this.state == 5) {
                  this.repeatActive = true;
                  this.repeatTicks = 0;
                  // The first repeat step of a hold shows the toast once; hintShown blocks it
                  // again until the key is released and the next tick clears the flag.
                  if(!this.hintShown) {
                     this.hintShown = true;
                     Toast.show(AppState.historyNames[12]);
                  }
               }

               this.list.selectPrevious();
            }
         } else if(repeatKey == -2) {
            if(AppState.popupMenu.isVisible()) {
               AppState.popupMenu.down();
            } else {
               if(this.state == 2 || this.state == 6 || this.state == 7 || this.state == 3 || this.state == 4 || this.state == 5) {
                  this.repeatActive = true;
                  this.repeatTicks = 0;
                  if(!this.hintShown) {
                     this.hintShown = true;
                     Toast.show(AppState.historyNames[12]);
                  }
               }

               this.list.selectNext();
            }
         } else if(repeatKey == '1') {
            if(!AppState.popupMenu.isVisible() && (this.state == 2 || this.state == 6 || this.state == 7 || this.state == 3 || this.state == 4 || this.state == 5)) {
               int halfPage = this.list.getPageSize() >> 1;
               int selected;
               if((selected = this.list.getSelectedIndex()) > halfPage) {
                  if(selected >= this.list.size() - halfPage) {
                     selected = this.list.size() - halfPage - 1;
                  }

                  this.list.select(Math.max(halfPage, selected - this.list.getPageSize()));
                  this.repeatActive = true;
                  this.repeatTicks = 0;
               } else {
                  this.list.select(0);
                  this.repeatActive = true;
                  this.repeatTicks = 0;
               }
            }
         } else if(repeatKey == '3' && !AppState.popupMenu.isVisible() && (this.state == 2 || this.state == 6 || this.state == 7 || this.state == 3 || this.state == 4 || this.state == 5)) {
            int halfPage = this.list.getPageSize() >> 1;
            int selected;
            if((selected = this.list.getSelectedIndex()) < this.list.size() - halfPage - 1) {
               if(selected < halfPage) {
                  selected = halfPage;
               }

               this.list.select(Math.min(this.list.size() - halfPage - 1, selected + this.list.getPageSize()));
               this.repeatActive = true;
               this.repeatTicks = 0;
            } else {
               this.list.select(this.list.size() - 1);
               this.repeatActive = true;
               this.repeatTicks = 0;
            }
         }
      }

      // The slide runs to its end inside this tick, repainting and servicing repaints on each
      // frame. Each frame moves by width / slideSteps: with a width of 240 and 8 steps that is 30
      // pixels, so 8 frames reach 240. The offset is then clamped to exactly plus or minus the
      // width.
      if(this.scrolling) {
         do {
            int distance = Resources.listArea.getWidth();
            if(this.scrollForward) {
               this.scrollOffset += distance / AppState.slideSteps;
               if(this.scrollOffset >= distance) {
                  AppState.listDirty = true;
                  this.scrolling = false;
                  this.scrollOffset = distance;
               }
            } else {
               this.scrollOffset -= distance / AppState.slideSteps;
               if(this.scrollOffset <= -distance) {
                  AppState.listDirty = true;
                  this.scrolling = false;
                  this.scrollOffset = -distance;
               }
            }

            AppState.orderPending = true;
            ((Canvas)KuGouPlayer.screen).repaint();
            ((Canvas)KuGouPlayer.screen).serviceRepaints();
         } while(this.scrolling);
      }

      // The snapshot is dropped even when no slide ran, so it never outlives one tick.
      if(this.snapshotList != null) {
         this.snapshotList.clear();
         this.snapshotList = null;
      }

      // Quick presses reset repeatTicks; after more than four ticks without one, the count is
      // dropped.
      if(this.repeatActive) {
         ++this.repeatTicks;
         if(this.repeatTicks > 4) {
            this.repeatActive = false;
            this.repeatCount = 0;
            this.repeatTicks = 0;
         }
      }

      // Six single steps, each within four ticks of the last, show the same toast as a held key,
      // then the count starts over.
      if(this.repeatCount >= 6) {
         Toast.show(AppState.historyNames[12]);
         this.repeatActive = true;
         this.repeatCount = 0;
         this.repeatTicks = 0;
      }

   }

   /**
    * Starts or toggles playback for the selected row. If the player already works through this key
    * and list type, a song equal to the current one toggles pause and any other plays by index.
    * Otherwise the same song toggles only if playback has started; else the player switches to
    * this list and plays the row minus one.
    */
   private void playAt(String key, int listType) {
      FileEntry current = this.player.getCurrentSong();
      if(matchesPending(key, listType)) {
         if(current != null && current.equals(this.songAt(this.list.getSelectedIndex() - 1))) {
            this.player.togglePlayPause();
            return;
         }

         this.player.playAt(this.list.getSelectedIndex() - 1);
         return;
      } else if(current != null && current.equals(this.songAt(this.list.getSelectedIndex() - 1)) && this.player.isStarted()) {
         this.player.togglePlayPause();
         return;
      }

      this.player.selectList(key, listType);
      this.player.playAt(this.list.getSelectedIndex() - 1);
   }

   /**
    * Only records the key. The action runs in the next tick, and hold timing restarts from zero.
    */
   protected final void handleKey(int key) {
      this.pendingCommand = key;
      this.heldKey = key;
      this.holdTicks = 0;
      this.releasedKey = 0;
   }

   protected final void handleKeyRelease() {
      // A release before the hold delay marks a short press, which suppresses one repeat tick in
      // tick.
      if(this.holdTicks < AppState.holdDelay) {
         this.prevHeldKey = this.heldKey;
      }

      this.prevReleasedKey = this.releasedKey;
      this.releasedKey = 0;
      this.holdTicks = 0;
      this.heldKey = 0;
   }

   /**
    * A request for the current state is ignored. Otherwise the list is rebuilt while `state` still
    * holds the old value, which buildList needs to choose the slide direction; the new value is
    * stored afterwards.
    */
   private void setState(int newState) {
      if(newState != this.state) {
         this.buildList(newState);
         AppState.popupMenu.setCallback(this);
         this.showHint(newState);
         this.state = newState;
         AppState.orderPending = true;
      }

   }

   /**
    * Rebuilds the current level with the state unchanged. For group states the flags decide
    * whether the group list or one group's songs is loaded, and the slide direction follows them.
    */
   public final void refresh() {
      this.buildList(this.state);
   }

   /**
    * Works in two passes. The first picks the slide direction from the old `state` and the target:
    * going down from the root or into a group slides with false, and going back slides with true.
    * The second fills the rows for the target and, when the player is working through this list,
    * selects the current song.
    */
   private void buildList(int targetState) {
      int count;
      int index;
      int listType;
      switch(targetState) {
      case 1:
         // Root entry from nothing or from the root itself needs no slide.
         if(this.state == 0 || this.state == 1) {
            break;
         }

         this.startTransition(true);
         break;
      case 2:
         if(this.state == 2) {
            break;
         }

         if(this.state == 1) {
            this.startTransition(false);
         } else {
            this.startTransition(true);
         }
         break;
      case 3:
         // Re-entering the same group state means the group flag just changed: a set flag means a
         // group was entered (false), a cleared one means a group was left (true).
         if(this.state == 3) {
            if(this.inArtistGroup) {
               this.startTransition(false);
            } else {
               this.startTransition(true);
            }
         } else if(this.state == 1) {
            this.startTransition(false);
         } else {
            this.startTransition(true);
         }
         break;
      case 4:
         if(this.state == 4) {
            if(this.inPlaylistGroup) {
               this.startTransition(false);
            } else {
               this.startTransition(true);
            }
         } else if(this.state == 1) {
            this.startTransition(false);
         } else {
            this.startTransition(true);
         }
         break;
      case 5:
         if(this.state == 5) {
            if(this.inFolderGroup) {
               this.startTransition(false);
            } else {
               this.startTransition(true);
            }
         } else if(this.state == 1) {
            this.startTransition(false);
         } else {
            this.startTransition(true);
         }
         break;
      case 6:
         if(this.state == 6) {
            break;
         }

         if(this.state == 1) {
            this.startTransition(false);
         } else {
            this.startTransition(true);
         }
         break;
      case 7:
         if(this.state == 7) {
            break;
         }

         if(this.state == 1) {
            this.startTransition(false);
         } else {
            this.startTransition(true);
         }
      }

      // The list is marked not ready while it refills; fillList marks it ready again. The root and
      // group-list paths do not set it back here.
      this.list.setReady(false);
      Vector entries = null;
      listType = 0;
      Hashtable groups;
      switch(targetState) {
      case 1:
         // The root always closes any open group, so later entries into states 3 to 5 start at
         // their group lists.
         this.inArtistGroup = false;
         this.inPlaylistGroup = false;
         this.inFolderGroup = false;
         this.list.clear();

         for(index = 0; index < menuLabels.length; ++index) {
            StringBuffer subtitle = new StringBuffer();
            switch(index) {
            case 0:
               subtitle.append(AppState.playlistNames[4]);
               subtitle.append(AppState.songCount);
               subtitle.append(AppState.playlistNames[5]);
               break;
            case 1:
               subtitle.append(AppState.playlistNames[4]);
               subtitle.append(AppState.ringtoneCount);
               subtitle.append(AppState.playlistNames[5]);
               break;
            case 2:
               // Number of singer groups, from the rebuilt map; a null map counts as 0.
               count = this.player.rebuildSingerMap() == null?0:this.player.rebuildSingerMap().size();
               subtitle.append(AppState.playlistNames[4]);
               subtitle.append(count);
               subtitle.append(AppState.playlistNames[6]);
               break;
            case 3:
               subtitle.append(AppState.playlistNames[4]);
               subtitle.append(AppState.maxRows);
               subtitle.append(AppState.playlistNames[7]);
               break;
            case 4:
               subtitle.append(AppState.playlistNames[8]);
               break;
            case 5:
               subtitle.append(AppState.playlistNames[9]);
               break;
            case 6:
               count = this.player.getAuditions() == null?0:this.player.getAuditions().size();
               subtitle.append(AppState.playlistNames[4]);
               subtitle.append(count);
               subtitle.append(AppState.playlistNames[5]);
               break;
            default:
               break;
            }

            this.list.addItem(new ListItem(menuLabels[index], subtitle.toString(), null, null, null, null, null, null));
         }
         break;
      case 2:
         listType = 0;
         this.currentKey = "allmusic*";
         entries = this.player.getSongs();
         fillList(entries, this.list);
         this.addBackItem();
         break;
      case 3:
         listType = 1;
         groups = this.player.rebuildSingerMap();
         if(!this.inArtistGroup) {
            this.list.clear();
            entries = ByteUtil.sortedKeys(groups);
            // count works as a flag: it is set to 1 when the active account's group is met. That
            // group is held back so it can be added as the last row.
            count = 0;
            int accountCount = 0;
            index = entries.size();

            for(int i = 0; i < index; ++i) {
               String groupKey = (String)entries.elementAt(i);
               int groupSize = ((Vector)groups.get(groupKey)).size();
               // the account's own group is listed last
               if(groupKey.equals(AppState.activeAccount)) {
                  count = 1;
                  accountCount = groupSize;
               } else {
                  this.list.addItem(new ListItem(groupKey, AppState.playlistNames[4] + ":" + groupSize + AppState.playlistNames[5], null, null, null, null, null, null));
               }
            }

            if(count != 0) {
               this.list.addItem(new ListItem(AppState.activeAccount, AppState.playlistNames[4] + ":" + accountCount + AppState.playlistNames[5], null, null, null, null, null, null));
            }
         } else {
            System.out.println(this.currentKey);
            entries = (Vector)groups.get(this.currentKey);
            fillList(entries, this.list);
         }

         this.addBackItem();
         // Outside a group, `entries` is the key vector built for the rows and is emptied once
         // they are made. Inside a group it is the player's song vector, which must not be
         // emptied.
         if(!this.inArtistGroup) {
            entries.removeAllElements();
         }
         break;
      case 4:
         listType = 2;
         groups = this.player.getPlaylists();
         if(!this.inPlaylistGroup) {
            this.list.clear();
            Vector names = this.player.getPlaylistNames();
            count = 0;
            if(names != null) {
               count = names.size();
            }

            // Playlist names are listed in reverse of the order getPlaylistNames returns. Each row
            // keeps the full key as its value and shows its file title.
            for(index = count - 1; index >= 0; --index) {
               String playlistKey = (String)names.elementAt(index);
               int playlistSize = ((Vector)groups.get(playlistKey)).size();
               this.list.addItem(new ListItem(ByteUtil.getFileTitle(playlistKey), AppState.playlistNames[4] + ":" + playlistSize + AppState.playlistNames[5], playlistKey, null, null, null, null, null));
            }

            // The final row, titled playlistNames[0], is the create entry; tick and showHint
            // identify it by position and title.
            this.list.addItem(new ListItem(AppState.playlistNames[0], null, null, null, null, null, null, null));
         } else {
            entries = (Vector)groups.get(this.currentKey);
            fillList(entries, this.list);
         }

         this.addBackItem();
         break;
      case 5:
         listType = 3;
         groups = this.player.rebuildFolderMap();
         if(!this.inFolderGroup) {
            this.list.clear();
            entries = ByteUtil.sortedKeys(groups);
            count = entries.size();

            for(index = 0; index < count; ++index) {
               String groupKey = (String)entries.elementAt(index);
               int groupSize = ((Vector)groups.get(groupKey)).size();
               this.list.addItem(new ListItem(groupKey, AppState.playlistNames[4] + ":" + groupSize + AppState.playlistNames[5], null, null, null, null, null, null));
            }
         } else {
            entries = (Vector)groups.get(this.currentKey);
            fillList(entries, this.list);
         }

         this.addBackItem();
         if(!this.inFolderGroup) {
            entries.removeAllElements();
         }
         break;
      case 6:
         listType = 4;
         this.currentKey = "rings*";
         entries = this.player.getRingtones();
         fillList(entries, this.list);
         this.addBackItem();
         break;
      case 7:
         listType = 5;
         this.currentKey = "auditions*";
         entries = this.player.getAuditions();
         fillList(entries, this.list);
         this.addBackItem();
      }

      // The selection is at least row 1 so the back row is never chosen. For example, player index
      // 0 selects row 1 and index 4 selects row 5.
      if(targetState != 1 && matchesPending(this.currentKey, listType)) {
         this.list.select(Math.max(1, this.player.getCurrentIndex() + 1));
      }

      // Suggests a collection after a rebuild, which may leave the old rows unreferenced.
      System.gc();
   }

   /**
    * Rebuilds `target` with one row per FileEntry: the name as title, formatted duration plus
    * upper-case extension as subtitle, and the path as value. A null vector leaves the list empty
    * and still marks it ready.
    */
   private static void fillList(Vector songs, ListModel target) {
      target.clear();
      if(songs != null) {
         int count = songs.size();
         System.out.println("listNums:" + count);

         for(int i = 0; i < count; ++i) {
            FileEntry song = (FileEntry)songs.elementAt(i);
            String name = song.getName();
            String path = song.getPath();
            String extension = song.getExtension().toUpperCase();
            StringBuffer subtitle = new StringBuffer();
            subtitle.append(ByteUtil.formatTime(song.getDuration(), 1));
            subtitle.append(' ');
            subtitle.append(extension);
            target.addItem(new ListItem(name, subtitle.toString(), path, null, null, null, null, null));
         }
      } else {
         System.out.println("v==null");
      }

      target.setReady(true);
   }

   /**
    * Every command first stops key repeat. "backto root" does nothing here, "toggle mark" goes to
    * MenuActions, and "into" dispatches on the node id; ids with no case here go to
    * MenuActions.execute.
    */
   public final void handleCallback(String command, PopupItem node) {
      this.resetScroll();
      if(!command.equals("backto root")) {
         if(command.equals("toggle mark")) {
            MenuActions.toggleMark(node);
            return;
         }

         if(command.equals("into")) {
            int id;
            switch(id = node.getId()) {
            case 7: {
               FileEntry song;
               // Song details are read before the lyric view opens. The playing song uses the
               // player's live duration, and any other song uses its stored one.
               LyricsScreen.readInfo(song = this.songAt(this.list.getSelectedIndex() - 1));
               if(this.player.getCurrentSong() == song) {
                  AppState.lyricEngine.show(song, this.player.getDuration(), AppState.maxItems, 1);
               } else {
                  AppState.lyricEngine.show(song, song.getDuration(), AppState.maxItems, 2);
               }

               AppState.popupMenu.setOpen(false);
               return;
            }
            // Rescan: playback is released and both views reset, the screen returns to the root,
            // and a worker thread rescans.
            case 11:
               AppState.popupMenu.setOpen(false);
               this.player.releasePlayer();
               AppState.lyricEngine.reset();
               AppState.playerCanvas.reset();
               AppState.lyricEngine.setActive(false);
               AppState.playerCanvas.setActive(true);
               AppState.errorCode = 1;
               this.setState(1);
               (new Thread(new RescanTask(this))).start();
               return;
            case 15:
               this.resetScroll();
               AppState.popupMenu.setOpen(false);
               KuGouPlayer.screen.showTextEdit(AppState.playlistNames[11], this.list.getSelectedItem().getValue());
               return;
            // Deletes the selected playlist on a worker thread; the row value holds the playlist
            // key.
            case 16: {
               AppState.popupMenu.setOpen(false);
               String folder = this.list.getSelectedItem().getValue();
               AppState.errorCode = 4;
               (new Thread(new DeletePlaylistTask(this, folder))).start();
               return;
            }
            case 22: {
               AppState.popupMenu.setOpen(false);
               FileEntry song = this.songAt(this.list.getSelectedIndex() - 1);
               FileEntry copy;
               (copy = new FileEntry(song.getPath())).setDuration(song.getDuration());
               this.resumePlayback = false;
               // The song is paused only if it is the player's current song and AppState.pressKey
               // is not 1.
               if(this.player.getCurrentSong() != null && copy.equals(this.player.getCurrentSong()) && AppState.pressKey != 1) {
                  this.resumePlayback = this.player.isStarted();
                  this.player.pause();
               }

               LyricsScreen.readTags(copy, true, false, true, false);
               song.tagsEdited = true;
               song.editedTitle = copy.getTitle();
               song.editedSinger = copy.getSinger();
               this.editor = new SongInfoForm("- Редактор -", new SaveResultListener(this, copy, song));
               this.editor.fillForm(copy);
               this.editor.show(KuGouPlayer.display);
               return;
            }
            // Opens the folder picker. tick then sends keys to it until it is confirmed or left.
            case 28:
               AppState.popupMenu.setOpen(false);
               AppState.buffering = true;
               AppState.orderPending = true;
               this.folderBrowser = new FolderBrowser(AppState.playlistNames[3]);
               Toast.show(AppState.historyNames[13]);
               AppState.popupOffset = Resources.popupFrame.getHeight() - 20;
               AppState.popupState = 1;
               return;
            // Builds the playlist chooser in the same reverse order as the playlist rows, with a
            // final row whose value is null. tick reads that last row as a request to create a new
            // playlist.
            case 33: {
               AppState.popupMenu.setOpen(false);
               this.menu = new Menu(AppState.playlistNames[13], 3);
               Vector names = this.player.getPlaylistNames();
               int count = 0;
               if(names != null) {
                  count = names.size();
               }

               for(int i = count - 1; i >= 0; --i) {
                  String playlistKey = (String)names.elementAt(i);
                  this.menu.addItem(ByteUtil.getFileTitle(playlistKey), playlistKey, null);
               }

               this.menu.addItem(AppState.playlistNames[14], null, null);
               this.menu.setVisible(true);
               AppState.exiting = true;
               AppState.orderPending = true;
               return;
            }
            case 34:
               this.resetScroll();
               AppState.popupMenu.setOpen(false);
               KuGouPlayer.screen.showInputForm(AppState.playlistNames[1], (FileEntry)null);
               return;
            // The refresh runs right after the worker starts, so the rows show the sorted order.
            case 38:
               AppState.popupMenu.setOpen(false);
               this.player.sortByCategory();
               AppState.errorCode = 3;
               (new Thread(new ResetTask(this))).start();
               System.out.println("3");
               this.refresh();
               System.out.println("4");
               return;
            case 39:
               AppState.popupMenu.setOpen(false);
               this.player.sortByTitle();
               AppState.errorCode = 3;
               (new Thread(new ClearTask(this))).start();
               this.refresh();
               return;
            case 40: {
               // When AppState.showHelp is false, a dialog from the table is queued instead of the
               // rename form.
               if(!AppState.showHelp) {
                  AppState.dialogManager.enqueueFromTable(6);
                  return;
               }

               FileEntry song = this.songAt(this.list.getSelectedIndex() - 1);
               this.resetScroll();
               KuGouPlayer.screen.showRenameForm(AppState.playlistNames[10], song);
               return;
            }
            case 45:
               AppState.popupMenu.setOpen(false);
               AppState.buffering = true;
               AppState.orderPending = true;
               this.folderBrowser = new FolderBrowser(AppState.playlistNames[20]);
               Toast.show(AppState.historyNames[13]);
               AppState.popupOffset = Resources.popupFrame.getHeight() - 20;
               AppState.popupState = 1;
               return;
            case 47: {
               AppState.popupMenu.setOpen(false);
               String title = this.list.getSelectedItem().getTitle();
               // Position in the playlist is the list row minus one, the same rule songAt uses.
               this.player.removeFromPlaylist((FileEntry)this.player.getPlaylistSongs(this.currentKey).elementAt(this.list.getSelectedIndex() - 1), this.currentKey);
               this.list.removeAt(this.list.getSelectedIndex());
               AppState.dialogManager.enqueue(new ScrollText(AppState.playlistNames[15], title + "\n" + AppState.playlistNames[16] + ByteUtil.getFileTitle(this.currentKey), AppState.playlistNames[17], null, Resources.dialogTypes[0]));
               return;
            }
            // Same removal path as the delete key in tick, reached from the popup here.
            case 48: {
               FileEntry removed = this.songAt(this.list.getSelectedIndex() - 1);
               AppState.popupMenu.setOpen(false);
               if(this.player.getCurrentSong() == removed) {
                  AppState.lyricEngine.reset();
                  AppState.playerCanvas.reset();
                  AppState.lyricEngine.setActive(false);
                  AppState.playerCanvas.setActive(true);
               }

               if(this.currentKey == "rings*") {
                  this.player.removeRingtone(removed);
                  this.list.removeAt(this.list.getSelectedIndex());
               } else if(this.currentKey == "auditions*") {
                  this.player.removeAudition(removed);
                  this.list.removeAt(this.list.getSelectedIndex());
               } else {
                  this.player.removeSong(removed);
                  this.list.removeAt(this.list.getSelectedIndex());
                  if(this.state == 3) {
                     this.player.rebuildSingerMap();
                  } else if(this.state == 5) {
                     this.player.rebuildFolderMap();
                  }
               }

               if(this.list.size() <= 1) {
                  if(this.state == 3) {
                     this.inArtistGroup = false;
                  } else if(this.state == 5) {
                     this.inFolderGroup = false;
                  }

                  this.refresh();
               }

               AppState.listDirty = true;
               AppState.dialogManager.enqueue(new ScrollText(AppState.playlistNames[15], removed.getName() + "\n" + AppState.playlistNames[19], AppState.playlistNames[17], null, Resources.dialogTypes[0]));
               return;
            }
            case 55:
               AppState.popupMenu.setOpen(false);
               AppState.orderForm.setTrack(this.songAt(this.list.getSelectedIndex() - 1), this.player);
               return;
            // Moves an audition into the download queue. It is removed from the auditions and
            // queued to AppState.defaultRoot plus AppState.songsDir under a name from
            // FileUtil.uniqueName with the original extension.
            case 93: {
               AppState.popupMenu.setOpen(false);
               FileEntry song = this.songAt(this.list.getSelectedIndex() - 1);
               this.player.removeAudition(song);
               new FileUtil();
               String name = song.getName();
               String extension = song.getExtension();
               String folder = AppState.songsDir;
               String target = AppState.defaultRoot + folder + FileUtil.uniqueName(AppState.defaultRoot + folder, name, extension) + "." + extension;
               DownloadItem job;
               (job = new DownloadItem(song.getPath(), target, true)).setInfo(song.getTitle(), song.getSinger(), "0", song.getFileSize());
               ByteUtil.addDownload(AppState.downloadForm, job);
               this.refresh();
               return;
            }
            default:
               MenuActions.execute(id, this.player);
            }
         }

      }
   }

   /**
    * Maps a song index (list row minus one) to the FileEntry in the vector the current state
    * shows. The root state returns null.
    */
   private FileEntry songAt(int index) {
      FileEntry song = null;
      switch(this.state) {
      case 2:
         song = (FileEntry)this.player.getSongs().elementAt(index);
         break;
      case 3:
         song = (FileEntry)this.player.getSingerSongs(this.currentKey).elementAt(index);
         break;
      case 4:
         song = (FileEntry)this.player.getPlaylistSongs(this.currentKey).elementAt(index);
         break;
      case 5:
         song = (FileEntry)this.player.getFolderSongs(this.currentKey).elementAt(index);
         break;
      case 6:
         song = (FileEntry)this.player.getRingtones().elementAt(index);
         break;
      case 7:
         song = (FileEntry)this.player.getAuditions().elementAt(index);
      }

      return song;
   }

   /**
    * True when a row is selected that is not the back entry, compared by its title
    * playlistNames[18]. An empty list gives false.
    */
   private boolean hasSelection() {
      return this.list.size() > 0 && !this.list.getSelectedItem().getTitle().equals(AppState.playlistNames[18])?true:false;
   }

   /**
    * Puts the back entry at row 0, which moves every other row down by one, and selects row 1.
    * buildList may then move the selection to the current song.
    */
   private void addBackItem() {
      ImageLoader icon = new ImageLoader(Resources.backIcon);
      this.list.insertItem(new ListItem(AppState.playlistNames[18], null, null, null, null, null, icon, null), 0);
      this.list.select(1);
   }

   /**
    * Saves the selected row before going deeper. Past three levels further indexes are dropped, so
    * the matching pops restore older rows.
    */
   private void pushState(int index) {
      if(this.stackDepth < 3) {
         this.stateStack[this.stackDepth++] = index;
      }

   }

   /**
    * Restores the last saved row and clears its slot. An empty stack leaves the selection as it
    * is.
    */
   private void popState() {
      if(this.stackDepth > 0) {
         this.list.select(this.stateStack[--this.stackDepth]);
         this.stateStack[this.stackDepth] = 0;
      } else {
         this.stackDepth = 0;
      }

   }

   /**
    * True when AppState.lastUrl equals this key and AppState.sampleRate equals this list type;
    * playAt and the row selection use it to tell whether the player already works through the
    * shown list.
    */
   private static boolean matchesPending(String key, int listType) {
      return AppState.lastUrl.equals(key) && AppState.sampleRate == listType;
   }

   /**
    * Starts a slide that tick plays to its end. A copy of the current rows is kept for the
    * outgoing side unless AppState.pressKey is 2, in which case only the new list moves.
    */
   private void startTransition(boolean forward) {
      AppState.listDirty = true;
      if(AppState.pressKey != 2) {
         ListModel current = this.list;
         this.snapshotList = new ListModel(current);
      }

      this.scrollOffset = 0;
      this.scrolling = true;
      this.scrollForward = forward;
   }

   public final int getMode() {
      return this.state;
   }

   public final ListModel getList() {
      return this.list;
   }

   /**
    * Static package-level accessors that take the controller as an argument and return its private
    * parts.
    */
   static PlaylistManager getHost(PlaylistController c) {
      return c.player;
   }

   static ListModel getListOf(PlaylistController c) {
      return c.list;
   }

   static FolderBrowser getFolderBrowser(PlaylistController c) {
      return c.folderBrowser;
   }

   // back at the root list after a scan: state set, index stack emptied
   static void resetStack(PlaylistController c, int state) {
      c.state = state;
      c.stackDepth = 0;
   }

   /**
    * Clears every key, hold and quick-press counter. The name notwithstanding, it does not touch
    * the slide fields.
    */
   private void resetScroll() {
      this.holdTicks = 0;
      this.releasedKey = 0;
      this.prevHeldKey = 0;
      this.pendingCommand = 0;
      this.heldKey = 0;
      this.repeatActive = false;
      this.repeatCount = 0;
      this.repeatTicks = 0;
   }
}
