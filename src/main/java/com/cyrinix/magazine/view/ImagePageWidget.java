/*
 * Shows one magazine page as a bitmap and lets the user drag, pinch-zoom or turn it like a paper
 * page. Touches set a DrawState that onDraw uses to pick how to paint. Static and drag states
 * paint the cached main bitmap. Corner states paint the main, mirrored back and next pages,
 * clipped by paths from the chosen Coordinates. A release or a drag near the edge hands the flip
 * to a background thread, which moves the finger in steps inside the __points lock, shared with
 * onDraw. It then commits the new page index. Page images come from ImageResource, and the current
 * index is saved through MagazineConfig.
 */
package com.cyrinix.magazine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.cyrinix.magazine.coordinate.BLCoordinates;
import com.cyrinix.magazine.coordinate.BRCoordinates;
import com.cyrinix.magazine.coordinate.Coordinates;
import com.cyrinix.magazine.coordinate.TLCoordinates;
import com.cyrinix.magazine.coordinate.TRCoordinates;
import com.cyrinix.magazine.main.R;
import com.cyrinix.magazine.util.Application;
import com.cyrinix.magazine.util.DrawPoints;
import com.cyrinix.magazine.util.DrawState;
import com.cyrinix.magazine.util.MagazineConfig;
import com.cyrinix.magazine.util.PageAreas;
import com.cyrinix.magazine.util.Point;
import com.cyrinix.magazine.util.ShadowObject;

public class ImagePageWidget extends View {

	/**
	 * Plain paint for copying finished bitmaps onto the screen; init turns anti-aliasing on.
	 */
	private Paint __paint = new Paint();
	/**
	 * Holds zoom, pan ratios and the last finger or pinch distance for the page on screen.
	 */
	private ImagePaint __mainPaint = new ImagePaint();
	/**
	 * Settings used to render the next page; drawMainBitmap copies them into __mainPaint after a
	 * flip, so the new page appears as it did under the turning corner.
	 */
	private ImagePaint __initPaint = new ImagePaint();
	private int __viewWidth = 0;
	private int __viewHeight = 0;
	/**
	 * Off-screen render of the current page at view size, reused until the view size changes or
	 * __needUpdateMain is set.
	 */
	private Bitmap __mainBitmap = null;
	/**
	 * Mirrored, tinted copy of __mainBitmap, drawn on the underside of the turning page; it is
	 * created together with __mainBitmap so both share a size.
	 */
	private Bitmap __backBitmap = null;
	private Bitmap __nextBitmap = null;
	/**
	 * Scratch bitmap that a flip frame is built in before being copied to the screen.
	 */
	private Bitmap __flipBitmap = null;
	/**
	 * Dirty flags: while false, the cached bitmap is drawn again without reloading or re-rendering
	 * its image.
	 */
	private boolean __needUpdateMain = true;
	private boolean __needUpdateNext = true;

	private int __imageIndex;
	private Bitmap __mainImage;
	private Bitmap __nextImage;
	/**
	 * +1 for a forward flip, -1 for a backward one; added to __imageIndex to find the next page
	 * and, once a flip completes, the new index.
	 */
	private int __pageStep;

	private Coordinates __coordinates; // Flip coordinates. it should be
										// TLCoordinates,TRCoordinates and so
										// on.
	private DrawPoints __points; // Points on the flip book

	private DrawState __drawState; // Current drawing state

	private boolean __isAutoFlipping; // Whether is doing auto flipping

	public ImagePageWidget(Context context) {
		super(context);
		init();
	}

	public ImagePageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImagePageWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void addZoom(float zoom) {
		__mainPaint.addZoom(zoom);
		__drawState = DrawState.DRAW_HAND_SCALE;
		// postInvalidate lets this be called from any thread; DRAW_HAND_SCALE makes onDraw
		// re-render once and then return to static.
		this.postInvalidate();
	}

