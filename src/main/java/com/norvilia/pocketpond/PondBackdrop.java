/*
 * Shows a muted, looping chapter video on its own surface. A MediaPlayer exists only while the
 * surface does: surfaceCreated and chapter changes open one and prepare it asynchronously, while
 * surface loss, errors and close release it. The Ready listener hears true once the first frame
 * renders and false on every release. Playback starts only when the player is prepared and the
 * view is unpaused, whichever happens last.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public final class PondBackdrop extends SurfaceView implements SurfaceHolder.Callback {
    interface Ready { void changed(boolean ready); }
    /**
     * The chapter value indexes NAMES, so it must be 0–2.
     */
    private static final String[] NAMES = {"morning", "sunset", "moonlit"};
    private final Ready listener; private MediaPlayer player; private int chapter;
    /**
     * paused starts true, so the video waits for setPaused(false).
     */
    private boolean surface; private boolean prepared; private boolean paused = true; private boolean closed;

    PondBackdrop(Context context, int chapter, Ready listener) { super(context); this.chapter = chapter; this.listener = listener; getHolder().addCallback(this); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    void chapter(int c) { if (chapter != c) { chapter = c; releasePlayer(); open(); } }
    /**
     * Before preparation, only the flag is recorded. The prepared callback then applies it.
     */
    void setPaused(boolean p) { paused = p; if (player != null && prepared) { if (p) player.pause(); else player.start(); } }
    int position() { return player != null && prepared ? player.getCurrentPosition() : -1; }
    boolean playing() { return player != null && prepared && player.isPlaying(); }
    private void open() {
        // player is assigned before setup, so the callbacks' identity checks match only this
        // player.
        if (closed || !surface || player != null) return; player = new MediaPlayer();
        MediaPlayer current = player;
        try (AssetFileDescriptor fd = getContext().getAssets().openFd("video/" + NAMES[chapter] + ".mp4")) {
            current.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()); current.setDisplay(getHolder());
            current.setVolume(0, 0); current.setLooping(true); current.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            current.setOnPreparedListener(x -> { if (player == x && !closed) { prepared = true; if (!paused) x.start(); } });
            current.setOnInfoListener((x, what, extra) -> { if (player == x && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) listener.changed(true); return false; });
            current.setOnErrorListener((x, what, extra) -> { if (player == x) releasePlayer(); return true; });
            current.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) { releasePlayer(); }
    }
    /**
     * changed(false) fires even when there is no player. player is cleared before release, so
     * stale callbacks find no match.
     */
    private void releasePlayer() { listener.changed(false); prepared = false; if (player != null) { MediaPlayer p = player; player = null; p.setOnPreparedListener(null); p.setOnInfoListener(null); p.setOnErrorListener(null); p.release(); } }
    void close() { closed = true; releasePlayer(); }
    @Override public void surfaceCreated(SurfaceHolder holder) { surface = true; open(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    /**
     * The chapter is kept, so the next surfaceCreated reopens the same video.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surface = false; releasePlayer(); }
}
