/*
 * Runs the reader screen: an ImagePageWidget fills the view, with a toolbar of back and next
 * buttons, a seek bar, a "n / count" label, and zoom controls on top. onCreate stores the app
 * context and this activity in Application's static fields, goes full screen, and wires the
 * listeners. The buttons and the end of a seek-bar drag ask the widget to flip by a page delta,
 * and the zoom buttons change its zoom by 0.2. setImageProgress is the public way to update the
 * seek bar, label, seek-bar width and button states. showBusy locks navigation until the next
 * setImageProgress, and the toolbar state is saved through MagazineConfig and restored in
 * onResume.
 */
package com.cyrinix.magazine.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.cyrinix.magazine.util.Application;
import com.cyrinix.magazine.util.MagazineConfig;
import com.cyrinix.magazine.view.ImagePageWidget;

public class MagazineActivity extends Activity {
	/**
	 * Always true, so the bodies of onCreate and onResume always run.
	 */
	private final boolean REGISTER_FLAG = true;
	
	private LinearLayout __toolbar = null;
	ImageView __backBtn = null;
	ImageView __nextBtn = null;
	SeekBar __seekbar = null;
	TextView __indexView = null;
	ZoomControls __zoomCtrl = null;
	private ImagePageWidget __view;
	private int __backButtonWidth = 0;
	private int __nextButtonWidth = 0;
	/**
	 * Seek-bar position when a drag starts, so the release handler can turn the drag into a page
	 * delta.
	 */
	private int __oldIndex;
	/**
	 * Matches whether the toolbar is shown; onResume loads it from MagazineConfig and the public
	 * toggle flips it.
	 */
	private boolean __showFlag = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (REGISTER_FLAG) {
			// Kept static so Application.LoadAssetFile and ImageResource's toasts can reach a
			// context; this must happen before any image list is loaded.
			Application.context = getApplicationContext();
			Application.mainActivity = this;

			// Must run before setContentView, because Android rejects window feature requests once
			// content has been added.
			setFullScreen();

			setContentView(R.layout.main);
			__view = findViewById(R.id.main_view);
			__toolbar = findViewById(R.id.toolbar);
			__backBtn = findViewById(R.id.btn_back);
			__nextBtn = findViewById(R.id.btn_next);
			__seekbar = findViewById(R.id.image_progress);
			__indexView = findViewById(R.id.text_index);
			__seekbar.setOnSeekBarChangeListener(__seekChange);
			__backBtn.setOnClickListener(__backClick);
			__nextBtn.setOnClickListener(__nextClick);
			__zoomCtrl = this.findViewById(R.id.zoomCtrl);
			__zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					__view.addZoom(0.2f);
				}
			});
			__zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					__view.addZoom(-0.2f);
				}
			});
		}
		
	}

	/**
	 * Decodes the back and next drawables only to read their pixel widths, which
	 * resetToolbarPosition subtracts when sizing the seek bar.
	 */
	private void getInitParams() {
		Resources res = getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.back);
		__backButtonWidth = bmp.getWidth();
		bmp = BitmapFactory.decodeResource(res, R.drawable.next);
		__nextButtonWidth = bmp.getWidth();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (REGISTER_FLAG) {
			this.getInitParams();
			__showFlag = MagazineConfig.getShowToolbar();
			showOrHideToolbar(__showFlag);
			// Posting queues onShow on the UI thread, so it runs after the work now in progress
			// rather than inside onResume.
			__view.post(new Runnable() {
				public void run() {
					onShow();
				}
			});
		}
	}
	
	/**
	 * Applies the opposite of the current state, saves it, then flips the flag, so the saved and
	 * in-memory values stay equal.
	 */
	public void showOrHideToolbar() {
		this.showOrHideToolbar(!__showFlag);
		MagazineConfig.setShowToolbar(!__showFlag);
		__showFlag = !__showFlag;
	} 
	
	private void showOrHideToolbar(boolean showFlag) {
		if (!showFlag) {
			__toolbar.setVisibility(View.GONE);
			__zoomCtrl.setVisibility(View.GONE);
		} else {
			__toolbar.setVisibility(View.VISIBLE);
			__toolbar.forceLayout();

			// Rounds the label's text size to the nearest pixel (20.6 becomes 21) before measuring
			// the current label text.
			float indexWidth = this.getStringWidth(__indexView.getText().toString(), (int)(__indexView.getTextSize() + 0.5f));
			this.resetToolbarPosition(indexWidth);
			__zoomCtrl.setVisibility(View.VISIBLE);
			__zoomCtrl.bringToFront();
		}
	}
	
	private void resetToolbarPosition(float indexWidth) {
		if (__toolbar.getVisibility() == View.VISIBLE) {
			// Gives the seek bar whatever width the label and buttons leave. With a view 480 wide,
			// label 40 and buttons 48 each: 480 - 45 = 435, then 435 - 48 - 48 - 5 = 334 px.
			int imageProgressRight = (int) (__view.ViewWidth() - (indexWidth + 5));
			ViewGroup.LayoutParams params = __seekbar.getLayoutParams();
			params.width = imageProgressRight - this.__backButtonWidth
					- this.__nextButtonWidth - 5;
			__seekbar.setLayoutParams(params);
		}
	}
	
	public void setImageProgress(int progress) {
		int imageCount = __view.ImageCount();
		// The seek bar range is 0..count-1 while the label counts from 1, so progress 2 of 10
		// images shows "3 / 10".
		__seekbar.setMax(imageCount - 1);
		__seekbar.setProgress(progress);
		String prog = String.format("%d / %d", progress + 1, imageCount);
		float indexWidth = this.getStringWidth(prog, (int)(__indexView.getTextSize() + 0.5f));
		__indexView.setText(prog);
		this.resetToolbarPosition(indexWidth);
		this.enableButtons(progress, imageCount);
	}

	private void onShow() {
	}
	
	private void setFullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.demo_message);
		builder.setTitle(R.string.demo_title);
		builder.setPositiveButton(
				R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * Measures with a new Paint that has only the given text size, not the TextView's typeface.
	 */
	public float getStringWidth(String text, int textSize) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		char[] chars = text.toCharArray();
		return paint.measureText(chars, 0, chars.length);
	}
	
	/**
	 * maxIndex is the image count, not the last index. With a count of 1, both buttons are
	 * disabled. The seek bar is re-enabled here, which undoes showBusy.
	 */
	private void enableButtons(int currentIndex, int maxIndex) {
		if (currentIndex <= 0) {
			__backBtn.setEnabled(false);
			__backBtn.setImageResource(R.drawable.back_disable);
		} else {
			__backBtn.setEnabled(true);
			__backBtn.setImageResource(R.drawable.back);
		}
		if (currentIndex >= maxIndex - 1) {
			__nextBtn.setEnabled(false);
			__nextBtn.setImageResource(R.drawable.next_disable);
		} else {
			__nextBtn.setEnabled(true);
			__nextBtn.setImageResource(R.drawable.next);
		}
		__seekbar.setEnabled(true);
	}
	
	/**
	 * Disables all navigation; enableButtons, reached through setImageProgress, turns it back on.
	 */
	public void showBusy() {
		__backBtn.setEnabled(false);
		__backBtn.setImageResource(R.drawable.back_disable);
		__nextBtn.setEnabled(false);
		__nextBtn.setImageResource(R.drawable.next_disable);
		__seekbar.setEnabled(false);
	}
	
	private SeekBar.OnSeekBarChangeListener __seekChange = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Updates the label and buttons while the user drags; the page itself changes only
			// when the drag ends.
			setImageProgress(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			__oldIndex = seekBar.getProgress();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int newIndex = seekBar.getProgress();
			// Flips by the distance dragged: starting at 2 and releasing at 7 gives autoFlip(5).
			__view.autoFlip(newIndex - __oldIndex);
		}

	};
	private View.OnClickListener __backClick = new View.OnClickListener() {
		public void onClick(View v) {
			__view.autoFlip(-1);
		}
	};
	private View.OnClickListener __nextClick = new View.OnClickListener() {
		public void onClick(View v) {
			__view.autoFlip(1);
		}
	};
}
