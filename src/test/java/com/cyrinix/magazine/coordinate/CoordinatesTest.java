/*
 * Checks the corner geometry of Coordinates directly on a fixed 480 x 760 page, with no view
 * involved. It covers the back page's placement for all four corners, the finger limit, the flip
 * decision, the end point and the cut paths. Robolectric's native graphics supply real Matrix and
 * Region arithmetic, so placements and path contents are measured as drawn.
 */
package com.cyrinix.magazine.coordinate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Region;

import com.cyrinix.magazine.util.DrawPoints;
import com.cyrinix.magazine.util.PageAreas;
import com.cyrinix.magazine.util.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules of the page curl, on a page of W x H.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoordinatesTest {
	private static final int W = 480;
	private static final int H = 760;

	/**
	 * Only the finger is set; lastPoint stays null, so a test of isFlipOrNot must call
	 * setLastPoint first.
	 */
	private DrawPoints points(float fingerX, float fingerY) {
		DrawPoints points = new DrawPoints(W, H);
		points.setFinger(fingerX, fingerY);
		return points;
	}

	private void assertPoint(float x, float y, float[] xy) {
		// Half a pixel of slack absorbs float rounding in the geometry.
		assertEquals(x, xy[0], 0.5f);
		assertEquals(y, xy[1], 0.5f);
	}

	private void assertPoint(float x, float y, Point point) {
		assertPoint(x, y, new float[] { point.getX(), point.getY() });
	}

	/** Where the back bitmap's point (x, y) is drawn, as ImagePageWidget.drawOnFliping does. */
	private float[] drawnBack(Coordinates coordinates, DrawPoints points, float x, float y) {
		// The offset is added before the rotation maps the point, so the pivot, the finger, is in
		// page coordinates.
		Point at = coordinates.getBackPagePoint(points);
		Matrix rotation = new Matrix();
		rotation.setRotate(coordinates.getBackPageRotation(points), points.finger.getX(),
				points.finger.getY());
		float[] xy = { x + at.getX(), y + at.getY() };
		rotation.mapPoints(xy);
		return xy;
	}

	private boolean contains(Path path, int x, int y) {
		Region region = new Region();
		// The clip reaches two page sizes past every border, because the flap can lie outside the
		// page.
		region.setPath(path, new Region(-2 * W, -2 * H, 3 * W, 3 * H));
		return region.contains(x, y);
	}

	@Test
	public void backPageLiesAsTheLiftedPartsMirrorWithTheCornerOnTheFinger() {
		Coordinates[] corners = { new TLCoordinates(), new TRCoordinates(), new BLCoordinates(),
				new BRCoordinates() };
		for (Coordinates coordinates : corners) {
			Point corner = coordinates.getCorner(new DrawPoints(W, H));
			// inX and inY point from the corner into the page, so the finger lands 150 across and
			// 100 along inside it.
			float inX = corner.getX() == 0 ? 1 : -1;
			float inY = corner.getY() == 0 ? 1 : -1;
			DrawPoints points = points(corner.getX() + 150 * inX, corner.getY() + 100 * inY);
			// The back bitmap is the page mirrored left to right: x becomes W - x.
			assertPoint(points.finger.getX(), points.finger.getY(),
					drawnBack(coordinates, points, W - corner.getX(), corner.getY()));

			// A lifted point lands on its mirror image across the fold, the perpendicular
			// bisector of corner and finger.
			float px = corner.getX() + 20 * inX;
			float py = corner.getY() + 30 * inY;
			float nx = corner.getX() - points.finger.getX();
			float ny = corner.getY() - points.finger.getY();
			// (px, py) lies 20 and 30 in from the corner, on the lifted side of the fold. side is
			// twice its signed distance divided by the normal's squared length, the same
			// reflection getCoordinates uses for backPath.
			float side = 2 * ((px - (corner.getX() + points.finger.getX()) / 2) * nx
					+ (py - (corner.getY() + points.finger.getY()) / 2) * ny) / (nx * nx + ny * ny);
			assertPoint(px - side * nx, py - side * ny, drawnBack(coordinates, points, W - px, py));
		}
	}

	@Test
	public void fingerIsKeptWithinAPageWidthOfTheSpinesCorner() {
		// (-300, 360) is 500 from (0, 760) and is scaled back to 480, giving (-288, 376).
		DrawPoints points = points(-300, H - 400);
		new BRCoordinates().limitFingerPoint(points);
		assertPoint(-288, H - 384, points.finger);

		// For the top left corner the spine's corner is (480, 0), so (780, 400) becomes (768,
		// 384).
		points = points(W + 300, 400);
		new TLCoordinates().getDrawFinger(points);
		assertPoint(W + 288, 384, points.finger);

		// (100, 660) is about 141 from (0, 760), well within reach, so getDrawFinger leaves it
		// where it is.
		points = points(100, H - 100);
		new BRCoordinates().getDrawFinger(points);
		assertPoint(100, H - 100, points.finger);
	}

	@Test
	public void towardsTheSpineOrAtItsBorderTheTurnFinishes() {
		Coordinates forward = new BRCoordinates();
		Coordinates backward = new TLCoordinates();
		DrawPoints points = points(300, 400);
		points.setLastPoint(300, 400);
		// The bottom right corner turns towards x = 0, so a step left to 290 finishes the turn.
		// isFlipOrNot never updates lastPoint, so every move below is compared with x = 300.
		forward.isFlipOrNot(points, 290, 400);
		assertTrue(points.doFlip);
		forward.isFlipOrNot(points, 300, 300);
		assertTrue("an upright move keeps the choice", points.doFlip);
		forward.isFlipOrNot(points, 310, 400);
		assertFalse(points.doFlip);
		// The top left corner turns towards x = 480, so the same move to 310 finishes it.
		backward.isFlipOrNot(points, 310, 400);
		assertTrue(points.doFlip);
		backward.isFlipOrNot(points, 290, 400);
		assertFalse(points.doFlip);

		// A tenth of 480 is 48: x = 60 and x = 420 fall outside the bands and leave doFlip false,
		// while 440 and 40 fall inside and set it.
		assertFalse(forward.isNearFlipBorder(points, 60, 400));
		assertFalse(backward.isNearFlipBorder(points, 420, 400));
		assertFalse(points.doFlip);
		assertTrue(backward.isNearFlipBorder(points, 440, 400));
		assertTrue(points.doFlip);
		// Reset so the next check shows the forward corner setting doFlip on its own.
		points.doFlip = false;
		assertTrue(forward.isNearFlipBorder(points, 40, 400));
		assertTrue(points.doFlip);
	}

	@Test
	public void turnEndsOnTheCornerMirroredAcrossTheSpineOrBackOnTheCorner() {
		// The finger plays no part in the end point; only doFlip and the corner decide it.
		DrawPoints points = points(200, 300);
		points.doFlip = true;
		assertPoint(-W, H, new BRCoordinates().getFlipEndPoint(points));
		// The top left corner mirrors (0, 0) across x = 480 to (960, 0).
		assertPoint(2 * W, 0, new TLCoordinates().getFlipEndPoint(points));
		points.doFlip = false;
		assertPoint(W, H, new BRCoordinates().getFlipEndPoint(points));
	}

	@Test
	public void foldAcrossTwoCornersLiftsTheirSideAndAFingerOnTheCornerLiftsNothing() {
		Coordinates coordinates = new BRCoordinates();
		// The finger is 300 left of the bottom right corner on its row, so the fold is x = 330;
		// nextPath covers x 330 to 480 and backPath x 180 to 480.
		DrawPoints points = points(W - 300, H);
		coordinates.getCoordinates(points);
		PageAreas areas = coordinates.getAreas(points);
		assertTrue(contains(areas.nextPath, W - 10, 10));
		assertFalse(contains(areas.nextPath, W - 290, 10));
		assertTrue(contains(areas.backPath, W - 290, 10));
		assertTrue(contains(areas.backPath, W - 10, H - 10));
		assertFalse(contains(areas.backPath, W - 310, 10));

		// With the finger on the corner the normal is zero, nothing is lifted and the path stays
		// empty.
		points.setFinger(W, H);
		coordinates.getCoordinates(points);
		assertTrue(coordinates.getAreas(points).backPath.isEmpty());
	}
}
