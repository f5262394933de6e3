/*
 * Drives MagazineActivity through Robolectric with synthetic touches. Results are checked from
 * pixels of an off-screen copy of the window, the page label, the seek bar and the saved
 * preferences. Each helper runs the main looper and redraws after every event, so assertions
 * always see the latest frame. The checks rely on five single-colour pages and on the grey margin
 * the widget leaves around a fitted page.
 */
package com.cyrinix.magazine.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyrinix.magazine.util.Application;
import com.cyrinix.magazine.util.MagazineConfig;
import com.cyrinix.magazine.view.ImagePaint;
import com.cyrinix.magazine.view.ImagePageWidget;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * What the magazine does, used as a person would: taps and drags on the window, whose frames
 * are drawn here as a screen draws them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazineTest {
	// The solid colours of p01.jpg to p05.jpg, and what the page widget shows around a page
	private static final int[] PAGES = { 0xD03030, 0x30A040, 0x3050D0, 0xE0C020, 0x9030B0 };
	private static final int GREY = 0xAAAAAA;
	/**
	 * Button colours, checked at a button's pixel (2, 2).
	 */
	private static final int BUTTON = 0x1E5BC6;
	private static final int BUTTON_DISABLED = 0xA0A0A0;

	/**
	 * Set by open; used to pause, stop and destroy the activity before reopening it.
	 */
	private ActivityController<MagazineActivity> controller;
	private MagazineActivity activity;
	private ImagePageWidget page;
	/**
	 * Off-screen copy of the window; null makes the next frame draw all of it.
	 */
	private Bitmap screen;
	/**
	 * Kept from the last ACTION_DOWN so that every event of a gesture shares its down time.
	 */
	private long downTime;

	private void open() {
		// setup takes the activity through create, start and resume, so its views have sizes
		// before frame draws them.
		controller = Robolectric.buildActivity(MagazineActivity.class).setup();
		activity = controller.get();
		page = activity.findViewById(R.id.main_view);
		screen = null;
		frame();
	}

	private void openAt(int savedIndex) {
		// Preferences are reached through Application.context, so it is set before the saved index
		// is written, ahead of the activity's creation.
		Application.context = RuntimeEnvironment.getApplication();
		MagazineConfig.setImageIndex(savedIndex);
		open();
	}

	/**
	 * Draws the window as a screen does after invalidates: the whole of it at first, then only the
	 * parts whose views are dirty, until none is.
	 */
	private void frame() {
		View window = activity.getWindow().getDecorView();
		// At most five rounds: drawing can invalidate again, and a view that never settles stops
		// here instead of looping forever.
		for (int i = 0; i < 5; i++) {
			// Runs posted work, such as invalidations, before working out what is dirty.
			shadowOf(Looper.getMainLooper()).idle();
			Rect dirty = new Rect();
			if (screen == null) {
				screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
						Bitmap.Config.ARGB_8888);
				dirty.set(0, 0, window.getWidth(), window.getHeight());
			} else {
				addDirty(window, dirty);
			}
			if (dirty.isEmpty()) {
				return;
			}
			Canvas canvas = new Canvas(screen);
			// Only the union of dirty areas is redrawn; pixels elsewhere keep the previous frame,
			// as on a screen.
			canvas.clipRect(dirty);
			window.draw(canvas);
		}
	}

	/**
	 * Adds the window rectangles of the dirty views in a subtree to dirty and returns whether
	 * anything in that subtree was dirty.
	 */
	private boolean addDirty(View view, Rect dirty) {
		boolean childDirty = false;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				childDirty |= addDirty(group.getChildAt(i), dirty);
			}
		}
		// A view is added only when no child added itself, so a parent that is dirty only through
		// its child is not redrawn whole; hidden views are skipped.
		if (view.isDirty() && !childDirty && view.isShown()) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			dirty.union(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
		}
		return view.isDirty() || childDirty;
	}

	/** Waits for a page turn's animation, which frees the seek bar when its last frame is drawn. */
	private void finishTurn() throws InterruptedException {
		// Up to 300 rounds of a real 10 ms sleep, three seconds in all, redrawing each round.
		for (int i = 0; i < 300 && !activity.__seekbar.isEnabled(); i++) {
			Thread.sleep(10);
			frame();
		}
		assertTrue("the turn ended", activity.__seekbar.isEnabled());
	}

	/** A touch of one or two fingers at points of the view, in its own coordinates. */
	private void touch(View view, int action, float... xy) {
		// Points are given in the view's own frame and shifted by the view's place in the window,
		// since the event is dispatched to the activity.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow their order: 0 for the first finger and 1 for the second.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] + xy[2 * i];
			coords[i].y = at[1] + xy[2 * i + 1];
		}
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		// Times come from Robolectric's clock, which the idle below moves on by 50 ms, so
		// successive events of a gesture are 50 ms apart.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count,
				properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		frame();
	}

	private void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	private void click(View view) {
		tap(view, view.getWidth() / 2, view.getHeight() / 2);
	}

	/** A drag of one finger through the points, lifted at the last one unless lift is false. */
	private void drag(View view, boolean lift, float... xy) {
		// Down at the first point, then one move for each following point.
		touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		if (lift) {
			touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
		}
	}

	/** The colour shown at a point of the view, within what the pages' 16-bit bitmaps keep. */
	private void assertShows(int colour, View view, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		int shown = screen.getPixel(at[0] + (int) x, at[1] + (int) y);
		// Checks blue, green and red in turn and ignores alpha; a gap of up to 12 per channel
		// allows for the low bits that 16-bit bitmaps drop.
		for (int shift = 0; shift <= 16; shift += 8) {
			int difference = ((shown >> shift) & 0xFF) - ((colour >> shift) & 0xFF);
			assertTrue(String.format("%06X shown at %.0f,%.0f, not %06X", shown & 0xFFFFFF, x, y,
					colour), Math.abs(difference) <= 12);
		}
	}

	private void assertPage(int index) {
		// The label counts from 1, while the seek bar and the saved index count from 0.
		assertEquals(String.format("%d / %d", index + 1, PAGES.length),
				activity.__indexView.getText().toString());
		assertEquals(index, activity.__seekbar.getProgress());
		assertEquals(index, MagazineConfig.getImageIndex());
		assertShows(PAGES[index], page, page.getWidth() / 2, page.getHeight() / 2);
	}

	/** The fitted page leaves a grey margin at the sides; a zoomed one covers them. */
	private void assertFitted(boolean fitted, int index) {
		// Three pixels in shows margin only when fitted; twenty pixels in shows the page either
		// way.
		assertShows(fitted ? GREY : PAGES[index], page, 3, page.getHeight() / 2);
		assertShows(PAGES[index], page, 20, page.getHeight() / 2);
	}

	private float panRatioX() throws Exception {
		// The pan ratio is private to the widget's paint, so it is read by reflection.
		Field paint = ImagePageWidget.class.getDeclaredField("__mainPaint");
		paint.setAccessible(true);
		return ((ImagePaint) paint.get(page)).getMoveRatioX();
	}

	@Test
	public void opensFullScreenOnTheFirstPageFittedWithItsToolbar() {
		open();
		// No action bar and the fullscreen flag set, so the window shows only the magazine.
		assertNull(activity.getActionBar());
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertPage(0);
		assertFitted(true, 0);
		assertTrue(activity.__seekbar.isShown());
		assertFalse(activity.__backBtn.isEnabled());
		// On the first page back is disabled and drawn in the disabled colour, while next is
		// enabled.
		assertShows(BUTTON_DISABLED, activity.__backBtn, 2, 2);
		assertTrue(activity.__nextBtn.isEnabled());
		assertShows(BUTTON, activity.__nextBtn, 2, 2);

		Rect pageRect = new Rect();
		Rect zoomRect = new Rect();
		page.getGlobalVisibleRect(pageRect);
		activity.__zoomCtrl.getGlobalVisibleRect(zoomRect);
		// The zoom control lies inside the page widget's visible rectangle, over the page.
		assertTrue(activity.__zoomCtrl.isShown() && pageRect.contains(zoomRect));
	}

	@Test
	public void nextAndBackButtonsTurnOnePage() throws Exception {
		open();
		click(activity.__nextBtn);
		finishTurn();
		assertPage(1);
		assertTrue(activity.__backBtn.isEnabled());
		assertShows(BUTTON, activity.__backBtn, 2, 2);

		click(activity.__backBtn);
		finishTurn();
		assertPage(0);

		// moveToPage shows the page after a single frame, with no turn animation to wait for.
		page.moveToPage(3);
		frame();
		assertPage(3);
	}

	@Test
	public void seekBarTurnsByTheDistanceDragged() throws Exception {
		open();
		View seekbar = activity.__seekbar;
		float left = seekbar.getPaddingLeft();
		float right = seekbar.getWidth() - seekbar.getPaddingRight();
		float y = seekbar.getHeight() / 2;
		// Held at the right end without lifting, the label already reads the last page.
		drag(seekbar, false, left, y, (left + right) / 2, y, right, y);
		assertEquals("5 / 5", activity.__indexView.getText().toString());
		// Lifting turns to the dragged page; on the last page next becomes disabled.
		touch(seekbar, MotionEvent.ACTION_UP, right, y);
		finishTurn();
		assertPage(4);
		assertFalse(activity.__nextBtn.isEnabled());
		assertShows(BUTTON_DISABLED, activity.__nextBtn, 2, 2);
	}

	@Test
	public void zoomControlsChangeTheZoomButNotBelowTheFit() {
		open();
		ViewGroup zoom = activity.__zoomCtrl;
		View zoomOut = zoom.getChildAt(0);
		View zoomIn = zoom.getChildAt(1);
		// One step in covers the margins; two steps out after it bring the margins back.
		click(zoomIn);
		assertFitted(false, 0);
		click(zoomOut);
		click(zoomOut);
		assertFitted(true, 0);
	}

	@Test
	public void fingerOnACornerCurlsAndTurnsThePage() throws Exception {
		open();
		float w = page.getWidth();
		float h = page.getHeight();
		// From the right border upwards: the bottom right corner, forward
		drag(page, false, w - 20, h - 100, w - 200, h - 160);
		// Where the corner was, the next page shows; between the finger and the fold lies the
		// flap, the page's back faded over grey; the rest is still the page.
		assertShows(PAGES[1], page, w - 20, h - 10);
		assertShows(0xAF9D9D, page, w - 150, h - 120);
		// The top middle is far from the corner, so the curl leaves it untouched.
		assertShows(PAGES[0], page, w / 2, 50);
		// A further move left keeps doFlip set, so lifting finishes the turn forward to page 1.
		touch(page, MotionEvent.ACTION_MOVE, w - 300, h - 200);
		touch(page, MotionEvent.ACTION_UP, w - 300, h - 200);
		finishTurn();
		assertPage(1);
	}

	@Test
	public void fingersDirectionDecidesTheTurnAndTheFarBorderEndsIt() throws Exception {
		open();
		float w = page.getWidth();
		float h = page.getHeight();
		// Towards the spine, then away from it: the page is laid back
		drag(page, true, w - 20, h - 100, w - 200, h - 160, w - 150, h - 170);
		// The last move went right, away from the spine, so letting go lays the page back on page
		// 0.
		finishTurn();
		assertPage(0);

		// Reaching the far border finishes the turn before the finger is lifted
		drag(page, false, w - 20, h - 100, w - 200, h - 160, 10, h - 200);
		// x = 10 lies within a tenth of the width from the left border, so the turn completes
		// while the finger is still down.
		finishTurn();
		assertPage(1);
		// This lift only ends the gesture.
		touch(page, MotionEvent.ACTION_UP, 10, h - 200);
	}

	@Test
	public void turningBeforeTheFirstOrPastTheLastPageShowsAMessage() throws Exception {
		// Saved index 4 is the last of five pages, so a forward corner turn has nowhere to go.
		openAt(4);
		float w = page.getWidth();
		float h = page.getHeight();
		drag(page, true, w - 20, h - 100, w - 200, h - 160);
		assertEquals(activity.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
		assertPage(4);

		// The first activity is torn down before a new one is opened on page 0.
		controller.pause().stop().destroy();
		openAt(0);
		// Starting near the top left corner and moving right and down makes a backward turn from
		// the first page.
		drag(page, true, 20, 100, 200, 160);
		assertEquals(activity.getString(R.string.first_page), ShadowToast.getTextOfLatestToast());
		assertPage(0);
	}

	@Test
	public void dragPansAZoomedPageNeverPastItsEdges() throws Exception {
		open();
		// Zoom in once so there is room to pan.
		click(activity.__zoomCtrl.getChildAt(1));
		float x = page.getWidth() / 2;
		float y = page.getHeight() / 2;
		float centred = panRatioX();
		// Dragging left by 30 raises the pan ratio.
		drag(page, false, x, y, x - 30, y);
		assertTrue(panRatioX() > centred);
		// 400 more to the left would overshoot, yet three pixels in from the right edge still show
		// the page, so the pan stopped at the page's edge.
		touch(page, MotionEvent.ACTION_MOVE, x - 400, y);
		touch(page, MotionEvent.ACTION_UP, x - 400, y);
		assertShows(PAGES[0], page, page.getWidth() - 3, y);
		// The left side stays covered, so panning left the zoom unchanged.
		assertFitted(false, 0);
	}

	@Test
	public void pinchZoomsInAndOutDownToTheFit() {
		open();
		float x = page.getWidth() / 2;
		float y = page.getHeight() / 2;
		touch(page, MotionEvent.ACTION_DOWN, x, y - 80);
		// The second finger's index is packed into the action's pointer index bits.
		touch(page, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x, y - 80, x, y + 80);
		// Spreading the fingers from 160 to 320 apart zooms in.
		touch(page, MotionEvent.ACTION_MOVE, x, y - 160, x, y + 160);
		assertFitted(false, 0);
		// Pinching to 20 and then 10 apart brings back the fitted view.
		touch(page, MotionEvent.ACTION_MOVE, x, y - 10, x, y + 10);
		touch(page, MotionEvent.ACTION_MOVE, x, y - 5, x, y + 5);
		assertFitted(true, 0);
		touch(page, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x, y - 5, x, y + 5);
		touch(page, MotionEvent.ACTION_UP, x, y - 5);
	}

	@Test
	public void doubleTapInTheMiddleTogglesFitAndZoomOne() {
		open();
		float x = page.getWidth() / 2;
		float middle = page.getHeight() / 2;
		// Two quick taps in the middle zoom in, and two more fit the page again.
		tap(page, x, middle);
		tap(page, x, middle);
		assertFitted(false, 0);
		tap(page, x, middle);
		tap(page, x, middle);
		assertFitted(true, 0);

		// Half a second passes, so the next tap is not paired with the earlier ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// A double tap near the top, away from the middle, leaves the fit as it is.
		tap(page, x, 50);
		tap(page, x, 50);
		assertFitted(true, 0);
	}

	@Test
	public void singleTapInTheMiddleHidesOrShowsTheToolbar() {
		open();
		tap(page, page.getWidth() / 2, page.getHeight() / 2);
		// The wait lets the tap be confirmed as a single tap, and frame then draws the hidden
		// toolbar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		frame();
		assertFalse(activity.__seekbar.isShown());
		assertFalse(activity.__zoomCtrl.isShown());
		// The hidden toolbar is saved at once.
		assertFalse(MagazineConfig.getShowToolbar());

		tap(page, page.getWidth() / 2, page.getHeight() / 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(activity.__seekbar.isShown());
		assertTrue(activity.__zoomCtrl.isShown());
		assertTrue(MagazineConfig.getShowToolbar());
	}

	@Test
	public void aPageThatCantBeHadShowsTheMessageAndABlankPage() {
		// Index 9 is past the five pages, so no page can be loaded for it.
		openAt(9);
		assertEquals(activity.getString(R.string.bitmap_outoutmemory),
				ShadowToast.getTextOfLatestToast());
		// The blank page draws black.
		assertShows(0x000000, page, page.getWidth() / 2, page.getHeight() / 2);

		// A level drag picks no corner, so it neither turns nor stops the app
		drag(page, true, page.getWidth() - 20, 100, page.getWidth() - 200, 100);
		assertShows(0x000000, page, page.getWidth() / 2, page.getHeight() / 2);
	}

	@Test
	public void restartShowsTheLastPageTurnedToWithTheSavedToolbar() throws Exception {
		open();
		// Turn to page 1 and hide the toolbar; both are saved and read back after reopening.
		click(activity.__nextBtn);
		finishTurn();
		tap(page, page.getWidth() / 2, page.getHeight() / 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Fully destroyed, so the reopened activity can learn the state only from preferences.
		controller.pause().stop().destroy();

		open();
		assertPage(1);
		assertFalse(activity.__seekbar.isShown());
		assertFalse(activity.__zoomCtrl.isShown());
	}
}
