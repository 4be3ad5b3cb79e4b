/*
 * An Android photo editor screen that opens one image and shows it in a GPUImageView behind a
 * chain of brightness, contrast, saturation and hue filters. A single SeekBar drives whichever
 * filter tab is selected. Each tab's slider position lives in a field that survives recreation
 * through the saved-instance Bundle. Crop hands the current image to UCrop and reloads the result
 * in onActivityResult. Save renders the filtered bitmap on a background AsyncTask and writes it as
 * a JPEG under Pictures. It then returns on the main thread to record the file with FileManager
 * and MediaStore, set RESULT_OK and leave.
 */
package com.prirorio.nightmode;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.prirorio.nightmode.utils.FileManager;
import com.prirorio.nightmode.utils.GPUImageFilterTools.FilterAdjuster;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class lavaformAppsEditor extends AppCompatActivity {
	
	/**
	 * One filter group shared by every GPUImageView that setBitmap creates, so a crop keeps the
	 * current adjustments; the filters run in the order added: brightness, contrast, saturation,
	 * hue.
	 */
	private GPUImageFilterGroup mFilter;
	private FilterAdjuster brightnessFilterAdjuster;
	private FilterAdjuster contrastFilterAdjuster;
	private FilterAdjuster saturationFilterAdjuster;
	private FilterAdjuster hueFilterAdjuster;
	
	private GPUImageView img;
	private RelativeLayout layRoot;
	private View layProgress;
	
	private TextView btnBrightness;
	private TextView btnContrast;
	private TextView btnSaturation;
	private TextView btnHue;
	private TextView btnCrop;
	
	private SeekBar seekBar;
	/**
	 * Slider value the refresh button restores; each tab's click handler sets it to that tab's
	 * default.
	 */
	private int resetValue;
	
	private Uri sourceUri;
	private Bitmap originalBitmap;
	
	/**
	 * Saved slider positions. The defaults must match the resetValue each tab sets (brightness 50,
	 * contrast 25, saturation 50, hue 0). Only the slider value is kept; FilterAdjuster turns it
	 * into the filter's parameter.
	 */
	private int brightnessProgress = 50;
	private int contrastProgress = 25;
	private int hueProgress = 0;
	private int saturationProgress = 50;
	/**
	 * Which tab is active: 0 brightness, 1 contrast, 2 saturation, 3 hue; onCreate replays it with
	 * performClick after recreation.
	 */
	private int selectedButtonTag = 0;
	
	/**
	 * Index passed to FileManager.getPath to find the photo when no source URI was restored.
	 */
	private int position;
	
	/**
	 * Display size in pixels, read by setBitmap to fit the image; it must be set before
	 * initListeners loads the first bitmap.
	 */
	private int screenWidth,screenHeight;
	public void initScreenSize(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("brightnessProgress",brightnessProgress);
		outState.putInt("contrastProgress",contrastProgress);
		outState.putInt("saturationProgress",saturationProgress);
		outState.putInt("hueProgress",hueProgress);
		outState.putInt("selectedButtonTag",selectedButtonTag);
		if(sourceUri != null) {
			outState.putParcelable("sourceUri", sourceUri);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit);
	    position = 0;
	    // getIntExtra falls back to 0, so a missing "pos" extra opens the first photo.
	    if(getIntent() != null && getIntent().getExtras() != null){
		    position = getIntent().getIntExtra("pos",0);
	    }
	
	    if(savedInstanceState != null) {
		    brightnessProgress = savedInstanceState.getInt("brightnessProgress",brightnessProgress);
		    contrastProgress = savedInstanceState.getInt("contrastProgress",contrastProgress);
		    saturationProgress = savedInstanceState.getInt("saturationProgress",saturationProgress);
		    hueProgress = savedInstanceState.getInt("hueProgress",hueProgress);
		    selectedButtonTag = savedInstanceState.getInt("selectedButtonTag",selectedButtonTag);
		    // Null when nothing was saved under "sourceUri", which makes initListeners rebuild the
		    // URI from position.
		    sourceUri = savedInstanceState.getParcelable("sourceUri");
	    }
		
	    // Order matters: setBitmap, reached from initListeners, needs the screen size, the
	    // connected views and mFilter, so these three steps come first.
	    initScreenSize();
		connectViews();

		GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
		// Contrast starts at 1.0 and hue at 0 before any slider value is applied.
		GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter(1.0f);
		GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
		GPUImageHueFilter hueFilter = new GPUImageHueFilter(0f);
		brightnessFilterAdjuster = new FilterAdjuster(brightnessFilter);
		contrastFilterAdjuster = new FilterAdjuster(contrastFilter);
		saturationFilterAdjuster = new FilterAdjuster(saturationFilter);
		hueFilterAdjuster = new FilterAdjuster(hueFilter);
		
		//Create filter array
		List<GPUImageFilter> filters = new LinkedList<>();
		filters.add(brightnessFilter);
		filters.add(contrastFilter);
		filters.add(saturationFilter);
		filters.add(hueFilter);
		//set to Filter Group
		mFilter = new GPUImageFilterGroup(filters);
		
		// Also loads the photo, so if it cannot be decoded img stays null from here on.
		initListeners();
		
		if(savedInstanceState != null){
			// performClick marks the tab and moves the slider to its saved value. The SeekBar
			// listener is attached only below, so this moves no filter by itself. A tag outside 0
			// to 3 leaves every tab unselected.
			switch (selectedButtonTag) {
				case 0:
					btnBrightness.performClick();	
					break;
				
				case 1:
					btnContrast.performClick();
					break;	
				
				case 2:
					btnSaturation.performClick();
					break;
					
				case 3:
					btnHue.performClick();	
					break;
			}
			// Pushes all four restored values into the filters, since the listener did not fire
			// during the replayed click.
			brightnessFilterAdjuster.adjust(brightnessProgress);
			contrastFilterAdjuster.adjust(contrastProgress);
			saturationFilterAdjuster.adjust(saturationProgress);
			hueFilterAdjuster.adjust(hueProgress);
			// img stays null when the photo could not be opened
			if(img != null) img.requestRender();
		}else{
			// On a fresh start this only selects brightness and sets the slider to 50; the filters
			// keep their constructed values until the slider is moved.
			btnBrightness.performClick();
		}
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The tab handlers keep exactly one tab selected, so one filter and its saved
				// progress change. With none selected, only a redraw happens.
				if(btnBrightness.isSelected()){
					brightnessFilterAdjuster.adjust(progress);
					brightnessProgress = progress;
				}else if(btnContrast.isSelected()){
					contrastFilterAdjuster.adjust(progress);
					contrastProgress = progress;
				}else if(btnSaturation.isSelected()){
					saturationFilterAdjuster.adjust(progress);
					saturationProgress = progress;
				}else if(btnHue.isSelected()){
					hueFilterAdjuster.adjust(progress);
					hueProgress = progress;
				}
				
				if(img != null) img.requestRender();
			}
		});
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void connectViews() {
		btnBrightness = findViewById(R.id.btnBrightness);
		btnContrast = findViewById(R.id.btnContrast);
		btnSaturation = findViewById(R.id.btnSaturation);
		btnHue = findViewById(R.id.btnHue);
		btnCrop = findViewById(R.id.btnCrop);
		seekBar = findViewById(R.id.seekBar);
		layRoot = findViewById(R.id.layRoot);
		layProgress = findViewById(R.id.layProgress);
	}
	
	private void initListeners() {
		
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				saveToPictures(getString(R.string.app_name), new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg", 0, new GPUImageView.OnPictureSavedListener(){
					@Override
					public void onPictureSaved(Uri uri){
						// The URI is file-based, so getRealPathFromURI finds no provider and hands
						// back its plain path.
						FileManager.getInstance().addPhoto(getApplicationContext(), getRealPathFromURI(getApplication(), uri));
						
						// Registers the JPEG with MediaStore so galleries list it. The bucket id
						// is the hash of the lower-cased parent folder path. Any failure here is
						// swallowed, so the result and exit below still happen.
						try{
							File file = new File(uri.getPath());
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
							values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
							values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
							values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.getParent().toLowerCase(Locale.US).hashCode());
							values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
							values.put("_data", file.getAbsolutePath());
							getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}catch(Exception ignored){}
						
						setResult(RESULT_OK);
						onBackPressed();
					}
				});
			}
		});
		
		findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moving the slider goes through onProgressChanged, which updates both the active
				// filter and its saved progress.
				seekBar.setProgress(resetValue);
			}
		});

		// FileProvider.getUriForFile needs this authority to match a provider declared for the
		// app, and the file to lie in one of its configured paths.
		if(sourceUri == null) {
			sourceUri = FileProvider.getUriForFile(this,
							"com.prirorio.nightmode.provider",
							new File(FileManager.getInstance().getPath(position)));
		}
		
		// decodeUri returns null for data it cannot decode, and setBitmap ignores null, so on
		// either failure no image view is created.
		try {
			originalBitmap = decodeUri(sourceUri);
			setBitmap(originalBitmap);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		btnBrightness.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnBrightness.setSelected(true);
				btnContrast.setSelected(false);
				btnSaturation.setSelected(false);
				btnHue.setSelected(false);
					
				// Defaults per tab are 50, 25, 50 and 0. These must match the initial progress
				// fields, or refresh and a fresh start would disagree.
				resetValue = 50;
				seekBar.setProgress(brightnessProgress);
				selectedButtonTag = 0;
			}
		});
		
		btnContrast.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnBrightness.setSelected(false);
				btnContrast.setSelected(true);
				btnSaturation.setSelected(false);
				btnHue.setSelected(false);

				resetValue = 25;
				seekBar.setProgress(contrastProgress);
				selectedButtonTag = 1;
			}
		});
		
		btnSaturation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnBrightness.setSelected(false);
				btnContrast.setSelected(false);
				btnSaturation.setSelected(true);
				btnHue.setSelected(false);
				
				resetValue = 50;
				seekBar.setProgress(saturationProgress);
				selectedButtonTag = 2;
			}
		});
		
		btnHue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnBrightness.setSelected(false);
				btnContrast.setSelected(false);
				btnSaturation.setSelected(false);
				btnHue.setSelected(true);

				resetValue = 0;
				seekBar.setProgress(hueProgress);
				selectedButtonTag = 3;
			}
		});
		
		btnCrop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every crop writes to the same fixed file in the external storage root, so the
				// previous crop's output is overwritten.
				Uri destinationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp00_avatar.jpg"));  
				UCrop.Options options = new UCrop.Options();
				options.setActiveWidgetColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));
				options.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));
				options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_orange));
				UCrop.of(sourceUri, destinationUri)
				.withOptions(options)
				.start(lavaformAppsEditor.this);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch(requestCode){
				// UCrop.start launches with UCrop.REQUEST_CROP, so this is the crop result; other
				// codes are ignored.
				case UCrop.REQUEST_CROP:
					Uri resultUri = UCrop.getOutput(data);
					try {
						originalBitmap = decodeUri(resultUri);
						setBitmap(originalBitmap);
						// Updated only after a successful decode, so later crops and the saved
						// state use the cropped file.
						sourceUri = resultUri;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Opening may throw FileNotFoundException, which callers print and skip; the stream is closed
	 * whether or not decoding succeeds.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
		InputStream in = getContentResolver().openInputStream(selectedImage);
		try {
			return BitmapFactory.decodeStream(in, null, null);
		} finally {
			try { if(in != null) in.close(); } catch(IOException ignored) {}
		}
	}
	
	/**
	 * Fits the bitmap to the screen keeping its aspect ratio, so the longer screen side sets the
	 * scale. Portrait 1080x1920 with a 4000x3000 bitmap: imgWidth 2000, imgHeight 1500, h = 0.54 *
	 * 1500 = 810, w = 1080, y = (1920 - 810) / 2 = 555. Halving both sides leaves the ratio
	 * unchanged.
	 */
	private void setBitmap(Bitmap bitmap) {
		if(bitmap == null) return;
		
        float x, y, w, h;
        float imgWidth = bitmap.getWidth() / 2;
        float imgHeight = bitmap.getHeight() / 2;

	    if (screenWidth > screenHeight) {
	    	w = imgWidth * (screenHeight / imgHeight);
	    	h = screenHeight;
	    	x = (screenWidth - w)/2;
	    	y = 0;
	    	
	    	// An image wider than the screen after scaling to full height gives a negative x. For
	    	// example 1920x1080 with 8000x1000 gives w = 8640, so it is pinned to the left edge.
	    	if(x < 0) x = 0;
	    } else {
	    	h = (screenWidth / imgWidth) * imgHeight;
	    	w = screenWidth;
	    	y = (screenHeight - h)/2;
	    	x = 0;
	    	
	    	if(y < 0) y = 0;
	    }

		// A new GPUImageView replaces the old one for each bitmap. Index 0 keeps it beneath the
		// layout's other children.
		if(img != null) layRoot.removeView(img);
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) w, (int) h);
		img = new GPUImageView(this);
        layRoot.addView(img, 0, lp);
        img.setX(x);
        img.setY(y);
        img.setImage(bitmap);
		img.setFilter(mFilter);
	}
	
	/**
	 * Shows the progress overlay, which onPostExecute hides whether or not the save succeeded.
	 */
	public void saveToPictures(String folderName, String fileName, int rotation, GPUImageView.OnPictureSavedListener listener){
		layProgress.setVisibility(View.VISIBLE);
		new SaveTask(this, folderName, fileName, rotation, listener).execute();
	}
	
	private class SaveTask extends AsyncTask<Void, Void, Void> {
		
		private final String mFolderName;
		private final String mFileName;
		private final int mWidth;
		private final int mHeight;
		private final int mRotation;
		private final GPUImageView.OnPictureSavedListener mListener;
		/**
		 * Created in the constructor, so it is bound to the main thread's looper when
		 * saveToPictures runs from a click. The listener then runs on the UI thread.
		 */
		private final Handler mHandler;
		
		public SaveTask(lavaformAppsEditor editor, String folderName, String fileName, int rotation, GPUImageView.OnPictureSavedListener listener){
			this(folderName, fileName, 0, 0, rotation, listener);
		}
		
		public SaveTask(String folderName, String fileName, int width, int height, int rotation, GPUImageView.OnPictureSavedListener listener){
			mFolderName = folderName;
			mFileName = fileName;
			mWidth = width;
			mHeight = height;
			mRotation = rotation;
			mListener = listener;
			mHandler = new Handler();
		}
		
		@Override
		protected Void doInBackground(Void... params){
			try{
				// Renders the current image through mFilter off the UI thread. Any failure is
				// printed, and the listener is never called.
				Bitmap result = img.getGPUImage().getBitmapWithFilterApplied();
				
				if(mRotation != 0){
					Matrix matrix = new Matrix();
					matrix.postRotate(mRotation);
					// Only for a non-zero rotation; the save button passes 0, so its output is the
					// unrotated render.
					result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
				}
				
				saveImage(mFolderName, mFileName, result);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
		private void saveImage(String folderName, String fileName, Bitmap image){
			// Pictures/<folderName>/<fileName>. Names are timestamped to the second, so two saves
			// in one second write the same file.
			final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName + "/" + fileName);
			try{
				file.getParentFile().mkdirs();
				try(FileOutputStream out = new FileOutputStream(file)){
					// JPEG at quality 100.
					image.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}
				// Reached only if the output stream opened and closed.
				if(mListener != null){
					mHandler.post(new Runnable(){
						@Override
						public void run(){
							mListener.onPictureSaved(Uri.fromFile(file));
						}
					});
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Void aVoid){
			super.onPostExecute(aVoid);
			layProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Content URIs are resolved by reading the DATA column of the first row of the query.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			// file:// uris have no provider to query; their path is already the real one
			if (cursor == null) return contentUri.getPath();
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
}