	/**
	 * Recalculate the width and height.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Replaces __points, which discards any flip geometry measured for the old size.
		initRect(w, h);

		// stop flipping
		__isAutoFlipping = false;
		// A null start point is what getPoints reads as "no flip in progress".
		__points.startPoint = null;
		__drawState = DrawState.DRAW_STATIC;

		clear();
		refresh();

		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void init() {
		// Resumes at the page index saved by an earlier flip or moveToPage.
		__imageIndex = MagazineConfig.getImageIndex();
		__drawState = DrawState.DRAW_STATIC;
		__isAutoFlipping = false;

		__mainBitmap = null;
		__nextBitmap = null;
		__coordinates = null;
		__points = null;
		__needUpdateMain = true;
		__needUpdateNext = true;

		__paint.setLinearText(false);
		__paint.setAntiAlias(true);
		__paint.setSubpixelText(false);

		__mainPaint = new ImagePaint();
		__initPaint = new ImagePaint();

		// Every touch the widget does not swallow is also passed to this detector, which reports
		// the taps handled by __doubleTap.
		__gesture = new GestureDetector(new ImageGestureListener());
		__gesture.setOnDoubleTapListener(__doubleTap);
	}

	/**
	 * Must run before any touch or draw, because it creates the DrawPoints that both rely on.
	 */
	public void initRect(int width, int height) {
		__viewWidth = width;
		__viewHeight = height;

		__points = new DrawPoints(width, height);
	}

	public float ViewWidth() {
		return __viewWidth;
	}

	public float ViewHeight() {
		return __viewHeight;
	}

	public int ImageCount() {
		return ImageResource.Instance().imageCount();
	}

	final private int BACK_PAGE_BACKGROUND = 0xFFAAAAAA;

	@Override
	protected void onDraw(Canvas canvas) {
		// Set back color
		canvas.drawColor(BACK_PAGE_BACKGROUND);
		super.onDraw(canvas);

		// Static and "start" states only paint the cached page; nothing has moved yet.
		if (__drawState == DrawState.DRAW_STATIC
				|| __drawState == DrawState.DRAW_START_FLIP
				|| __drawState == DrawState.DRAW_START_MOVE
				|| __drawState == DrawState.DRAW_START_SCALE) {
			drawStatic(canvas);
		} else if (__drawState == DrawState.DRAW_MOVING
				|| __drawState == DrawState.DRAW_SCALING
				|| __drawState == DrawState.DRAW_HAND_SCALE) {
			// Move the image
			Canvas tempCanvas = new Canvas(__mainBitmap);
			tempCanvas.drawColor(BACK_PAGE_BACKGROUND);
			__mainPaint.draw(__viewWidth, __viewHeight, __mainImage,
					tempCanvas);
			canvas.drawBitmap(__mainBitmap, 0, 0, __paint);

			if (__drawState == DrawState.DRAW_HAND_SCALE) {
				__drawState = DrawState.DRAW_STATIC;
			}
		} else {
			// Corner states: the frame is built under the same lock the flip thread holds while it
			// updates finger and corner points, so each frame sees one consistent set of points.
			synchronized (__points) {
				InitFlipBitmap();
				// Created a temporary canvas
				Canvas tempCanvas = new Canvas(__flipBitmap);
				tempCanvas.drawColor(BACK_PAGE_BACKGROUND);
				drawOnFliping(tempCanvas);
				// Draw the temporary bitmap
				canvas.drawBitmap(__flipBitmap, 0, 0, null);
			}
		}
	}

	/**
	 * Keeps one scratch bitmap and reallocates it only when the view size differs, e.g. after a
	 * rotation from 480x800 to 800x480.
	 */
	private void InitFlipBitmap() {
		if (__flipBitmap != null) {
			if (__flipBitmap.getWidth() != __viewWidth
					|| __flipBitmap.getHeight() != __viewHeight) {
				__flipBitmap = null;
			}
		}
		if (__flipBitmap == null) {
			__flipBitmap = Bitmap.createBitmap(__viewWidth, __viewHeight,
					Bitmap.Config.RGB_565);
		}
	}

	@SuppressWarnings("unused")
	private void drawLoading(Canvas canvas) {
	}

