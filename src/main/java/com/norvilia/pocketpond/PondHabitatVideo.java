/*
 * Plays one habitat's muted, looping background video from the app assets on this TextureView, and
 * starts or pauses it as the view's on-screen state changes. Every lifecycle, focus, visibility,
 * scroll and surface callback funnels into refreshPlayback, which opens a MediaPlayer lazily and
 * then starts or pauses it once it is prepared. close tears down the player and its Surface on
 * detach, surface loss, player errors and the reduced setting. The player's listeners compare
 * against the current player, so callbacks from a released one are ignored.
 */
package com.norvilia.pocketpond;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;

/** Plays a habitat's bundled background video, center-cropped to the view, while it is visible. */
final class PondHabitatVideo extends TextureView
        implements TextureView.SurfaceTextureListener, ViewTreeObserver.OnScrollChangedListener {
    /**
     * Clamped to 0..2 by PondHabitat.index, so it always indexes BACKGROUNDS; an input of 5
     * selects the last video.
     */
    final int habitat;
    private final SaveStore preferences;
    /**
     * Run when the first frame renders and after every close, so the owner can re-read ready().
     */
    private final Runnable changed;
    /**
     * Reused by refreshPlayback for getGlobalVisibleRect, so scroll events allocate nothing.
     */
    private final Rect visible = new Rect();
    private final Matrix transform = new Matrix();
    private MediaPlayer player;
    private Surface surface;
    private ViewTreeObserver observer;
    private int videoWidth;
    private int videoHeight;
    private boolean attached;
    /**
     * prepared means start and pause are legal; ready means a frame has actually been drawn. close
     * clears both.
     */
    private boolean prepared;
    private boolean ready;
    private boolean quiet;

    PondHabitatVideo(MainActivity owner, int habitatIndex, Runnable readyReporter) {
        super(owner);
        habitat = PondHabitat.index(habitatIndex);
        preferences = owner.save;
        changed = readyReporter;
        // Non-opaque, so the view does not paint an opaque background while no video frame has
        // been drawn.
        setOpaque(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setSurfaceTextureListener(this);
    }

    boolean ready() { return ready; }

    boolean playing() { return player != null && prepared && player.isPlaying(); }

    boolean hasDecoder() { return player != null; }

    /**
     * -1 means there is no prepared player, which keeps it distinct from a real position of 0.
     */
    int position() { return player != null && prepared ? player.getCurrentPosition() : -1; }

    void quiet(boolean value) {
        quiet = value;
        refreshPlayback();
    }

    private boolean reduced() {
        return preferences.reduced;
    }

    private void open() {
        // Opens only when attached, with an available SurfaceTexture, the reduced setting off, and
        // no existing player. player is assigned before setup so the listeners' identity checks
        // match it.
        if (!attached || !isAvailable() || reduced() || player != null) return;
        MediaPlayer created = new MediaPlayer();
        player = created;
        surface = new Surface(getSurfaceTexture());
        // The descriptor is closed when the block ends; for habitat 1 the path is
        // "video/sunset.mp4".
        try (AssetFileDescriptor source = getContext().getAssets()
                .openFd("video/" + PondHabitat.BACKGROUNDS[habitat] + ".mp4")) {
            created.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
            created.setSurface(surface);
            created.setVolume(0f, 0f);
            created.setLooping(true);
            created.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
                // Events from a player that close has already replaced are dropped.
                if (player != mediaPlayer) return;
                videoWidth = width;
                videoHeight = height;
                crop();
            });
            created.setOnPreparedListener(mediaPlayer -> {
                if (player == mediaPlayer && attached) {
                    prepared = true;
                    refreshPlayback();
                }
            });
            created.setOnInfoListener((mediaPlayer, what, extra) -> {
                if (player == mediaPlayer && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    ready = true;
                    changed.run();
                }
                // Returning false leaves the info event unhandled.
                return false;
            });
            created.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (player == mediaPlayer) close();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            });
            // Playback does not begin here; the prepared listener sets prepared and calls
            // refreshPlayback.
            created.prepareAsync();
        } catch (Exception rejected) {
            // Any failure during setup, such as a missing asset, releases the half-built player
            // and its Surface.
            close();
        }
    }

    private void crop() {
        // Waits until both the view and the video sizes are known; it runs again from the size
        // listener and from onSurfaceTextureSizeChanged.
        if (getWidth() <= 0 || getHeight() <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
        // The larger axis ratio makes the video cover the view. For a 1000x500 view and a
        // 1920x1080 video the scale is 0.521, giving factors 1.0 and 1.125, so the top and bottom
        // overflow equally around the center.
        float scale = Math.max(getWidth() / (float) videoWidth, getHeight() / (float) videoHeight);
        transform.setScale(scale * videoWidth / getWidth(), scale * videoHeight / getHeight(),
                getWidth() / 2f, getHeight() / 2f);
        setTransform(transform);
    }

    private void refreshPlayback() {
        // preferences is final and set in the constructor, so null here only means a callback
        // arrived before it was assigned.
        if (preferences == null) return;
        // The reduced setting releases the decoder entirely instead of only pausing it.
        if (reduced()) {
            close();
            return;
        }
        // Requires at least 32 px of height actually on screen, which scroll callbacks re-check.
        boolean eligible = attached && !quiet && hasWindowFocus()
                && getWindowVisibility() == View.VISIBLE && isShown()
                && getGlobalVisibleRect(visible) && visible.height() >= 32;
        if (eligible && player == null) open();
        MediaPlayer current = player;
        // Before preparation, start and pause are illegal; the prepared listener calls back here
        // when it is safe.
        if (current == null || !prepared) return;
        if (eligible && !current.isPlaying()) {
            current.start();
        } else if (!eligible && current.isPlaying()) {
            current.pause();
        }
    }

    /**
     * Listeners are removed and player is nulled before release, so no late callback reaches this
     * view. changed runs even when nothing was open.
     */
    private void close() {
        prepared = false;
        ready = false;
        MediaPlayer oldPlayer = player;
        if (oldPlayer != null) {
            player = null;
            oldPlayer.setOnPreparedListener(null);
            oldPlayer.setOnInfoListener(null);
            oldPlayer.setOnErrorListener(null);
            oldPlayer.setOnVideoSizeChangedListener(null);
            oldPlayer.release();
        }
        if (surface != null) { surface.release(); surface = null; }
        if (changed != null) changed.run();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        observer = getViewTreeObserver();
        observer.addOnScrollChangedListener(this);
        refreshPlayback();
    }

    @Override protected void onDetachedFromWindow() {
        // attached is cleared first, so a refreshPlayback triggered during teardown cannot reopen
        // the player.
        attached = false;
        // A dead observer cannot take the removal; the live one is fetched again on the next
        // attach.
        if (observer != null && observer.isAlive()) observer.removeOnScrollChangedListener(this);
        observer = null;
        close();
        super.onDetachedFromWindow();
    }

    @Override public void onScrollChanged() { refreshPlayback(); }
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); refreshPlayback(); }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); refreshPlayback(); }
    @Override protected void onVisibilityChanged(View view, int visibility) { super.onVisibilityChanged(view, visibility); refreshPlayback(); }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        refreshPlayback();
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        crop();
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        close();
        // Returning true lets the TextureView release the SurfaceTexture after close has released
        // the player and the Surface built on it.
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
}
