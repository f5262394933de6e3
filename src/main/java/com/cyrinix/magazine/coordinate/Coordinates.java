/*
 * Turns a finger position into the drawing of a page curl for one lifted corner. A touch handler
 * calls getDrawFinger, which first pulls the finger back within reach and then cuts the page along
 * the fold, storing both outlines in the shared DrawPoints. The back page's rotation and offset,
 * the shadows and the turn's end point are then read from that same finger. isFlipOrNot and
 * isNearFlipBorder judge the finger's moves and write doFlip, which getFlipEndPoint later reads to
 * choose where the turn ends.
 */
package com.cyrinix.magazine.coordinate;

import android.graphics.drawable.GradientDrawable;

import com.cyrinix.magazine.util.DrawPoints;
import com.cyrinix.magazine.util.PageAreas;
import com.cyrinix.magazine.util.Point;
import com.cyrinix.magazine.util.ShadowObject;

/**
 * The page curl of one lifted corner; the four corner classes only say which one. The corner is
 * laid onto the finger, so the fold is the perpendicular bisector of corner and finger. The page
 * is held at its spine: the left edge while a right corner turns forward, the right edge while a
 * left corner turns back.
 */
public abstract class Coordinates {
	// Within a tenth of the width from the spine's border a turn is finished at once.
	private static final float NEAR_BORDER = 0.1f;
	/**
	 * Half the thickness of every shadow band in pixels, so each band is 32 pixels across its
	 * line.
	 */
	private static final int SHADOW_WIDTH = 16;
	/**
	 * Transparent at both edges and darkest in the middle; drawn top to bottom, so the darkest
	 * line runs along the band's length.
	 */
	private static final int[] SHADOW_COLORS = { 0x00000000, 0x60000000, 0x00000000 };

	/**
	 * Which corner is lifted; set once by the subclass, they decide the corner, the spine's side
	 * and the turn's direction.
	 */
	private boolean __right;
	private boolean __bottom;

	protected Coordinates(boolean right, boolean bottom) {
		__right = right;
		__bottom = bottom;
	}

	/**
	 * A new Point on each call, so callers such as getFlipEndPoint may change it without affecting
	 * anything else.
	 */
	public Point getCorner(DrawPoints points) {
		return new Point(__right ? points.width : 0, __bottom ? points.height : 0);
	}

	/**
	 * The corner is mirrored across the spine when the turn finishes, so for the bottom right
	 * corner of a 480 wide page the end point is (-480, height).
	 */
	public Point getFlipEndPoint(DrawPoints points) {
		Point end = getCorner(points);
		if (points.doFlip) {
			end.setX(2 * getSpineX(points) - end.getX());
		}
		return end;
	}

	/**
	 * A right corner turns over the left edge at x = 0; a left corner turns over the right edge at
	 * x = width.
	 */
	private float getSpineX(DrawPoints points) {
		return __right ? 0 : points.width;
	}

	/**
	 * The page can't stretch: the finger is pulled back to within one page width of the spine's
	 * corner on the lifted corner's row, (0, height) for the bottom right corner.
	 */
	public void limitFingerPoint(DrawPoints points) {
		// Worked: for the bottom right corner of a 480 x 760 page with the finger at (-300, 360),
		// dx = -300, dy = -400 and distance = 500, so the finger is scaled by 480 / 500 towards
		// (0, 760) and ends at (-288, 376).
		float dx = points.finger.getX() - getSpineX(points);
		float dy = points.finger.getY() - getCorner(points).getY();
		float distance = (float) Math.hypot(dx, dy);
		if (distance > points.width) {
			points.moveFinger(dx * points.width / distance - dx, dy * points.width / distance - dy);
		}
	}

	/**
	 * The finger is limited first because the cut reads points.finger; call this on every move
	 * before reading the areas, rotation or shadows.
	 */
	public void getDrawFinger(DrawPoints points) {
		limitFingerPoint(points);
		getCoordinates(points);
	}