	private void drawStatic(Canvas canvas) {
		drawMainBitmap();
		canvas.drawBitmap(__mainBitmap, 0, 0, __paint);
		// Reports the shown index to the main activity each time the static page is painted.
		Application.mainActivity.setImageProgress(__imageIndex);
	}

	/**
	 * Builds a flip frame in three layers. The back page fills backPath, rotated about the finger.
	 * The next page fills nextPath. The current page fills everything outside backPath. Each layer
	 * gets its own shadow, and every save has a matching restore, so rotations and clips do not
	 * leak between layers.
	 */
	private void drawOnFliping(Canvas canvas) {
		if (__coordinates != null) {
			PageAreas areas = __coordinates.getAreas(__points);

			// Draw Back Bitmap
			canvas.save();
			canvas.clipPath(areas.backPath, Region.Op.INTERSECT);
			float fDegree = __coordinates.getBackPageRotation(__points);
			// Turns the mirrored page by the angle Coordinates gives, about the finger, so it
			// follows the dragged corner.
			canvas.rotate(fDegree, __points.finger.getX(), __points.finger.getY());

			drawBackBitmap(canvas);
			canvas.save();
			ShadowObject shadow = __coordinates.getBackPageShadowObject(__points);
			// Nested save so the shadow's rotation adds to the back page's rotation and is undone
			// before the next-page layer.
			canvas.rotate(shadow.angle, shadow.rotatePoint.getX(), shadow.rotatePoint.getY());

			shadow.drawable.draw(canvas);
			canvas.restore();

			canvas.restore();

			// Draw Next Bitmap
			canvas.save();
			canvas.clipPath(areas.nextPath, Region.Op.INTERSECT);

			if (__nextBitmap != null) {
				canvas.drawBitmap(__nextBitmap, 0, 0, __paint);
			}

			canvas.save();
			shadow = __coordinates.getNextPageShadowObject(__points);
			canvas.rotate(shadow.angle, shadow.rotatePoint.getX(), shadow.rotatePoint.getY());

			shadow.drawable.draw(canvas);
			canvas.restore();

			canvas.restore();

			// Draw Main Bitmap
			canvas.save();
			// The difference with the back-page area draws the main page wherever the turned page
			// does not cover it.
			canvas.clipPath(areas.backPath, Region.Op.DIFFERENCE);

			if (__mainBitmap != null) {
				canvas.drawBitmap(__mainBitmap, 0, 0, __paint);
			}

			canvas.save();
			shadow = __coordinates.getTopBorderShadowObject(__points);
			
			// A border shadow without a path is drawn unclipped, limited only by the main-page
			// clip.
			if (shadow.path != null) {
				canvas.clipPath(shadow.path);
			}

			canvas.rotate(shadow.angle, shadow.rotatePoint.getX(), shadow.rotatePoint.getY());

			shadow.drawable.draw(canvas);
			canvas.restore();

			canvas.save();
			shadow = __coordinates.getBottomBorderShadowObject(__points);

			if (shadow.path != null) {
				canvas.clipPath(shadow.path);
			}

			canvas.rotate(shadow.angle, shadow.rotatePoint.getX(), shadow.rotatePoint.getY());

			shadow.drawable.draw(canvas);
			canvas.restore();

			canvas.restore();
		}
	}

	private void drawBackBitmap(Canvas canvas) {
		if (__coordinates != null) {
			// Coordinates gives the top-left point where the mirrored bitmap is drawn before the
			// canvas rotation applies.
			Point fDraw = __coordinates.getBackPagePoint(__points);
			canvas.drawBitmap(__backBitmap, fDraw.getX(), fDraw.getY(), null);
		}
	}

