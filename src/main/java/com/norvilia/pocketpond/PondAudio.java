/*
 * Drives the game's sound. Short effects play through one SoundPool, which is loaded from the
 * audio assets when the object is built. Music plays one track at a time through a MediaPlayer
 * that steps through TRACKS. The music calls all end in reconcile, which checks the music setting,
 * the foreground flag, audio focus and the wanted flag, then creates, starts, pauses or releases
 * the player to match. Music volume is the product of the saved level, focus ducking, the
 * narration fade and the echo dip, so any change to one of these sets the whole product again.
 * After close, most calls and the pool and focus callbacks return early.
 */
package com.norvilia.pocketpond;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Consumer;

public final class PondAudio {
    /**
     * sounds maps each effect name to its SoundPool sample id. A name whose asset failed to open
     * is absent, so play ignores it.
     */
    private final Context context; private final SaveStore save; private final HashMap<String, Integer> sounds = new HashMap<>();
    /**
     * streams keeps the most recent stream id for each effect name, so stopEffect can halt it. The
     * load listener fills loadedSounds and failedSounds.
     */
    private final HashMap<String, Integer> streams = new HashMap<>(); private final HashSet<Integer> loadedSounds = new HashSet<>();
    private final HashSet<Integer> failedSounds = new HashSet<>();
    private final AudioManager manager; private final SoundPool pool; private final AudioFocusRequest focus;
    private final AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    /**
     * resumePosition is the millisecond position applied when the next player is created. It is
     * kept only when the player is released with preserve set.
     */
    private MediaPlayer player; private int trackIndex; private int resumePosition; private boolean focused;
    /**
     * wanted is cleared by stop and set again by music and nextSong.
     */
    private boolean ducked; private boolean foreground = true; private boolean wanted = true; private boolean closed;
    /**
     * rainStream is 0 when no rain loop is playing.
     */
    private int rainStream; Runnable onEffectsLoaded; public Runnable onFocusLoss; public Consumer<Boolean> onFocusChange;
    static final String[] TRACKS = {"menu.wav", "willow-waltz.ogg", "morning.wav", "lily-lanterns.ogg",
            "reed-serenade.ogg", "sunset.wav", "rain-on-leaves.ogg", "moonlit.wav", "starlight-drift.ogg"};
    /**
     * TITLES matches TRACKS index for index.
     */
    static final String[] TITLES = {"Little Leaps", "Willow Waltz", "Morning Meadow", "Lily Lanterns",
            "Reed Serenade", "Sunset Pond", "Rain on Leaves", "Moonlit Marsh", "Starlight Drift"};

