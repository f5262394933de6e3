/*
 * Runs the app's launcher activity under Robolectric, renders its decor view into a bitmap, writes
 * that bitmap as a PNG, and prints the text of the view with id text_index.
 */
package com.cyrinix.magazine.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the magazine as the launcher does, at phone size (robolectric.properties), draws its
 * window as the screen would and saves it as target/screen.png. Robolectric is the host here and
 * draws no window itself. The default test run leaves this out: mvn test -Dtest=StartMagazine
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMagazine {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The activity class comes from the manifest's launcher entry, so the test follows
		// whatever activity the manifest names.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and becoming visible, so the
		// decor view has a laid-out, nonzero size before the bitmap is made.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		// A frame is drawn after each invalidate; the first one sets the label.
		for (int i = 0; i < 5 && (i == 0 || window.isDirty()); i++) {
			// Running queued main-looper work before each draw lets updates posted during the
			// previous frame appear; five frames at most.
			shadowOf(Looper.getMainLooper()).idle();
			window.draw(new Canvas(screen));
		}
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Shown: " + ((TextView) activity.findViewById(R.id.text_index)).getText());
	}
}