	/**
	 * Loads and renders the current image only when flagged. The first render fits the image to
	 * the view and ends the init state of __mainPaint. Later renders first take the settings used
	 * for the next-page preview.
	 */
	private void drawMainBitmap() {
		if (__needUpdateMain) {
			if (__mainBitmap != null) {
				if (__mainBitmap.getWidth() != __viewWidth
						|| __mainBitmap.getHeight() != __viewHeight) {
					__mainBitmap = null;
					__backBitmap = null;
				}
			}
			if (__mainBitmap == null) {
				__mainBitmap = Bitmap.createBitmap(__viewWidth, __viewHeight,
						Bitmap.Config.RGB_565);

				__backBitmap = Bitmap.createBitmap(__viewWidth, __viewHeight,
						Bitmap.Config.RGB_565);
			}

			__mainImage = ImageResource.Instance().getImage(__imageIndex);
			Canvas canvas = new Canvas(__mainBitmap);
			canvas.drawColor(BACK_PAGE_BACKGROUND);

			if (__mainPaint.isInit()) {
				__mainPaint.fit(__viewWidth, __viewHeight, __mainImage, canvas);
				__mainPaint.endInit();
			} else {
				__mainPaint.copyFrom(__initPaint);
			}

			__mainPaint.draw(__viewWidth, __viewHeight, __mainImage, canvas);

			__needUpdateMain = false;
		}
	}

	/**
	 * Needs __mainBitmap and __backBitmap to exist, so drawMainBitmap must have run at least once
	 * before a flip starts.
	 */
	private void initBackBitmap() {
		Canvas canvas = new Canvas(__backBitmap);
		canvas.drawColor(BACK_PAGE_BACKGROUND);

		float mul = 0.55f;

		ColorMatrix cm = new ColorMatrix();
		// Standard 4x5 ColorMatrix: each colour channel is scaled by mul and offset by 80, and
		// alpha is scaled by 0.2.
		cm.set(new float[] { mul, 0, 0, 0, 80, 0, mul, 0, 0, 80, 0, 0, mul, 0,
				80, 0, 0, 0, 0.2f, 0 });
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
		Paint backPaint = new Paint();
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setColorFilter(colorFilter);

		Matrix matrix = new Matrix();
		matrix.reset();

		// Scale then translate maps x to width - x, a horizontal mirror: with width 480, pixel 0
		// lands at 480 and pixel 480 at 0.
		matrix.setScale(-1, 1);
		matrix.postTranslate(__mainBitmap.getWidth(), 0);

		canvas.drawBitmap(__mainBitmap, matrix, backPaint);
	}

	/**
	 * Renders the page __pageStep away from the current one at the current zoom, aligned top-left.
	 * It is what the turning page uncovers.
	 */
	private void drawNextBitmap(int step) {
		if (__needUpdateNext) {
			if (__nextBitmap != null) {
				if (__nextBitmap.getWidth() != __viewWidth
						|| __nextBitmap.getHeight() != __viewHeight) {
					__nextBitmap = null;
				}
			}
			if (__nextBitmap == null) {
				__nextBitmap = Bitmap.createBitmap(__viewWidth, __viewHeight,
						Bitmap.Config.RGB_565);
			}

			ImageResource resource = ImageResource.Instance();
			__nextImage = resource.getImage(__imageIndex + __pageStep);
			Canvas canvas = new Canvas(__nextBitmap);
			canvas.drawColor(BACK_PAGE_BACKGROUND);

			__initPaint.setZoom(__mainPaint.getZoom());
			__initPaint.moveToTopLeft();
			__initPaint.draw(__viewWidth, __viewHeight, __nextImage, canvas);

			__needUpdateNext = false;
		}
	}

	public void refreshText() {
		clear();
		__drawState = DrawState.DRAW_STATIC;
		__needUpdateMain = true;
		__needUpdateNext = true;
		this.postInvalidate();
	}

	public void moveToPage(int pageIndex) {
		MagazineConfig.setImageIndex(pageIndex);
		__imageIndex = pageIndex;
		__drawState = DrawState.DRAW_STATIC;
		__needUpdateMain = true;
		__needUpdateNext = true;
		// invalidate, unlike postInvalidate used elsewhere, must be called on the UI thread.
		this.invalidate();
	}

	public void clear() {
	}

	public boolean hasText() {
		return true;
	}