	/**
	 * Cuts the page along the fold. A point p is lifted when (p - middle) . (corner - finger) > 0,
	 * middle being halfway between them, so a finger on the corner lifts nothing.
	 */
	public void getCoordinates(DrawPoints points) {
		Point corner = getCorner(points);
		// (nx, ny) is the fold's normal pointing into the lifted side, and fold is its value at
		// the midpoint. With the finger on the corner both are zero, every d below is 0, nothing
		// is lifted and both paths stay empty.
		float nx = corner.getX() - points.finger.getX();
		float ny = corner.getY() - points.finger.getY();
		float fold = (nx * (corner.getX() + points.finger.getX()) + ny
				* (corner.getY() + points.finger.getY())) / 2;
		// The page's corners as x, y pairs, going round from the top left through top right,
		// bottom right and bottom left.
		float[] page = { 0, 0, points.width, 0, points.width, points.height, 0,
				points.height };

		// The page's corners on the lifted side and the fold's crossings, in order around the
		// border; the lifted part starts where the fold enters it.
		float[] cut = new float[16];
		// count is in floats: each lifted corner or fold crossing adds two.
		int count = 0;
		// Float index at which the fold enters the lifted part, so the walk below begins on a
		// crossing.
		int start = 0;
		for (int i = 0; i < 8; i += 2) {
			float x1 = page[i], y1 = page[i + 1];
			float x2 = page[(i + 2) % 8], y2 = page[(i + 3) % 8];
			// Signed sides of the edge's two ends; positive means lifted.
			float d1 = nx * x1 + ny * y1 - fold;
			float d2 = nx * x2 + ny * y2 - fold;
			if (d1 > 0) {
				cut[count++] = x1;
				cut[count++] = y1;
			}
			// The edge crosses the fold, and t is where along it d reaches zero. Worked: for the
			// bottom right corner with the finger at (180, 760), the fold is x = 330, and the top
			// edge from (0, 0) to (480, 0) gives t = -99000 / (-99000 - 45000) = 0.6875, a
			// crossing at (330, 0).
			if ((d1 > 0) != (d2 > 0)) {
				if (d2 > 0) {
					start = count;
				}
				float t = d1 / (d1 - d2);
				cut[count++] = x1 + t * (x2 - x1);
				cut[count++] = y1 + t * (y2 - y1);
			}
		}

		// nextPath runs round the lifted part from the fold's entry to its exit; backPath goes on
		// back round the flap, the lifted part's mirror image across the fold.
		PageAreas areas = new PageAreas();
		// Indices wrap modulo count, so a walk starting at start visits every point once; in the
		// example it gives (330, 0), (480, 0), (480, 760) and (330, 760).
		for (int i = 0; i < count; i += 2) {
			float x = cut[(start + i) % count];
			float y = cut[(start + i + 1) % count];
			if (i == 0) {
				areas.nextPath.moveTo(x, y);
				areas.backPath.moveTo(x, y);
			} else {
				areas.nextPath.lineTo(x, y);
				areas.backPath.lineTo(x, y);
			}
		}
		// Walks back over the lifted corners only and skips the crossings at 0 and count - 2,
		// which lie on the fold. In the example, (480, 760) and (480, 0) mirror to (180, 760) and
		// (180, 0), so backPath spans x 180 to 480.
		for (int i = count - 4; i >= 2; i -= 2) {
			float x = cut[(start + i) % count];
			float y = cut[(start + i + 1) % count];
			// d is twice the signed distance divided by the normal's squared length, so (x - d nx,
			// y - d ny) is the point reflected across the fold.
			float d = 2 * (nx * x + ny * y - fold) / (nx * nx + ny * ny);
			areas.backPath.lineTo(x - d * nx, y - d * ny);
		}
		areas.nextPath.close();
		areas.backPath.close();
		points.areas = areas;
	}

	public PageAreas getAreas(DrawPoints points) {
		return points.areas;
	}

	/**
	 * The back bitmap is the page mirrored left to right. Turned by twice the angle from corner to
	 * finger about the finger, it lies as the lifted part's mirror image across the fold.
	 */
	public float getBackPageRotation(DrawPoints points) {
		// Worked: with the finger 300 straight left of the bottom right corner, the angle is 180
		// degrees and this gives 360, which is no turn. getBackPagePoint then shifts the mirrored
		// bitmap by (180, 0), so page x 330 on the fold, bitmap x 150, is drawn at 330.
		return (float) Math.toDegrees(2 * getFingerAngle(points));
	}

	/**
	 * Puts the corner's point of the back bitmap, (width - corner x, corner y), on the finger.
	 */
	public Point getBackPagePoint(DrawPoints points) {
		Point corner = getCorner(points);
		return new Point(points.finger.getX() - points.width + corner.getX(),
				points.finger.getY() - corner.getY());
	}

	// From the lifted corner towards the finger
	private double getFingerAngle(DrawPoints points) {
		Point corner = getCorner(points);
		return Math.atan2(points.finger.getY() - corner.getY(), points.finger.getX()
				- corner.getX());
	}

	/**
	 * Drawn inside the back page's rotation: together the two turn the canvas to the fold's
	 * angle about the finger.
	 */
	public ShadowObject getBackPageShadowObject(DrawPoints points) {
		return getFoldShadow(points, getFoldAngle(points) - getBackPageRotation(points));
	}

	public ShadowObject getNextPageShadowObject(DrawPoints points) {
		return getFoldShadow(points, getFoldAngle(points));
	}

