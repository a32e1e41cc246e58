/*
 * Lets the user give each of twelve monthly sheets a photo, rotate them, and then prepare the
 * finished set. A long press opens an image picker with a request code that encodes the sheet
 * index. onActivityResult turns the returned URI into a file path or URI, and PhotoDownloader
 * copies or downloads it into temp storage in the background, storing the new path in that sheet.
 * A tap rotates a sheet and redraws its thumbnail. The create button runs PhotoFinisher, which
 * rotates and scales the configured photos, fills the empty sheets with copies of configured ones
 * and then finishes with RESULT_OK. The sheets array is the shared state, and it is saved to and
 * restored from the instance state under the key "sheets".
 */
package de.miromex.fotocalendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import de.miromex.fotocalendar.domain.Sheet;
import de.miromex.fotocalendar.tools.Image;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class CalendarManagerActivity extends SherlockActivity {
	/**
	 * Request codes REQ_CODE_PICK_IMAGE through REQ_CODE_PICK_IMAGE + 11 carry the sheet index,
	 * and onActivityResult subtracts this base to get the index back.
	 */
	protected static final int REQ_CODE_PICK_IMAGE = 0;
	/**
	 * Bound passed to the sampled decoders when drawing the on-screen thumbnails.
	 */
	private static final int THUMB_WIDTH = 256;
	private static final int THUMB_HEIGHT = 256;
	
	/**
	 * The 12 sheets of the photo calendar are represented with an array.
	 */
	Sheet[] sheets = new Sheet[12];
	

	/**
	 * Map the position of the sheets to the screen items
	 */
	int[] calendarSheetImage = {
		 R.id.imageView1,  R.id.imageView2,  R.id.imageView3,  R.id.imageView4,
		 R.id.imageView5,  R.id.imageView6,  R.id.imageView7,  R.id.imageView8,
		 R.id.imageView9,  R.id.imageView10, R.id.imageView11, R.id.imageView12};

	/**
	 * Starts disabled and is enabled once any sheet shows a decoded photo or a picked photo
	 * arrives.
	 */
	private Button createButton;

	/**
	 * Labels share indices with calendarSheetImage but get only the long-click listener, so a long
	 * press on a label also opens the picker for its month.
	 */
	private int[] calendarSheetLabel = {
		 R.id.textView1,  R.id.textView2,  R.id.textView3,  R.id.textView4,
		 R.id.textView5,  R.id.textView6,  R.id.textView7,  R.id.textView8,
		 R.id.textView9,  R.id.textView10, R.id.textView11, R.id.textView12};





	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_manager);

		// find calendar sheet image views and add long click listeners
		for (int i = 0; i < calendarSheetImage.length; i++) {
			// One listener instance serves both the image and its label, so both open the picker
			// for the same month.
			OnLongClickListener longClickListener = getLongClickListener(i);
			findViewById(calendarSheetImage[i]).setOnLongClickListener(longClickListener);
			findViewById(calendarSheetLabel[i]).setOnLongClickListener(longClickListener);

			OnClickListener clickListener = getClickListener(i);
			findViewById(calendarSheetImage[i]).setOnClickListener(clickListener);
		}
		
	    createButton = (Button) findViewById(R.id.createCalendarButton);
	    createButton.setOnClickListener(getCreateCalendarListener());
	    createButton.setEnabled(false);
		
		// Listeners run only on later UI events, so by the time one fires every slot already holds
		// a Sheet.
		for(int i = 0; i < 12; i++){
			sheets[i] = new Sheet();
		}
	}

	/**
	 * Each tap calls Sheet.rotateRight and then redraws the thumbnail from the sheet's new
	 * rotation.
	 */
	private OnClickListener getClickListener(final int sheetIndex) {
		OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sheets[sheetIndex].rotateRight();
				updateSheetImage(sheetIndex);
			}
		};

		return clickListener;
		
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(Constants.TAG, "onSaveInstanceState: " + savedInstanceState.keySet());
		// Stored as a Parcelable array, and onRestoreInstanceState reads it back under the same
		// key.
		savedInstanceState.putParcelableArray("sheets", sheets);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// An empty or missing bundle leaves the fresh sheets from onCreate in place.
		if (savedInstanceState == null || savedInstanceState.keySet().isEmpty()) {
			return;
		}

		Log.d(Constants.TAG, "onRestoreInstanceState: " + savedInstanceState.keySet());

		Parcelable[] parcelables = savedInstanceState.getParcelableArray("sheets");
		if (parcelables != null) {
			sheets = new Sheet[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				sheets[i] = (Sheet) parcelables[i];
			}
		}


		// Redraws every thumbnail, because the views do not reflect the restored sheets until
		// updateSheetImage runs.
		for (int sheetIndex = 0; sheetIndex < 12; sheetIndex++) {
			updateSheetImage(sheetIndex);
		}


		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Decodes a thumbnail from a plain file path, or through a stream for a path starting with
	 * "http". I/O errors are only printed and leave the view unchanged. A sheet without a photo
	 * instead sets the level on the placeholder RotateDrawable.
	 */
	private void updateSheetImage(int sheetIndex) {
		Sheet currentSheet = sheets[sheetIndex];
			
		ImageView imageView = (ImageView) findViewById(calendarSheetImage[sheetIndex]);

		
		Bitmap newImage = null;
		
		String filePath = currentSheet.getPhotoPath();
		if (filePath != null) {
			if (!filePath.startsWith("http")) 
				newImage = Image.decodeSampledBitmapFromFile(filePath, THUMB_WIDTH, THUMB_HEIGHT);
			
			else
				try
				{
					newImage = Image.decodeSampledBitmapFromStream(this, Uri.parse(filePath), THUMB_WIDTH, THUMB_HEIGHT);
				} catch(FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				
		}
		else
		{
			RotateDrawable drawable = (RotateDrawable) imageView.getDrawable();
			// The level range 0 to 10000 maps to 0 to 360 degrees. The rotation is cast to int
			// before scaling, so 90 gives 90*10000/360 = 2500.
			drawable.setLevel((int) currentSheet.getRotation()*10000/360);
		}
		
		if (newImage != null) {
			Matrix matrix = new Matrix();
			// The pivot comes from the bounds of the drawable currently shown, and the rotated
			// copy is made with filtering on.
			matrix.postRotate(currentSheet.getRotation(), imageView.getDrawable().getBounds().width()/2, imageView.getDrawable().getBounds().height()/2);
			Bitmap rotatedBitmap = Bitmap.createBitmap(newImage, 0, 0, newImage.getWidth(), newImage.getHeight(), matrix, true);
			imageView.setImageBitmap(rotatedBitmap);
			createButton.setEnabled(true);
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();

	    EasyTracker.getInstance(this).activityStart(this);
	}




	@Override
	protected void onStop() {
	    super.onStop();  // Always call the superclass method first

	    EasyTracker.getInstance(this).activityStop(this);
	}

	private OnClickListener getCreateCalendarListener() {
		OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Counts the sheets that have a photo. With fewer than 12, the user must confirm,
				// unless Util.isRunningOnSdk() returns true. The message is formatted with that
				// count and 12.
				int configuredSheets = 0;
				for(Sheet sheet : sheets){
					if(sheet.isConfigured()){
						configuredSheets += 1;
					}
				}
				if(configuredSheets < 12 && !Util.isRunningOnSdk()) {
					new AlertDialog.Builder(CalendarManagerActivity.this)
					.setMessage(CalendarManagerActivity.this.getResources().getString(R.string.alert_not_12_sheets, configuredSheets, 12))
					
					.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}})
					.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							createCalendar();
						}})
					.create()
					.show();
				}
				else {
					createCalendar();
				}
			}
			
			private void createCalendar() {
				// A new task is made on every run because an AsyncTask instance can execute only
				// once.
				new PhotoFinisher().execute();
			}};

		return onClickListener;
	}

	/**
	 * Offers a chooser for any image type. For example, monthIndex 3 sends request code
	 * REQ_CODE_PICK_IMAGE + 3.
	 */
	private OnLongClickListener getLongClickListener(final int monthIndex) {
		OnLongClickListener longClickListener = new View.OnLongClickListener() {

			public boolean onLongClick(View v) {

				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(intent, "Select Picture"),
						REQ_CODE_PICK_IMAGE + monthIndex);

				return true;
			}};
			return longClickListener;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// The valid range is 0 to 12 + 0 - 1 = 11. Codes from other requests fall outside it and
		// are ignored.
		int monthIndex = requestCode - REQ_CODE_PICK_IMAGE;
		if(monthIndex < 0 || monthIndex > calendarSheetImage.length+REQ_CODE_PICK_IMAGE -1){
			return;
		}

		// The twelve cases match the range accepted above. After the case body, control falls into
		// default and breaks.
		switch (requestCode) {
		case REQ_CODE_PICK_IMAGE:
		case REQ_CODE_PICK_IMAGE + 1:
		case REQ_CODE_PICK_IMAGE + 2:
		case REQ_CODE_PICK_IMAGE + 3:
		case REQ_CODE_PICK_IMAGE + 4:
		case REQ_CODE_PICK_IMAGE + 5:
		case REQ_CODE_PICK_IMAGE + 6:
		case REQ_CODE_PICK_IMAGE + 7:
		case REQ_CODE_PICK_IMAGE + 8:
		case REQ_CODE_PICK_IMAGE + 9:
		case REQ_CODE_PICK_IMAGE + 10:
		case REQ_CODE_PICK_IMAGE + 11:
			
			// A cancelled pick or a result without data does nothing, and the sheet keeps its
			// photo.
			if(resultCode == RESULT_OK && imageReturnedIntent != null){
				final Uri selectedImage = imageReturnedIntent.getData();
				String photoPath = "";
				String scheme = selectedImage.getScheme();
				Uri photoUri = selectedImage;
				
				// For content URIs, the MediaStore DATA column gives a file path. If the query
				// throws or returns no row, photoPath stays empty and PhotoDownloader falls back
				// to photoUri.
				if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
					photoUri = messWithUriToFixPicasa(photoUri);					
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = null;
					
					try {
						cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							photoPath = cursor.getString(columnIndex);
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					catch (CursorIndexOutOfBoundsException e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
					String photoUriString;
					try {
						photoUriString = URLDecoder.decode(photoUri.toString(), "UTF-8");
						photoPath = photoUriString.substring(ContentResolver.SCHEME_FILE.length()+3);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				} else {
					// Unknown schemes log and return before any download task starts.
					Log.e(Constants.TAG, "Don't know how to handle this content type!");
					return;
				}
				
				PhotoDownloader photoDownloader = new PhotoDownloader(monthIndex, photoUri, photoPath);
				photoDownloader.execute();
			}

		default:
			break;
		}
	}

	/**
	 * Only URIs starting with either of the two gallery3d content prefixes are rewritten, with the
	 * regex replacing the "com.<anything>.gallery3d" part by one fixed authority. All other URIs
	 * are returned unchanged.
	 */
	private Uri messWithUriToFixPicasa(Uri photoUri) {
		return photoUri.toString().startsWith("content://com.android.gallery3d") || photoUri.toString().startsWith("content://com.android.sec.gallery3d") ? Uri.parse(photoUri.toString().replaceAll("com\\..*\\.gallery3d", "com.google.android.gallery3d")) : photoUri;
	}
	
	/**
	 * A non-empty path starting with "http" is remote. Null or empty counts as neither remote nor
	 * local, so getPhoto takes the URI branch.
	 */
	private boolean isRemoteFile(String photoPath) {
		return photoPath != null && photoPath.length() > 0 && photoPath.startsWith("http");
	}
	
	private boolean isLocalFile(String photoPath) {
		return photoPath != null && photoPath.length() > 0 && !photoPath.startsWith("http");
	}

	/**
	 * Runs two phases of 12 progress steps each, rotate/scale and then fill, against a maximum of
	 * 24. The secondary progress marks the end of the current phase.
	 */
	private class PhotoFinisher extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog progressDialog;
		/**
		 * Starting bound for decoding in rotateAndScale, which halves it on each OutOfMemoryError.
		 */
		private static final int MAX_IMAGE_DIMENSION = 2048;
		int imageUploadDimension = 0;
		private String errorMessage;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(CalendarManagerActivity.this);
			progressDialog.setTitle(getText(R.string.progressFinishPhotos));
			progressDialog.setMessage(getText(R.string.progressFinishPhotos_Rotate));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.setSecondaryProgress(12);
			progressDialog.setMax(24);
			// Not cancelable, so the dialog stays until onPostExecute or onCancelled dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			for(int sheetIndex = 0; sheetIndex < 12; sheetIndex++) {
				// Reset for every sheet so that one sheet's memory-driven reductions do not shrink
				// the next.
				imageUploadDimension  = MAX_IMAGE_DIMENSION;
				try
				{
					rotateAndScale(sheetIndex);
				} catch(OutOfMemoryError e)
				{
					e.printStackTrace();
					// After cancel(true), the return makes onCancelled run instead of
					// onPostExecute, and it shows errorMessage.
					cancel(true);
					errorMessage = e.getMessage();
					return null;
				} catch (IOException e)
				{
					e.printStackTrace();
					cancel(true);
					errorMessage = e.getMessage();
					return null;
				}
				publishProgress(1);
			}
			
			// Indices of the sheets that have their own photo, in month order. These are the pool
			// that empty sheets reuse.
			List<Integer> configuredPhotos = new ArrayList<Integer>();
			for(int i = 0; i < 12; i++) {
				if(sheets[i].isConfigured()){
					configuredPhotos.add(i);
				}
			}
			
			// Round-robin cursor into configuredPhotos, shared across all empty sheets. With
			// configured {2, 7}: sheet 0 gets 2, sheet 1 gets 7, and sheet 3 first draws 2, which
			// is adjacent, so it gets 7. With only one configured photo the retry loop never runs,
			// so adjacency is not avoided.
			int usedPhoto = 0;
			for (int sheetIndex = 0; sheetIndex < 12; sheetIndex++) {
				try {
					if(!sheets[sheetIndex].isConfigured()){
						Integer photoToReuse = configuredPhotos.get(usedPhoto);
						
						usedPhoto = (usedPhoto+1) % configuredPhotos.size();

						// This avoids reusing a photo from the neighbouring month, including
						// the December/January wrap, and takes the next configured photo
						// instead, trying each configured photo once. With configured {0, 5},
						// sheet 1 would get 0, which is adjacent, so it gets 5.
						for(int tries = 1; tries < configuredPhotos.size() && (Math.abs(sheetIndex - photoToReuse) == 1 || (sheetIndex == 0 && photoToReuse == 11) || (sheetIndex == 11 && photoToReuse == 0)); tries++) {
							photoToReuse = configuredPhotos.get(usedPhoto);
							usedPhoto = (usedPhoto+1) % configuredPhotos.size();
						}
						
							// Copies the sheet data, then places the reused photo file in the temp
							// dir under number sheetIndex + 1 and points this sheet at that copy.
							sheets[sheetIndex].copyFrom(sheets[photoToReuse]);
							
							String photoFromFile = Image.movePhotofileToTempDirFromFile(sheetIndex + 1, sheets[photoToReuse].getPhotoPath());
							sheets[sheetIndex].setPhotoPath(photoFromFile);
						}
						// Published for every sheet, configured or not, so this phase always adds
						// exactly 12 steps.
						publishProgress(1);
				} catch (IOException e) {
					e.printStackTrace();
					cancel(true);
					errorMessage = e.getMessage();
					return null;
				}
			}
			return null;
		}
		
		/**
		 * Redraws only configured sheets whose photo exceeds the bound or needs rotation. It
		 * decodes the photo sampled to the bound, rotates it about its centre and stores it via
		 * Sheet.storeImageInFileSystem as "temp" for this index. On OutOfMemoryError it halves the
		 * bound and retries: 2048, 1024, 512, 256, 128, 64, 32. An error at 32 is rethrown.
		 */
		private void rotateAndScale(int sheetIndex) throws OutOfMemoryError, IOException {
			Sheet currentSheet = sheets[sheetIndex];
			Bitmap bitmap = null;
			
			if (currentSheet.isConfigured() && (currentSheet.photoTooLarge(imageUploadDimension, imageUploadDimension) || currentSheet.photoNeedsRotation())) {
				while (bitmap == null) {
					try {
						if(currentSheet.hasPhotoPath()) {
							String photoPath = currentSheet.getPhotoPath();
							
							if (!photoPath.startsWith("http"))
								bitmap = Image.decodeSampledBitmapFromFile(photoPath, imageUploadDimension, imageUploadDimension);
							else
								bitmap = Image.decodeSampledBitmapFromStream(CalendarManagerActivity.this, Uri.parse(photoPath), imageUploadDimension, imageUploadDimension);
							// A failed decode becomes an IOException with the toastNoImage text,
							// which doInBackground turns into cancellation and the error dialog.
							if (bitmap == null)
								throw new IOException(getResources().getString(R.string.toastNoImage, "photoPath -> " + photoPath));
							
							Matrix matrix = new Matrix();
							int bitmapWidth = bitmap.getWidth();
							int bitmapHeight = bitmap.getHeight();
							matrix.postRotate(currentSheet.getRotation(), bitmapWidth/2, bitmapHeight/2);
							Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
							Sheet.storeImageInFileSystem(rotatedBitmap, "temp", sheetIndex);
						}
					} catch (OutOfMemoryError oome) {
						if (imageUploadDimension < 64) {
							throw oome;
						} else {
							imageUploadDimension = imageUploadDimension/2;
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
							}
						}
					}
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.incrementProgressBy(values[0]);
			// At progress 12 the first phase is done, so the message switches to the fill phase
			// and the secondary progress moves to the end of the bar.
			switch(progressDialog.getProgress()) {
			case 12:
				progressDialog.setMessage(getText(R.string.progressFinishPhotos_Fill));
				progressDialog.setSecondaryProgress(24);
			}
		}
		
		/**
		 * A run cancelled on an error ends here, on the UI thread: the progress closes and the
		 * error dialog finishes the activity without a result.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressDialog.dismiss();
			DialogFactory.createErrorDialog(CalendarManagerActivity.this, errorMessage).show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			
	        Intent resultIntent = new Intent();
	        
	        // The result intent carries no extras. The caller gets only RESULT_OK, and the
	        // prepared photos are stored through Sheet.storeImageInFileSystem and
	        // Image.movePhotofileToTempDirFromFile.
	        CalendarManagerActivity.this.setResult(RESULT_OK, resultIntent);
	        finish();
		}
	}

	/**
	 * Brings one picked photo into temp storage for one sheet, behind a blocking progress dialog.
	 */
	private class PhotoDownloader extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private Uri photoUri;
		private String photoPath;
		private int sheetIndex;
		/**
		 * Written in doInBackground and read in onPostExecute, which runs on the UI thread after
		 * the background work.
		 */
		private boolean failed;

		public PhotoDownloader(int sheetIndex, Uri photoUri, String photoPath) {
			super();
			this.sheetIndex = sheetIndex;
			this.photoUri = photoUri;
			this.photoPath = photoPath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows an indeterminate dialog that the user cannot cancel.
			progressDialog = ProgressDialog.show(CalendarManagerActivity.this,
					getText(R.string.progressMessageGetPhoto), null, true,
					false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getPhoto();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			// A failed copy or download, or a sheet still without a photo, shows the toast; the
			// sheet keeps what it had. A new photo starts again at rotation 0.
			if (!failed && sheets[sheetIndex].isConfigured()) {
				ImageView imageView = (ImageView) findViewById(calendarSheetImage[sheetIndex]);
				// The thumbnail is decoded from the new temp path without rotation, matching the
				// rotation reset below.
				imageView.setImageBitmap(Image.decodeSampledBitmapFromFile(
								sheets[sheetIndex].getPhotoPath(), THUMB_WIDTH,
								THUMB_HEIGHT));
				// rotate updated sheet to 0
				sheets[sheetIndex].setRotation(0);
				
				// and enable create calendar button
				createButton.setEnabled(true);
			}
			else {
				String message;
				if(photoPath != null && photoPath.length() > 0){
					message = "photoPath -> " + photoPath;
				}
				else {
					message = "URI -> " + photoUri;
				}
				
				// Names the file path when one was resolved, otherwise the URI, so the toast shows
				// what could not be loaded.
				String toast = String.format(CalendarManagerActivity.this.getResources().getString(R.string.toastNoImage), message);
				Toast.makeText(CalendarManagerActivity.this, toast, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Copies a non-empty local path into the temp dir as number sheetIndex + 1. Otherwise it
		 * downloads from an "http" path or from the picked URI, such as a content URI whose DATA
		 * lookup gave an empty path. Any IOException sets failed, and the returned URI is not used
		 * by doInBackground.
		 */
		private Uri getPhoto() {
			if (isLocalFile(photoPath)) {
				try {
					String photoFromFile = Image.movePhotofileToTempDirFromFile(sheetIndex + 1, photoPath);
					sheets[sheetIndex].setPhotoPath(photoFromFile);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			} else {
				try {
					if (isRemoteFile(photoPath)) {
						photoUri = Uri.parse(photoPath);
					}
					String photoFromNetwork = Image.downloadPhotoToTempDirFromNetwork(CalendarManagerActivity.this, sheetIndex + 1, photoUri);
					sheets[sheetIndex].setPhotoPath(photoFromNetwork);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
			
			return photoUri;
		}
	}
}
