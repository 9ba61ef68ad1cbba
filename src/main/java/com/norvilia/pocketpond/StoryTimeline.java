package com.norvilia.pocketpond;

// Scene timing helpers. Lookup binary-searches a strictly increasing schedule
// for the last start at or before the given time.
final class StoryTimeline {
    /**
     * This returns 0 when millis is before every start. starts must not be empty.
     */
    static int at(int[] starts, int millis) {
        int low = 0, high = starts.length - 1;
        while (low < high) {
            // Rounding the middle up lets low = middle always advance. For example, low 2 and high
            // 3 give 3. >>> keeps the sum non-negative if it overflows.
            int middle = (low + high + 1) >>> 1;
            if (starts[middle] <= millis) low = middle;
            else high = middle - 1;
        }
        return low;
    }

    // A schedule is valid when it starts at 0, strictly increases and every
    // start lies before the positive duration.
    static boolean valid(int[] starts, int duration) {
        if (starts.length == 0 || starts[0] != 0 || duration <= 0) return false;
        for (int index = 0; index < starts.length; index++) {
            if (starts[index] >= duration
                    || (index > 0 && starts[index] <= starts[index - 1])) return false;
        }
        return true;
    }
}