	/**
	 * Along the flap's edge that was the page's side border through the corner.
	 */
	public ShadowObject getTopBorderShadowObject(DrawPoints points) {
		// A bottom corner's side border runs up from it and a top corner's runs down; at most the
		// height long.
		return getBorderShadow(points, 0, __bottom ? -1 : 1, points.height);
	}

	/**
	 * Along the flap's edge that was the page's top or bottom border through the corner.
	 */
	public ShadowObject getBottomBorderShadowObject(DrawPoints points) {
		// A right corner's border runs left and a left corner's runs right; at most the width
		// long.
		return getBorderShadow(points, __right ? -1 : 1, 0, points.width);
	}

	private float getFoldAngle(DrawPoints points) {
		// The fold is perpendicular to the line from corner to finger, hence the quarter turn: a
		// finger straight left of the corner gives 180 + 90 = 270 degrees, a vertical fold.
		return (float) Math.toDegrees(getFingerAngle(points)) + 90;
	}

	/**
	 * In the canvas turned to the fold's angle about the finger, the fold runs level through
	 * the finger's point moved down by half the distance to the corner.
	 */
	private ShadowObject getFoldShadow(DrawPoints points, float angle) {
		Point corner = getCorner(points);
		// Half the distance from corner to finger is how far the fold lies from the finger.
		float half = (float) Math.hypot(corner.getX() - points.finger.getX(), corner.getY()
				- points.finger.getY()) / 2;
		// The band reaches width + height to either side of the finger, at least a page diagonal
		// each way.
		float length = points.width + points.height;
		return getShadow(points, angle, -length, half, length);
	}

	/**
	 * The border runs from the corner along (ux, uy); its mirror runs from the finger up to the
	 * fold, as far as the lifted part of that border reaches.
	 */
	private ShadowObject getBorderShadow(DrawPoints points, float ux, float uy, float border) {
		Point corner = getCorner(points);
		float nx = corner.getX() - points.finger.getX();
		float ny = corner.getY() - points.finger.getY();
		// Kept above zero so that a finger on the corner causes no division by zero.
		float distance = Math.max((float) Math.hypot(nx, ny), 1e-6f);
		nx /= distance;
		ny /= distance;
		// toward is the cosine between the border and the direction from finger to corner. Only
		// when it is negative does the border run towards the fold.
		float toward = ux * nx + uy * ny;
		// Worked: bottom right corner, finger at (180, 760): n = (1, 0) and distance = 300, so the
		// bottom border u = (-1, 0) gives toward = -1, length = min(480, 150) = 150 and a mirrored
		// angle of 0 degrees. The shadow therefore runs from the finger right to the fold at x =
		// 330. A border that never meets the fold keeps its full length.
		float length = Math.min(border, distance / 2 / Math.max(-toward, 1e-6f));
		// The border's direction mirrored across the fold
		float angle = (float) Math.toDegrees(Math.atan2(uy - 2 * toward * ny, ux - 2 * toward
				* nx));
		return getShadow(points, angle, 0, 0, length);
	}

	/**
	 * The shadow lies from "from" to "to" along the x axis of the canvas turned by angle about
	 * the finger, "below" under the finger.
	 */
	private ShadowObject getShadow(DrawPoints points, float angle, float from, float below,
			float to) {
		// A new drawable on each call, with bounds set in the unrotated frame; the ShadowObject
		// carries the rotation.
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				SHADOW_COLORS);
		float x = points.finger.getX();
		// Only the band's centre line is moved down by below; the rotation point stays on the
		// finger itself.
		float y = points.finger.getY() + below;
		drawable.setBounds((int) (x + from), (int) (y - SHADOW_WIDTH), (int) (x + to),
				(int) (y + SHADOW_WIDTH));
		return new ShadowObject(drawable, angle, new Point(x, points.finger.getY()));
	}

	/**
	 * A move towards the spine finishes the turn, a move away from it lays the page back; an
	 * upright move leaves the choice as it was.
	 */
	public void isFlipOrNot(DrawPoints points, float x, float y) {
		// lastPoint must be set before this is called. Worked: for the bottom right corner with a
		// last x of 300, a new x of 290 sets doFlip true and 310 sets it false.
		float lastX = points.lastPoint.getX();
		if (x != lastX) {
			points.doFlip = __right ? x < lastX : x > lastX;
		}
	}

	public boolean isNearFlipBorder(DrawPoints points, float x, float y) {
		// On a 480 wide page a right corner is near below x = 48 and a left corner above x = 432.
		boolean near = __right ? x < points.width * NEAR_BORDER : x > points.width
				* (1 - NEAR_BORDER);
		// This only ever sets doFlip; a finger that is not near leaves it as it was.
		if (near) {
			points.doFlip = true;
		}
		return near;
	}
}