    public PondAudio(Context c, SaveStore s) {
        context = c; save = s; manager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        pool = new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(attributes).build();
        pool.setOnLoadCompleteListener((sound, id, status) -> {
            if (closed) return;
            // Status 0 marks a successful load. Any other status counts the sample as failed.
            if (status == 0) loadedSounds.add(id); else failedSounds.add(id);
            if (onEffectsLoaded != null) onEffectsLoaded.run();
        });
        for (String name : new String[]{"echo-frog-0", "echo-frog-1", "echo-frog-2", "echo-frog-3", "hop",
                "land", "perfect", "splash", "collect", "click", "win", "unlock", "constellation-0",
                "constellation-1", "constellation-2", "pond-rain", "puzzle-pick", "puzzle-place",
                "puzzle-return", "puzzle-hint", "puzzle-complete"}) {
            try (AssetFileDescriptor fd = c.getAssets().openFd("audio/" + name + ".wav")) {
                sounds.put(name, pool.load(fd, 1));
            } catch (Exception ignored) {}
        }
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(change -> {
                    if (closed) return;
                    // A can-duck loss still counts as focused, so music keeps going at a quarter
                    // of its volume instead of pausing.
                    ducked = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                    focused = change == AudioManager.AUDIOFOCUS_GAIN || ducked;
                    if (onFocusChange != null) onFocusChange.accept(change == AudioManager.AUDIOFOCUS_GAIN);
                    if (focused) reconcile(); else { pausePlayback(); stopEffects(); if (onFocusLoss != null) onFocusLoss.run(); }
                }).build();
    }
    /**
     * A missing echo name gives null, which is never in loadedSounds, so the echoes report not
     * ready.
     */
    boolean echoesReady() { for (int i = 0; i < 4; i++) if (!loadedSounds.contains(sounds.get("echo-frog-" + i))) return false; return true; }
    /**
     * A clip that is still loading counts as neither ready nor failed. Only a missing name, id 0
     * or a nonzero load status marks the echoes as failed.
     */
    boolean echoesFailed() { for (int i = 0; i < 4; i++) { Integer id = sounds.get("echo-frog-" + i); if (id == null || id == 0 || failedSounds.contains(id)) return true; } return false; }
    private ValueAnimator duckAnimation; private float voiceDuck = 1f; private float echoDuck = 1f;
    void echoing(boolean active) { echoDuck = active ? 0.4f : 1f; applyMusicVolume(); }
    void narrating(boolean active) {
        // The fade starts from the current voiceDuck and cancels any fade already running, so
        // switching narration on or off mid-fade stays smooth over the 280 ms.
        float target = active ? 0.23f : 1f;
        if (duckAnimation != null) duckAnimation.cancel();
        if (closed) return;
        duckAnimation = ValueAnimator.ofFloat(voiceDuck, target);
        duckAnimation.setDuration(280);
        duckAnimation.addUpdateListener(a -> { voiceDuck = (float) a.getAnimatedValue(); applyMusicVolume(); });
        duckAnimation.start();
    }
    private void applyMusicVolume() {
        if (player == null) return;
        // Example: a gain of 0.8, while ducked and with narration fully faded in, gives 0.8 × 0.25
        // × 0.23 = 0.046.
        float volume = AudioLevels.gain(save.music, save.musicVolume) * (ducked ? 0.25f : 1f) * voiceDuck * echoDuck;
        try { player.setVolume(volume, volume); } catch (IllegalStateException ignored) {}
    }
    public void play(String name) { play(name, 1f); }
    public void play(String name, float rate) {
        // Effects stay silent unless they are enabled, the app is in the foreground and focus is
        // held.
        if (closed || !save.effects || !foreground || !focused) return;
        // Only one constellation reveal plays at a time. Replaying an echo cuts its own earlier
        // stream.
        if (name.startsWith("constellation-")) stopReveals();
        if (name.startsWith("echo-frog-")) stopEffect(name);
        Integer id = sounds.get(name); float base = AudioLevels.gain(save.effects, save.effectsVolume);
        float volume = name.startsWith("echo-frog-") ? base * 0.4f : base;
        // The rate is clamped to 0.5–2, so 3 becomes 2. The new stream id replaces any older one
        // stored under the same name.
        if (id != null && volume > 0) streams.put(name, pool.play(id, volume, volume, 1, 0, Math.max(0.5f, Math.min(2f, rate))));
    }
    /**
     * After close, the map entry is still removed, but the released pool is not touched.
     */
    void stopEffect(String name) { Integer id = streams.remove(name); if (!closed && id != null) pool.stop(id); }
    void stopReveals() { for (int i = 0; i < 3; i++) stopEffect("constellation-" + i); }
    void stopEchoes() { for (int i = 0; i < 4; i++) stopEffect("echo-frog-" + i); }
    public void music(String track) {
        if (closed) return;
        wanted = true;
        acquireFocus();
        reconcile();
    }
    String songTitle() { return TITLES[trackIndex]; }
    boolean hasFocus() { return focused && !ducked; }
    void nextSong() {
        if (closed) return;
        // Releasing without preserve resets resumePosition, so the next track starts from its
        // beginning. The index wraps, so 8 becomes 0.
        releasePlayer(false);
        trackIndex = (trackIndex + 1) % TRACKS.length;
        wanted = true;
        acquireFocus();
        reconcile();
    }
    private void acquireFocus() {
        // Focus is requested only when it is not already held. A focus loss or a move to the
        // background clears focused, which allows a new request.
        if (closed || !foreground || focused) return;
        focused = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    private void reconcile() {
        if (closed) return;
        // Turning music off releases the player but keeps its position, so turning it back on
        // resumes where it stopped.
        if (!save.music) { releasePlayer(true); return; }
        if (!foreground || !focused || !wanted) { pausePlayback(); return; }
        try {
            // The player is created only when needed and prepared synchronously before the seek
            // and start.
            if (player == null) try (AssetFileDescriptor fd = context.getAssets().openFd("audio/" + TRACKS[trackIndex])) {
                MediaPlayer p = new MediaPlayer(); player = p; p.setAudioAttributes(attributes);
                p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The identity checks ignore callbacks from a player that has already been
                // replaced.
                p.setOnCompletionListener(x -> { if (player == x) nextSong(); });
                p.setOnErrorListener((x, what, extra) -> { if (player == x) releasePlayer(false); return true; });
                p.prepare();
                // The seek is clamped to just before the end. A resume point of 200000 on a track
                // of 180000 seeks to 179999.
                if (resumePosition > 0) p.seekTo(Math.min(resumePosition, Math.max(0, p.getDuration() - 1)));
            }
            float volume = AudioLevels.gain(save.music, save.musicVolume) * (ducked ? 0.25f : 1f) * voiceDuck * echoDuck;
            player.setVolume(volume, volume);
            // Start is skipped while the player is already playing, so repeated calls to reconcile
            // don't restart the track.
            if (!player.isPlaying()) player.start();
        } catch (Exception e) { releasePlayer(false); }
    }
    private void pausePlayback() { if (player != null && player.isPlaying()) player.pause(); }
    private void releasePlayer(boolean preserve) {
        if (player != null) {
            // If the player is in a state that can't report its position, playback resumes from 0.
            try { resumePosition = preserve ? player.getCurrentPosition() : 0; } catch (IllegalStateException e) { resumePosition = 0; }
            // The listeners are removed before release, so a released player can't trigger
            // nextSong or another release.
            player.setOnCompletionListener(null); player.setOnErrorListener(null); player.release(); player = null;
        } else if (!preserve) resumePosition = 0;
    }
    void rain(float amount) {
        if (closed) return;
        // The amount is clamped to 0–1. Example: an amount of 0.5 with an effects gain of 1 gives
        // 0.225.
        float volume = Math.max(0, Math.min(1, amount)) * 0.45f * AudioLevels.gain(save.effects, save.effectsVolume);
        if (!foreground || !focused || volume < 0.002f) {
            if (rainStream != 0) { pool.stop(rainStream); rainStream = 0; }
            return;
        }
        Integer id = sounds.get("pond-rain");
        if (id == null) return;
        // The rain loop repeats forever (-1). Later calls only change its volume.
        if (rainStream == 0) rainStream = pool.play(id, volume, volume, 0, -1, 1f);
        else pool.setVolume(rainStream, volume, volume);
    }
    public void foreground(boolean value) {
        if (closed) return;
        foreground = value;
        // Giving up focus and clearing both focus flags in the background means the next
        // foreground call asks for focus again.
        if (!value) { pausePlayback(); stopEffects(); manager.abandonAudioFocusRequest(focus); focused = false; ducked = false; }
        else { acquireFocus(); reconcile(); }
    }

    /**
     * reconcile applies the new music level or turns music off. Effects also stop when they are
     * disabled or set to zero.
     */
    public void updateVolumes() { reconcile(); if (!save.effects || save.effectsVolume == 0) stopEffects(); }
    /**
     * rain(0) stops the rain loop, because its volume falls below the 0.002 threshold.
     */
    private void stopEffects() { rain(0); for (int id : streams.values()) pool.stop(id); streams.clear(); }
    /**
     * Clearing wanted keeps later reconcile calls paused until music or nextSong runs.
     */
    public void stop() { if (closed) return; wanted = false; pausePlayback(); stopEffects(); }
    public void close() {
        if (closed) return;
        // stop runs before closed is set, because stop returns early once closed is true.
        stop(); releasePlayer(false); closed = true; onEffectsLoaded = null;
        if (duckAnimation != null) duckAnimation.cancel();
        pool.release(); manager.abandonAudioFocusRequest(focus);
    }
}
