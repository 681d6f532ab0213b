/*
 * Shows a chat image full screen and closes on tap. If the full image already exists in the image
 * folder, it is shown directly. Otherwise the thumbnail is shown with a progress bar while the
 * image is requested. The image is then written to the image folder under the same name and shown
 * through mUIHandler.
 */
package com.galnovex.u8.ece.utu.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.ImageContact;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple3;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChatImageActivity extends BaseActivity {

	private static final int SET_IMAGE = 0;

	private ImageView ivImage;
	private ProgressBar pbWait;
	private String imageName;
	private int imageType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_image);
		ivImage = (ImageView) findViewById(R.id.iv_imagecontent);
		pbWait = (ProgressBar) findViewById(R.id.pb_wait);
		ivImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		imageName = getIntent().getStringExtra(ChatActivityContans.ChatImageNameExtraName);
		// The type defaults to 1 when the Intent has none.
		imageType = getIntent().getIntExtra(ChatActivityContans.ChatImageTypeExtraName, 1);

		String imagePath = ChatActivityContans.getImagePath(this) + imageName;
		if (new File(imagePath).exists()) {
			pbWait.setVisibility(View.GONE);
			showImage(imagePath);
		} else {
			showImage(ChatActivityContans.getThumbnailPath(this) + imageName);
			pbWait.setVisibility(View.VISIBLE);
			UTUTuple3<String, Integer, Boolean> tuple = new UTUTuple3<String, Integer, Boolean>();
			tuple.Item1 = imageName;
			tuple.Item2 = imageType;
			tuple.Item3 = false;
			((UTUApplication) getApplication()).getClient().asyncQuery(112, tuple, new UTUCallback() {

				@Override
				public void onComplete(byte[] info) {
					ImageContact imageContact = ContractBase.getInstance(ImageContact.class, info);
					if (imageContact != null && imageContact.Image != null) {
						try {
							File dir = new File(ChatActivityContans.getImagePath(ChatImageActivity.this));
							// mkdir creates only the last folder, so its parent path must already
							// exist.
							if (!dir.exists())
								dir.mkdir();
							FileOutputStream os = new FileOutputStream(new File(dir, imageName));
							os.write(imageContact.Image);
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Sent even when nothing was saved; showImage then finds no decodable file and
					// the thumbnail stays.
					mUIHandler.sendEmptyMessage(SET_IMAGE);
				}
			});
		}
	}

	private void showImage(String path) {
		Bitmap bm = BitmapFactory.decodeFile(path);
		// A missing or undecodable file leaves the current image unchanged.
		if (bm == null)
			return;
		// Rotates by the EXIF orientation angle in degrees; for example, 90 turns a 400x300 bitmap
		// into 300x400.
		int angle = Utils.getExifOrientation(path);
		if (angle != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}
		ivImage.setImageBitmap(bm);
	}

	/**
	 * Created while the activity is constructed, so it runs its messages on the main thread, where
	 * the image views may be changed.
	 */
	private Handler mUIHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == SET_IMAGE) {
				pbWait.setVisibility(View.GONE);
				showImage(ChatActivityContans.getImagePath(ChatImageActivity.this) + imageName);
			}
		}
	};
}
