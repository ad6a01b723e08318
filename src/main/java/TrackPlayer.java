import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The song's MMAPI player as PlaylistManager uses it: made from the card's file URL (AppState.canSeek)
 * or from the file's stream when the phone can't open the URL, and only when it is first realized or
 * started (a streamed buffer file has grown by then). It keeps its own state, time and duration for
 * phones whose player reports none (state always CLOSED, duration 0) and closes itself on stop(): there
 * a pause closes the phone's player and start() makes it anew at the kept time.
 */
final class TrackPlayer implements Player, PlayerListener {

    private final String path;
    private final String type;
    private final long length;        // µs, from the song's header; used when the phone tells none
    private Player inner;
    private Player closing;           // a started phone's player that closes itself, until it reports so
    private boolean played;           // inner was started
    private boolean untracked;        // the phone's player reports no state
    private int state = Player.UNREALIZED;
    private long time;                // µs, media time while the phone's player is closed
    private long lastTime;
    private final Vector listeners = new Vector();

    TrackPlayer(String path, String type, long length) {
        this.path = path;
        this.type = type;
        this.length = length;
    }

    private Player open() throws IOException, MediaException {
        // There is one phone player at a time. shut(), or the end of media when untracked, clears
        // it, so the next call makes a fresh one.
        if (inner != null) return inner;
        Player p = null;
        // The URL is tried first; any failure falls back to the stream.
        if (AppState.canSeek) {
            try {
                p = Manager.createPlayer("file:///" + path);
            } catch (Exception e) {
            }
        }
        if (p == null) {
            InputStream in = FileUtil.openInput(path, null);
            if (in == null) throw new IOException(path);
            try {
                p = Manager.createPlayer(in, type);
            } finally {
                if (p == null) in.close();   // no player took the stream
            }
        }
        if (p == null) throw new MediaException(type);
        // A phone player that reports CLOSED as soon as it is made is taken to report no state at
        // all.
        untracked = p.getState() == Player.CLOSED;
        played = false;
        p.addPlayerListener(this);
        // A remade untracked player resumes at the kept time.
        if (untracked && time > 0) p.setMediaTime(time);
        return inner = p;
    }

    public final void realize() throws MediaException {
        // Once closed, this player cannot be used again.
        if (state == Player.CLOSED) throw new IllegalStateException();
        try {
            open().realize();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        // State never moves backwards here, so realizing a prefetched or started player leaves its
        // state.
        if (state < Player.REALIZED) state = Player.REALIZED;
    }

    public final void prefetch() throws MediaException {
        realize();
        inner.prefetch();
        if (state < Player.PREFETCHED) state = Player.PREFETCHED;
    }

    public final void start() throws MediaException {
        if (state == Player.STARTED) return;
        prefetch();
        inner.start();
        played = true;
        state = Player.STARTED;
        // Listeners get STARTED from here, with the kept time in µs, because the untracked phone
        // player's own state is not relied on.
        if (untracked) send("started", new Long(time));
    }

    public final void stop() throws MediaException {
        if (state != Player.STARTED) return;
        // The time is read before the state changes, while getMediaTime still asks the started
        // phone player.
        time = getMediaTime();
        state = Player.PREFETCHED;
        if (untracked) {
            shut();
            send("stopped", new Long(time));
        } else {
            inner.stop();
        }
    }

    // closes the phone's player once, without passing on its events: a started one closes itself on the sound
    // system's thread when it stops and then reports the end of the song, which is waited for (the phone's list of
    // players is not safe from two threads); one that never played, or never reports, is closed here
    private synchronized void shut() {
        Player p = inner;
        inner = null;
        if (p == null) return;
        if (played) {
            closing = p;
            try {
                p.stop();
                // Waits up to one second for playerUpdate to report the self-close.
                if (closing == p) wait(1000);
            } catch (Exception e) {
            }
            // If the self-close was seen, p is not closed again. After a timeout or failure, p is
            // closed here.
            if (closing != p) return;
            closing = null;
        }
        p.close();
    }

    public final void deallocate() {
        if (state == Player.STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (inner != null) inner.deallocate();
        // STARTED or PREFETCHED drops to REALIZED; lower states stay.
        if (state > Player.REALIZED) state = Player.REALIZED;
    }

    public final void close() {
        if (state == Player.CLOSED) return;
        if (untracked) shut();
        else if (inner != null) inner.close();
        state = Player.CLOSED;
        // CLOSED is sent from here only when no phone player's own CLOSED event will be passed on
        // through playerUpdate.
        if (untracked || inner == null) send("closed", null);
    }

    public final long setMediaTime(long t) throws MediaException {
        if (state == Player.UNREALIZED || state == Player.CLOSED) throw new IllegalStateException();
        // Negative times are clamped to 0.
        if (t < 0) t = 0;
        if (inner != null) {
            long set = inner.setMediaTime(t);
            // An untracked player's answer is ignored and the asked time is kept, since open()
            // applies it again to a remade player.
            if (!untracked) t = set;
        }
        time = lastTime = t;
        return t;
    }

    public final long getMediaTime() {
        if (inner != null && (state == Player.STARTED || !untracked)) {
            long t = inner.getMediaTime();
            // A negative answer such as TIME_UNKNOWN is returned but not kept in lastTime.
            if (t >= 0) lastTime = t;
            return t;
        }
        return time;
    }

    public final long getDuration() {
        long d = inner == null ? 0 : inner.getDuration();
        // The phone's duration is used if positive, then the header length, else TIME_UNKNOWN.
        return d > 0 ? d : (length > 0 ? length : Player.TIME_UNKNOWN);
    }

    public final int getState() {
        return state;
    }

    public final String getContentType() {
        return type;
    }

    public final void setLoopCount(int count) {
        if (inner != null) inner.setLoopCount(count);
    }

    public final Control getControl(String name) {
        return inner == null ? null : inner.getControl(name);
    }

    public final Control[] getControls() {
        Control[] c = inner == null ? null : inner.getControls();
        return c == null ? new Control[0] : c;
    }

    public final void addPlayerListener(PlayerListener l) {
        // null and duplicate listeners are ignored.
        if (l != null && !listeners.contains(l)) listeners.addElement(l);
    }

    public final void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    private void send(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
    }

    /** Events of the phone's player, passed on as this player's. */
    public final synchronized void playerUpdate(Player p, String event, Object data) {
        if (p == closing) {   // it has closed itself
            closing = null;
            notifyAll();
        }
        if (p != inner) return;   // events of a phone's player that this one has let go are not passed on
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            state = Player.PREFETCHED;
            if (untracked) {
                // the phone closed its player; a streamed buffer that has grown goes on from here later
                inner = null;
                // Within two seconds of the known length counts as the end. With length 180 s,
                // lastTime 178.5 s restarts at 0, while 120 s resumes at 120 s.
                time = length > 0 && lastTime >= length - 2000000L ? 0 : lastTime;
            }
        } else if (PlayerListener.STOPPED.equals(event) && state == Player.STARTED) {
            state = Player.PREFETCHED;
        } else if (PlayerListener.STARTED.equals(event)) {
            state = Player.STARTED;
        } else if (PlayerListener.CLOSED.equals(event)) {
            state = Player.CLOSED;
        }
        send(event, data);
    }
}
