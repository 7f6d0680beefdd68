/*
 * Shows a chosen photo with a label over each face that android.media.FaceDetector finds, prints a
 * random age in each label, and lets the user save or share a snapshot of the result. onCreate
 * builds the inner MyView from the static photo URI. MyView detects faces once when it is
 * constructed, then draws frames, icons and ages in onDraw, keeping the ages in the activity's
 * arrayAges. Save and share capture the drawing cache of the save layout and write it as a JPEG
 * through saveImageToGallery, then show a dialog or a share chooser. Processing again waits two
 * seconds on a worker thread, then rebuilds MyView on the UI thread through the handler.
 */
package com.zalnodor.cenianling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Random;

@SuppressLint("DrawAllocation")
public class FaceProcessActivity extends Activity implements
		View.OnClickListener {

	private static final String AD_UNIT_ID_FULL = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private static final String AD_UNIT_ID ="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private static final String LOG_TAG = "InterstitialSample";
	/**
	 * Changed by processAges: the first call sets it to 16–30, and each later call moves it by one
	 * or two.
	 */
	public int progressAge = 0;
	public Button buttonSave, buttonShare,buttonProcessAgain;

	public TextView textViewAge;
	public static Bitmap bitMapFace1, BitmapProfileFace1;

	public LinearLayout relativeLayoutForSave;
	public LinearLayout relativeContent;
	/**
	 * When true, onDraw prints the stored ages without changing them, so the snapshot taken by
	 * save or share matches the screen. Save and share set it, and onProcessAgain clears it.
	 */
	public boolean statusSave = false;
	public File cacheDir;
	/**
	 * One age per detected face. The first onDraw that finds a face allocates it, and it is kept
	 * across MyView instances because updateRunnable does not reset it.
	 */
	public int[] arrayAges = null;

	// ansyc process
	public Handler handler;

	/**
	 * Must hold the photo's content URI before onCreate runs, because the MyView built there
	 * resolves it to a file path and decodes it in its constructor.
	 */
	public static Uri uriFacePhoto;

	// file save
	public File fileForSave;
	public static String fileName;

	public static String[] arrayAnswer ;
	public int countClickAgainX = 1;
	public TextView textViewAnswer;

	public TextView textViewTitleBy;

	/**
	 * Finds the clicked button by comparing the view with the three button fields by identity; any
	 * other view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == buttonShare) {
			onShareClick();
		} else if (v == buttonProcessAgain) {
			onProcessAgain();
		} else if (v == buttonSave) {
			onSaveClick();
		}
	}

	/**
	 * Snapshots relativeLayoutForSave from its drawing cache and writes it with
	 * saveImageToGallery. When a file comes back, it offers that file to other apps through an
	 * ACTION_SEND chooser with a file URI and a JPEG type.
	 */
	public void onShareClick() {
		// Set before the capture so that any redraw keeps the current ages instead of changing
		// them.
		statusSave = true;
		buttonShare.setEnabled(false);
		buttonShare.setText("请等待...");
		buttonShare.invalidate();
		relativeLayoutForSave.setDrawingCacheEnabled(true);
		Bitmap bitMap = relativeLayoutForSave.getDrawingCache();
		File fileForSave = saveImageToGallery(bitMap);
		
		relativeLayoutForSave.invalidate();
		relativeLayoutForSave.setDrawingCacheEnabled(true);
		
		buttonShare.setText("分享");
		buttonShare.setEnabled(true);
		buttonShare.invalidate();
		// nothing was saved, so there is nothing to share: saveImageToGallery has said so
		if (fileForSave == null)
			return;
		
		//share with social, friend
		Intent intent = new Intent(Intent.ACTION_SEND);
	    Uri uri = Uri.fromFile(fileForSave);
	    intent.setType("image/jpg");
	    intent.putExtra(Intent.EXTRA_STREAM, uri);
	    intent.putExtra(Intent.EXTRA_SUBJECT, "哈哈！这个是我的真实年龄！");
	    intent.putExtra(Intent.EXTRA_TEXT, "大家下载《howold测年龄》，一起来玩玩吧！");
	    intent.putExtra(Intent.EXTRA_TITLE, "下载《howold测年龄》");
	    startActivity(Intent.createChooser(intent, "分享好友/朋友圈"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_process2);
		
		//init layout and size
		TextView mTextView;
		mTextView = findViewById(R.id.TextView01);
		mTextView.setTextSize(60);
		mTextView = findViewById(R.id.textView1);
		mTextView.setTextSize(30);
		
		//set font text
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Waffle Regular.otf");
		// mTextView still points at textView1 here, so textView1 gets the font first, and the
		// reassignment below gives TextView01 the same font.
		mTextView.setTypeface(font);
		mTextView = findViewById(R.id.TextView01);
		mTextView.setTypeface(font);
		
		relativeLayoutForSave = findViewById(R.id.viewForSave);
		relativeContent = findViewById(R.id.LinearLayoutContent);
		
		//create face view
		relativeContent.addView(new MyView(this, uriFacePhoto));
		
		handler = new Handler();
		
		//set name for file
		Random generator = new Random();
        // nextInt(10000) gives 0..9999, so the name runs from Image-0.jpg to Image-9999.jpg.
        int n = 10000;
        n = generator.nextInt(n);
		fileName = "Image-"+ n+ ".jpg";
		
		//init button and event
		buttonShare = findViewById(R.id.Button02);
		buttonSave = findViewById(R.id.Button01);
		buttonProcessAgain = findViewById(R.id.Button03);
		buttonShare.setOnClickListener(this);
		buttonSave.setOnClickListener(this);
		buttonProcessAgain.setOnClickListener(this);
		
		textViewTitleBy = findViewById(R.id.TextView02);
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Waffle Regular.otf");
		textViewTitleBy.setTypeface(typeFace);
		textViewTitleBy.setTextSize(35);
	}

	/**
	 * Clears statusSave so the new view draws fresh ages and shows a cancelable progress dialog. A
	 * new thread then sleeps two seconds, dismisses the dialog and posts updateRunnable to the UI
	 * handler.
	 */
	public void onProcessAgain() {
		statusSave = false;
		
		countClickAgainX ++;
				
		final ProgressDialog dlg = ProgressDialog.show(this, "",
				"   正在识别分析图片...", true);
		dlg.setCancelable(true);
		final Runnable mRunnable = new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				dlg.dismiss();
				handler.post(updateRunnable);
			}
		};

		Thread mThread = new Thread(mRunnable);
		mThread.start();
	}

    /**
     * Drops the old MyView, changes progressAge and adds a new MyView for the same photo, which
     * runs face detection again; then it picks a new random file name. Since arrayAges survives,
     * each face's age moves on from its previous value instead of restarting.
     */
    final Runnable updateRunnable = new Runnable() {
        public void run() {
            // will implement on UI thread
            relativeContent.removeAllViewsInLayout();
        	processAges();
        	relativeContent.addView(new MyView(FaceProcessActivity.this, FaceProcessActivity.uriFacePhoto));

        	//Reset FileName for new process
        	Random generator = new Random();
            int n = 10000;
            n = generator.nextInt(n);
        	fileName = "Image-"+ n+ ".jpg";
        }
    };
    
	/**
	 * Does the same capture and write as onShareClick, but on success shows an alert built from
	 * the save string resources, whose only button closes it.
	 */
	public void onSaveClick() {
		statusSave = true;
		buttonSave.setEnabled(false);
		buttonSave.setText("请等待...");
		buttonSave.invalidate();
		relativeLayoutForSave.setDrawingCacheEnabled(true);
		Bitmap bitMap = relativeLayoutForSave.getDrawingCache();
		File fileForSave = saveImageToGallery(bitMap);
		relativeLayoutForSave.invalidate();
		relativeLayoutForSave.setDrawingCacheEnabled(true);
		buttonSave.setText("保存");
		buttonSave.setEnabled(true);
		buttonSave.invalidate();
		// nothing was saved: saveImageToGallery has said so
		if (fileForSave == null)
			return;
		
		String title = this.getResources().getString(R.string.message_save_title_en);
		String detail = this.getResources().getString(R.string.message_save_detail_en);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(detail);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

		           public void onClick(DialogInterface dialog, int id) {
		        	   //do nothing
		           }
		        });

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/*
	 * Random number for ages
	 * returns a number from "from" to "to", both inclusive
	 */
	public int randomNumber(int from, int to){
	    Random r = new Random();
	    // nextInt(to + 1 - from) yields 0..to-from, and adding from shifts the range, so (16, 30)
	    // calls nextInt(15) and returns 16..30. from must not exceed to, or nextInt receives a
	    // bound of zero or less and throws.
	    return r.nextInt(to + 1 - from) + from;
	}

	/*
	 * save file to gallery on devices
	 */
	public File saveImageToGallery(Bitmap bmp) {
	    // First save the screenshot to the SD card
		File file;
		File appDir;
		// Writes to a HowOld folder on external storage when that storage is mounted, otherwise to
		// the app's internal cache directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			appDir = new File(Environment.getExternalStorageDirectory(), "HowOld");  
		}  
		else {  
			appDir = getCacheDir();  
		}

		if (!appDir.exists())
			appDir.mkdir();
	

	    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	    Date curDate = new Date(System.currentTimeMillis());
	    // The name is the current time to the second, so two saves within the same second share a
	    // name, and the later write truncates the earlier file. This local name shadows the static
	    // fileName field.
	    String fileName = formatter.format(curDate) + ".jpg";
	    file = new File(appDir, fileName);
	    // When the write fails (compress also returns false when the disk is full), the user is told,
	    // the partial file is deleted and null is returned: nothing goes to the gallery or is shared.
	    boolean written = false;
	    try {
	        FileOutputStream fos = new FileOutputStream(file);
	        boolean compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        fos.flush();
	        fos.close();
	        written = compressed;
	    }
	    catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	    if (!written) {
	    	file.delete();
	    	Toast.makeText(this, "保存失败！", Toast.LENGTH_LONG).show();
	    	return null;
	    }
	    
	    // save file imageto gallery
		try {
			// Copies the file into the MediaStore image collection under the timestamp name. A
			// FileNotFoundException here is only logged, and the file is still returned.
			MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
 
	    // Broadcast to refresh gallery view
	    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ file.getPath())));
	    return file;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Decodes the photo, looks for at most one face and returns a square crop around it, or null
	 * when no face is found. The side is 3 eye distances, starting 1.5 distances left of and about
	 * 1.33 above the midpoint: midpoint (200, 150) with distance 40 gives a crop at (140, 96) that
	 * is 120 pixels square.
	 */
	public Bitmap checkFaceDefault(Uri uriFace, int number) {
		int NUMBER_OF_FACE_DETECTED, NUMBER_OF_FACES = 1;
		int width, height;
		FaceDetector faceDetector;

		// FaceDetector accepts only RGB_565 bitmaps, so the photo is decoded in that format.
		BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();

		// --- the image's format will be RGB_565
		bitmapFatoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		// --- load out input image
		Bitmap myBitmap = BitmapFactory.decodeFile(
				getRealPathFromURI(this, uriFace), bitmapFatoryOptions);

		width = myBitmap.getWidth();
		height = myBitmap.getHeight();
		FaceDetector.Face detectedFaces[] = new FaceDetector.Face[NUMBER_OF_FACES];
		faceDetector = new FaceDetector(width, height, NUMBER_OF_FACES);
		NUMBER_OF_FACE_DETECTED = faceDetector.findFaces(myBitmap,
				detectedFaces);

		Bitmap bitmapsd1 = null;
		for (int count = 0; count < NUMBER_OF_FACE_DETECTED; count++) {
			FaceDetector.Face f = detectedFaces[count];
			PointF mid = new PointF();
			f.getMidPoint(mid);
			float eyesDist = f.eyesDistance();
			Matrix mat = new Matrix();

			// zoom to rect picture then return
			int xSize = (int) (mid.x - eyesDist - eyesDist / 2f);
			int ySize = (int) (mid.y - eyesDist - eyesDist / 3f);
			int widthSquareEye = (int) (3 * eyesDist);
			int heightSquareEye = (int) (3 * eyesDist);
			bitmapsd1 = Bitmap.createBitmap(myBitmap, xSize, ySize, widthSquareEye,
					heightSquareEye, mat, true);
		}
		return bitmapsd1;
	}

	/**
	 * Returns the file path stored in the MediaStore DATA column for a content URI, taken from the
	 * first row. The finally block closes the cursor even when the query or the column lookup
	 * throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The first call picks 16–30. Each later call moves the age up or down by one or two with
	 * equal chance, so 20 becomes 18, 19, 21 or 22.
	 */
	public void processAges() {
		if (progressAge == 0) {
			progressAge = randomNumber(16, 30);
		} else {
			int checkAddOrRub = randomNumber(1, 2);
			if (checkAddOrRub == 1) {
				progressAge += randomNumber(1, 2);
			} else {
				progressAge -= randomNumber(1, 2);
			}
		}
	}
	
	/**
	 * The constructor decodes the photo and runs face detection once, keeping up to four faces.
	 * onDraw paints the photo unscaled at the origin, then a frame, a label box, an icon and an
	 * age for each face.
	 */
	private class MyView extends View {

		private FaceDetector.Face detectedFaces[];
		private int NUMBER_OF_FACES = 4;
		private Bitmap myBitmap;
		private FaceDetector faceDetector;
		private int widthFrame, heightFrame, width, height;
		private float eyeDistance;
		private int NUMBER_OF_FACE_DETECTED;

		public MyView(Context context, Uri uriFace) {
			super(context);
			BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();

			// the image's format will be RGB_565
			bitmapFatoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;

			widthFrame = relativeContent.getWidth();
			heightFrame = relativeContent.getHeight();

			// load out input image
			myBitmap = BitmapFactory.decodeFile(
					getRealPathFromURI(FaceProcessActivity.this, uriFace),
					bitmapFatoryOptions);

			width = myBitmap.getWidth();
			height = myBitmap.getHeight();

			// findFaces fills detectedFaces from index 0 and returns how many faces it found, so
			// onDraw reads only that many entries.
			detectedFaces = new FaceDetector.Face[NUMBER_OF_FACES];
			faceDetector = new FaceDetector(width, height, NUMBER_OF_FACES);
			NUMBER_OF_FACE_DETECTED = faceDetector.findFaces(myBitmap,
					detectedFaces);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(myBitmap, 0, 0, null);
			int xSize = 0;
			Paint myPaint = new Paint();
			myPaint.setColor(Color.WHITE);
			myPaint.setStyle(Paint.Style.STROKE);
			myPaint.setStrokeWidth(3);
			if (NUMBER_OF_FACE_DETECTED > 0 && arrayAges == null)
				arrayAges = new int[NUMBER_OF_FACE_DETECTED];

			for (int count = 0; count < NUMBER_OF_FACE_DETECTED; count++) {
				FaceDetector.Face f = detectedFaces[count];
				PointF mid = new PointF();
				f.getMidPoint(mid);
				eyeDistance = f.eyesDistance();
				// For eye distance d and midpoint (mx, my), the frame spans mx ± d across and my −
				// d/2 to my + 1.5d down. With d = 40 at (200, 150) that is 160–240 by 130–210.
				// xSize is 0, so it adds no offset.
				canvas.drawRect(xSize + (mid.x - eyeDistance), mid.y
						- eyeDistance + eyeDistance / 2f,
						xSize + (mid.x + eyeDistance), mid.y + eyeDistance
								+ eyeDistance / 2f, myPaint);
				final Drawable box = getResources().getDrawable(R.drawable.bg_box);
				// The label box sits above the frame, from my − 2d to my − d/2 (here 70 to 130),
				// and is as wide as the frame.
				box.setBounds((int) (mid.x - eyeDistance + xSize),  (int) (mid.y
						- eyeDistance - eyeDistance), (int) (mid.x + eyeDistance + xSize), (int) (mid.y
						- eyeDistance/2f));
				box.draw(canvas);

				// draw icon
				final Drawable icon = getResources().getDrawable(R.drawable.icon_user);
				// The icon fills the left half of the box's upper part, mx − d to mx across and my
				// − 2d to my − d down, here 160–200 by 70–110.
				icon.setBounds((int) (mid.x - eyeDistance+ xSize),  (int) (mid.y
						- eyeDistance - eyeDistance), (int) (mid.x + xSize), (int) (mid.y
						- eyeDistance));
				icon.draw(canvas);
				
				// draw id and text area
				
				int posTextAgeY = (int) (mid.y
						- eyeDistance);
				int xSizetext = (int) (mid.x + eyeDistance +  xSize) - (int) (mid.x
						- eyeDistance + xSize);
				Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Waffle Regular.otf");
				Paint paint = new Paint();
				paint.setTypeface(font);
				paint.setColor(Color.rgb(235, 114, 48));
				int normalSize = 170;
				int realSize = 320;
				// The text size scales the label width 2d by 170/320 with integer division, so a
				// width of 80 gives 13600 / 320 = 42.
				int size = xSizetext * normalSize / realSize;
				paint.setTextSize(size);
				// While statusSave is set, the stored age is drawn unchanged. Otherwise each draw
				// picks or changes the age the same way processAges does, so any redraw before a
				// save can change the number shown.
				if (statusSave) {
					canvas.drawText(
							arrayAges[count] + "",
							mid.x + xSize, posTextAgeY, paint);

				} else {
					if (arrayAges[count] == 0) {
						arrayAges[count] = randomNumber(16, 30);
					} else {
						int checkAddOrRub = randomNumber(1, 2);
						if (checkAddOrRub == 1) {
							arrayAges[count] += randomNumber(1, 2);
						} else {
							arrayAges[count] -= randomNumber(1, 2);
						}
					}
					canvas.drawText(arrayAges[count] + "",
							mid.x + xSize, posTextAgeY, paint);
					
				}
							
			}
			// The toast is shown on every draw of a view that found no faces.
			if (NUMBER_OF_FACE_DETECTED == 0) {
				Toast.makeText(FaceProcessActivity.this,
						"无法识别！, 请重新选取清晰正面照片！", Toast.LENGTH_LONG).show();
			}
		}
	}

}
