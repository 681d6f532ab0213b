/*
 * A chat entry for an image message, whose name is kept without its UTUImage: prefix and looked up
 * in the thumbnail folder. getChatView must run before SetPersonalInfo, because it sets the
 * context, folder, application and adapter that later steps read. When the file exists, binding
 * posts SET_IMAGE to a Handler that decodes it, rotates it by EXIF orientation and shows it.
 * Otherwise the image is requested with query 112, and ImageCallBack saves the returned bitmap as
 * a JPEG and posts SET_IMAGE. A tap downloads a missing image or opens the full viewer.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.ChatActivityContans;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.activity.ChatImageActivity;
import com.galnovex.u8.ece.utu.activity.adapter.ChatMsgViewAdapter;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.ImageContact;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple3;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ChatImageEntity extends ChatEntity {

	/**
	 * True while a download is in flight. getImage sets it and the SET_IMAGE handler clears it. It
	 * keeps the progress bar shown on rebinding and stops imageClick from starting a second
	 * request.
	 */
	private boolean isDownLoad = false;
	private Context _context;
	private View rightView;
	private View leftView;
	private final static int SET_IMAGE = 0;
	private ChatImageView viewHolder;
	private String _imagePath;
	private UTUApplication app;
	private String IMAGE_PATH;
	private String filePath;
	private ChatMsgViewAdapter adapter;

	public ChatImageEntity(long id, String name, String userID, Date date,
			boolean isComeMsg, PersonCustomInfo customInfo, String imagePath) {
		super(id, name, userID, date, isComeMsg, customInfo);
		// The prefix is removed so the name can be joined straight onto the folder path. A null
		// imagePath throws here.
		_imagePath = imagePath.replace("UTUImage:", "");
	}

	public String getImagePath() {
		return this._imagePath;
	}

	public void setImagePaht(String imagePath) {
		_imagePath = imagePath.replace("UTUImage:", "");
	}

	public ChatView getChatView(View view, ChatMsgViewAdapter adapter) {
		_context = adapter.getContext();
		this.setContext(_context);

		// The path is plain string concatenation, so folder F and name a.jpg give Fa.jpg, and the
		// folder string must supply any separator. isFileExist checks this same path.
		IMAGE_PATH = ChatActivityContans.getThumbnailPath(_context);
		filePath = IMAGE_PATH + _imagePath;
		app = (UTUApplication) _context.getApplicationContext();
		this.adapter = adapter;

		ChatImageView viewHolder = new ChatImageView(adapter.getContext());
		viewHolder.tvSendTime = (TextView) view.findViewById(R.id.tv_time);
		viewHolder.ivContent = (ImageView) view
				.findViewById(R.id.iv_imagecontent);
		viewHolder.llContent = (LinearLayout) view
				.findViewById(R.id.ll_contentpanel);
		viewHolder.flContent = (FrameLayout) view
				.findViewById(R.id.fl_imagecontent);
		// The local file is decoded here only to size the image view. The bitmap itself is set
		// later by the handler.
		Bitmap bm = BitmapFactory.decodeFile(IMAGE_PATH + _imagePath);

		// A nonzero EXIF angle rotates the bitmap so its size matches what is displayed; a 90
		// degree turn of a 400x300 file yields 300x400.
		int angle = Utils.getExifOrientation(IMAGE_PATH + _imagePath);
		if (angle != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
					matrix, true);
		}

		if (bm != null) {
			ViewGroup.LayoutParams params = viewHolder.ivContent
					.getLayoutParams();
			int imWidth = bm.getWidth();
			int imHeight = bm.getHeight();
			// Only the longer side is set from the pixel size. A 400x300 bitmap sets width 400 and
			// leaves the layout height alone, while a 300x400 or square bitmap sets the height
			// instead.
			if (imWidth > imHeight)
				params.width = imWidth;
			else
				params.height = imHeight;
			viewHolder.ivContent.setLayoutParams(params);
		}

		viewHolder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
		viewHolder.progressBar = (ProgressBar) view
				.findViewById(R.id.progressBar1);

		if (!adapter.getIsShowUserName())
			viewHolder.tvUserName.setVisibility(View.GONE);

		viewHolder.ivUserHead = (ImageView) view.findViewById(R.id.iv_userhead);
		// The holder becomes the row view's tag and is also kept in chatImageView.
		view.setTag(viewHolder);

		chatImageView = viewHolder;
		return viewHolder;
	}

	@Override
	public View createView(ChatMsgViewAdapter adapter) {
		// Incoming images use the left layout and outgoing ones the right, and each call inflates
		// a new view.
		if (this.getIsComeMsg()) {
			leftView = adapter.getInflater().inflate(
					R.layout.chatting_item_msg_image_left, null);
			return leftView;
		} else {
			rightView = adapter.getInflater().inflate(
					R.layout.chatting_item_msg_image_right, null);
			return rightView;
		}

	}

	private boolean isFileExist() {
		// 定义图片文件路径
		File file = new File(filePath);
		// 判断文件是否存在
		if (file.exists()) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void SetPersonalInfo(ChatView view) {
		if (view instanceof ChatImageView) {

			viewHolder = (ChatImageView) view;
			if (isDownLoad)
				viewHolder.progressBar.setVisibility(View.VISIBLE);
			else
				viewHolder.progressBar.setVisibility(View.INVISIBLE);// 不需要显示Progress设置个隐藏的就行了

			// An existing file is displayed through the handler. A missing file is fetched only
			// when Count minus Position is at most 15: Count 40 with Position 30 gives 10 and
			// downloads, while Position 20 gives 20 and waits for a tap.
			if (this.isFileExist()) {
				mUIHandler.sendEmptyMessage(SET_IMAGE);
			} else {

				if (viewHolder.Count - viewHolder.Position <= 15) {
					getImage();
				}
			}

			// All three tap areas lead to imageClick.
			viewHolder.ivContent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					imageClick();
				}
			});

			viewHolder.flContent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					imageClick();

				}
			});

			viewHolder.llContent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					imageClick();

				}
			});

			// Stores the raw screen position of a touch-down on the ChatFormActivity. It returns
			// false so the click listeners still fire.
			viewHolder.ivContent.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						int x = (int) event.getRawX();
						int y = (int) event.getRawY();

						if (getContext() instanceof ChatFormActivity) {
							((ChatFormActivity) getContext()).setPositionX(x);
							((ChatFormActivity) getContext()).setPositionY(y);
						}
						break;
					}

					return false;
				}
			});

		}
	}

	/**
	 * Downloads only when no file exists and no download is pending. Otherwise it opens the
	 * viewer, even while a download is still running.
	 */
	private void imageClick() {
		if (!isFileExist() && !isDownLoad) {
			getImage();
		} else {
			onClick();
		}
	}

	/**
	 * Reads the holder from the last SetPersonalInfo and the adapter and app from getChatView, so
	 * both must have run first. The request carries the bare image name, the adapter's form type
	 * and true, and the reply goes to ImageCallBack.
	 */
	public void getImage() {
		isDownLoad = true;
		viewHolder.progressBar.setVisibility(View.VISIBLE);
		UTUTuple3<String, Integer, Boolean> tuple = new UTUTuple3<String, Integer, Boolean>();
		tuple.Item1 = this._imagePath;
		tuple.Item2 = adapter.getFormType();
		tuple.Item3 = true;
		ImageCallBack callBack = new ImageCallBack();
		app.getClient().asyncQuery(112, tuple, callBack);
	}

	/**
	 * Opens ChatImageActivity with the bare image name and the form type.
	 */
	public void onClick() {
		Intent intent = new Intent(_context, ChatImageActivity.class);
		intent.putExtra("imagename", _imagePath);
		intent.putExtra("imagetype", adapter.getFormType());
		_context.startActivity(intent);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the entity, so the
	 * entity must be created on a thread with a Looper for these view updates to run there.
	 */
	private Handler mUIHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SET_IMAGE:

				// The file is decoded fresh on every message. When EXIF gives a nonzero angle the
				// rotated copy is shown, but the size set below comes from the unrotated bitmap.
				Bitmap bm = BitmapFactory.decodeFile(IMAGE_PATH + _imagePath);
				if (bm != null && viewHolder != null) {

					int angle = Utils.getExifOrientation(IMAGE_PATH
							+ _imagePath);
					if (angle != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(angle);
						viewHolder.ivContent
								.setImageBitmap(Bitmap.createBitmap(bm, 0, 0,
										bm.getWidth(), bm.getHeight(), matrix,
										true));
					} else {
						viewHolder.ivContent.setImageBitmap(bm);
					}

					ViewGroup.LayoutParams params = viewHolder.ivContent
							.getLayoutParams();
					int imWidth = bm.getWidth();
					int imHeight = bm.getHeight();
					if (imWidth > imHeight)
						params.width = imWidth;
					else
						params.height = imHeight;
					viewHolder.ivContent.setLayoutParams(params);
				}
				if (bm != null && bm.isRecycled()) {
					bm.recycle();

				}
				// The progress bar is hidden and the flag is cleared even when decoding gave no
				// bitmap.
				viewHolder.progressBar.setVisibility(View.GONE);
				isDownLoad = false;

				break;
			default:
				break;
			}

		};
	};

	private ChatImageView chatImageView;

	// 获取图像回调
	public class ImageCallBack extends UTUCallback {

		public ImageCallBack() {
			super();

		}

		@Override
		public void onComplete(byte[] info) {
			// The reply is parsed into an ImageContact and its bytes are turned into a bitmap.
			// Nothing is saved or posted when no bitmap results.
			ImageContact imageContact = ContractBase.getInstance(
					ImageContact.class, info);

			Bitmap bitmap = Utils.Bytes2Bimap(imageContact.Image);

			if (bitmap != null) {
				try {
					String fileFullName = IMAGE_PATH + _imagePath;
					// 保存
					saveFile(bitmap, fileFullName);
					// Posting SET_IMAGE makes the handler's thread decode the saved file and show
					// it.
					Message msg = mUIHandler.obtainMessage(SET_IMAGE);
					msg.obj = "setimage";
					msg.sendToTarget();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	// 保存文件
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		// Creates the thumbnail folder with a one-level mkdir when it is absent. It rejects names
		// whose canonical path falls outside that folder, and it writes only when the file does
		// not exist yet, so an existing file is never overwritten.
		File dirFile = new File(IMAGE_PATH);

		// 检测目录是否存在
		if (!dirFile.exists()) {
			dirFile.mkdir(); // 不存在则创建目录
		}
		File myCaptureFile = new File(fileName);
		if (!isInsideDir(dirFile, myCaptureFile)) {
			throw new IOException("Image file is outside the image folder: "
					+ fileName);
		}
		if (!myCaptureFile.exists())
		{
			// The bitmap is stored as a JPEG at quality 60.
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile));
			// 图片压缩
			bm.compress(Bitmap.CompressFormat.JPEG, 60, bos);
			bos.flush();
			bos.close();
		}

	}

	/**
	 * Canonical paths resolve .. segments and links. The trailing separator stops a sibling such
	 * as /a/imgX from matching /a/img, and /a/img/../x.jpg becomes /a/x.jpg and fails the /a/img/
	 * prefix.
	 */
	private boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

}