	public void refresh() {
		__needUpdateMain = true;
		__needUpdateNext = true;
		this.postInvalidate();
	}

	GestureDetector __gesture;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored and consumed while the flip thread runs, so its points are not
		// changed mid-animation.
		if (__isAutoFlipping) {
			return true;
		}

		// Handle multi-point touch
		int iPointCount = event.getPointerCount();

		if (iPointCount == 1) {
			float finger_x = event.getX();
			float finger_y = event.getY();

			switch (event.getAction()) {
			case android.view.MotionEvent.ACTION_DOWN:
				if (__drawState == DrawState.DRAW_STATIC) {
					// Touches only begin something from the static state; a down during another
					// state is ignored.
					initDrawState(finger_x, finger_y);
				}
				break;

			case android.view.MotionEvent.ACTION_UP:
				// Ending a drag needs no redraw, since __mainBitmap already holds the last moved
				// frame.
				if (__drawState == DrawState.DRAW_MOVING
						|| __drawState == DrawState.DRAW_START_MOVE) {
					__drawState = DrawState.DRAW_STATIC;
					break;
				}

				if (__drawState == DrawState.DRAW_STATIC
						|| __coordinates == null) {
					__points.startPoint = null;
					__drawState = DrawState.DRAW_STATIC;
					break;
				}

				// Releasing during a flip lets the animation finish from the release point.
				autoFlip(finger_x, finger_y);
				break;

			case android.view.MotionEvent.ACTION_MOVE:
				if (__drawState == DrawState.DRAW_START_FLIP
						|| __drawState == DrawState.DRAW_LEFT_TOP
						|| __drawState == DrawState.DRAW_LEFT_BOTTOM
						|| __drawState == DrawState.DRAW_RIGHT_TOP
						|| __drawState == DrawState.DRAW_RIGHT_BOTTOM) {
					// Picks a corner once the finger has moved far enough, then updates the fold
					// geometry.
					getPoints(finger_x, finger_y);

					if (__coordinates != null) {
						postInvalidate();
					}

					break;
				}

				if (__drawState == DrawState.DRAW_START_MOVE
						|| __drawState == DrawState.DRAW_MOVING) {
					__drawState = DrawState.DRAW_MOVING;
					Point finger = __mainPaint.getFinger();
					// Pan is kept as a fraction of the scaled image: a 1000 px wide image at zoom
					// 0.5 is 500 px wide, so a 50 px finger move to the right gives dx 0.1 and
					// lowers moveRatioX by 0.1.
					if (__mainImage != null) {
						float fWidth = __mainImage.getWidth()
								* __mainPaint.getZoom();
						float fHeight = __mainImage.getHeight()
								* __mainPaint.getZoom();

						float dx = (finger_x - finger.getX()) / fWidth;
						float dy = (finger_y - finger.getY()) / fHeight;

						float moveRatioX = __mainPaint.getMoveRatioX();
						float moveRatioY = __mainPaint.getMoveRatioY();
						__mainPaint.setMoveRatioX(moveRatioX - dx);
						__mainPaint.setMoveRatioY(moveRatioY - dy);
						__mainPaint.setFinger(finger_x, finger_y);
					}
					this.postInvalidate();
					break;
				}
				break;

			}
		} else if (iPointCount == 2) {
			// More than one point, do scale
			float finger_x1 = event.getX(0);
			float finger_y1 = event.getY(0);
			float finger_x2 = event.getX(1);
			float finger_y2 = event.getY(1);

			float fDistance = __mainPaint.distanceBetween(finger_x1, finger_y1,
					finger_x2, finger_y2);

			switch (event.getAction()) {
			case android.view.MotionEvent.ACTION_MOVE:
				// Pinch zoom only applies once a pointer-down has moved the state off static.
				if (__drawState != DrawState.DRAW_STATIC) {
					__drawState = DrawState.DRAW_SCALING;
					// Calculate the zoom ratio
					float dgap = (fDistance - __mainPaint.getDistance())
							/ __mainPaint.getDistance();
					// Growth is exponential in the relative distance change: from 100 px apart to
					// 120 px, dgap is 0.2 and zoom is multiplied by 5^0.2, about 1.38.
					__mainPaint.setZoom(__mainPaint.getZoom()
							* (float) Math.pow(5, dgap));

					// Storing the new distance makes each move event's change relative to the
					// previous event, not to where the pinch began.
					__mainPaint.setDistance(fDistance);

					this.postInvalidate();
				}

				break;

			case android.view.MotionEvent.ACTION_POINTER_2_DOWN:
			// A pointer-down of index 0 or 1 starts a pinch by recording the initial finger
			// distance.
			case android.view.MotionEvent.ACTION_POINTER_1_DOWN:
				__drawState = DrawState.DRAW_START_SCALE;
				__mainPaint.setDistance(finger_x1, finger_y1, finger_x2,
						finger_y2);
				break;

			// getAction() is not masked, so the pointer index sits in the upper bits: this is a
			// pointer-up for index 0, which leaves pointer 1 as the drag finger.
			case android.view.MotionEvent.ACTION_POINTER_1_UP:
				__drawState = DrawState.DRAW_START_MOVE;
				__mainPaint.setFinger(finger_x2, finger_y2);
				break;

			// Pointer 1 was lifted, so pointer 0 becomes the drag finger.
			case android.view.MotionEvent.ACTION_POINTER_2_UP:
				__drawState = DrawState.DRAW_START_MOVE;
				__mainPaint.setFinger(finger_x1, finger_y1);
				break;

			}
		}

