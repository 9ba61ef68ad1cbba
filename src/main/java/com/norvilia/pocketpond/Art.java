/*
 * Loads the bundled artwork once: a JSON manifest, per-frame foot contact values, and a fixed list
 * of sheets with optional region rectangles. Drawing methods find a sheet by name and region
 * index, then fit that region around a centre point by its longer edge. Lily pads are built lazily
 * into warped bitmaps plus alpha masks, and after that the source sheet is dropped. Frog
 * animations are cut from a per-frog atlas on demand, and only the most recently loaded frog is
 * kept.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Loads the bundled artwork sheets and draws their frames on a canvas. */
public final class Art {
	/**
	 * Kept so frogSprites can open atlases after construction.
	 */
	private final AssetManager assets;
	private JSONObject manifest;
	public final Map<String, Bitmap> images = new HashMap<>();
	/** Twelve contact values for each exported frog frame. */
	public final float[] footContacts = new float[FrogFrames.COUNT * 12];
	/** A full frog animation is retained only while it is selected. */
	public static final class FrogSet {
		public final Bitmap[] frames = new Bitmap[FrogFrames.COUNT];
		/**
		 * crops[i] is frame i's rectangle in full cell coordinates; frames[i] holds only that
		 * trimmed area.
		 */
		public final Rect[] crops = new Rect[FrogFrames.COUNT];
		/**
		 * Sum of the frame bitmaps' allocation sizes.
		 */
		public long bytes;
	}
	/**
	 * -1 together with null selectedSprites means no frog animation is cached.
	 */
	private int selectedFrog = -1;
	private FrogSet selectedSprites;

	public Art(Context context) {
		assets = context.getAssets();
		try {
			manifest = new JSONObject(FilesUtil.text(
					context.getAssets().open("data/assets.json")));
			JSONObject contacts = new JSONObject(FilesUtil.text(
					context.getAssets().open("data/frog-contacts.json")));
			JSONArray frames = contacts.getJSONArray("frames");
			// The contact file must list exactly FrogFrames.COUNT frames, each with exactly 12
			// numbers.
			if (frames.length() != FrogFrames.COUNT) throw new IllegalStateException(
					"Incomplete foot contacts");
			for (int frame = 0; frame < frames.length(); frame++) {
				JSONArray frameContacts = frames.getJSONArray(frame);
				if (frameContacts.length() != 12) throw new IllegalStateException(
						"Invalid foot contacts");
				for (int point = 0; point < 12; point++) {
					// Frame f's values sit at f*12 to f*12+11; for example, frame 2, point 5 lands
					// at index 29.
					footContacts[frame * 12 + point] = (float) frameContacts.getDouble(point);
				}
			}
		} catch (Exception e) {
			// Any missing file or malformed JSON fails construction, so no partly loaded manifest
			// or contact data is left behind.
			throw new IllegalStateException("Bundled artwork manifest is invalid", e);
		}
		// Each name needs a manifest entry with a "file" key; a "regions" list is optional.
		String[] names = {"pip", "moss", "sunny", "poppy", "pebble", "luna",
				"morning", "sunset", "moonlit", "foreground-morning",
				"foreground-sunset", "foreground-moonlit", "props",
				"lily-pads", "effects", "wordmark"};
		for (String name : names) try (InputStream stream = context.getAssets()
				.open(manifest.getJSONObject(name).getString("file"))) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Disabling density scaling keeps decoded pixels in the same coordinates as the
			// manifest regions.
			options.inScaled = false;
			// inSampleSize 2 decodes the wordmark at half width and half height.
			if (name.equals("wordmark")) options.inSampleSize = 2;
			Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
			if (bitmap == null) throw new IllegalStateException("Invalid artwork: " + name);
			images.put(name, bitmap);
			JSONArray boxes = manifest.getJSONObject(name).optJSONArray("regions");
			if (boxes != null) {
				Rect[] parsed = new Rect[boxes.length()];
				for (int i = 0; i < parsed.length; i++) {
					JSONArray value = boxes.getJSONArray(i);
					parsed[i] = new Rect(value.getInt(0), value.getInt(1),
							value.getInt(2), value.getInt(3));
				}
				regions.put(name, parsed);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unable to load bundled artwork: " + name, e);
		}
	}
	/**
	 * Field initializers run before the constructor body, so this map already exists when the
	 * constructor fills it, even though it is declared below.
	 */
	private final Map<String, Rect[]> regions = new HashMap<>();
	/**
	 * One reusable rectangle per thread; frame and contour overwrite it on each call instead of
	 * allocating.
	 */
	private final ThreadLocal<RectF> destination = ThreadLocal.withInitial(RectF::new);

