// Stand-in for ijkplayer's native IjkMediaPlayer. It does not decode or show anything: it keeps its
// data source and walks the player states (idle, initialized, preparing, prepared, started, paused,
// completed, end) on the main looper, with a fixed 60 s duration and a clock that runs while started.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final long DURATION = 60000;
    private static final int IDLE = 0, INITIALIZED = 1, PREPARING = 2, PREPARED = 3, STARTED = 4,
            PAUSED = 5, COMPLETED = 6, END = 7;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = IDLE;
    private String dataSource;
    private long position;   // ms played up to startedAt (or up to now when not started)
    private long startedAt;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;

    private final Runnable prepared = new Runnable() {
        @Override
        public void run() {
            state = PREPARED;
            if (onPrepared != null) onPrepared.onPrepared(IjkMediaPlayer.this);
        }
    };

    private final Runnable completed = new Runnable() {
        @Override
        public void run() {
            position = DURATION;
            state = COMPLETED;
            if (onCompletion != null) onCompletion.onCompletion(IjkMediaPlayer.this);
        }
    };

    // The native library has nothing to load here.
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * Empty here, unlike ijkplayer, where this native call starts profiling of the named native
     * library.
     */
    public static void native_profileBegin(String libName) {
    }

    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // nothing is rendered
    }

    @Override
    public void setDataSource(String path) {
        if (state != IDLE) throw new IllegalStateException("setDataSource in state " + state);
        dataSource = path;
        state = INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        if (state != INITIALIZED) throw new IllegalStateException("prepareAsync in state " + state);
        state = PREPARING;
        // The prepared callback is simply posted to the main looper, so onPrepared runs on that
        // looper's next turn without any source being opened or read. In ijkplayer it comes only
        // once the native player has opened the stream.
        handler.post(prepared);
    }

    @Override
    public void start() {
        if (state == COMPLETED) position = 0;
        if (state == PREPARED || state == PAUSED || state == COMPLETED) {
            state = STARTED;
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(completed, DURATION - position);
        }
    }

    @Override
    public void pause() {
        if (state == STARTED) {
            position = getCurrentPosition();
            state = PAUSED;
            handler.removeCallbacks(completed);
        }
    }

    @Override
    public boolean isPlaying() {
        return state == STARTED;
    }

    @Override
    public void seekTo(long msec) {
        if (state < PREPARED || state == END) return;
        boolean playing = state == STARTED;
        pause();
        position = Math.max(0, Math.min(msec, DURATION));
        if (state == COMPLETED) state = PAUSED;
        if (playing) start();
    }

    @Override
    public long getCurrentPosition() {
        if (state == STARTED) {
            return Math.min(DURATION, position + SystemClock.uptimeMillis() - startedAt);
        }
        return position;
    }

    @Override
    public long getDuration() {
        return state >= PREPARED && state != END ? DURATION : 0;
    }

    @Override
    public void reset() {
        if (state == END) return;
        handler.removeCallbacks(prepared);
        handler.removeCallbacks(completed);
        state = IDLE;
        dataSource = null;
        position = 0;
    }

    @Override
    public void release() {
        reset();
        state = END;
        onPrepared = null;
        onCompletion = null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }
}
