/*
 * Runs FaceProcessActivity under Robolectric on the screen that Phone.SCREEN names, with its
 * photos served by GalleryProvider. Every test goes through open, which stores the photo's Uri in
 * the static uriFacePhoto before the activity is built. Most tests then render one frame with
 * Phone.draw and check what landed on it. The decode and faces helpers run the photo through the
 * decoder and detector again on their own, so face positions and crop bounds can be predicted and
 * compared with what the activity drew or returned. Save and Share are checked through the files
 * they write and the inserts, broadcasts, intents and dialogs Robolectric records.
 */
package com.zalnodor.cenianling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.zalnodor.cenianling.stubs.GalleryProvider;
import com.zalnodor.cenianling.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class FaceProcessActivityTest {

	/**
	 * The Uri must be set before setup(), because setup() runs the activity through onCreate and
	 * onResume at once. Every call adds a new gallery entry, so the Uri index grows across calls.
	 */
	static FaceProcessActivity open(File photo) {
		FaceProcessActivity.uriFacePhoto = GalleryProvider.add(photo);
		return Robolectric.buildActivity(FaceProcessActivity.class).setup().get();
	}

	/** The photo as the app decodes it. */
	static Bitmap decode(File photo) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(photo.getPath(), options);
	}

	/** The faces the detector finds in the photo. */
	static FaceDetector.Face[] faces(File photo, int max) {
		Bitmap bitmap = decode(photo);
		FaceDetector.Face[] faces = new FaceDetector.Face[max];
		int found = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), max).findFaces(bitmap, faces);
		// The detector fills only the first found slots, so copyOf drops the null tail. Asking for
		// up to 4 in a photo with two faces gives an array of length 2.
		return java.util.Arrays.copyOf(faces, found);
	}

	@Test
	public void eachFaceGetsAnAgeDrawnOverIt() {
		File photo = new File(Phone.TEST_PHOTO);
		FaceProcessActivity activity = open(photo);
		Bitmap frame = Phone.draw(activity);

		assertEquals(2, activity.arrayAges.length);
		int[] at = new int[2];
		// Face coordinates are in photo pixels, so the photo view's window offset is added to map
		// them onto the frame.
		activity.relativeContent.getChildAt(0).getLocationInWindow(at);
		FaceDetector.Face[] faces = faces(photo, 4);
		for (int i = 0; i < 2; i++) {
			// The loop pairs arrayAges[i] with faces[i], so it relies on the activity and this
			// helper listing faces in the same order.
			assertTrue("age " + activity.arrayAges[i], activity.arrayAges[i] >= 16 && activity.arrayAges[i] <= 30);
			// the age is orange text on the right half of the label above the face
			PointF mid = new PointF();
			faces[i].getMidPoint(mid);
			float eyes = faces[i].eyesDistance();
			int orange = 0;
			// The box is the right half of the space one to two eye distances above the midpoint.
			// With the midpoint at (200,300) and eyes 40, x runs 200..239 and y runs 220..259,
			// which is 1600 pixels.
			for (int x = (int) mid.x; x < mid.x + eyes; x++)
				for (int y = (int) (mid.y - 2 * eyes); y < mid.y - eyes; y++) {
					int p = frame.getPixel(at[0] + x, at[1] + y);
					// A pixel counts when the sum of its channel distances from rgb(235,114,48) is
					// under 60, so (240,110,50) counts with 5+4+2=11.
					if (Math.abs(Color.red(p) - 235) + Math.abs(Color.green(p) - 114) + Math.abs(Color.blue(p) - 48) < 60)
						orange++;
				}
			// With eyes 40, at least 41 of the 1600 pixels must match.
			assertTrue("no age over face " + i, orange > eyes);
		}
	}

	@Test
	public void photoWithoutFace() throws Exception {
		File photo = File.createTempFile("plain", ".jpg");
		// A flat colour with no features gives the detector nothing to find.
		Bitmap plain = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		plain.eraseColor(Color.rgb(120, 160, 200));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			plain.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		FaceProcessActivity activity = open(photo);
		Phone.draw(activity);
		assertEquals("无法识别！, 请重新选取清晰正面照片！", ShadowToast.getTextOfLatestToast());
		// The same photo is run again directly, and with no face checkFaceDefault gives null
		// rather than a bitmap.
		assertNull(activity.checkFaceDefault(FaceProcessActivity.uriFacePhoto, 1));
	}

	@Test
	public void checkFaceDefaultCropsThreeEyeDistancesAroundTheFace() {
		File photo = new File(Phone.TEST_PHOTO);
		FaceProcessActivity activity = open(photo);
		// The crop is compared against a detector run that is also limited to one face.
		Bitmap crop = activity.checkFaceDefault(FaceProcessActivity.uriFacePhoto, 1);

		FaceDetector.Face face = faces(photo, 1)[0];
		PointF mid = new PointF();
		face.getMidPoint(mid);
		float eyes = face.eyesDistance();
		int side = (int) (3 * eyes);
		assertEquals(side, crop.getWidth());
		assertEquals(side, crop.getHeight());
		Bitmap source = decode(photo);
		// With eyes 60 and the midpoint at (300,400), side is 180, left is 210 and top is
		// 400-60-20=320. Crop pixel (90,90) must then equal source pixel (300,410). Only the
		// centre is compared, so rounding at the edges cannot fail the test.
		int left = (int) (mid.x - 1.5f * eyes), top = (int) (mid.y - eyes - eyes / 3f);
		assertEquals(source.getPixel(left + side / 2, top + side / 2), crop.getPixel(side / 2, side / 2));
	}

	/** Presses Save or Share and returns the one JPEG written into dir. */
	static File save(FaceProcessActivity activity, File dir, int button) {
		activity.findViewById(button).performClick();
		// The count must be exactly 1, so a directory that already held a .jpg would fail here.
		File[] saved = dir.listFiles((folder, name) -> name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		return saved[0];
	}

	@Test
	public void saveWritesWhatViewForSaveShows() {
		// With storage mounted, Save writes under the HowOld folder of external storage.
		// shareSavesAndOffersTheFile leaves it unmounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FaceProcessActivity activity = open(new File(Phone.TEST_PHOTO));
		Bitmap frame = Phone.draw(activity);
		// The ages are copied before saving so the test can show that saving does not change them.
		int[] ages = activity.arrayAges.clone();
		File file = save(activity, new File(Environment.getExternalStorageDirectory(), "HowOld"), R.id.Button01);

		// the saved ages are the ones on screen, and the picture is viewForSave's part of the frame
		assertArrayEquals(ages, activity.arrayAges);
		Bitmap jpeg = BitmapFactory.decodeFile(file.getPath());
		View view = activity.relativeLayoutForSave;
		assertEquals(view.getWidth(), jpeg.getWidth());
		assertEquals(view.getHeight(), jpeg.getHeight());
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long difference = 0;
		for (int x = 0; x < jpeg.getWidth(); x++)
			for (int y = 0; y < jpeg.getHeight(); y++) {
				int p = jpeg.getPixel(x, y), q = frame.getPixel(at[0] + x, at[1] + y);
				difference += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
						+ Math.abs(Color.blue(p) - Color.blue(q));
			}
		// This is integer division, giving the mean summed channel difference per pixel. For a
		// 200x100 picture with a total of 60000, the mean is 3, which passes and leaves room for
		// JPEG loss.
		difference /= jpeg.getWidth() * jpeg.getHeight();
		assertTrue("differs by " + difference + " a pixel", difference < 5);

		// The first insert made through the activity's resolver must name the saved file, and the
		// first broadcast asks the media scanner to scan it.
		ContentValues inserted = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(file.getName(), inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(file), scan.getData());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.message_save_title_en), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.message_save_detail_en), shadowOf(dialog).getMessage());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void shareSavesAndOffersTheFile() {
		FaceProcessActivity activity = open(new File(Phone.TEST_PHOTO));
		Phone.draw(activity);
		// external storage is not mounted, so the file goes to the cache dir
		File file = save(activity, activity.getCacheDir(), R.id.Button02);
		// A positive length shows that the JPEG was actually written, not just created.
		assertTrue(file.length() > 0);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("分享好友/朋友圈", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the ACTION_SEND intent, so the type and the attached file are read
		// from that inner intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("哈哈！这个是我的真实年龄！", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("大家下载《howold测年龄》，一起来玩玩吧！", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("下载《howold测年龄》", send.getStringExtra(Intent.EXTRA_TITLE));
	}

	@Test
	public void processAgainMovesEachAgeByOneOrTwo() throws Exception {
		FaceProcessActivity activity = open(new File(Phone.TEST_PHOTO));
		Phone.draw(activity);
		int[] ages = activity.arrayAges.clone();
		View photoView = activity.relativeContent.getChildAt(0);
		activity.findViewById(R.id.Button03).performClick();

		// The progress dialog must already be showing right after the click, before any result is
		// back.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("   正在识别分析图片...", shadowOf(progress).getMessage());
		// The loop polls up to 100 times at 50 ms each, about 5 seconds, and idles the main looper
		// each time so work posted back to it runs. It stops as soon as the first child of
		// relativeContent is replaced.
		for (int wait = 0; wait < 100 && activity.relativeContent.getChildAt(0) == photoView; wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotSame(photoView, activity.relativeContent.getChildAt(0));
		assertFalse(progress.isShowing());

		// The frame is drawn again before the ages are read, in the same order as the first test.
		Phone.draw(activity);
		assertEquals(2, activity.arrayAges.length);
		for (int i = 0; i < 2; i++) {
			int moved = Math.abs(activity.arrayAges[i] - ages[i]);
			// A change of 0, or of more than 2, fails the test, so a reprocess must shift every
			// age by exactly one or two years.
			assertTrue("moved by " + moved, moved == 1 || moved == 2);
		}
	}
}