		// The detector's result is returned for events not consumed by the auto-flip check.
		return __gesture.onTouchEvent(event);
	}

	public void initDrawState(float x, float y) {
		// Forces the next page to be re-rendered with the zoom in effect when this gesture starts.
		__needUpdateNext = true;
		// No corner is chosen until getDrawState sees enough movement.
		__coordinates = null;

		int iPos = __mainPaint.pointPosition(x, y, __viewWidth, __viewHeight);
		// Only a border touch starts a page flip and prepares the mirrored back page. Any other
		// touch starts a drag.
		if (iPos == ImagePaint.POINT_BORDER) {
			__drawState = DrawState.DRAW_START_FLIP;
			__points.setStartPoint(x, y);
			__points.setLastPoint(x, y);
			initBackBitmap();
		} else {
			__drawState = DrawState.DRAW_START_MOVE;
			__mainPaint.setFinger(x, y);
		}
	}

	/**
	 * Turns the start point and the current finger position into a corner. The start half of the
	 * view sets the direction: left means back (-1) and right means forward (+1). Moving up picks
	 * a bottom corner and moving down a top one. If y equals the start y, no corner is chosen and
	 * this call draws nothing.
	 */
	public void getDrawState(float x, float y) {
		// Integer division before the float conversion: a width of 481 gives 240.0.
		float fHalfWidth = __viewWidth / 2;
		__coordinates = null;

		// Get start point x,y
		float fX = __points.startPoint.getX();
		float fY = __points.startPoint.getY();

		if (__drawState == DrawState.DRAW_STATIC
				|| __drawState == DrawState.DRAW_START_FLIP) {
			// A flip starting on the left half needs the finger to move at least 5 px to the right
			// before a corner is chosen, and one on the right half 5 px to the left.
			if (fX <= fHalfWidth && (x - fX < 5.0f)) {
				return;
			}

			if (fX > fHalfWidth && (fX - x < 5.0f)) {
				return;
			}
		}

		// Example: a start at x 100 of a 480 px view, with the finger moved up, picks BOTTOM_LEFT
		// and step -1.
		if (fX < fHalfWidth) {
			if (y < fY) {
				__drawState = DrawState.DRAW_LEFT_BOTTOM;
				__coordinates = CoordinatesFactory.BOTTOM_LEFT;
				__pageStep = -1;
			} else if (y > fY) {
				__drawState = DrawState.DRAW_LEFT_TOP;
				__coordinates = CoordinatesFactory.TOP_LEFT;
				__pageStep = -1;
			}
		}

		if (fX >= fHalfWidth) {
			if (y < fY) {
				__drawState = DrawState.DRAW_RIGHT_BOTTOM;
				__coordinates = CoordinatesFactory.BOTTOM_RIGHT;
				__pageStep = 1;
			} else if (y > fY) {
				__drawState = DrawState.DRAW_RIGHT_TOP;
				__coordinates = CoordinatesFactory.TOP_RIGHT;
				__pageStep = 1;
			}
		}

		// Flipping past either end resets to static and shows the first-page or last-page message
		// instead. Until a corner is chosen there is no step to check.
		if (__coordinates != null && !ImageResource.Instance().canFlip(__imageIndex, __pageStep)) {
			__coordinates = null;
			__drawState = DrawState.DRAW_STATIC;

			Toast toast = null;
			if (__pageStep > 0) {
				toast = Toast.makeText(Application.context,
						R.string.last_page, Toast.LENGTH_LONG);
			}
			if (__pageStep < 0) {
				toast = Toast.makeText(Application.context,
						R.string.first_page, Toast.LENGTH_LONG);
			}
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(500);
			toast.show();
		}

		if (__coordinates != null) {
			// The next page is rendered only when __needUpdateNext is set, which initDrawState and
			// autoFlip(int) do once per flip.
			drawNextBitmap(__pageStep);
		}
	}

	public void getPoints(float x, float y) {
		// No flip has started, or one has just ended.
		if (__points.startPoint == null)
			return;

		// Decide which corner to move
		getDrawState(x, y);

		if (__coordinates == null)
			return;

		// Is near the border
		if (__coordinates.isNearFlipBorder(__points, x, y)) {
			// Close to the edge, the drag is finished by the animation instead of the finger.
			autoFlip(x, y);
		} else {
			// Decide we needn't flip back
			__coordinates.isFlipOrNot(__points, x, y);
			__points.setLastPoint(x, y);
			__points.setFinger(x, y);
			// Coordinates turns the finger into the drawn fold corner and then the full point set
			// that drawOnFliping clips with.
			__coordinates.getDrawFinger(__points);
			__coordinates.getCoordinates(__points);
		}

	}

	/**
	 * Flips by code and not by touch. The fold starts at a bottom corner, and doFlip is set so the
	 * index changes when the animation ends.
	 */
	public void autoFlip(int step) {
		if (step == 0)
			return;

		Log.i(null, "auto flip:" + Integer.toString(step));
		__pageStep = step;
		__needUpdateNext = true;
		initBackBitmap();
		drawNextBitmap(__pageStep);

		// Set the draw point and coordinate factory
		if (step > 0) {
			__drawState = DrawState.DRAW_RIGHT_BOTTOM;
			__coordinates = CoordinatesFactory.BOTTOM_RIGHT;
		} else {
			__drawState = DrawState.DRAW_LEFT_BOTTOM;
			__coordinates = CoordinatesFactory.BOTTOM_LEFT;
		}

		// Set corner points
		__points.startPoint = __coordinates.getCorner(__points);
		
		//Get the distance to the start point.
		int iDirection = step / Math.abs(step);
		// For a forward flip the finger starts 50 px left of and 50 px above the bottom-right
		// corner; for a backward flip it starts 50 px right of the bottom-left corner.
		float fAddedX = 50 * iDirection;
		
		// Add distance to start point x, y
		float fFingerX = __points.startPoint.getX() - fAddedX;
		float fFingerY = __points.startPoint.getY() - 50;
		
		//Auto flip
		__points.doFlip = true;
		autoFlip(fFingerX, fFingerY);
	}

	/**
	 * Animates the fold from (x, y) to the end point Coordinates gives, on a worker thread that
	 * ticks every 25 ms. It commits the page change if doFlip is set, then returns to static.
	 */
	public void autoFlip(float x, float y) {
		//Translate the coordinate
		__isAutoFlipping = true;
		synchronized (__points) {
			__points.setFinger(x, y);
			__coordinates.getDrawFinger(__points);
		}

		// Called before the thread starts, while still on the caller's thread.
		Application.mainActivity.showBusy();

		// Invoke the new thread.
		new Thread() {
			@Override
			public void run() {
				int interval = 25; // Timer interval
				Point endPoint = __coordinates.getFlipEndPoint(__points);

				float dx = endPoint.getX() - __points.finger.getX();
				float dy = endPoint.getY() - __points.finger.getY();

				// Step count scales with the horizontal distance: with dx -240 on a 480 px view,
				// 12 * -0.5 + 0.5 = -5.5, which truncates to -5. That gives 5 steps of -48 px.
				int times = (int) (12.0f * dx / __viewWidth + 0.5f);  //12 times
				times = Math.abs(times);

				// 25 * 12 = 0.3 second;
				dx = dx / times;
				dy = dy / times;

				int i = 0;
				// Also stops early if another path, such as onSizeChanged, sets the state back to
				// static.
				while (__drawState != DrawState.DRAW_STATIC) {
					synchronized (__points) {
						// Geometry is updated under the lock so onDraw never paints a half-updated
						// set of points.
						__coordinates.limitFingerPoint(__points);
						__coordinates.getCoordinates(__points);
					}

					postInvalidate();

					// Sleep the time.
					try {
						sleep(interval);
					} catch (Exception ex) {
					}

					synchronized (__points) {
						__points.moveFinger(dx, dy);
						i++;
					}

					if (i >= times) {
						break;
					}
				}

				// doFlip decides whether the index advances; without it the page falls back and
				// the index stays the same.
				if (__points.doFlip) {
					//Calculate the new index.
					int iNewIndex = __imageIndex + __pageStep;
					
					//Save the new index
					MagazineConfig.setImageIndex(iNewIndex);
					__imageIndex = iNewIndex;
					
					// The new main page is rendered on the next static draw, taking its settings
					// from __initPaint.
					__needUpdateMain = true;
				}

				__isAutoFlipping = false;

				// Clearing the start point and setting static last makes the next onDraw paint the
				// new static page.
				__points.startPoint = null;
				__drawState = DrawState.DRAW_STATIC;
				postInvalidate();
			}
		}.start();
	}

	/**
	 * One shared Coordinates per corner; the gesture's own values travel in the __points passed to
	 * each call.
	 */
	private static class CoordinatesFactory {
		public static final Coordinates TOP_LEFT = new TLCoordinates();
		public static final Coordinates TOP_RIGHT = new TRCoordinates();
		public static final Coordinates BOTTOM_LEFT = new BLCoordinates();
		public static final Coordinates BOTTOM_RIGHT = new BRCoordinates();
	}

	GestureDetector.OnDoubleTapListener __doubleTap = new GestureDetector.OnDoubleTapListener() {

		public boolean onDoubleTap(MotionEvent e) {
			// Taps count only in the middle third of the height: with 900 px, y must be between
			// 300 and 600.
			float fMinY = __viewHeight / 3;
			float fMaxY = fMinY * 2;
			if (e.getY() > fMinY && e.getY() < fMaxY) {
				// Toggles between zoom 1.0 and zoom 0.0, depending on whether the paint reports
				// its minimum zoom.
				if (__mainPaint.isMinZoom()) {
					__mainPaint.setZoom(1.0f);
				} else {
					__mainPaint.setZoom(0.0f);
				}

				__drawState = DrawState.DRAW_HAND_SCALE;
				ImagePageWidget.this.postInvalidate();
			}
			return true;
		}

		public boolean onDoubleTapEvent(MotionEvent e) {
			// Consumes the events inside a double tap so no further handling follows.
			return true;
		}

		// Fires only once the detector has ruled out a double tap, so a double tap never toggles
		// the toolbar as well.
		public boolean onSingleTapConfirmed(MotionEvent e) {
			float fMinY = __viewHeight / 3;
			float fMaxY = fMinY * 2;
			if (e.getY() > fMinY && e.getY() < fMaxY) {
				Application.mainActivity.showOrHideToolbar();
			}
			return true;
		}
	};
}
