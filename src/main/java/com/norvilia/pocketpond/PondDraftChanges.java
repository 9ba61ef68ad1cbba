/*
 * Decides whether a draft pond layout differs from the saved one by comparing the placed and
 * unplaced item lists separately.
 */
package com.norvilia.pocketpond;

import java.util.List;

final class PondDraftChanges {
    static boolean changed(PondWorld.Layout saved, PondWorld.Layout draft) {
        return different(saved.items, draft.items) || different(saved.unplaced, draft.unplaced);
    }

    private static boolean different(List<PondWorld.Item> before,
                                     List<PondWorld.Item> after) {
        // Different sizes already mean a change; otherwise each draft item is matched by id,
        // regardless of order, to the first saved item with that id and is compared field by
        // field.
        if (before.size() != after.size()) return true;
        for (PondWorld.Item item : after) {
            PondWorld.Item saved = null;
            for (PondWorld.Item candidate : before) {
                if (candidate.id == item.id) {
                    saved = candidate;
                    break;
                }
            }
            if (saved == null || saved.decoration != item.decoration || saved.x != item.x
                    || saved.y != item.y || saved.rotation != item.rotation
                    || saved.owner != item.owner || saved.lit != item.lit
                    || saved.layer != item.layer)
                return true;
        }
        return false;
    }
}