	/** Built lazily: harmonized, radially warped lily pads and their alpha masks. */
	final Bitmap[] leaves = new Bitmap[PadWater.PAINTINGS];
	final byte[][] leafAlpha = new byte[PadWater.PAINTINGS][];
	private static final int LEAF_GRID = 16;
	void prepareLeaves() {
		// A non-null first leaf marks the set as built, so the work runs only once.
		if (leaves[0] != null) return;
		// A 16 by 16 grid has 17 by 17 vertices, and source stores an x,y pair for each one.
		int count = (LEAF_GRID + 1) * (LEAF_GRID + 1);
		float[] source = new float[count * 2];
		Paint warpPaint = new Paint(Paint.FILTER_BITMAP_FLAG
				| Paint.ANTI_ALIAS_FLAG);
		for (int i = 0; i < leaves.length; i++) {
			// Each pad is copied from the sheet at a longer side of at most 192 pixels before it
			// is recoloured and warped.
			Bitmap base = cropFrame("lily-pads", i, 192);
			int w = base.getWidth(), h = base.getHeight();
			int[] basePixels = new int[w * h];
			base.getPixels(basePixels, 0, w, 0, 0, w, h);
			LeafAppearance.harmonize(basePixels, i);
			Bitmap harmonized = Bitmap.createBitmap(basePixels, w, h,
					Bitmap.Config.ARGB_8888);
			for (int y = 0; y <= LEAF_GRID; y++) {
				for (int x = 0; x <= LEAF_GRID; x++) {
					float nx = x / (float) LEAF_GRID;
					float ny = y / (float) LEAF_GRID;
					// Each vertex moves along the line from the centre by the radial scale; at nx
					// = 1 with scale 0.9, x becomes w * (0.5 + 0.5 * 0.9) = 0.95w.
					float scale = LeafAppearance.radialScale(nx, ny, i);
					int p = (y * (LEAF_GRID + 1) + x) * 2;
					source[p] = w * (0.5f + (nx - 0.5f) * scale);
					source[p + 1] = h * (0.5f + (ny - 0.5f) * scale);
				}
			}
			Bitmap warped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			new Canvas(warped).drawBitmapMesh(harmonized, LEAF_GRID, LEAF_GRID,
					source, 0, null, 0, warpPaint);
			int[] pixels = new int[w * h];
			warped.getPixels(pixels, 0, w, 0, 0, w, h);
			byte[] alpha = new byte[pixels.length];
			// The top byte of each ARGB pixel is its alpha; as a Java byte, values above 127 read
			// as negative.
			for (int j = 0; j < pixels.length; j++) alpha[j] = (byte) (pixels[j] >>> 24);
			leaves[i] = warped;
			leafAlpha[i] = alpha;
			// Only the warped bitmap is kept; the intermediate copies are recycled.
			harmonized.recycle();
			base.recycle();
		}
		// Once the sheet is gone, cropFrame and frame find no "lily-pads" image and return null or
		// draw nothing.
		Bitmap sheet = images.remove("lily-pads");
		if (sheet != null) sheet.recycle();
	}

