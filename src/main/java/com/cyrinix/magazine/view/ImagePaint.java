/*
 * Holds the pan and zoom state for drawing one bitmap into a view. The pan is a pair of ratios:
 * the point of the image, as a fraction from 0 to 1, that sits at the view's centre. setRange
 * clamps those ratios so a zoomed image larger than the view keeps its edges outside the view, and
 * a smaller one stays centred at 0.5. fit picks the zoom that shows the whole image and makes it
 * the floor; draw maps the visible part of the image onto the view. Finger position, pinch
 * distance and touch-zone classification support gesture handling.
 */
package com.cyrinix.magazine.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cyrinix.magazine.util.Point;

public class ImagePaint {
	public static final int POINT_CENTER = 0;
	public static final int POINT_BORDER = 1;
	float __moveRatioX;
	float __moveRatioY;
	float __minRatioX;
	float __maxRatioX;
	float __minRatioY;
	float __maxRatioY;
	
	float __zoom;
	float __minZoom;
	float __minWidthZoom;
	
	Point __finger;
	float __distance;
	float __imageWidth;
	float __imageHeight;

	/**
	 * True after init until endInit is called.
	 */
	boolean __initFlag;
	
	public ImagePaint() {
		init();
	}
	
	public void init() {
		__distance = 0;
		__moveRatioX = 0.5f;
		__moveRatioY = 0.5f;
		__zoom = 1;
		__initFlag = true;
	}
	
	/**
	 * -1 is below any clamp minimum, so the next fit or draw moves both ratios to their minimums,
	 * showing the top-left corner.
	 */
	public void moveToTopLeft() {
		__moveRatioX = -1;
		__moveRatioY = -1;
	}
	
	public boolean isInit() {
		return __initFlag;
	}
	
	public void endInit() {
		__initFlag = false;
	}
	
	public void fit(int viewWidth, int viewHeight, Bitmap img, Canvas canvas) {
		__imageWidth = img.getWidth();
		__imageHeight = img.getHeight();
		// Divides as float because the image sizes are float fields. A 480x800 view and a 960x1200
		// image give 0.5 and 0.667, so the zoom is 0.5 and the whole image fits.
		float scaleX = viewWidth / __imageWidth;
		float scaleY = viewHeight / __imageHeight;
		__zoom = Math.min(scaleX, scaleY);
		__minZoom = __zoom;
		
		setRange(__imageWidth, __imageHeight, __zoom, viewWidth, viewHeight);
		__moveRatioX = __minRatioX;
		__moveRatioY = __minRatioY;
	}
	
	public void draw(int viewWidth, int viewHeight, Bitmap img, Canvas canvas) {
		int imageWidth = img.getWidth();
		int imageHeight = img.getHeight();
		setRange(imageWidth, imageHeight, __zoom, viewWidth, viewHeight);
		float zoomX = __zoom;
		float zoomY = __zoom;
		
		Rect src = new Rect();
		Rect dst = new Rect();
		// View size divided by zoom is the span of image pixels that fits, centred on the ratio
		// point. Ratio 0.5, image 1000 wide, view 500, zoom 1 gives left 250 and right 750.
		src.left = (int) (__moveRatioX * imageWidth - viewWidth / (2 * zoomX));
		src.top = (int) (__moveRatioY * imageHeight - viewHeight / (2 * zoomY));
		src.right = (int) (src.left + (viewWidth / zoomX));
		src.bottom = (int) (src.top + (viewHeight / zoomY));
		
		dst.left = 0;
		dst.top = 0;
		dst.right = viewWidth;
		dst.bottom = viewHeight;
		
		// Each side clips the source to the image and moves the destination inward by the overflow
		// times the zoom, leaving blank margins. Image 400 wide, view 500, zoom 1: left -50 moves
		// dst.left to 50, and right 450 moves dst.right to 450.
		if (src.left < 0) {
			dst.left += -src.left * zoomX;
			src.left = 0;
		}
		if (src.right > imageWidth) {
			dst.right -= (src.right - imageWidth) * zoomX;
			src.right = imageWidth;
		}
		if (src.top < 0) {
			dst.top += -src.top * zoomY;
			src.top = 0;
		}
		if (src.bottom > imageHeight) {
			dst.bottom -= (src.bottom - imageHeight) * zoomY;
			src.bottom = imageHeight;
		}

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(img, src, dst, paint);
	}
	
	public void saveZoom(float currentZoom) {
		__zoom = currentZoom;
	}
	
	public float distanceBetween(float x1, float y1, float x2, float y2) {
		return (float) Math.pow(
				Math.pow((x1 - x2), 2) + Math.pow((y1 - y2),2),
				0.5);
	}
	
