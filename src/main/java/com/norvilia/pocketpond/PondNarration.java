/*
 * Plays one narration clip at a time from the app's audio assets, in the narrator voice chosen by
 * save.narrator, using a MediaPlayer that this class creates and releases. state moves through
 * idle, loading, paused, playing, finished and unavailable, while resume records whether playback
 * is wanted. reconcile starts or pauses the player based on resume, foreground, focus and volume.
 * play prepares the player asynchronously, and its prepare, seek, completion and error callbacks
 * act only while they belong to the current player. Each change ends in notifyState, which tells
 * audio whether narration is heard and runs changed.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import org.json.JSONObject;

/** Owns the pausable narration line currently heard and the list of narrator voices. */
final class PondNarration {
    /**
     * IDS and NAMES line up and are indexed by save.narrator. The id names both the asset folder
     * and the voice key in the story data.
     */
    static final String[] IDS = {"warm", "gentle", "woodland"};
    static final String[] NAMES = {"Warm storyteller", "Gentle storyteller", "Woodland storyteller"};
    private final Context context;
    private final SaveStore save;
    private final PondAudio audio;
    private final NarrationSession session;
    private MediaPlayer player;
    /**
     * Milliseconds skipped at the start of the audio file, and reported positions are relative to
     * this point.
     */
    private int sourceOffset;
    /**
     * Keeps the clip length after completion, because the player has been released by then.
     */
    private int completedPosition;
    /**
     * Once closed is set, play returns without starting anything.
     */
    private boolean foreground = true, focused = true, closed, resume;
    final JSONObject clips;
    private final JSONObject pictureStories;
    String clip = "", state = "idle";
    int generation;
    Runnable changed;

    PondNarration(Context context, SaveStore save, PondAudio audio) {
        this.context = context;
        this.save = save;
        this.audio = audio;
        // The application context must be a HopwispApplication, or this cast throws.
        session = ((HopwispApplication) context.getApplicationContext()).narrationSession;
        try {
            clips = new JSONObject(FilesUtil.text(context.getAssets().open("data/narration.json")))
                    .getJSONObject("clips");
            pictureStories = new JSONObject(
                    FilesUtil.text(context.getAssets().open("data/story-scenes.json")))
                    .getJSONObject("stories");
            // The puzzle-complete story is added to pictureStories so its voice offsets are found
            // the same way as the other stories.
            pictureStories.put("puzzle-complete", new JSONObject(
                    FilesUtil.text(context.getAssets().open("data/puzzle-scenes.json")))
                    .getJSONObject("stories").getJSONObject("puzzle-complete"));
        } catch (Exception exception) {
            // Any failure to read or parse the three catalogs makes construction fail.
            throw new IllegalStateException("Missing narration catalog", exception);
        }
    }

    String text(String id) { JSONObject clip = clips.optJSONObject(id); return clip == null ? "" : clip.optString("text"); }
    boolean playing() { return state.equals("playing"); }
    int position() {
        if (state.equals("finished")) return completedPosition;
        if (player == null || state.equals("loading")) return 0;
        // Position is relative to sourceOffset and never negative, and a player in the wrong state
        // reports 0.
        try { return Math.max(0, player.getCurrentPosition() - sourceOffset); }
        catch (IllegalStateException ignored) { return 0; }
    }
    boolean seek(int requested) {
        if (player == null || state.equals("loading")) return false;
        try {
            // The sum is done in long so it cannot overflow, then clamped to the range
            // sourceOffset to duration - 1. With offset 1200, request 500 and duration 10000, it
            // seeks to 1700.
            long target = requested + (long) sourceOffset;
            player.seekTo(Math.max(sourceOffset, Math.min(target, player.getDuration() - 1L)),
                    MediaPlayer.SEEK_CLOSEST);
            return true;
        } catch (IllegalStateException ignored) { return false; }
    }
    private void notifyState() { audio.narrating(playing()); if (changed != null) changed.run(); }
    void autoPlay(String id) {
        if (save.autoNarration && session.automaticAllowed(id)) play(id);
    }

