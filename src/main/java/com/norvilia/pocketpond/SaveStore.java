/*
 * Loads, checks and saves the player's progress, settings and unfinished game sessions as one JSON
 * document, written through AtomicFile into the app's files directory. The loading constructor
 * reads each field through counter or bounded, so malformed values fall back to defaults. It then
 * decides which saved engine becomes the live solo checkpoint and which becomes the practice,
 * coach or duet session. save() rebuilds the whole document from the current fields and reads it
 * back to confirm the write. In between, beginSolo, credit and finish keep a ledger for one bound
 * reward-eligible engine so its flies and hops are added to the totals only once, and the pond
 * editors undo their field changes when save() fails.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SaveStore {
    /**
     * Loading accepts files with a version from 1 to this value; older versions are migrated:
     * below 3 rebuilds the pond unlock mask, 1 takes credited hops from the checkpoint, and only 2
     * or later restores the practice, coach and duet sessions.
     */
    public static final int VERSION = 7;
    /**
     * credited and creditedHops are the bound run's flies and hops already added to the totals;
     * credit adds only what the engine reports beyond them, and reloading a checkpoint resets them
     * to that checkpoint's counts.
     */
    public int selected, bestScore, totalFlies, runs, credited, creditedHops, runFrog;
    public int narrator;
    public boolean music = true, effects = true, autoNarration, vibration = true, reduced, runFinished, narration = true, tutorial, pondFocus = true, coachEnabled;
    public int musicVolume = 35, effectsVolume = 65, voiceVolume = 80;
    /**
     * One entry per challenge level; on load only the low three bits of each entry are kept.
     */
    public int[] stars = new int[24];
    public final int[] puzzlePieces = new int[FrogPuzzle.BOARDS];
    /**
     * Per-frog medal bits, where bit style*3+level is set by finishPuzzle; loading accepts values
     * up to 511, that is nine bits.
     */
    public final int[] puzzleMedals = new int[6];
    /**
     * Indexed picture*6+frog, so 66 entries hold 11 pictures for each of six frogs.
     */
    public final int[] puzzlePictureMedals = new int[66];
    final PondTaleProgress tales = new PondTaleProgress();
    final PondPostProgress post = new PondPostProgress();
    PondEcho echo;
    public final FeatureProgress progress = new FeatureProgress();
    public GameEngine checkpoint, practiceCheckpoint;
    /**
     * The only engine whose counts credit() will add to the totals; set by beginSolo or by
     * restoring a live checkpoint.
     */
    private GameEngine boundSolo;
    /**
     * Snapshot taken when the bound run was last begun or credited; save() writes it instead of a
     * fresh snapshot, so the file matches what the ledger has counted.
     */
    private double[] checkpointState;
    /**
     * Empty until a solo run starts; credit() uses an empty id with no bound or checkpoint engine
     * as the sign to start a run on its own.
     */
    private String sessionId = "";
    public CoachSession coach;
    public DuetSession duet;
    private int practiceFrog;
    private final AtomicFile file;
    public SaveStore(Context context) { this(context, true); }

    /**
     * With load false nothing is read and only unlocks and ponds are synced for zero flies;
     * resetProgress builds its fresh store this way.
     */
    private SaveStore(Context context, boolean load) {
        // The file name stays progress-v1.json for every VERSION; the version lives inside the
        // JSON.
        file = new AtomicFile(new File(context.getFilesDir(), "progress-v1.json"));
        if (!load) { progress.syncUnlocks(0); syncJourney(); return; }
        try {
            // A missing or unreadable file throws here, and the catch below leaves every default
            // in place before the final sync runs.
            JSONObject root = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
            int version = root.optInt("version");
            // For a version outside 1..VERSION the constructor returns at once, so every field
            // keeps its default and the sync calls after the try block are not reached.
            if (version < 1 || version > VERSION) return;
            totalFlies = counter(root.opt("flies")); bestScore = counter(root.opt("best")); runs = counter(root.opt("runs"));
            selected = bounded(root.opt("frog"), 0, 5, 0);
            // A frog not unlocked at the loaded fly count falls back to frog 0; the practice frog
            // starts out equal to it.
            if (!ProgressRules.unlocked(selected, totalFlies)) selected = 0; practiceFrog = selected;
            music = root.optBoolean("music", true); effects = root.optBoolean("effects", true);
            musicVolume = AudioLevels.clamp(root.optInt("musicVolume", 35));
            effectsVolume = AudioLevels.clamp(root.optInt("effectsVolume", 65));
            voiceVolume = AudioLevels.clamp(root.optInt("voiceVolume", 80));
            narrator = bounded(root.opt("narrator"), 0, 2, 0);
            narration = root.optBoolean("narration", true);
            autoNarration = root.optBoolean("autoNarration", false);
            JSONArray pieces = root.optJSONArray("puzzlePieces"), medals = root.optJSONArray("puzzleMedals");
            for (int i = 0; i < puzzlePieces.length; i++) {
                // one bit per piece of a square grid whose side is 2, 3 or 4
                int size = i % 3 + 2, count = size * size;
                // Example: i = 4 gives size 3 and count 9, so any stored value from 0 to 511 is
                // accepted; i = 5 gives size 4 and allows up to 65535.
                puzzlePieces[i] = pieces == null ? 0 : bounded(pieces.opt(i), 0, (1 << count) - 1, 0);
            }
            for (int i = 0; i < 6; i++) puzzleMedals[i] = medals == null ? 0 : bounded(medals.opt(i), 0, 511, 0);
            JSONArray pictureMedals = root.optJSONArray("puzzlePictureMedals");
            for (int i = 0; i < puzzlePictureMedals.length; i++)
                puzzlePictureMedals[i] = pictureMedals == null ? i < 6 ? puzzleMedals[i] : 0 : bounded(pictureMedals.opt(i), 0, 511, 0);
            JSONObject journey = root.optJSONObject("pondTale");
            if (journey != null) {
                tales.chapter = bounded(journey.opt("chapter"), 0, 6, 0); tales.steps = bounded(journey.opt("steps"), 0, 7, 0);
                JSONArray choices = journey.optJSONArray("choices"), echoMedals = journey.optJSONArray("echoMedals");
                // Each choice must be -1, 0 or 1, and a missing array or bad entry becomes -1.
                for (int i = 0; i < 6; i++) tales.choices[i] = choices == null ? -1 : bounded(choices.opt(i), -1, 1, -1);
                for (int i = 0; i < 3; i++) tales.echoMedals[i] = echoMedals == null ? 0 : bounded(echoMedals.opt(i), 0, 7, 0);
                tales.sanitize();
            }
            JSONObject opportunities = root.optJSONObject("pondPost");
            if (opportunities != null) {
                post.accepted = bounded(opportunities.opt("accepted"), 0, PondPostProgress.MASK, 0);
                post.completed = bounded(opportunities.opt("completed"), 0, PondPostProgress.MASK, 0);
                post.active = bounded(opportunities.opt("active"), -1, 17, -1);
                JSONArray opportunitySteps = opportunities.optJSONArray("steps");
                // Each step count is limited to 0..15; tales and post are sanitized right after
                // loading, so the values must also satisfy their own rules.
                for (int i = 0; i < PondPost.COUNT; i++) post.steps[i] = opportunitySteps == null ? 0 : bounded(opportunitySteps.opt(i), 0, 15, 0);
                post.sanitize();
            }
            JSONObject replay = root.optJSONObject("echo");
            if (replay != null) try {
                // The seed is read back from a string so the full long survives; any missing or
                // malformed field drops the echo rather than failing the whole load.
                echo = new PondEcho(replay.getInt("pond"), replay.getInt("level"), Long.parseLong(replay.getString("seed")), replay.getInt("round"));
            } catch (Exception ignored) { echo = null; }
            vibration = root.optBoolean("vibration", true); reduced = root.optBoolean("reduced");
            pondFocus = root.optBoolean("pondFocus", true);
            tutorial = root.optBoolean("tutorial"); coachEnabled = root.optBoolean("coachEnabled");
            credited = counter(root.opt("credited"));
            JSONArray saved = root.optJSONArray("stars");
            if (saved != null) for (int i = 0; i < Math.min(stars.length, saved.length()); i++)
                stars[i] = bounded(saved.opt(i), 0, Integer.MAX_VALUE, 0) & 7;
            readCollections(root.optJSONObject("collections"));
            if (version < 3) {
                // Migration for files older than version 3: unlock the selected pond and every
                // pond that already has a world, a custom name or any seat holding a value of 0 or
                // more.
                progress.pondUnlockMask |= 1 << progress.selectedArrangement;
                for (int pond = 0; pond < 3; pond++) {
                    if (progress.worlds[pond] != null || !progress.pondNames[pond].isEmpty()) progress.pondUnlockMask |= 1 << pond;
                    for (int seat : progress.arrangements[pond]) if (seat >= 0) progress.pondUnlockMask |= 1 << pond;
                }
            }
            checkpoint = readGame(root.optJSONObject("checkpoint"));
            // A missing or invalid run frog falls back to the selected frog, and a locked one
            // falls back to frog 0.
            runFrog = bounded(root.opt("runFrog"), 0, 5, selected);
            if (!ProgressRules.unlocked(runFrog, totalFlies)) runFrog = 0;
            runFinished = root.optBoolean("runFinished");
            sessionId = root.optString("sessionId", ""); if (sessionId.length() > 100) sessionId = "";
            creditedHops = counter(root.opt("creditedHops"));
            // Version 1 files stored no credited hops, so the checkpoint's hops are treated as
            // already credited.
            if (version == 1 && checkpoint != null) creditedHops = checkpoint.hops;
            // A checkpoint that cannot earn rewards is never kept as the solo run; a practice game
            // moves to the practice slot and anything else is dropped.
            if (checkpoint != null && (!checkpoint.rewardsEligible())) {
                if (checkpoint.practice()) practiceCheckpoint = checkpoint;
                checkpoint = null;
            }
            if (checkpoint != null && checkpoint.ended) checkpoint = null;
            // A live checkpoint becomes the bound run again, with its current flies and hops
            // counted as credited, so credit() later adds only progress made after the reload.
            if (checkpoint != null) {
                boundSolo = checkpoint;
                checkpointState = checkpoint.snapshot();
                credited = checkpoint.flies;
                creditedHops = checkpoint.hops;
                runFinished = false;
                if (sessionId.isEmpty()) sessionId = UUID.randomUUID().toString();
            }
            if (version >= 2) {
                practiceFrog = bounded(root.opt("practiceFrog"), 0, 5, selected);
                if (!ProgressRules.unlocked(practiceFrog, totalFlies)) practiceFrog = 0;
                GameEngine practice = readGame(root.optJSONObject("practiceCheckpoint"));
                // A valid practice checkpoint from the file replaces one moved over from the
                // checkpoint slot above.
                if (practice != null && practice.practice() && !practice.ended) practiceCheckpoint = practice;
                coach = readCoach(root.optJSONObject("coach"));
                // A restored coach session takes over the practice slot, because its game is
                // stored inside the coach entry.
                if (coach != null) practiceCheckpoint = coach.game;
                duet = readDuet(root.optJSONObject("duet"));
            }
            progress.sanitize(totalFlies);
        } catch (Exception ignored) { }
        progress.syncUnlocks(totalFlies); syncJourney();
    }

    /**
     * Recomputes the pond mask from the current mask, the fly total and the stars, so unlock
     * checks and saves always see up-to-date pond access.
     */
    void syncJourney() { progress.pondUnlockMask = PondProgression.earnedPonds(progress.pondUnlockMask, totalFlies, stars); }
    int pictureMedals(int frog, int picture) { return puzzlePictureMedals[picture * 6 + frog]; }
    void finishPuzzle(FrogPuzzle puzzle) {
        // Example: style 1 at level 2 sets bit 5, value 32, in both the per-picture entry and the
        // frog's overall medals.
        int medal = 1 << (puzzle.style * 3 + puzzle.level);
        puzzlePictureMedals[puzzle.picture * 6 + puzzle.frog] |= medal;
        puzzleMedals[puzzle.frog] |= medal;
    }
    /**
     * Builds a default store that keeps only the audio, narration and accessibility settings, and
     * writes it at once; null means the write failed and the caller should keep using this store.
     */
    SaveStore resetProgress(Context context) {
        SaveStore fresh = new SaveStore(context, false);
        fresh.music = music; fresh.effects = effects;
        fresh.musicVolume = musicVolume; fresh.effectsVolume = effectsVolume;
        fresh.narration = narration; fresh.autoNarration = autoNarration;
        fresh.narrator = narrator; fresh.voiceVolume = voiceVolume; fresh.vibration = vibration;
        fresh.reduced = reduced; fresh.pondFocus = pondFocus; fresh.coachEnabled = coachEnabled;
        if (!fresh.save()) return null;
        return fresh;
    }
    /**
     * Syncs first so ponds earned since the last sync count; indexes outside 0..2 are never
     * unlocked.
     */
    boolean pondUnlocked(int pond) { syncJourney(); return pond >= 0 && pond < 3 && (progress.pondUnlockMask & (1 << pond)) != 0; }
    boolean constellationUnlocked(int level) {
        // Completed constellations and postcards are combined into one mask before the check.
        return PondProgression.constellationOpen(level, stars, progress.constellationCompletionMask | progress.postcardMask);
    }

    public synchronized int checkpointFrog() { return runFrog; }
    public synchronized int practiceFrog() { return practiceFrog; }
    /**
     * Throws for a null, reward-ineligible engine or a locked frog; otherwise resets the ledger
     * and issues a new session id. An ended engine stays bound but is not kept as the checkpoint.
     */
    public synchronized void beginSolo(GameEngine engine, int frog) {
        if (engine == null || !engine.rewardsEligible()) throw new IllegalArgumentException("Only eligible solo adventures have a reward ledger");
        if (!ProgressRules.unlocked(frog, totalFlies)) throw new IllegalArgumentException("Choose an unlocked frog");
        boundSolo = engine; runFrog = frog; creditedHops = 0; credited = 0; runFinished = false; sessionId = UUID.randomUUID().toString();
        checkpoint = engine.ended ? null : engine; checkpointState = engine.snapshot();
    }
    public synchronized void credit(GameEngine engine) {
        if (engine == null) return;
        if (!engine.rewardsEligible()) {
            // Practice games go to the practice slot unless the engine belongs to the current
            // coach session, whose own capture method handles it.
            if (engine.practice() && (coach == null || coach.game != engine)) capturePractice(engine);
            return;
        }
        // With no run bound, no checkpoint and no session id, the first eligible engine seen
        // starts a run with the selected frog.
        if (boundSolo == null && checkpoint == null && sessionId.isEmpty()) beginSolo(engine, selected);
        // Engines other than the bound one, and a run already finished, add nothing.
        if (boundSolo != engine || runFinished) return;
        // Only the amounts computed against the ledger reach the totals; the fly total grows with
        // saturating addition so it cannot wrap past Integer.MAX_VALUE.
        int newFlies = ProgressRules.creditDelta(engine.flies, credited);
        int newHops = ProgressRules.creditDelta(engine.hops, creditedHops);
        totalFlies = FeatureProgress.saturatingAdd(totalFlies, newFlies);
        progress.grantHops(runFrog, newHops, totalFlies);
        // Taking the maximum keeps the ledger from dropping if an engine reports fewer flies or
        // hops than were already credited.
        credited = Math.max(credited, engine.flies);
        creditedHops = Math.max(creditedHops, engine.hops);
        // Only endless mode sets the best score.
        if (engine.mode == GameEngine.ENDLESS) bestScore = Math.max(bestScore, engine.score);
        progress.syncUnlocks(totalFlies);
        // The snapshot is taken after crediting, so a save writes exactly the state the ledger
        // reflects.
        checkpoint = engine.ended ? null : engine; checkpointState = engine.snapshot();
    }
    public synchronized void capture(GameEngine engine) { credit(engine); }
    /**
     * Returns true only when this call completes the bound eligible run; the run is credited
     * first, so flies earned at the very end still count.
     */
    public synchronized boolean finish(GameEngine engine, int perfectsNeeded) {
        if (engine == null || !engine.ended) return false;
        if (engine.mode == GameEngine.TUTORIAL) {
            // A failed tutorial leaves the flag unchanged, and tutorial runs never add to the run
            // count.
            if (engine.success) tutorial = true;
            if (practiceCheckpoint == engine) practiceCheckpoint = null;
            return false;
        }
        if (!engine.rewardsEligible()) return false;
        credit(engine);
        if (boundSolo != engine || runFinished) return false;
        // Setting runFinished first makes a second finish call for the same engine return false
        // without counting the run again.
        runFinished = true; runs = FeatureProgress.saturatingAdd(runs, 1);
        if (engine.mode == GameEngine.CHALLENGE && engine.success && engine.level >= 0 && engine.level < stars.length) {
            // The new star bits are ORed in, so a weaker replay never removes stars already
            // earned; levels outside the stars array are skipped.
            stars[engine.level] |= ProgressRules.stars(true, engine.flies, engine.hops, engine.perfects, Math.max(0, perfectsNeeded));
            progress.discoverStage(engine.mode, engine.level, true);
        }
        // Constellation progress is recorded only when the engine matches its known route.
        if (engine.mode == GameEngine.CONSTELLATION && AdventureRoutes.matches(engine))
            progress.completeConstellation(engine.level, engine.success, engine.flies, engine.targetHops);
        // A finished run leaves no checkpoint to resume.
        checkpoint = null; checkpointState = null; return true;
    }

    /**
     * Throws unless given a practice engine. A different engine than the stored one resets the
     * practice frog to the selected frog, an ended engine clears the slot, and a coach session
     * whose game is not this engine is dropped.
     */
    public synchronized void capturePractice(GameEngine engine) {
        if (engine == null || !engine.practice()) throw new IllegalArgumentException("Learning session required");
        if (practiceCheckpoint != engine) practiceFrog = selected;
        practiceCheckpoint = engine.ended ? null : engine;
        if (coach == null || coach.game != engine) coach = null;
    }

    /**
     * A new coach session resets the practice frog to the selected frog, and its game becomes the
     * practice checkpoint; coaching is switched on as a setting.
     */
    public synchronized void capturePractice(CoachSession session) {
        if (session == null) throw new IllegalArgumentException("Coach session required");
        if (coach != session) practiceFrog = selected;
        coach = session; practiceCheckpoint = session.game; coachEnabled = true;
    }

    public synchronized void captureDuet(DuetSession session) { duet = session; }
    public synchronized void clearPractice() { practiceCheckpoint = null; coach = null; }
    public synchronized void clearDuet() { duet = null; }

    public synchronized boolean saveArrangement(int pond, int[] lily) {
        // Each arrangement must hold exactly six seats.
        if (pond < 0 || pond >= progress.arrangements.length || lily == null || lily.length != 6) return false;
        // The old seats and selected pond are copied first, because progress.saveArrangement may
        // change both, and they are restored if the save fails.
        int[] oldLily = progress.arrangements[pond].clone(); int oldPond = progress.selectedArrangement;
        progress.saveArrangement(pond, lily, totalFlies);
        if (save()) return true;
        System.arraycopy(oldLily, 0, progress.arrangements[pond], 0, oldLily.length); progress.selectedArrangement = oldPond;
        return false;
    }

    public synchronized boolean selectArrangement(int pond) {
        if (!pondUnlocked(pond)) return false;
        int old = progress.selectedArrangement; progress.selectedArrangement = pond;
        // On a failed save the previous selection is restored, so memory never differs from the
        // last good file.
        if (save()) return true; progress.selectedArrangement = old; return false;
    }

    public synchronized boolean savePondSettings(int pond, String name, int seat, int lights) {
        // Seats are limited to 0..5 and the lights mask to six bits, 0..63.
        if (pond < 0 || pond >= 3 || seat < 0 || seat > 5 || lights < 0 || lights > 63) return false;
        String old = progress.pondNames[pond]; int oldSeat = progress.pondSeats[pond], oldLights = progress.pondLights[pond];
        progress.pondNames[pond] = FeatureProgress.cleanPondName(name); progress.pondSeats[pond] = seat; progress.pondLights[pond] = lights;
        if (save()) return true;
        // All three settings are restored together on a failed save.
        progress.pondNames[pond] = old; progress.pondSeats[pond] = oldSeat; progress.pondLights[pond] = oldLights; return false;
    }

    synchronized boolean saveWorld(int pond, PondWorld.Layout layout) {
        if (pond < 0 || pond >= 3 || layout == null || layout.count() > PondWorld.LIMIT) return false;
        // The layout is sanitized on a copy, leaving the caller's layout untouched.
        PondWorld.Layout candidate = layout.copy(); candidate.sanitize(progress.decorationMask);
        // If sanitizing drops any placed or stored item, the whole layout is rejected and nothing
        // changes.
        if (candidate.items.size() != layout.items.size() || candidate.unplaced.size() != layout.unplaced.size()) return false;
        PondWorld.Layout old = progress.worlds[pond]; int oldPond = progress.selectedArrangement;
        // Saving a world also selects that pond; both are undone if the write fails.
        progress.worlds[pond] = candidate; progress.selectedArrangement = pond;
        if (save()) return true; progress.worlds[pond] = old; progress.selectedArrangement = oldPond; return false;
    }

    public synchronized boolean save() {
        FileOutputStream output = null;
        try {
            // Sanitizing and syncing before the write means the file always holds the cleaned
            // values, and the in-memory fields are cleaned too.
            progress.sanitize(totalFlies); syncJourney();
            JSONObject root = new JSONObject(); root.put("version", VERSION);
            root.put("flies", totalFlies); root.put("best", bestScore); root.put("runs", runs);
            root.put("frog", selected); root.put("credited", credited); root.put("creditedHops", creditedHops);
            root.put("runFrog", runFrog); root.put("runFinished", runFinished); root.put("sessionId", sessionId);
            root.put("music", music);
            root.put("effects", effects);
            root.put("musicVolume", AudioLevels.clamp(musicVolume));
            root.put("effectsVolume", AudioLevels.clamp(effectsVolume));
            root.put("voiceVolume", AudioLevels.clamp(voiceVolume));
            root.put("narrator", narrator);
            root.put("narration", narration); root.put("autoNarration", autoNarration);
            root.put("puzzlePieces", ints(puzzlePieces)); root.put("puzzleMedals", ints(puzzleMedals));
            root.put("puzzlePictureMedals", ints(puzzlePictureMedals)); tales.sanitize();
            root.put("pondTale", new JSONObject().put("chapter", tales.chapter).put("steps", tales.steps)
                    .put("choices", ints(tales.choices)).put("echoMedals", ints(tales.echoMedals)));
            post.sanitize();
            root.put("pondPost", new JSONObject().put("accepted", post.accepted).put("completed", post.completed)
                    .put("active", post.active).put("steps", ints(post.steps)));
            if (echo != null) root.put("echo", new JSONObject().put("pond", echo.pond)
                    .put("level", echo.level).put("seed", Long.toString(echo.seed))
                    .put("round", echo.round));
            root.put("vibration", vibration);
            root.put("reduced", reduced); root.put("pondFocus", pondFocus); root.put("tutorial", tutorial);
            root.put("coachEnabled", coachEnabled); root.put("stars", ints(stars));
            root.put("collections", collectionsJson());
            // Only a live, reward-eligible checkpoint is written; the bound run uses its credited
            // snapshot, any other engine a fresh one.
            if (checkpoint != null && !checkpoint.ended && checkpoint.rewardsEligible())
                root.put("checkpoint", gameJson(checkpoint, boundSolo == checkpoint && checkpointState != null ? checkpointState : checkpoint.snapshot()));
            root.put("practiceFrog", practiceFrog);
            // When a coach session exists, the practice game is written only inside the coach
            // entry, which readCoach uses to rebuild the practice slot.
            if (practiceCheckpoint != null && !practiceCheckpoint.ended && coach == null)
                root.put("practiceCheckpoint", gameJson(practiceCheckpoint, practiceCheckpoint.snapshot()));
            if (coach != null) root.put("coach", coachJson(coach));
            if (duet != null) root.put("duet", duetJson(duet));
            byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
            // The data is flushed to the device before finishWrite makes it the current file.
            output = file.startWrite(); output.write(bytes); output.getFD().sync(); file.finishWrite(output);
            // Clearing the stream after finishWrite keeps the catch from calling failWrite on a
            // write that already finished.
            output = null;
            // Reading the file back and comparing bytes makes save() report true only when what is
            // on disk matches what was written.
            return Arrays.equals(bytes, file.readFully());
        } catch (Exception ignored) { if (output != null) file.failWrite(output); return false; }
    }

    private void readCollections(JSONObject root) {
        if (root == null) return;
        // Pond 0 is always unlocked, and an invalid mask falls back to 1.
        progress.pondUnlockMask = bounded(root.opt("pondUnlockMask"), 0, 7, 1) | 1;
        // Decorations 0, 1 and 2 are always owned, whatever the file lists.
        progress.decorationMask = idMask(root.optJSONArray("decorations"), FeatureProgress.DECORATION_IDS) | 7;
        progress.syncUnlocks(totalFlies); progress.selectedArrangement = bounded(root.opt("selectedArrangement"), 0, 2, 0);
        JSONArray arrays = root.optJSONArray("arrangements"), names = root.optJSONArray("pondNames"),
                seats = root.optJSONArray("pondSeats"), lights = root.optJSONArray("pondLights");
        for (int pond = 0; pond < 3; pond++) {
            Object name = names == null ? null : names.opt(pond);
            progress.pondNames[pond] = FeatureProgress.cleanPondName(name instanceof String ? (String) name : "");
            if (seats != null) progress.pondSeats[pond] = bounded(seats.opt(pond), 0, 5, 0);
            // A missing or invalid lights value becomes 63, all six lights on.
            if (lights != null) progress.pondLights[pond] = bounded(lights.opt(pond), 0, 63, 63);
        }
        if (arrays != null) for (int pond = 0; pond < Math.min(3, arrays.length()); pond++) {
            JSONArray row = arrays.optJSONArray(pond);
            if (row != null) for (int i = 0; i < Math.min(6, row.length()); i++)
                progress.arrangements[pond][i] = bounded(row.opt(i), -1, 11, -1);
        }
        JSONArray worlds = root.optJSONArray("pondWorlds");
        if (worlds != null) for (int pond = 0; pond < 3; pond++) {
            JSONObject worldJson = worlds.optJSONObject(pond);
            // Only world entries marked version 1 with a placed-items array are restored; others
            // leave that pond's world unset.
            if (worldJson == null || worldJson.optInt("version") != 1) continue;
            JSONArray placedItems = worldJson.optJSONArray("items"), storedItems = worldJson.optJSONArray("unplaced");
            if (placedItems == null) continue;
            PondWorld.Layout layout = new PondWorld.Layout();
            layout.mapRevision = worldJson.optInt("mapRevision", 1);
            layout.weather = bounded(worldJson.opt("weather"), 0, 2, 0);
            layout.discoveries = bounded(worldJson.opt("discoveries"), 0, 7, 0);
            readWorldItems(placedItems, layout.items);
            readWorldItems(storedItems, layout.unplaced);
            // Sanitizing against the decoration mask just loaded ensures that only layouts passing
            // its checks are kept.
            layout.sanitize(progress.decorationMask); progress.worlds[pond] = layout;
        }
        JSONArray hops = root.optJSONArray("frogHops"), storyRead = root.optJSONArray("stories"),
                storyUnread = root.optJSONArray("unreadStories");
        for (int frog = 0; frog < 6; frog++) {
            if (hops != null) progress.frogHops[frog] = counter(hops.opt(frog));
            // Story masks keep only three bits per frog.
            if (storyRead != null) progress.storyMasks[frog] = bounded(storyRead.opt(frog), 0, Integer.MAX_VALUE, 0) & 7;
            if (storyUnread != null) progress.unreadStoryMasks[frog] = bounded(storyUnread.opt(frog), 0, Integer.MAX_VALUE, 0) & 7;
        }
        progress.visitorMask = idMask(root.optJSONArray("visitors"), FeatureProgress.VISITOR_IDS);
        progress.unreadVisitorMask = idMask(root.optJSONArray("unreadVisitors"), FeatureProgress.VISITOR_IDS);
        progress.constellationCompletionMask = routeMask(root.optJSONArray("constellations"));
        progress.postcardMask = routeMask(root.optJSONArray("postcards"));
        progress.unreadPostcardMask = routeMask(root.optJSONArray("unreadPostcards"));
    }

    /**
     * Reads at most PondWorld.LIMIT entries. An unknown decoration name becomes -1, an id outside
     * 1..100000 becomes 0, and missing coordinates become NaN; the caller's sanitize pass is left
     * to handle these.
     */
    private static void readWorldItems(JSONArray array, ArrayList<PondWorld.Item> destination) {
        if (array == null) return;
        for (int i = 0; i < Math.min(PondWorld.LIMIT, array.length()); i++) {
            JSONObject item = array.optJSONObject(i); if (item == null) continue;
            int decoration = -1; String id = item.optString("decoration", "");
            for (int k = 0; k < FeatureProgress.DECORATION_IDS.length; k++) if (FeatureProgress.DECORATION_IDS[k].equals(id)) decoration = k;
            PondWorld.Item placed = new PondWorld.Item(bounded(item.opt("id"), 1, 100000, 0), decoration,
                    (float) item.optDouble("x", Double.NaN), (float) item.optDouble("y", Double.NaN));
            placed.rotation = bounded(item.opt("rotation"), 0, 359, 0);
            placed.lit = item.optBoolean("lit", true);
            placed.owner = bounded(item.opt("owner"), -1, 5, -1);
            destination.add(placed);
        }
    }

    private static JSONArray worldItemsJson(ArrayList<PondWorld.Item> items) throws JSONException {
        JSONArray saved = new JSONArray();
        // The decoration index is used directly as an array index, so items must already hold a
        // valid decoration index here; the layouts saved here are ones already passed through
        // sanitize.
        for (PondWorld.Item item : items) saved.put(new JSONObject().put("id", item.id)
                .put("decoration", FeatureProgress.DECORATION_IDS[item.decoration]).put("x", item.x)
                .put("y", item.y).put("rotation", item.rotation).put("lit", item.lit)
                .put("owner", item.owner));
        return saved;
    }

    private JSONObject collectionsJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("decorations", ids(progress.decorationMask, FeatureProgress.DECORATION_IDS));
        root.put("selectedArrangement", progress.selectedArrangement);
        root.put("pondUnlockMask", progress.pondUnlockMask);
        JSONArray arrays = new JSONArray(); for (int[] lily : progress.arrangements) arrays.put(ints(lily));
        root.put("arrangements", arrays); root.put("pondNames", new JSONArray(Arrays.asList(progress.pondNames)));
        root.put("pondSeats", ints(progress.pondSeats)); root.put("pondLights", ints(progress.pondLights));
        JSONArray worlds = new JSONArray();
        // JSONObject.NULL keeps each pond at its own position, so the loader's index still matches
        // the pond number.
        for (PondWorld.Layout layout : progress.worlds) worlds.put(layout == null ? JSONObject.NULL
                : new JSONObject().put("version", 1).put("mapRevision", layout.mapRevision)
                    .put("items", worldItemsJson(layout.items)).put("unplaced", worldItemsJson(layout.unplaced))
                    .put("weather", layout.weather).put("discoveries", layout.discoveries));
        root.put("pondWorlds", worlds);
        root.put("frogHops", ints(progress.frogHops)); root.put("stories", ints(progress.storyMasks));
        root.put("unreadStories", ints(progress.unreadStoryMasks));
        root.put("visitors", ids(progress.visitorMask, FeatureProgress.VISITOR_IDS));
        root.put("unreadVisitors", ids(progress.unreadVisitorMask, FeatureProgress.VISITOR_IDS));
        root.put("constellations", routeIds(progress.constellationCompletionMask));
        root.put("postcards", routeIds(progress.postcardMask));
        root.put("unreadPostcards", routeIds(progress.unreadPostcardMask));
        return root;
    }

    /**
     * The seed is written as a string to keep its full long value. Constellation and duet games
     * also record their route id and version, so readGame can reject a snapshot taken on a
     * different route.
     */
    private static JSONObject gameJson(GameEngine engine, double[] snapshot) throws JSONException {
        JSONObject value = new JSONObject().put("seed", Long.toString(engine.seed))
                .put("state", doubles(snapshot));
        if (engine.mode == GameEngine.CONSTELLATION || engine.mode == GameEngine.DUET) {
            AdventureRoutes.Route route = AdventureRoutes.lookup(engine.mode, engine.level);
            value.put("routeId", route.id).put("routeVersion", route.version);
        }
        return value;
    }

    /**
     * Returns null instead of throwing for any missing field, bad number, oversized snapshot,
     * failed restore or changed route.
     */
    private static GameEngine readGame(JSONObject value) {
        if (value == null) return null;
        try {
            GameEngine engine = GameEngine.restore(Long.parseLong(value.getString("seed")),
                    readDoubles(value.getJSONArray("state")));
            if (engine.mode == GameEngine.CONSTELLATION || engine.mode == GameEngine.DUET) {
                AdventureRoutes.Route route = AdventureRoutes.lookup(engine.mode, engine.level);
                if (!route.id.equals(value.optString("routeId"))) return null;
                if (route.version != value.optInt("routeVersion")) return null;
            }
            return engine;
        } catch (Exception invalid) { return null; }
    }

    private JSONObject duetJson(DuetSession session) throws JSONException {
        JSONObject game = gameJson(session.game, session.game.snapshot());
        return new JSONObject().put("game", game).put("players", ints(session.players))
                .put("activePlayer", session.activePlayer).put("turnHops", session.turnHops)
                .put("handover", session.awaitingHandover)
                .put("turnStart", doubles(session.turnStartSnapshot()));
    }

    /**
     * A duet is restored only with exactly two frog entries, both unlocked, and a valid game; any
     * other problem yields null.
     */
    private DuetSession readDuet(JSONObject value) {
        if (value == null) return null;
        try {
            GameEngine game = readGame(value.getJSONObject("game"));
            if (game == null) return null;
            JSONArray players = value.getJSONArray("players");
            if (players.length() != 2) return null;
            int first = bounded(players.opt(0), 0, 5, -1);
            int second = bounded(players.opt(1), 0, 5, -1);
            if (!ProgressRules.unlocked(first, totalFlies) || !ProgressRules.unlocked(second, totalFlies)) return null;
            return DuetSession.restore(game, new int[] { first, second },
                    value.getInt("activePlayer"), value.getInt("turnHops"),
                    value.getBoolean("handover"), readDoubles(value.getJSONArray("turnStart")));
        } catch (Exception invalid) { return null; }
    }

    /**
     * The takeoff snapshot is written only when present; readCoach treats its absence as null.
     */
    private static JSONObject coachJson(CoachSession session) throws JSONException {
        JSONObject value = new JSONObject().put("game", gameJson(session.game, session.game.snapshot()))
                .put("aimStart", doubles(session.aimStartSnapshot()));
        double[] shot = session.takeoffSnapshot();
        if (shot != null) value.put("takeoff", doubles(shot));
        value.put("feedback", session.feedback).put("outcome", session.outcome)
                .put("impact", doubles(session.impactSnapshot()));
        return value;
    }

    private static CoachSession readCoach(JSONObject value) {
        if (value == null) return null;
        try {
            GameEngine game = readGame(value.getJSONObject("game"));
            if (game == null) return null;
            JSONArray shot = value.optJSONArray("takeoff");
            return CoachSession.restore(game, readDoubles(value.getJSONArray("aimStart")),
                    shot == null ? null : readDoubles(shot), value.getBoolean("feedback"),
                    value.getInt("outcome"), readDoubles(value.getJSONArray("impact")));
        } catch (Exception invalid) { return null; }
    }

    /**
     * Only whole, finite, non-negative numbers count; anything else is 0. Example: 3.0 gives 3,
     * 2.5 gives 0, and 1e12 is clamped to 2147483647.
     */
    private static int counter(Object value) {
        if (!(value instanceof Number)) return 0; double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < 0 || number != Math.rint(number)) return 0;
        return (int) Math.min(Integer.MAX_VALUE, number);
    }
    /**
     * Out-of-range values are replaced with the fallback rather than clamped; for example,
     * bounded(7, 0, 5, 0) gives 0, while bounded(4.0, 0, 5, 0) gives 4.
     */
    private static int bounded(Object value, int min, int max, int fallback) {
        if (!(value instanceof Number)) return fallback; double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < min || number > max || number != Math.rint(number)) return fallback;
        return (int) number;
    }
    private static JSONArray ints(int[] source) {
        JSONArray out = new JSONArray(); for (int value : source) out.put(value); return out;
    }
    private static JSONArray doubles(double[] source) throws JSONException {
        JSONArray out = new JSONArray(); for (double value : source) out.put(value); return out;
    }
    private static double[] readDoubles(JSONArray source) throws JSONException {
        // Snapshots longer than 100 numbers are refused, which makes readGame and the session
        // readers return null.
        if (source.length() > 100) throw new JSONException("Oversized simulation snapshot");
        double[] out = new double[source.length()];
        for (int i = 0; i < out.length; i++) out[i] = source.getDouble(i);
        return out;
    }
    /**
     * Bit i becomes names[i]; bits beyond the names array are not written.
     */
    private static JSONArray ids(int mask, String[] names) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < names.length; i++) if ((mask & (1 << i)) != 0) out.put(names[i]);
        return out;
    }
    /**
     * Unknown names and non-strings are skipped, repeats set the same bit again, and at most 128
     * entries are scanned.
     */
    private static int idMask(JSONArray source, String[] names) {
        if (source == null) return 0; int mask = 0;
        for (int i = 0; i < Math.min(source.length(), 128); i++) {
            Object value = source.opt(i); if (!(value instanceof String)) continue;
            for (int k = 0; k < names.length; k++) if (names[k].equals(value)) mask |= 1 << k;
        }
        return mask;
    }
    /**
     * A route's position in AdventureRoutes.CONSTELLATIONS decides its bit when reading.
     */
    private static int routeMask(JSONArray source) {
        String[] ids = new String[AdventureRoutes.CONSTELLATIONS.length];
        for (int i = 0; i < ids.length; i++) ids[i] = AdventureRoutes.CONSTELLATIONS[i].id;
        return idMask(source, ids);
    }
    /**
     * When writing, each route's index field decides which bit is tested.
     */
    private static JSONArray routeIds(int mask) {
        JSONArray out = new JSONArray();
        for (AdventureRoutes.Route route : AdventureRoutes.CONSTELLATIONS)
            if ((mask & (1 << route.index)) != 0) out.put(route.id);
        return out;
    }
}
