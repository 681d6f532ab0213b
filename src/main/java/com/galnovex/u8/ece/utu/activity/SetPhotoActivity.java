/*
 * Lets the user choose a profile photo, either one of eight preset colour portraits in a grid or a
 * camera or gallery image cropped to 144x144. Grid taps and the shoot and gallery buttons become
 * handler messages, and handleMessage turns them into resetPhoto or an outside activity. Camera
 * and gallery results pass through onActivityResult into the crop activity, and the cropped bitmap
 * reaches getPhoto. Both resetPhoto overloads write the choice into personInfo.CustomInfo. Leaving
 * with back() returns a PersonInfo with RESULT_OK when photoChanged is set, and RESULT_CANCELED
 * otherwise.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovex.u8.ece.utu.CustomControl.BitmapUtil;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.ColorPhotoAdapter;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SetPhotoActivity extends BaseActivity implements Handler.Callback {
	/**
	 * Message codes for the handler, kept apart from the REQUEST_CODE values for
	 * startActivityForResult even though both run 0 to 2.
	 */
	private static final int RESET_PHOTO = 0;
	private static final int SHOOT = 1;
	private static final int FROM_LOCAL = 2;
	private static final int REQUEST_CODE_SHOOT = 0;
	private static final int REQUEST_CODE_FROM_LOCAL = 1;
	private static final int REQUEST_CODE_ZOOM = 2;
	private Handler handler;
	private GridView gdColors;
	private ImageView imgvPhoto;
	private UTUApplication myApp;
	private byte[] imgPhoto;
	private PersonInfo personInfo;
	private ColorPhotoAdapter adapter;
	List<Integer> colors = new ArrayList<Integer>();

	/**
	 * colorPhotos maps a grid colour to a drawable name, and photosColors maps names back to
	 * colours; photosColors also maps the "none" portrait to photo_none, which is not in the grid.
	 */
	HashMap<Integer, String> colorPhotos = new HashMap<Integer, String>();
	HashMap<String, Integer> photosColors = new HashMap<String, Integer>();
	private boolean photoChanged = false;
	/**
	 * Stays 0 here, so any nonzero drawable id passed to resetPhoto(int) sets photoChanged.
	 */
	private int oldId = 0;
	/**
	 * Rotation in degrees for the cropped bitmap: the camera file's Exif orientation, or 0 for
	 * gallery images.
	 */
	private int angle = 0;
	private String photoName;
	private String photoFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_photo);
		// Fills the colour tables first, because initView looks up the stored photo name in
		// photosColors.
		setColorPhoto();
		myApp = (UTUApplication) this.getApplication();
		handler = new Handler(this);
		imgvPhoto = (ImageView) findViewById(R.id.imgv_myinfo_setphoto_photo);
		personInfo = (PersonInfo) getIntent().getSerializableExtra("personInfo");
		// The caller must pass "personInfo"; without it the activity closes before any view work.
		if (personInfo == null) {
			this.finish();
			return;
		}
		initPhoto();
		initView();
	}

	private void initPhoto() {
		if (personInfo.CustomInfo == null) {
			personInfo.CustomInfo = new PersonCustomInfo();
		}
		personInfo.CustomInfo.UserId = personInfo.UserId;
		Bitmap photoBitmap = BitmapUtil.getPersonPhoto(this.getApplicationContext(),
				personInfo.CustomInfo);
		imgvPhoto.setImageBitmap(photoBitmap);
	}

	private void initView() {
		gdColors = (GridView) findViewById(R.id.gd_setphoto_color);
		int currentColor = 0;
		// Only a system portrait (type 0) with a known name highlights a colour; otherwise
		// currentColor stays 0.
		if (personInfo.CustomInfo.PhotoType == 0
				&& photosColors.get(personInfo.CustomInfo.PhotoName) != null) {
			currentColor = photosColors.get(personInfo.CustomInfo.PhotoName);
		}
		adapter = new ColorPhotoAdapter(this.getApplicationContext(), colors,
				currentColor);
		adapterGDHeight();
		gdColors.setAdapter(adapter);
		gdColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				Message msg = new Message();
				msg.what = RESET_PHOTO;
				adapter.setCurrentColor(colors.get(arg2));
				// The tapped colour picks the drawable name, which becomes the resource id carried
				// in arg1 to RESET_PHOTO.
				photoName = colorPhotos.get(colors.get(arg2));
				msg.arg1 = Utils.getDrawableId(getApplicationContext(),
						photoName);
				handler.sendMessage(msg);
			}
		});
	}

	private void adapterGDHeight() {
		LinearLayout gdLayout = (LinearLayout) findViewById(R.id.ll_color_area);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gdLayout.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each column takes about 75dp after an 85dp margin. Example: 1080px at density 3 gives
		// 360dp, so (360-85)/75 = 3.66 becomes 3, plus 1, for 4 columns; 8 colours then need 2
		// rows.
		int numCol = (int) ((dm.widthPixels / dm.density - 85) / 75) + 1;
		int numRow = adapter.getCount() / numCol;
		if (adapter.getCount() % numCol > 0) {
			numRow += 1;
		}
		// Grid height in pixels: 2 rows give (150-20) = 130dp, or 390px at density 3.
		params.height = (int) ((numRow * 75 - 20) * dm.density);
		gdColors.setNumColumns(numCol);
		gdLayout.setLayoutParams(params);
	}

	private void resetPhoto(int photo) {
		imgvPhoto.setImageResource(photo);
		photoChanged = photo != oldId;

		this.personInfo.CustomInfo.PhotoType = 0;// 系统头像
		this.personInfo.CustomInfo.PhotoName = photoName;
		this.personInfo.CustomInfo.PhotoImage = null;
	}

	private void resetPhoto(Bitmap img) {
		// Setting colour 0 clears the grid highlight, since a custom image now replaces the
		// preset.
		adapter.setCurrentColor(0);
		adapter.notifyDataSetChanged();
		imgvPhoto.setImageBitmap(img);
		photoChanged = true;

		this.personInfo.CustomInfo.PhotoType = 1;// 自定义头像
		this.personInfo.CustomInfo.PhotoName = photoName;
		this.personInfo.CustomInfo.PhotoImage = imgPhoto;
	}

	private void setColorPhoto() {

		colors.add(R.color.photo_red);
		colors.add(R.color.photo_orange);
		colors.add(R.color.photo_yellow);
		colors.add(R.color.photo_green);
		colors.add(R.color.photo_blueness);
		colors.add(R.color.photo_blue);
		colors.add(R.color.photo_purple);
		colors.add(R.color.photo_pink);
		colorPhotos.put(R.color.photo_red, "portrait_original_default_red");
		colorPhotos.put(R.color.photo_orange,
				"portrait_original_default_orange");
		colorPhotos.put(R.color.photo_yellow,
				"portrait_original_default_yellow");
		colorPhotos.put(R.color.photo_green, "portrait_original_default_green");
		colorPhotos.put(R.color.photo_blueness,
				"portrait_original_default_blueness");
		colorPhotos.put(R.color.photo_blue, "portrait_original_default_blue");
		colorPhotos.put(R.color.photo_purple,
				"portrait_original_default_purple");
		colorPhotos.put(R.color.photo_pink, "portrait_original_default_pink");
		photosColors.put("portrait_original_default_red", R.color.photo_red);
		photosColors
				.put("portrait_original_default_orange", R.color.photo_orange);
		photosColors
				.put("portrait_original_default_yellow", R.color.photo_yellow);
		photosColors.put("portrait_original_default_green", R.color.photo_green);
		photosColors.put("portrait_original_default_blueness",
				R.color.photo_blueness);
		photosColors.put("portrait_original_default_blue", R.color.photo_blue);
		photosColors
				.put("portrait_original_default_purple", R.color.photo_purple);
		photosColors.put("portrait_original_default_pink", R.color.photo_pink);
		photosColors.put("portrait_original_default_none", R.color.photo_none);
	}

	public void viewClick(View v) {
		switch (v.getId()) {
		case R.id.rl_myinfo_setphoto_title:
			// The injected back key reaches onBackPressed, so the title behaves like the back
			// button. It runs on a worker thread because sendKeyDownUpSync cannot run on the main
			// thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						Instrumentation inst = new Instrumentation();
						inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
					} catch (Exception e) {
						Log.e("UTUMyInfo", e.getMessage());
					}
				}
			}).start();
			break;
		case R.id.ll_choose_shoot:
			handler.sendEmptyMessage(SHOOT);
			break;
		case R.id.ll_choose_from_local:
			handler.sendEmptyMessage(FROM_LOCAL);
			break;
		}
	}

	private void back() {
		if (photoChanged) {
			Intent data = new Intent();
			PersonInfo info = new PersonInfo();
			info.UserId = personInfo.UserId;
			info.CustomInfo = personInfo.CustomInfo;
			data.putExtra("personInfo", info);
			this.setResult(RESULT_OK, data);
		} else {
			this.setResult(RESULT_CANCELED);
		}
	}

	@Override
	public void onBackPressed() {

		// Sets the result before super.onBackPressed finishes the activity, so the caller receives
		// it.
		back();
		super.onBackPressed();
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case RESET_PHOTO:
			adapter.notifyDataSetChanged();
			resetPhoto(msg.arg1);
			break;
		case SHOOT:
			startToShoot();
			break;
		case FROM_LOCAL:
			startToChooseFromLocal();
			break;
		}
		return false;
	}

	// 拍摄照片
	private void startToShoot() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// 设置拍摄图片名字
		photoName = UUID.randomUUID().toString();
		photoFileName = photoName + ".png";
		intent.putExtra(
				MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(ChatActivityContans.getSaveImagePath(),
						photoFileName)));
		startActivityForResult(intent, REQUEST_CODE_SHOOT);
	}

	// 从相册选择照片
	private void startToChooseFromLocal() {
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent.setAction(Intent.ACTION_GET_CONTENT);
		/* 取得相片后返回本画面 */
		startActivityForResult(intent, REQUEST_CODE_FROM_LOCAL);
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled camera, gallery or crop results are ignored, leaving the current photo as it
		// was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SHOOT:
				String path = ChatActivityContans.getSaveImagePath()
						+ photoFileName;
				//处理保存图像方向问题
				angle = Utils.getExifOrientation(path);
				/* 取得sdcard图片路径进行裁剪 */
				File temp = new File(path);
				// Camera and gallery images both go to the crop step; only the crop result reaches
				// getPhoto.
				startPhotoZoom(Uri.fromFile(temp));
				break;
			case REQUEST_CODE_FROM_LOCAL:
				if (data != null && data.getData() != null) {
					// Gallery images get no Exif lookup, so any angle left from an earlier camera
					// shot is cleared.
					angle = 0;
					startPhotoZoom(data.getData());
				}
				break;
			case REQUEST_CODE_ZOOM:
				/* 取得裁剪后的图片 */
				if (data != null) {
					getPhoto(data);
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 144);
		intent.putExtra("outputY", 144);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_ZOOM);
	}

	// 取得裁剪后的图片并更新头像
	private void getPhoto(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap temp = extras.getParcelable("data");
			if (temp != null) {
				//处理图片方向
				Bitmap photo;
				if(angle != 0){
					Matrix m = new Matrix();
					// Rotates about the bitmap's centre, and the rotated copy replaces temp, which
					// is then recycled.
					m.setRotate(angle, (float) temp.getWidth() / 2,
							(float) temp.getHeight() / 2);
					photo = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(),
							temp.getHeight(), m, true);
					temp.recycle();
				}else{
					photo = temp;
				}
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The bitmap is stored as JPEG at quality 75, and these bytes become
				// CustomInfo.PhotoImage in resetPhoto.
				photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
				imgPhoto = stream.toByteArray();

				// A gallery pick after no camera shot has no file name yet, so a random name is
				// made here.
				if (Utils.isNullOrEmpty(photoFileName)) {
					// 设置选择照片名字
					photoName = UUID.randomUUID().toString();
					photoFileName = photoName + ".png";
				}
				resetPhoto(photo);
			}
		}

	}
}
