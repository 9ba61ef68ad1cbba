/*
 * Runs the pond echo mini-game for MainActivity: a menu of songs, the game screen and a help page.
 * Each song is a PondEcho kept in activity.save.echo, with a pond, a level and a round from 0 to
 * 3. Control flows from menu to start, then persist, show and refreshRound. From there, listen
 * plays the phrase through a chain of handler-posted note calls, and tap checks each answer with
 * model.tap, persisting and refreshing the screen after a round ends. The generation counter,
 * bumped by stop, makes any note callback still queued from an earlier playback stop itself.
 */
package com.norvilia.pocketpond;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class PondEchoScreen {
	final MainActivity activity;
	/**
	 * Bound to the main looper, so every posted note runs on the UI thread and can touch views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	PondEcho model;
	/**
	 * Four frog buttons; the array index is the frog number passed to tap, sing and the sound key.
	 */
	Button[] pads = new Button[4];
	TextView status, patternLabel;
	/**
	 * running is true while a phrase plays; freePlay makes taps only sing without scoring;
	 * fromStory keeps the tale option on the finished screen.
	 */
	boolean running, freePlay, fromStory;
	/**
	 * waitingForVoices blocks listen and tap while frog sounds load; helpFromGame decides where
	 * back goes from help.
	 */
	private boolean waitingForVoices, helpFromGame;
	private TextView heading, phraseLabel;
	private ProgressBar progress;
	private LinearLayout controls;
	private Button listenButton;
	/**
	 * note compares its captured token with this value, so stop's increment cancels older chains
	 * even if one was already dequeued.
	 */
	private int generation;

	PondEchoScreen(MainActivity activity) { this.activity = activity; }

	/**
	 * Shared frame for the menu and help pages: world background by index, menu music, a title and
	 * a subtitle.
	 */
	private LinearLayout page(String key, String title, String subtitle, int background) {
		LinearLayout root = activity.page(key, PondHabitat.BACKGROUNDS[background]);
		activity.audio.music("menu");
		root.addView(activity.title(title, 30));
		root.addView(activity.label(subtitle, 16, 0xffdceba6));
		return root;
	}

	void menu() {
		// With a save pending, the menu is built only when persist returns true; otherwise this
		// method returns and hands itself to persist.
		if (activity.savePending && !activity.persist(this::menu)) return;
		LinearLayout root = page("echo-menu", "Pond echoes",
				"Hear a phrase, then make the pond answer · nine songs to collect", 0);
		int pinned = activity.save.post.active;
		// The pinned letter is shown here only when the help it asks for is ECHO.
		if (pinned >= 0 && PondPost.HELP[pinned] == PondPost.ECHO) {
			root.addView(activity.label("Your pinned letter: "
				+ PondPost.task(pinned) + " in "
				+ PondHabitat.NAMES[PondPost.pond(pinned)]
				+ ". Finish an earlier song first if needed.", 16, 0xffdceba6));
			root.addView(activity.button("Return to your pinned letter", false,
				() -> activity.post.letter(pinned, true)));
		}
		// Continuing is offered only for an unfinished song whose pond is still unlocked.
		if (activity.save.echo != null && activity.save.echo.round < 3
			&& activity.save.pondUnlocked(activity.save.echo.pond)) {
			PondEcho saved = activity.save.echo;
			root.addView(activity.button("Continue your echo song", true,
				() -> start(saved.pond, saved.level, false)));
		}
		for (int pond = 0; pond < 3; pond++) {
			root.addView(activity.title(PondHabitat.NAMES[pond], 23));
			for (int level = 0; level < 3; level++) {
				boolean open = activity.save.pondUnlocked(pond)
					&& activity.save.tales.echoOpen(pond, level);
				// Suffix priority: a medal bit, then a locked pond, then an unopened level; for
				// example, echoMedals[1] = 0b101 marks levels 0 and 2 of pond 1 as Remembered.
				String text = PondEcho.LEVELS[level]
					+ ((activity.save.tales.echoMedals[pond] & 1 << level) != 0
					? " · Remembered"
					: !activity.save.pondUnlocked(pond) ? " · Open this pond first"
					: !open ? " · Finish the previous song" : "");
				// Copies give the lambda effectively final values, which the loop variables are
				// not.
				int selectedPond = pond;
				int selectedLevel = level;
				Button song = activity.button(text, false,
					() -> start(selectedPond, selectedLevel, false));
				song.setEnabled(open);
				root.addView(song);
			}
		}
		root.addView(activity.button("How to follow echoes", false, this::help));
		root.addView(activity.button("Pond tales", false, activity.tales::book));
		root.addView(activity.button("Back home", false, activity::home));
	}

	void start(int pond, int level, boolean story) {
		// Locked songs are ignored, and a pending save defers this exact call through persist.
		if (!activity.save.pondUnlocked(pond) || !activity.save.tales.echoOpen(pond, level)
			|| activity.savePending && !activity.persist(() -> start(pond, level, story)))
			return;
		fromStory = story;
		PondEcho current = activity.save.echo;
		// A finished song (round 3) or a different pond or level gets a new model with a random
		// seed, so "Play a fresh song" restarts; otherwise the saved progress resumes.
		if (current == null || current.pond != pond || current.level != level || current.round == 3)
			activity.save.echo = new PondEcho(pond, level, new Random().nextLong(), 0);
		model = activity.save.echo;
		// The screen is drawn only after the model has been persisted successfully.
		if (activity.persist(this::show)) show();
	}

	void show() {
		// Without a model there is nothing to play, so the menu is shown instead.
		if (model == null) { menu(); return; }
		LinearLayout root = activity.page("echo-game", PondHabitat.BACKGROUNDS[model.pond]);
		activity.audio.music("menu");
		heading = activity.title(PondEcho.LEVELS[model.level], 28);
		phraseLabel = activity.label("", 15, 0xffdceba6);
		root.addView(heading); root.addView(phraseLabel);

		progress = new ProgressBar(activity, null,
				android.R.attr.progressBarStyleHorizontal);
		// One step per phrase; a song has three.
		progress.setMax(3);
		progress.setProgress(model.round);
		progress.setProgressTintList(ColorStateList.valueOf(0xffdceba6));
		progress.setContentDescription(model.round + " of 3 phrases remembered");
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
				MATCH_PARENT, activity.dp(4));
		progressParams.setMargins(activity.dp(8), activity.dp(8),
				activity.dp(8), activity.dp(12));
		root.addView(progress, progressParams);

		status = activity.label("", 17, 0xfffff4d8); status.setMinLines(2);
		status.setMinHeight(activity.dp(58));
		// A polite live region lets screen readers announce each status change.
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		root.addView(status);
		LinearLayout row = new LinearLayout(activity);
		row.setGravity(Gravity.BOTTOM);
		row.setBaselineAligned(false);
		row.setClipChildren(false);
		for (int i = 0; i < 4; i++) {
			final int selectedPad = i;
			pads[i] = new EchoFrogButton(activity, i, () -> tap(selectedPad));
			// Zero width with weight 1 splits the row into four equal frog columns.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
					MATCH_PARENT, 1);
			p.setMargins(activity.dp(2), 0, activity.dp(2), 0); row.addView(pads[i], p);
		}
		root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		// At large font scales the frog names are also written out in order.
		if (activity.getResources().getConfiguration().fontScale > 1.5f)
			root.addView(activity.label("1 Pip · 2 Moss · 3 Sunny · 4 Luna", 16, 0xffdceba6));
		patternLabel = activity.label("", 17, 0xffdceba6); patternLabel.setVisibility(View.GONE);
		root.addView(patternLabel);
		controls = new LinearLayout(activity); controls.setOrientation(LinearLayout.VERTICAL);
		root.addView(controls, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		// Controls are filled before the help and back buttons, so those stay at the bottom.
		refreshRound();
		root.addView(activity.button("How to play", false, this::help));
		root.addView(activity.button("Back to pond echoes", false, this::menu));
	}

	/**
	 * Resets the game to free play and rebuilds the controls for the current round; it expects
	 * show to have created the views.
	 */
	private void refreshRound() {
		freePlay = true;
		enable(true);
		running = false;
		activity.audio.echoing(true);
		phraseLabel.setText(PondHabitat.NAMES[model.pond] + " · "
			+ (model.round == 3 ? "song remembered"
			: "phrase " + (model.round + 1) + " of 3"));
		progress.setProgress(model.round);
		progress.setContentDescription(model.round + " of 3 phrases remembered");
		patternLabel.setVisibility(View.GONE);
		controls.removeAllViews();
		listenButton = null;
		if (model.round == 3) {
			heading.setText("A lovely little chorus!");
			status.setText("All three phrases saved.");
			if (fromStory || activity.save.tales.active())
				controls.addView(activity.button("Continue pond tale", true,
					() -> activity.tales.chapter(activity.save.tales.chapter, true)));
			if (activity.save.post.active >= 0)
				controls.addView(activity.button("Return to your pinned letter", false,
					() -> activity.post.letter(activity.save.post.active, true)));
			// Only levels 0 and 1 offer a next level, since LEVELS goes up to index 2.
			if (model.level < 2)
				controls.addView(activity.button("Try "
					+ PondEcho.LEVELS[model.level + 1], false,
					() -> start(model.pond, model.level + 1, false)));
			controls.addView(activity.button("Play a fresh song", false,
					() -> start(model.pond, model.level, fromStory)));
		} else {
			status.setText(model.round == 0
				? "Tap a frog to try its voice."
				: "Saved! Ready for the next?");
			Button listen = activity.button("Listen", true, this::listen);
			listen.setContentDescription("Listen to the phrase");
			listenButton = listen;
			// Stops any playback, switches the model to answer mode and shows the written pattern,
			// so the phrase can be answered without sound.
			Button answer = activity.button("Read pattern", false, () -> {
				if (activity.savePending) return;
				stop();
				// stop clears waitingForVoices, so Listen is re-enabled in case prepareVoices had
				// disabled it.
				listenButton.setEnabled(true);
				activity.audio.echoing(true);
				model.answer();
				freePlay = false;
				patternLabel.setText(pattern());
				patternLabel.setVisibility(View.VISIBLE);
				status.setText("Follow the frog names.");
				enable(true);
			});
			answer.setContentDescription("Read the pattern");
			// At large font scales the two buttons stack; otherwise they share a row half and
			// half.
			if (activity.getResources().getConfiguration().fontScale > 1.5f) {
				controls.addView(listen);
				controls.addView(answer);
			} else {
				LinearLayout actions = new LinearLayout(activity);
				actions.setBaselineAligned(false);
				LinearLayout.LayoutParams listenParams = new LinearLayout.LayoutParams(
					0, MATCH_PARENT, 1); listenParams.setMargins(0, activity.dp(6),
					activity.dp(5), activity.dp(6));
				actions.addView(listen, listenParams);
				LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(
					0, MATCH_PARENT, 1); answerParams.setMargins(activity.dp(5), activity.dp(6),
					0, activity.dp(6));
				actions.addView(answer, answerParams);
				controls.addView(actions);
			}
			controls.addView(activity.label("Four real froggy voices\n"
					+ "No timer. Listen again anytime. Sound is optional.",
					14, 0xffdceba6));
		}
		// Runs last so it can disable the pads and the Listen button that were just built.
		prepareVoices();
	}

	private void prepareVoices() {
		// Nothing to wait for when effects are off, the volume is 0 or the voices are loaded.
		if (!activity.save.effects || activity.save.effectsVolume == 0
			|| activity.audio.echoesReady()) return;
		waitingForVoices = true;
		enable(false);
		if (listenButton != null) listenButton.setEnabled(false);
		Runnable[] ready = new Runnable[1];
		ready[0] = () -> {
			// Stale callbacks do nothing once stop has cleared waitingForVoices or the game screen
			// is gone.
			if (!waitingForVoices || !activity.screen.equals("echo-game")) return;
			if (activity.audio.echoesReady()) {
				waitingForVoices = false;
				// Unhooked once ready, so later effect loads do not reset the status.
				activity.audio.onEffectsLoaded = null;
				enable(true);
				if (listenButton != null) listenButton.setEnabled(true);
				status.setText(model.round == 3 ? "All three phrases saved."
					: "Tap a frog to try its voice.");
			} else status.setText(activity.audio.echoesFailed()
				? "Frog sounds are unavailable. Read the pattern to play."
				: "Getting the frog voices ready…");
		};
		activity.audio.onEffectsLoaded = ready[0];
		// Run once at once so the status shows loading or failure without waiting for a callback.
		ready[0].run();
	}

	/**
	 * Joins the phrase's frog symbols with arrows; a phrase {0, 2} gives SYMBOLS[0] + " → " +
	 * SYMBOLS[2].
	 */
	private String pattern() { StringBuilder out = new StringBuilder();
		for (int frog : model.phrase()) { if (out.length() > 0) out.append(" → ");
			out.append(PondEcho.SYMBOLS[frog]); } return out.toString(); }
	/**
	 * Skips null slots, since pads stays empty until show builds it.
	 */
	private void enable(boolean value) { for (Button pad : pads) if (pad != null) pad.setEnabled(value); }

	/**
	 * Plays the phrase while the pads are disabled; if sound is on but the voices are not loaded,
	 * it prepares them and waits instead.
	 */
	void listen() {
		if (model == null || model.round == 3 || activity.savePending
			|| waitingForVoices) return;
		if (activity.save.effects && activity.save.effectsVolume > 0
			&& !activity.audio.echoesReady()) { prepareVoices(); return; }
		stop(); activity.narration.stop(); activity.audio.echoing(true);
		model.hear(); freePlay = false; enable(false); running = true;
		// The token is read after stop has bumped generation, so only this chain matches it.
		patternLabel.setVisibility(View.GONE); final int token = generation;
		status.setText("Listen to your frog choir…");
		handler.postDelayed(() -> note(0, token), 500);
	}
	/**
	 * Plays one note, then schedules the next 900 ms later. For three notes the calls land at 500,
	 * 1400 and 2300 ms, and at 3200 ms the answer turn opens. Losing focus, leaving the screen or
	 * a stale token pauses the game instead.
	 */
	private void note(int index, int token) {
		if (token != generation || !activity.screen.equals("echo-game")
			|| !activity.hasWindowFocus()) { pause(); return; }
		int[] phrase = model.phrase();
		if (index == phrase.length) { running = false; model.answer(); enable(true);
			status.setText("Your turn · 0 / " + phrase.length); return; }
		int frog = phrase[index]; sing(frog);
		status.setText(PondEcho.SYMBOLS[frog] + " sings · " + (index + 1)
			+ " / " + phrase.length);
		handler.postDelayed(() -> note(index + 1, token), 900);
	}

	void tap(int frog) {
		if (activity.savePending || model == null || running || waitingForVoices
			|| frog < 0 || frog > 3 || !activity.hasWindowFocus()) return;
		// Free taps and taps on a finished song need the voices, so they wait for loading first.
		if ((freePlay || model.round == 3) && activity.save.effects
			&& activity.save.effectsVolume > 0 && !activity.audio.echoesReady()) {
			prepareVoices(); return;
		}
		if (freePlay || model.round == 3) {
			sing(frog); status.setText(PondEcho.SYMBOLS[frog] + " · "
				+ PondEcho.NOTES[frog]); return;
		}
		// 0 is ignored silently; a negative result is a wrong tap, 1 is a correct partial answer,
		// and 3 also awards rewards; any other result falls through to persisting and refreshing.
		int result = model.tap(frog);
		if (result == 0) return; sing(frog);
		if (result < 0) { status.setText("Try again, or listen."); return; }
		if (result == 1) { status.setText("Your turn · " + model.input + " / "
			+ model.phrase().length); return; }
		if (result == 3) {
			// This level's medal bit is what the menu reads as Remembered.
			activity.save.tales.echoMedals[model.pond] |= 1 << model.level;
			activity.save.tales.credit(4, model.pond, activity.save.tales.chapter, 0);
			int pinned = activity.save.post.active;
			if (pinned >= 0) activity.save.post.help(pinned,
				model.pond, PondPost.frog(pinned), PondPost.ECHO, 0, model.level);
		}
		// The screen is refreshed only if the save succeeds; show is passed to persist.
		if (activity.persist(this::show)) refreshRound();
	}
	/**
	 * The cast relies on show having filled pads with EchoFrogButtons.
	 */
	private void sing(int frog) { activity.audio.echoing(true);
		((EchoFrogButton) pads[frog]).sing(); activity.audio.play("echo-frog-" + frog); }
	void stop() {
		// Bumping generation and clearing the handler cancels any note chain, and the audio and
		// model null checks let this run before show.
		generation++; handler.removeCallbacksAndMessages(null); running = false;
		freePlay = false; waitingForVoices = false;
		for (Button pad : pads) if (pad instanceof EchoFrogButton)
			((EchoFrogButton) pad).hush();
		if (activity.audio != null) { activity.audio.onEffectsLoaded = null;
			activity.audio.stopEchoes(); activity.audio.echoing(false); }
		if (model != null) model.hear();
	}
	/**
	 * A finished song keeps its pads on for free play; otherwise input waits until Listen or Read
	 * pattern is pressed.
	 */
	void pause() { if (!activity.screen.equals("echo-game") || model == null) return;
		stop(); if (listenButton != null) listenButton.setEnabled(true);
		if (model.round == 3) enable(true); else { enable(false);
			if (status != null) status.setText("Listen or read to resume."); }
	}

	private void help() {
		// Remembered so back and the return button can go to the game rather than the menu.
		helpFromGame = activity.screen.equals("echo-game");
		LinearLayout root = page("echo-help", "Follow the pond echoes",
				"Listen, watch, or use the written pattern", 0);
		root.addView(activity.label(activity.narration.text("echo-guide"), 18, 0xfffff4d8));
		root.addView(new NarrationControls(activity, "echo-guide"));
		if (model != null && model.round < 3)
			root.addView(activity.button("Return to my phrase", true, this::show));
		root.addView(activity.button("Back to pond echoes", false, this::menu));
	}

	boolean back() {
		// Returning false leaves screens outside the echo game to the caller.
		if (!activity.screen.startsWith("echo-")) return false;
		if (activity.screen.equals("echo-help")) {
			// From help, back goes to the game only if help was opened there and a model exists;
			// otherwise it goes to the menu.
			if (helpFromGame && model != null) show(); else menu();
		} else if (activity.activityNavigation.active())
			activity.activityNavigation.open();
		else if (activity.screen.equals("echo-menu")) activity.home();
		else menu();
		return true;
	}
}
