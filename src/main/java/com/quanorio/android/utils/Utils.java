/*
 * Builds intents for picking, taking and cropping a user photo, and manages the external-storage
 * cache folder those photos go to. createTakePictureIntent and createCropIntent store their target
 * URIs in two static fields, which getNewPictureUri and getCropPictureUri read back. A caller must
 * therefore build the intent first, and reads only see the most recent build. Temporary files use
 * fixed names under the cache folder, which initCacheDirectory creates.
 */
package com.quanorio.android.utils;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class Utils {
	private static final String TAG = "QuanoRio-Utils";

	private static final String TAKE_PICTURE_FILE_NAME = "TakeUserPhoto.jpg";
	private static final String CROP_PICTURE_FILE_NAME = "CropUserPhoto.jpg";
	private static final String CACHE_SUFFIX = "/.quanorio-cache";
	/**
	 * Resolved once, from the external storage root at class load time.
	 */
	private static final String CACHE_BASE = Environment.getExternalStorageDirectory().getAbsolutePath() + CACHE_SUFFIX;
	private static final File CACHE_BASE_DIR = new File(CACHE_BASE);

	private static final int PICTURE_SIZE = 128; // 128 pixels
	private static final int RATIO_16_9_HEIGHT = 450;
	private static final int RATIO_16_9_WIDTH = 800;
	private static final int RATIO_4_3_HEIGHT = 600;
	private static final int RATIO_4_3_WIDTH = 800;

	private static final float RATIO_4_3 = 0.75f;
	private static final float RATIO_16_9 = 9f/16f;

	/**
	 * Set only by createTakePictureIntent and createCropIntent; null until one of them runs.
	 */
	private static Uri sTakePictureUri;
	private static Uri sCropPictureUri;

	public static boolean supportKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean supportLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static Uri getNewPictureUri() {
		if (Log.DEBUG) {
			Log.d(TAG, "getNewPictureUri() : " + sTakePictureUri);
		}
		return sTakePictureUri;
	}

	public static Uri getCropPictureUri() {
		if (Log.DEBUG) {
			Log.d(TAG, "getCropPictureUri() : " + sCropPictureUri);
		}
		return sCropPictureUri;
	}

	public static String getBase() {
		return CACHE_BASE;
	}

	public static File getBaseDir() {
		return CACHE_BASE_DIR;
	}

	/**
	 * Wraps a GET_CONTENT image picker in a system chooser; a non-null cropIntent is offered as an
	 * extra initial choice, otherwise the initial-intents extra is null.
	 */
	public static Intent createChooserIntent(Intent cropIntent, String title) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");

		Intent[] extraIntents = null;
		if (cropIntent != null) {
			extraIntents = new Intent[] {cropIntent};
		}

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, title);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

		return chooserIntent;
	}

	public static Intent createTakePictureIntent(Context context) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Overwrites the shared URI, so a later getNewPictureUri returns this capture target.
		sTakePictureUri = createTempImageUri(context, TAKE_PICTURE_FILE_NAME, false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, sTakePictureUri);
		if (Log.DEBUG) {
			Log.d(TAG, "createTakePictureIntent() sTakePictureUri : " + sTakePictureUri);
		}

		return intent;
	}

	public static Intent createCropIntent(Context context, Uri inputPhotoUri) {
		Uri takePictureUri = inputPhotoUri;
		// With no input photo, the crop reads the same fixed file that createTakePictureIntent
		// targets.
		if (inputPhotoUri == null) {
			takePictureUri = createTempImageUri(context, TAKE_PICTURE_FILE_NAME, false);
		}

		Uri cropPictureUri = createTempImageUri(context, CROP_PICTURE_FILE_NAME, false);
		sTakePictureUri = takePictureUri;
		sCropPictureUri = cropPictureUri;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(takePictureUri, "image/*");

		if (Log.DEBUG) {
			Log.d(TAG, "createCropIntent() sTakePictureUri : " + sTakePictureUri + ";\tsCropPictureUri : " + sCropPictureUri);
		}

		// Passing true sets only return-data, so cropPictureUri is not attached here although it
		// is still stored in sCropPictureUri.
		appendOutputExtras(intent, cropPictureUri, true);
		appendCropExtras(intent);

		return intent;
	}

	public static void initCacheDirectory(Context context) {
		// The mkdirs result is not checked; the empty .nomedia file marks the folder for media
		// scanners to skip, and createNewFile leaves an existing one in place.
		CACHE_BASE_DIR.mkdirs();

		try {
			new File(CACHE_BASE + "/.nomedia").createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Uri getImageContentUri(Context context, File imageFile) {
		Uri uri = null;
		String filePath = imageFile.getAbsolutePath();
		// Matches the MediaStore row whose DATA column equals the absolute path and builds the URI
		// from its _ID; with no match but an existing file it inserts a new row, otherwise it
		// returns null.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
				new String[]{filePath}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(0);
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
		} else if (imageFile.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		// Closed on both branches, including the insert path.
		if (cursor != null) {
			cursor.close();
		}
		return uri;
	}

	/**
	 * Ratio is short side over long side. For 1080x1920, width < height gives portrait and a ratio
	 * of 0.5625, below 0.75, so the result is (450, 800). For 1024x768 the ratio is exactly 0.75,
	 * giving (800, 600). Equal sides count as horizontal. A 0x0 input gives NaN, which fails the
	 * >= test and yields (800, 450).
	 */
	public static Point calcOutputImageSize(int width, int height) {
		boolean isHorizontal;
		float ratio;

		Point point;
		if (width < height) {
			isHorizontal = false;
			ratio = (float) width / height;
		} else {
			isHorizontal = true;
			ratio = (float) height / width;
		}

		if (ratio >= RATIO_4_3) {
			if (isHorizontal) {
				point = new Point(RATIO_4_3_WIDTH, RATIO_4_3_HEIGHT);
			} else {
				point = new Point(RATIO_4_3_HEIGHT, RATIO_4_3_WIDTH);
			}
		} else {
			if (isHorizontal) {
				point = new Point(RATIO_16_9_WIDTH, RATIO_16_9_HEIGHT);
			} else {
				point = new Point(RATIO_16_9_HEIGHT, RATIO_16_9_WIDTH);
			}
		}

		return point;
	}

	private static void appendOutputExtras(Intent intent, Uri outputUri, boolean isSampling) {
		// True requests the bitmap back in the result; false makes the receiver write to outputUri
		// instead.
		if (isSampling) {
			intent.putExtra("return-data", true);
		} else {
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// Putting the URI in clip data lets the read/write grant flags apply to it.
			intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outputUri));
		}
	}

	/**
	 * Requests a square 1:1 crop scaled to 128x128 pixels, upscaling smaller images.
	 */
	private static void appendCropExtras(Intent intent) {
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", PICTURE_SIZE);
		intent.putExtra("outputY", PICTURE_SIZE);
	}

	private static Uri createTempImageUri(Context context, String imageName, boolean isDeleted) {
		if (Log.DEBUG) {
			Log.d(TAG, "createTempImageUri() fileName: " + imageName);
		}

		File file = new File(CACHE_BASE, imageName);
		// Every call passes false, so an existing file is kept.
		if (isDeleted) {
			file.delete();
		}
		Uri uri = Uri.fromFile(file);
		if (Log.DEBUG) {
			Log.d(TAG, "createTempImageUri() output: " + uri);
		}
		return uri;
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only fully mounted storage counts; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true unless a non-empty entry equals application/nocrop (ignoring case) or contains
	 * docrop_0 after lowercasing. A null or empty array, or one with only empty entries, yields
	 * true. Each entry is logged before it is checked.
	 */
	public static boolean shouldCropPhoto(String[] mimeTypes) {
		if (mimeTypes != null && mimeTypes.length > 0) {
			for (String mimeType : mimeTypes) {
				Log.i(TAG, "shouldCropPhoto type: " + mimeType);
				if (TextUtils.isEmpty(mimeType)) {
					continue;
				}

				if ("application/nocrop".equalsIgnoreCase(mimeType)) {
					return false;
				}

				if (mimeType.toLowerCase().contains("docrop_0")) {
					Log.i("", "contains docrop_0");
					return false;
				}
			}

		}

		return true;
	}
}
