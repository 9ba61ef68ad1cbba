/*
 * Loads one picture story by id from a JSON asset and pairs its cues with the narrator's start
 * times. The puzzle-complete story comes from its own asset file, and every other id comes from
 * the story file. Each cue supplies text, an optional art sheet and a cell, and the chosen voice
 * supplies the cue's start, the duration and an optional offset. The timing must pass
 * StoryTimeline.valid, and any failure is rethrown as IllegalStateException naming the story.
 */
package com.norvilia.pocketpond;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

// Read-only manifest joined against the selected voice pack's timing manifest.
final class StoryScenes {
    final String id, title;
    final String[] text, art;
    final int[] cells, starts;
    final int duration;
    final int sourceOffset;

    StoryScenes(Context context, String id, int voice) {
        this.id = id;
        try {
            JSONObject source = new JSONObject(FilesUtil.text(context.getAssets().open("data/" + (id.equals("puzzle-complete") ? "puzzle-scenes.json" : "story-scenes.json")))).getJSONObject("stories");
            JSONObject story = source.getJSONObject(id);
            title = story.getString("title");
            JSONArray cues = story.getJSONArray("cues");
            text = new String[cues.length()];
            art = new String[cues.length()];
            cells = new int[cues.length()];
            starts = new int[cues.length()];
            // The voice is picked by narrator index through PondNarration.IDS.
            JSONObject resolved = story.getJSONObject("voices")
                    .getJSONObject(PondNarration.IDS[voice]);
            duration = resolved.getInt("duration");
            // Defaults to 0 when the voice entry has no offset.
            sourceOffset = resolved.optInt("sourceOffset", 0);
            JSONArray timings = resolved.getJSONArray("starts");
            for (int index = 0; index < cues.length(); index++) {
                JSONObject cue = cues.getJSONObject(index);
                text[index] = cue.getString("text");
                // Art is optional, and a missing cell defaults to 0.
                art[index] = cue.optString("art");
                cells[index] = cue.optInt("cell", 0);
                // Starts are matched to cues by index, so a timing list shorter than the cues
                // throws.
                starts[index] = timings.getInt(index);
            }
            if (!StoryTimeline.valid(starts, duration))
                throw new IllegalArgumentException("Invalid story timing");
        } catch (Exception error) {
            throw new IllegalStateException("Missing picture story: " + id, error);
        }
    }
}
