/*
 * Replaces the native face search with an OpenCV cascade run on a greyscale copy of the bitmap.
 */
package com.zalnodor.cenianling.stubs;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's face detector: a Robolectric shadow of android.media.FaceDetector,
 * whose native detector Robolectric lacks. findFaces hands the bitmap's pixels to OpenCV's
 * frontal-face Haar cascade and describes each face it finds as FaceDetector.Face does: the
 * point between the eyes and the distance between them.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

	private static final String CASCADE =
			"/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";

	// Where the eyes lie in the cascade's face square, as parts of its side.
	private static final float EYES_Y = 0.38f, EYES_DISTANCE = 0.4f;

	private static CascadeClassifier cascade;

	@RealObject
	private FaceDetector realDetector;

	private int maxFaces;

	@Implementation
	protected void __constructor__(int width, int height, int maxFaces) {
		// Width and height are ignored here, while the real detector throws when the bitmap's size
		// differs from them.
		this.maxFaces = maxFaces;
	}

	@Implementation
	protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
		CascadeClassifier cascade = cascade();
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] grey = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			grey[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
		}
		Mat image = new Mat(height, width, CvType.CV_8UC1);
		image.put(0, 0, grey);
		MatOfRect found = new MatOfRect();
		// 6 neighbours, not the default 3: fewer let a false face through beside a real one
		cascade.detectMultiScale(image, found, 1.1, 6);
		Rect[] squares = found.toArray();

		// A faces array shorter than maxFaces is just filled less far, where the real detector
		// throws. Confidence is left at zero.
		int count = Math.min(squares.length, Math.min(maxFaces, faces.length));
		for (int i = 0; i < count; i++) {
			Rect square = squares[i];
			FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
					ClassParameter.from(FaceDetector.class, realDetector));
			ReflectionHelpers.setField(face, "mMidPointX", square.x + square.width / 2f);
			ReflectionHelpers.setField(face, "mMidPointY", square.y + square.height * EYES_Y);
			ReflectionHelpers.setField(face, "mEyesDist", square.width * EYES_DISTANCE);
			faces[i] = face;
		}
		return count;
	}

	private static CascadeClassifier cascade() {
		if (cascade == null) {
			nu.pattern.OpenCV.loadLocally();
			cascade = new CascadeClassifier(CASCADE);
		}
		return cascade;
	}
}
