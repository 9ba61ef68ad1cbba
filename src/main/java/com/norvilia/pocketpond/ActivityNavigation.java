/*
 * Tracks which single tale chapter or letter the player is following, and turns that choice into
 * labels, a status line and the next action. It checks the choice against the saved tale and post
 * progress and the unlock rules in a.tales and a.post. It also hands the work on to those helpers
 * or to the home screen.
 */
package com.norvilia.pocketpond;

/** Remembers the one tale or letter the player is currently following. */
final class ActivityNavigation {
	final MainActivity a;

	ActivityNavigation(MainActivity owner) {
		a = owner;
	}

	/**
	 * -1 means nothing is followed; tale(...) and letter(...) call clear first, so at most one of
	 * the two fields is non-negative.
	 */
	int tale = -1;
	int letter = -1;

	void clear() { letter = -1; tale = -1; }
	void tale(int frog) { clear(); tale = frog; }
	void letter(int page) { clear(); letter = page; }

	/**
	 * && binds tighter than ||, so this is two separate cases: the tale must be the saved current
	 * chapter, active and unlocked, or the letter must be tracked by the save and unlocked.
	 */
	boolean active() {
		return tale >= 0 && tale == a.save.tales.chapter
				&& a.save.tales.active() && a.tales.unlocked(tale)
				|| letter >= 0 && a.save.post.tracking(letter)
				&& a.post.unlocked(letter);
	}

	boolean inPond(int pond) {
		if (!active()) return false;
		return (tale >= 0 ? PondTale.pond(tale) : PondPost.pond(letter)) == pond;
	}

	String label() {
		return tale >= 0 ? "Continue story" : "Return to letter";
	}

	boolean hasNext() {
		return active() && (tale >= 0
				? !a.save.tales.ready() : !a.save.post.ready(letter));
	}

	String nextLabel() {
		if (!hasNext()) return "Review your completed activity";
		if (tale >= 0) return a.tales.stepTitle(tale, a.save.tales.nextStep());
		// A negative stop means no route stop is left, so the label names the letter's task
		// instead of a landmark.
		int stop = a.save.post.nextStop(letter);
		return stop >= 0 ? "Visit " + PondWorldView.LANDMARK_NAMES[
				PondPost.pond(letter)][PondPost.ROUTES[letter][stop]]
				: PondPost.task(letter);
	}

	void next() {
		// While a save is pending, the call goes through a.persist with itself as argument and
		// stops here when persist returns false.
		if (a.savePending && !a.persist(this::next)) return;
		if (!hasNext()) {
			open();
			return;
		}
		if (tale >= 0) a.tales.step(tale, a.save.tales.nextStep());
		else {
			int stop = a.save.post.nextStop(letter);
			if (stop >= 0) a.post.visit(letter);
			else a.post.help(letter);
		}
	}

	String status() {
		// Clues are counted as set bits, so steps 0b101 reads "2 / 3 clues saved".
		if (tale >= 0) return a.save.tales.ready()
				? "All clues remembered · your story can continue"
				: ProgressRules.NAMES[tale] + "’s story · "
				+ Integer.bitCount(a.save.tales.steps) + " / 3 clues saved";
		return a.save.post.ready(letter)
				? "Your letter is ready to answer"
				: ProgressRules.NAMES[PondPost.frog(letter)] + "’s letter · "
				+ Integer.bitCount(a.save.post.steps[letter]) + " / "
				+ Integer.bitCount(PondPost.required(letter)) + " steps saved";
	}

	void open() {
		if (a.savePending && !a.persist(this::open)) return;
		if (!active()) {
			clear();
			a.home();
			return;
		}
		// Copied before clear() resets both fields, because the branch below still needs them.
		int openTale = tale, openLetter = letter;
		clear();
		if (openTale >= 0) a.tales.chapter(openTale, true);
		else a.post.letter(openLetter, true);
	}

	void savedTale(int frog) {
		// A newly saved tale is adopted only when nothing active is being followed, so the current
		// activity is not replaced.
		if (!active()) tale(frog);
		refresh();
	}

	void savedLetter(int page) {
		if (!active()) letter(page);
		refresh();
	}

	void refresh() {
		if (a.screen.equals("feature-pond") && a.features.worldScreen != null) {
			a.features.worldScreen.activityChanged();
		}
	}
}
