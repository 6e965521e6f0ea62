/*
 * Apart from requiring a launcher activity, the test asserts nothing: it prints what it found and
 * leaves pictures for a person to look at.
 */
package com.welbeto.rmc;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here: resolves the launcher activity from the manifest, starts it under
 * Robolectric and saves a picture of its window to target/main-screen.png
 * (and of the About dialog, when it shows, to target/about-dialog.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("no launcher activity in the manifest", launch);
		// The class is loaded by name and must extend Activity, or asSubclass throws
		// ClassCastException.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// The launch intent is passed on, so the activity's getIntent returns it.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		File png = save(activity.getWindow().getDecorView(), "target/main-screen.png");
		Dialog about = ShadowDialog.getLatestDialog();
		// Only a dialog still showing is saved.
		if (about != null && about.isShowing()) {
			System.out.println("About dialog: " + save(about.getWindow().getDecorView(), "target/about-dialog.png"));
		}

		Spinner to = (Spinner) activity.findViewById(R.id.spnNewUnit);
		System.out.println("Started " + launcher.getName() + "; From: "
				+ ((Spinner) activity.findViewById(R.id.spnOrgUnit)).getSelectedItem()
				+ "; To list: " + to.getAdapter().getCount() + " entries, first " + to.getAdapter().getItem(0)
				+ "; picture: " + png);
	}

	private static File save(View view, String path) throws Exception {
		// The size comes from the laid-out view, and a zero width or height makes createBitmap
		// throw. NATIVE graphics mode makes draw paint real pixels.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws FileNotFoundException.
		// PNG is lossless, so the quality 100 has no effect.
		File png = new File(path);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png.getAbsoluteFile();
	}
}
