/*
 * Loads a waterfall sprite atlas and draws it as a cross-faded animation timed by PondPhaseClock.
 * The constructor reads the frame layout at once, either from a world's animation.json or from
 * fixed foam values, then decodes the bitmap on a background thread and runs ready when done. draw
 * does nothing until image is set, and close stops loading and drops the image.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class PondFallsArt {
	final boolean registered;
	final PondPhaseClock clock;
	final Rect[] frames;
	/**
	 * Written by the loader thread and read by draw, hence volatile.
	 */
	volatile Bitmap image;
	volatile String failure;
	private volatile boolean closed;
	private final RectF bounds = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint add = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final RectF rect = new RectF();
	/**
	 * The daemon thread does not keep the process alive while decoding.
	 */
	private final ExecutorService loader = Executors.newSingleThreadExecutor(work -> {
		Thread thread = new Thread(work, "pond-falls");
		thread.setDaemon(true);
		return thread;
	});

	PondFallsArt(Context app, String world, boolean showFalls, Runnable ready) {
		registered = showFalls;
		String base = "art/worlds/grid/" + world + "/animation/";
		int count;
		int columns;
		int width;
		int height;
		try {
			if (showFalls) {
				JSONObject metadata;
				try (InputStream input = app.getAssets().open(base + "animation.json")) {
					metadata = new JSONObject(FilesUtil.text(input));
				}
				count = metadata.getInt("phaseCount");
				JSONObject fall = metadata.getJSONObject("falls");
				columns = fall.getInt("columns");
				JSONArray cell = fall.getJSONArray("cell");
				JSONArray bounded = fall.getJSONArray("bounds");
				width = cell.getInt(0);
				height = cell.getInt(1);
				bounds.set((float) bounded.getDouble(0), (float) bounded.getDouble(1),
					(float) bounded.getDouble(2), (float) bounded.getDouble(3));
				clock = new PondPhaseClock(count, metadata.getDouble("fallsSeconds"));
			} else {
				count = 8;
				columns = 4;
				width = 256;
				height = 256;
				clock = new PondPhaseClock(count, 8 / 7.0);
			}
			// Frames must fill whole rows: 8 frames in 4 columns make 2 rows.
			if (columns < 1 || count % columns != 0 || width < 1 || height < 1)
				throw new IllegalArgumentException("Invalid waterfall atlas");
			frames = new Rect[count];
			// Frame 5 with 4 columns of 256 px lies at column 1, row 1, giving Rect(256, 256, 512,
			// 512).
			for (int index = 0; index < count; index++)
				frames[index] = new Rect(index % columns * width, index / columns * height,
					(index % columns + 1) * width, (index / columns + 1) * height);
		} catch (Exception missing) {
			// Any read, parse or layout error becomes one IllegalStateException from the
			// constructor.
			throw new IllegalStateException("Missing waterfall metadata", missing);
		}
		add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		int atlasWidth = columns * width;
		int atlasHeight = count / columns * height;
		String asset = showFalls ? base + "falls.webp" : "art/worlds/falls/foam.webp";
		loader.execute(() -> {
			try (InputStream input = app.getAssets().open(asset)) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				Bitmap decoded = BitmapFactory.decodeStream(input, null, options);
				// The bitmap must match the grid exactly; for foam that is 4×256 by 2×256, or
				// 1024×512.
				if (decoded == null || decoded.getWidth() != atlasWidth
					|| decoded.getHeight() != atlasHeight)
					throw new IllegalStateException("Invalid waterfall frames");
				// Shares the lock with close, so an image decoded after close is never stored.
				synchronized (this) { if (!closed) image = decoded; }
			} catch (Exception e) { failure = e.getMessage(); }
			// ready still runs after a failed decode, with failure set, unless the object is
			// already closed.
			synchronized (this) { if (!closed) ready.run(); }
		});
	}

	void draw(Canvas canvas, PondWorld.Camera camera, float[][] streams, double now) {
		Bitmap art = image;
		if (art == null) return;
		if (registered) {
			rect.set(camera.screenX(bounds.left), camera.screenY(bounds.top),
				camera.screenX(bounds.right), camera.screenY(bounds.bottom));
			if (rect.right < 0 || rect.left > camera.width || rect.bottom < 0
				|| rect.top > camera.height) return;
			// The separate layer makes the additive second frame add onto the first frame only,
			// not onto the scene behind it.
			int layer = canvas.saveLayer(rect, null);
			// A blend of 0.25 gives 64, so the first frame draws at alpha 191 and the next at 64.
			int blend = Math.round(clock.blend(now) * 255);
			paint.setAlpha(255 - blend);
			add.setAlpha(blend);
			canvas.drawBitmap(art, frames[clock.first(now)], rect, paint);
			canvas.drawBitmap(art, frames[clock.next(now)], rect, add);
			canvas.restoreToCount(layer);
		} else for (float[] stream : streams) {
			// Each stream is {centerX, bottomY, width, height} in world units; the foam hangs up
			// from the bottom point.
			rect.set(camera.screenX(stream[0] - stream[2] / 2), camera.screenY(stream[1] - stream[3]),
				camera.screenX(stream[0] + stream[2] / 2), camera.screenY(stream[1]));
			if (rect.right < 0 || rect.left > camera.width || rect.bottom < 0
				|| rect.top > camera.height) continue;
			// Foam stays translucent, with its two frames' alphas summing to at most 105.
			paint.setAlpha((int) (105 * (1 - clock.blend(now))));
			canvas.drawBitmap(art, frames[clock.first(now)], rect, paint);
			paint.setAlpha((int) (105 * clock.blend(now)));
			canvas.drawBitmap(art, frames[clock.next(now)], rect, paint);
		}
		// The paint is shared between calls, so its alpha is put back.
		paint.setAlpha(255);
	}

	int bytes() {
		Bitmap art = image;
		// 0 until the decode has finished or after close.
		return art == null ? 0 : art.getAllocationByteCount();
	}

	synchronized void close() {
		closed = true;
		// shutdownNow interrupts a decode still running; the lock keeps it from racing the store
		// in the loader.
		loader.shutdownNow();
		image = null;
	}
}
