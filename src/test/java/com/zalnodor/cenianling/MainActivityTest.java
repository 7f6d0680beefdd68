/*
 * Checks MainActivity's round trip with the gallery. On creation it must start an ACTION_PICK for
 * external images, which GalleryProvider.pick then answers. A picked photo must reach
 * FaceProcessActivity.uriFacePhoto and start that activity, a cancelled pick must start nothing,
 * and both must finish MainActivity.
 */
package com.zalnodor.cenianling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalnodor.cenianling.stubs.GalleryProvider;
import com.zalnodor.cenianling.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void pickedPhotoOpensFaceProcessActivity() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Peeking leaves the request queued, so GalleryProvider.pick can still take it later with
		// getNextStartedActivity.
		Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		Uri photo = GalleryProvider.add(new File(Phone.TEST_PHOTO));
		GalleryProvider.pick(main, photo);
		assertEquals(photo, FaceProcessActivity.uriFacePhoto);
		assertEquals(FaceProcessActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void cancelledPickOpensNothing() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		GalleryProvider.pick(main, null);
		// pick has already taken the pick request, so anything still queued would be a started
		// FaceProcessActivity.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.isFinishing());
	}
}