    void play(String id) {
        // Stopping first releases any earlier player and resets to idle, even when play then
        // returns early.
        stop();
        if (closed || !save.narration || save.voiceVolume == 0 || !clips.has(id)) return;
        session.started(id);
        ++generation;
        completedPosition = sourceOffset = 0;
        JSONObject pictureStory = pictureStories.optJSONObject(id);
        JSONObject voices = pictureStory == null ? null : pictureStory.optJSONObject("voices");
        // If the story, its voices or this narrator's entry is missing, the offset stays 0.
        JSONObject voice = voices == null ? null : voices.optJSONObject(IDS[save.narrator]);
        if (voice != null) sourceOffset = voice.optInt("sourceOffset");
        clip = id;
        state = "loading";
        // Playback is wanted by default, so the clip starts after preparing if reconcile's other
        // conditions allow it.
        resume = true;
        audio.music("menu");
        focused = audio.hasFocus();
        // A missing or unreadable asset throws here and falls to the catch, which marks the clip
        // unavailable.
        try (AssetFileDescriptor source = context.getAssets().openFd(
                "audio/narration/" + IDS[save.narrator] + "/" + id + ".ogg")) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
            player.setOnPreparedListener(prepared -> {
                // Ignores callbacks from a player that a later play or stop has replaced.
                if (player != prepared) return;
                // With an offset, state stays loading until the seek finishes, so position, seek
                // and reconcile do nothing before the audio is at its real start.
                if (sourceOffset > 0) {
                    prepared.setOnSeekCompleteListener(seeking -> {
                        if (player != seeking) return;
                        // Removing the listener keeps later user seeks from running this step
                        // again.
                        seeking.setOnSeekCompleteListener(null);
                        state = "paused";
                        reconcile();
                    });
                    prepared.seekTo(sourceOffset, MediaPlayer.SEEK_CLOSEST);
                } else { state = "paused"; reconcile(); }
            });
            player.setOnCompletionListener(completed -> {
                if (player != completed) return;
                // The length is recorded before release, because release makes the player
                // unusable.
                completedPosition = Math.max(0, completed.getDuration() - sourceOffset);
                release();
                state = "finished";
                resume = false;
                notifyState();
            });
            player.setOnErrorListener((failed, what, extra) -> {
                if (player == failed) {
                    release();
                    state = "unavailable";
                    resume = false;
                    notifyState();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.prepareAsync();
            // Reports the loading state right away. The prepare callback reports again when it is
            // ready.
            notifyState();
        } catch (Exception ignored) {
            release();
            state = "unavailable";
            resume = false;
            notifyState();
        }
    }

    void toggle(String id) {
        // Pressing the active clip flips playback on or off. A finished, idle, unavailable or
        // different clip starts again from the beginning through play.
        if (clip.equals(id) && !state.equals("finished") && !state.equals("idle")
                && !state.equals("unavailable")) {
            // A loading clip that is set to start counts as playing, so a press while it loads
            // cancels the start.
            if (playing() || (state.equals("loading") && resume)) resume = false;
            else {
                resume = true;
                audio.music("menu");
                focused = audio.hasFocus();
            }
            reconcile();
        } else play(id);
    }
    void foreground(boolean active) { foreground = active; if (active) focused = audio.hasFocus(); reconcile(); }
    void focus(boolean active) { focused = active; reconcile(); }
    void update() {
        // When narration is turned off or voice volume is 0, the clip is dropped completely
        // instead of being paused.
        if (!save.narration || save.voiceVolume == 0) stop();
        else reconcile();
    }

    private void reconcile() {
        // While loading there is nothing to start yet, and the prepare or seek callback calls
        // reconcile once the player is ready.
        if (player == null || state.equals("loading")) return;
        try {
            float volume = AudioLevels.gain(save.narration, save.voiceVolume);
            player.setVolume(volume, volume);
            // Plays only when it is wanted, the app is in the foreground, audio focus is held and
            // the gain is above zero. Otherwise it pauses and keeps its position.
            if (resume && foreground && focused && volume > 0) {
                player.start();
                state = "playing";
            } else {
                if (player.isPlaying()) player.pause();
                state = "paused";
            }
        } catch (IllegalStateException ignored) {
            release();
            state = "unavailable";
            resume = false;
        }
        notifyState();
    }

    private void release() {
        // Listeners are cleared before release so no later callback can reach this object.
        if (player != null) { player.setOnPreparedListener(null); player.setOnSeekCompleteListener(null);
            player.setOnCompletionListener(null); player.setOnErrorListener(null); player.release(); player = null; }
    }
    void stop() {
        release();
        clip = "";
        state = "idle";
        resume = false;
        notifyState();
    }
    /**
     * After close, no more notifications are sent and play does nothing.
     */
    void close() { stop(); changed = null; closed = true; }
}
