/*
 * Runs the app's pick-to-face flow once in Robolectric, and provides draw, which the tests use to
 * render an activity's window into a bitmap.
 */
package com.zalnodor.cenianling.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalnodor.cenianling.FaceProcessActivity;
import com.zalnodor.cenianling.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the phone: runs the app in Robolectric as a phone would. It puts the photo named
 * by -Dphoto in the gallery, starts MainActivity, answers its pick request with that photo,
 * starts the FaceProcessActivity that MainActivity asked for, draws the window once as the
 * display would and writes that frame to target/screen.png.
 * Start: mvn -q test -Dtest=Phone -Dphoto=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class Phone {

	public static final String SCREEN = "w360dp-h640dp-xxhdpi";
	public static final String TEST_PHOTO = "src/test/resources/faces.jpg";

	@Test
	public void run() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Without -Dphoto, TEST_PHOTO is used.
		GalleryProvider.pick(main, GalleryProvider.add(new File(System.getProperty("photo", TEST_PHOTO))));
		Activity faces = Robolectric.buildActivity(FaceProcessActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		File screen = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(screen)) {
			draw(faces).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screen.getAbsolutePath());
	}

	/** Draws a frame of the activity's window, as the display does before the user can press anything. */
	public static Bitmap draw(Activity activity) {
		View window = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(frame));
		return frame;
	}
}
