/*
 * Tracks one care animation by its kind (0 for none) and its age in seconds. A request made while
 * swimming waits in pending until arrived. Reduced motion sets the age to the full duration, so
 * the animation counts as finished at once.
 */
package com.norvilia.pocketpond;

final class PondCare {
    int kind, pending;
    float age;

    boolean active() { return kind > 0 && age < duration(kind); }

    void request(int target, boolean swimming, boolean reducedMotion) {
        if (swimming && !reducedMotion) { pending = target; return; }
        pending = 0; kind = target; age = reducedMotion ? duration(target) : 0f;
    }

    void arrived() { if (pending > 0) request(pending, false, false); }

    void advance(float deltaTime) {
        if (deltaTime <= 0f) return;
        if (active()) age = Math.min(duration(kind), age + deltaTime);
        else kind = 0;
    }

    void clear() { pending = kind = 0; age = 0f; }

    float handPresence() {
        if (!active() || kind == 2) return 0f;
        // The hand fades in over 0.45 s and out over the last 0.55 s. For kind 1, an age of 0.2
        // gives 0.44. Kind 2 shows no hand.
        return Math.min(1f, Math.min(age / .45f, (duration(kind) - age) / .55f));
    }

    boolean chewing() { return kind == 3 && age >= 1.45f && age < 2.85f; }

    static float duration(int treatKind) {
        return treatKind == 1 ? 3.2f : treatKind == 3 ? 3.6f : 1.25f;
    }
}
