/*
 * Asks the gallery for a photo as soon as it is created, hands the picked Uri to
 * FaceProcessActivity through its static uriFacePhoto field, then starts that activity.
 */
package com.zalnodor.cenianling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

public class MainActivity extends Activity {

	private static final int REQUEST_PICK_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ask the gallery for a photo
		startActivityForResult(new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
			FaceProcessActivity.uriFacePhoto = data.getData();
			startActivity(new Intent(this, FaceProcessActivity.class));
		}
		// This runs on a cancelled pick as well, so the app closes instead of staying on this
		// activity, which never sets a layout.
		finish();
	}
}
