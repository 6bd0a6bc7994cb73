/*
 * Checks the picture zoom screen's gestures by sending timed touch events to its view and reading
 * its ZoomState. It also checks that ImageZoomView draws the part of a two-colour picture that a
 * given zoom and pan select. Native graphics mode makes the drawn pixels real, so they can be read
 * back.
 */
package com.dallevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Zooming the deal's picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomTest {
	/**
	 * Each touch advances the event clock by 60 ms, so two taps in a row read as a double tap; the
	 * += 1000 steps keep separate gestures apart.
	 */
	private long time = 1000;

	private void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		time += 60;
	}

	private void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 50, 50);
		touch(view, MotionEvent.ACTION_UP, 50, 50);
	}

	@Test
	public void doubleTapZoomsDragPansSingleTapCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageZoomActivity.class);
		intent.putExtra("IMG", Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888));
		ImageZoomActivity zoom = Robolectric.buildActivity(ImageZoomActivity.class, intent).setup().get();
		View view = zoom.findViewById(R.id.zoomview);
		ZoomState state = ReflectionHelpers.getField(zoom, "mZoomState");
		assertEquals(1f, state.getZoom(), 0f);

		tap(view);
		tap(view);
		assertEquals(2f, state.getZoom(), 0f);

		time += 1000;
		// At zoom 2, a leftward drag of a tenth of the view's width moves panX from 0.5 to 0.6;
		// the longer drag after it is expected to leave both pans where they were.
		float width = view.getWidth();
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100 - 0.1f * width, 100);
		assertEquals(0.6f, state.getPanX(), 0.001f);
		touch(view, MotionEvent.ACTION_MOVE, 100 - 0.4f * width, 100);
		assertEquals(0.6f, state.getPanX(), 0.001f);
		assertEquals(0.5f, state.getPanY(), 0.001f);
		touch(view, MotionEvent.ACTION_UP, 100 - 0.4f * width, 100);

		time += 1000;
		// A second double tap returns to zoom 1 and recentres panX to 0.5, without closing the
		// screen.
		tap(view);
		tap(view);
		assertEquals(1f, state.getZoom(), 0f);
		assertEquals(0.5f, state.getPanX(), 0f);
		assertFalse(zoom.isFinishing());

		time += 1000;
		tap(view);
		// A single tap closes the screen only after delayed work on the main looper, so the looper
		// is first run 500 ms ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(zoom.isFinishing());
	}

	@Test
	public void zoomedAndPannedStateDrawsThatPartOfThePicture() {
		// The picture's left half is red and its right half blue.
		Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		new Canvas(picture).drawColor(Color.RED);
		for (int x = 50; x < 100; x++)
			for (int y = 0; y < 100; y++)
				picture.setPixel(x, y, Color.BLUE);
		ImageZoomView view = new ImageZoomView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 100, 100);
		ZoomState state = new ZoomState();
		state.setPanX(0.5f);
		state.setPanY(0.5f);
		state.setZoom(1f);
		view.setZoomState(state);
		view.setImage(picture);

		Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// At zoom 1, centred, the whole picture fills the 100-pixel view, so x = 10 is red and x =
		// 90 is blue.
		assertEquals(Color.RED, screen.getPixel(10, 50));
		assertEquals(Color.BLUE, screen.getPixel(90, 50));

		// Zoom 2 shows half the picture's width, centred by panX 0.75 on picture x 75, so x 50 to
		// 100, which is all blue. notifyObservers lets the view see the change, and the white
		// erase means a view that drew nothing would fail the checks.
		state.setZoom(2f);
		state.setPanX(0.75f);
		state.notifyObservers();
		screen.eraseColor(Color.WHITE);
		view.draw(new Canvas(screen));
		assertEquals(Color.BLUE, screen.getPixel(5, 50));
		assertEquals(Color.BLUE, screen.getPixel(95, 50));
	}
}