	public void setMoveRatioX(float moveRatioX) {
		__moveRatioX = moveRatioX;
	}
	public void setMoveRatioY(float moveRatioY) {
		__moveRatioY = moveRatioY;
	}
	
	public float getMoveRatioX() {
		return __moveRatioX;
	}
	
	public float getMoveRatioY() {
		return __moveRatioY;
	}
	
	public float getZoom() {
		return __zoom;
	}
	
	public void setZoom(float zoom) {
		// Never goes below __minZoom, which only fit sets; before fit the floor is 0.
		__zoom = Math.max(__minZoom, zoom);
	}
	
	public void addZoom(float changeStep) {
		float newZoom = __zoom + changeStep;
		__zoom = Math.max(__minZoom, newZoom);
	}
	
	private void setRange(float imageWidth, float imageHeight, float zoom, float viewWidth, float viewHeight) {
		float zoomedWidth = imageWidth * zoom;
		if (zoomedWidth >= viewWidth) {
			// The view's centre may come no closer than half a view to the image edge. A zoomed
			// width of 1000 in a 500-wide view allows ratios from 0.25 to 0.75.
			__minRatioX = (viewWidth / 2.0f) / zoomedWidth;
			__maxRatioX = 1 - __minRatioX;
		} else {
			__maxRatioX = 0.5f;
			__minRatioX = 0.5f;
		}
		__moveRatioX = Math.max(__minRatioX, __moveRatioX);
		__moveRatioX = Math.min(__maxRatioX, __moveRatioX);
		float zoomedHeight = imageHeight * zoom;
		if (zoomedHeight >= viewHeight) {
			__minRatioY = (viewHeight / 2.0f) / zoomedHeight;
			__maxRatioY = 1 - __minRatioY;
		} else {
			__maxRatioY = 0.5f;
			__minRatioY = 0.5f;
		}
		__moveRatioY = Math.max(__minRatioY, __moveRatioY);
		__moveRatioY = Math.min(__maxRatioY, __moveRatioY);
	}
	
	public float getZoomX(float aspectQuotient) {
		return Math.min(__zoom, __zoom * aspectQuotient);
	}

	public float getZoomY(float aspectQuotient) {
		return Math.min(__zoom, __zoom / aspectQuotient);
	}
	
	public void setFinger(float x, float y) {
		if (__finger == null) {
			__finger = new Point(x, y);
		} else {
			__finger.setX(x);
			__finger.setY(y);
		}
	}
	
	public Point getFinger() {
		return __finger;
	}
	
	public void setDistance(float fingerX1, float fingerY1, float fingerX2,
			float fingerY2) {
		__distance = distanceBetween(fingerX1, fingerY1, fingerX2, fingerY2);
	}
	
	public float getDistance() {
		return __distance;
	}
	
	public void setDistance(float distance) {
		__distance =  distance;
	}
	
	public boolean isMinRatioX() {
		return __moveRatioX <= __minRatioX;
	}

	public boolean isMaxRatioX() {
		return __moveRatioX >= __maxRatioX;
	}

	public boolean isMinZoom() {
		return __zoom <= __minZoom;
	}
	
	public float shownWidth() {
		return __imageWidth * __zoom;
	}
	
	/**
	 * When the zoomed image is wider than the view, a touch is BORDER only in the corner zones,
	 * outside the middle three fifths on both axes. In a 500x800 view that means x < 100 or x >
	 * 400 together with y < 160 or y > 640. Otherwise only x counts, and BORDER means outside the
	 * middle third of the shown image.
	 */
	public int pointPosition(float fingerX, float fingerY, float viewWidth,
			float viewHeight) {
		int result = POINT_CENTER;
		float shownWidth = shownWidth();
		if (shownWidth > viewWidth) {
			float xBorder = viewWidth / 5;
			float xBorder2 = 4 * xBorder;
			float yBorder = viewHeight / 5;
			float yBorder2 = 4 * yBorder;
			if ((fingerX < xBorder || fingerX > xBorder2)
					&& (fingerY < yBorder || fingerY > yBorder2)) {
				result = POINT_BORDER;
			}
		} else {
			float offsetX = (viewWidth - shownWidth) / 2;

			float xBorder = offsetX + shownWidth / 3;
			float xBorder2 = offsetX + shownWidth / 3 * 2;
			if (fingerX < xBorder || fingerX > xBorder2) {
				result = POINT_BORDER;
			}

		}
		return result;
	}

	/**
	 * The zoom goes through setZoom, so it is raised to this instance's floor; the ratios are
	 * copied as they are and clamped on the next draw.
	 */
	public void copyFrom(ImagePaint source) {
		this.setZoom(source.getZoom());
		this.setMoveRatioX(source.getMoveRatioX());
		this.setMoveRatioY(source.getMoveRatioY());
	}
}