	public synchronized FrogSet frogSprites(int frog) {
		// Synchronized so the single-frog cache is read and replaced by one thread at a time;
		// asking again for the cached frog skips decoding.
		if (frog == selectedFrog && selectedSprites != null) return selectedSprites;
		// The same key names both the atlas file and its manifest entry.
		String key = ProgressRules.NAMES[frog].toLowerCase(Locale.ROOT)
				+ "-motion";
		try (InputStream stream = assets.open("art/" + key + ".webp")) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			Bitmap atlas = BitmapFactory.decodeStream(stream, null, options);
			JSONObject entry = manifest.getJSONObject(key);
			// Without "storage", each stored cell is the full FrogFrames.CELL square at offset 0.
			JSONObject geometry = entry.optJSONObject("storage");
			int cellW = geometry == null ? FrogFrames.CELL : geometry.getJSONArray("cell").getInt(0);
			int cellH = geometry == null ? FrogFrames.CELL : geometry.getJSONArray("cell").getInt(1);
			int offsetX = geometry == null ? 0
					: geometry.getJSONArray("offset").getInt(0);
			int offsetY = geometry == null ? 0
					: geometry.getJSONArray("offset").getInt(1);
			// The atlas must be exactly FrogFrames.COLUMNS cells wide and 21 cells tall.
			if (atlas == null || cellW <= 0 || cellH <= 0
					|| offsetX < 0 || offsetY < 0
					|| offsetX + cellW > FrogFrames.CELL || offsetY + cellH > FrogFrames.CELL
					|| atlas.getWidth() != cellW * FrogFrames.COLUMNS | atlas.getHeight() != cellH * 21) {
				throw new IllegalStateException("Invalid whole-frog atlas: " + key);
			}
			FrogSet set = new FrogSet();
			JSONArray packed = entry.getJSONArray("trimRegions");
			if (packed.length() != FrogFrames.COUNT) {
				throw new IllegalStateException("Incomplete animation");
			}
			Paint draw = new Paint();
			// SRC mode copies pixels, transparency included, into the new bitmap without blending.
			draw.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			Rect source = new Rect();
			RectF target = new RectF();
			try {
				for (int i = 0; i < packed.length(); i++) {
					JSONArray r = packed.getJSONArray(i);
					Rect region = new Rect(r.getInt(0), r.getInt(1),
							r.getInt(2), r.getInt(3));
					// Each trim region, given in full-cell coordinates, must be non-empty and lie
					// inside the stored part of the cell.
					if (region.left < 0 || region.top < 0
							|| region.right > FrogFrames.CELL || region.bottom > FrogFrames.CELL
							|| region.left < offsetX || region.top < offsetY
							|| region.right > offsetX + cellW
							|| region.bottom > offsetY + cellH || region.isEmpty()) {
						throw new IllegalStateException("Invalid pose bounds");
					}
					Bitmap frame = Bitmap.createBitmap(region.width(),
							region.height(), Bitmap.Config.ARGB_8888);
					// The region is shifted into stored-cell coordinates, then into its atlas
					// cell; for example, left 40 with offsetX 16 gives column 24 in cell (i %
					// COLUMNS, i / COLUMNS).
					source.set(region.left - offsetX, region.top - offsetY,
							region.right - offsetX, region.bottom - offsetY);
					source.offset((i % FrogFrames.COLUMNS) * cellW, (i / FrogFrames.COLUMNS) * cellH);
					target.set(0, 0, region.width(), region.height());
					new Canvas(frame).drawBitmap(atlas, source, target, draw);
					set.frames[i] = frame;
					set.crops[i] = region;
					set.bytes += frame.getAllocationByteCount();
				}
			} catch (Throwable t) {
				// The atlas is recycled before any failure is rethrown, and the partly built set
				// is discarded.
				atlas.recycle();
				throw t;
			}
			atlas.recycle();
			// The cache is replaced only after every frame is cut; the previous set's reference is
			// simply dropped.
			selectedSprites = set;
			selectedFrog = frog;
			return set;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Unable to load whole-frog animation: "
					+ key, e);
		}
	}

	synchronized void releaseOtherFrogSprites(int retainedFrog) {
		// Keeps the cache if it already holds retainedFrog; otherwise it clears the reference
		// without recycling the bitmaps.
		if (selectedFrog == retainedFrog || selectedSprites == null) return;
		selectedSprites = null;
		selectedFrog = -1;
	}

	public void full(Canvas canvas, String name, RectF destination, Paint paint) {
		Bitmap image = images.get(name);
		// A null source rectangle stretches the whole image over the destination.
		if (image != null) canvas.drawBitmap(image, null, destination, paint);
	}

	/** A copy of one sheet region, scaled down so its longer side is at most maximumEdge. */
	public Bitmap cropFrame(String name, int index, int maximumEdge) {
		Bitmap source = images.get(name);
		Rect[] cells = regions.get(name);
		if (source == null || cells == null || index < 0 || index >= cells.length) return null;
		Rect cell = cells[index];
		// The scale is capped at 1, so a crop is never enlarged; a 384 by 256 cell with a maximum
		// of 192 becomes 192 by 128, and each side is at least 1 pixel.
		float scale = Math.min(1f, maximumEdge
				/ (float) Math.max(cell.width(), cell.height()));
		Bitmap crop = Bitmap.createBitmap(Math.max(1, Math.round(cell.width() * scale)),
				Math.max(1, Math.round(cell.height() * scale)),
				Bitmap.Config.ARGB_8888);
		new Canvas(crop).drawBitmap(source, cell, new RectF(0, 0,
				crop.getWidth(), crop.getHeight()),
				new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
		return crop;
	}

	/** Reads the contact origin pairs listed for a manifest entry. */
	public float[] contactOrigins(String name) {
		// Point i is flattened to indexes 2i and 2i+1, and a missing or malformed entry throws.
		try {
			JSONArray points = manifest.getJSONObject(name).getJSONArray("contactOrigins");
			float[] result = new float[points.length() * 2];
			for (int i = 0; i < points.length(); i++) {
				result[i * 2] = (float) points.getJSONArray(i).getDouble(0);
				result[i * 2 + 1] = (float) points.getJSONArray(i).getDouble(1);
			}
			return result;
		} catch (JSONException e) { throw new IllegalStateException("Invalid contact origins", e); }
	}

	/** Draws the outline of a sheet region centred on a point and fitted to longEdge. */
	void contour(Canvas canvas, String name, int frame, float centreX, float centreY,
			float longEdge, PondOutline outline, float strokePx, int halo) {
		Bitmap image = images.get(name);
		Rect[] cells = regions.get(name);
		if (image == null || cells == null || frame < 0 || frame >= cells.length) return;
		Rect cell = cells[frame];
		// The longer side is fitted to longEdge: a 200 by 100 cell with longEdge 60 becomes 60 by
		// 30, and a 100 by 200 cell becomes 30 by 60.
		float aspect = cell.width() / (float) cell.height();
		float width = aspect >= 1 ? longEdge : longEdge * aspect;
		float height = aspect >= 1 ? longEdge / aspect : longEdge;
		RectF at = destination.get();
		at.set(centreX - width / 2, centreY - height / 2,
				centreX + width / 2, centreY + height / 2);
		outline.draw(canvas, image, cell, at, strokePx, false, halo);
	}

	public void frame(Canvas canvas, String name, int column, float centreX,
			float centreY, float longEdge, Paint paint) {
		Bitmap sheet = images.get(name);
		if (sheet == null) return;
		Rect[] cells = regions.get(name);
		// Unknown sheets or column indexes draw nothing.
		if (cells == null || column < 0 || column >= cells.length) return;
		Rect source = cells[column];
		float aspect = source.width() / (float) source.height();
		float width = aspect >= 1 ? longEdge : longEdge * aspect;
		float height = aspect >= 1 ? longEdge / aspect : longEdge;
		RectF destination = this.destination.get();
		destination.set(centreX - width / 2, centreY - height / 2,
				centreX + width / 2, centreY + height / 2);
		canvas.drawBitmap(sheet, source, destination, paint);
	}
}
