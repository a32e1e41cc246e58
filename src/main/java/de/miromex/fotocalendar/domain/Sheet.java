/*
 * Represents one calendar page, holding a photo file path and a rotation angle that can be passed
 * between Android components as a Parcelable. Static helpers map a booking code and a 1-based
 * month to files in a hidden per-code directory under external storage: they create the directory,
 * write JPEG photos, check that files exist and move a "temp" directory to its final code. The
 * photo size check reads the image bounds through Image.
 */
package de.miromex.fotocalendar.domain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.miromex.fotocalendar.Constants;
import de.miromex.fotocalendar.tools.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Sheet implements Parcelable {
	/**
	 * Android uses this to rebuild sheets from a Parcel through the Parcel constructor.
	 */
	public static Parcelable.Creator<Sheet> CREATOR = new Parcelable.Creator<Sheet>() {
		@Override
		public Sheet createFromParcel(Parcel source) {
			return new Sheet(source);
		}
		@Override
		public Sheet[] newArray(int size) {
			return new Sheet[size];
		}
	};
	private String photoPath;
	private float rotation;

	/**
	 * Fields must be read in the same order writeToParcel writes them: path, then rotation.
	 */
	public Sheet(Parcel source) {
		photoPath = source.readString();
		rotation = source.readFloat();
	}

	public Sheet() {
	}

	/**
	 * The sheet index is 0-based while file names are 1-based, so index 0 is written to
	 * photo_1.jpg. The directory is created first, any existing file is overwritten, and the
	 * stream is closed even if compression fails.
	 */
	public static void storeImageInFileSystem(Bitmap bitmap, String bookingCode, int sheetIndex) 
			throws IOException {
		ensureDirectoryExists(bookingCode);
		int month = sheetIndex + 1;
		File picFile = getFilenameForMonth(bookingCode, month);

		Log.d(Constants.TAG, "Writing Image to " + picFile.getAbsolutePath());
		FileOutputStream fos = new FileOutputStream(picFile);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	public static void ensureDirectoryExists(String bookingCode) {
		File picDir = getDirectoryForCalendar(bookingCode);
		picDir.mkdirs();
	}

	public static String pathForCode(String bookingCode) {
		// Relative to the external storage root; code "ABC" gives
		// "/Android/data/de.miromex.fotocalendar/.ABC/".
		return "/Android/data/de.miromex.fotocalendar/." + bookingCode + "/";
	}

	public static void renameTempPathToFinal(String bookingCode) {
		renamePathToFinal("temp", bookingCode);
	}

	/**
	 * Moves the whole photo directory of srcCode so that its photos become those of destCode.
	 */
	public static void renamePathToFinal(String srcCode, String destCode) {
		File tempDir = getDirectoryForCalendar(srcCode);
		File picDir = getDirectoryForCalendar(destCode);
		tempDir.renameTo(picDir);
	}

	public static File getDirectoryForCalendar(String bookingCode) {
		File picDir = new File(Environment.getExternalStorageDirectory(), pathForCode(bookingCode));
		return picDir;
	}

	public static boolean imageExistsInFilesystem(String bookingCode, int sheetIndex) {
		return getFilenameForMonth(bookingCode, sheetIndex + 1).exists();
	}

	public static File getFilenameForMonth(String bookingCode, int month) {
		File picDir = getDirectoryForCalendar(bookingCode);
		File picFile = new File(picDir, "photo_" + month + ".jpg");
		return picFile;
	}

	public static Sheet fromLocalCalendar(int month) {
		return fromCalendar(Constants.LOCAL_BOOKING_CODE, month);
	}

	/**
	 * The month is 1-based. The path is set whether or not the file exists, so callers use
	 * imageExistsInFilesystem to check it.
	 */
	public static Sheet fromCalendar(String bookingCode, int month) {
		File photo = getFilenameForMonth(bookingCode, month);
		Sheet sheet = new Sheet();
		sheet.setPhotoPath(photo.getAbsolutePath());
		return sheet;
	}

	public boolean hasPhotoPath() {
		// A path made only of whitespace counts as no path, and isConfigured relies on this.
		return (photoPath != null && photoPath.trim().length() > 0);
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void rotateRight() {
		// Each call adds a quarter turn and wraps at a full turn, e.g. 270 becomes 0.
		rotation += 90f;
		rotation %= 360f;
	}

	public void copyFrom(Sheet sheet) {
		rotation = sheet.rotation;
		photoPath = sheet.photoPath;
	}

	public boolean isConfigured() {
		return hasPhotoPath();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(photoPath);
		dest.writeFloat(rotation);
	}

	public boolean photoTooLarge(int maxWidth, int maxHeight) {
		BitmapFactory.Options imageOptions = Image.readImageOptions(photoPath);
		// True if either the width or the height read from the file bounds exceeds its limit.
		return (imageOptions.outWidth > maxWidth || imageOptions.outHeight > maxHeight);
	}

	public boolean photoNeedsRotation() {
		return rotation != 0;
	}
}
