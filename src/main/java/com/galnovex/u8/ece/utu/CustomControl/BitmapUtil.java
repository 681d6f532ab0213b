/*
 * Resolves a person's avatar bitmap. Type 0 uses a drawable found by name, and type 1 uses image
 * bytes. When the bytes are absent, it looks them up in stored photo data by name. If neither
 * gives a bitmap, it uses the default portrait and then a blank 1x1 bitmap, so callers never
 * receive null.
 */
package com.galnovex.u8.ece.utu.CustomControl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.base.db.PhotoData;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Utils;

public class BitmapUtil {

	/**
	 * 取人员头像：系统头像按名称取资源，自定义头像取图片数据，取不到时用默认头像
	 */
	public static Bitmap getPersonPhoto(Context context, PersonCustomInfo customInfo) {
		Bitmap bitmap = null;
		if (customInfo != null) {
			if (customInfo.PhotoType == 0) {
				bitmap = decodeResource(context,
						Utils.getDrawableId(context, customInfo.PhotoName));
			} else if (customInfo.PhotoType == 1) {
				byte[] image = customInfo.PhotoImage;
				// Looks up stored data only when the bytes are absent and a name exists, and uses
				// the stored record only if it is also type 1.
				if (image == null && !Utils.isNullOrEmpty(customInfo.PhotoName)) {
					PersonCustomInfo saved = PhotoData.getInstance(context)
							.getUserPhotoByName(customInfo.PhotoName);
					if (saved != null && saved.PhotoType == 1)
						image = saved.PhotoImage;
				}
				bitmap = Utils.Bytes2Bimap(image);
			}
		}
		if (bitmap == null) {
			bitmap = decodeResource(context, R.drawable.portrait_original_default_none);
		}
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}

	private static Bitmap decodeResource(Context context, int resId) {
		// A resource ID of 0 means no resource was found, so no decoding is tried.
		if (resId == 0)
			return null;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bitmap == null) {
			try {
				Drawable drawable = context.getResources().getDrawable(resId);
				// A drawable without an intrinsic size reports a value below 1, so both sides are
				// clamped to 1 to keep createBitmap valid.
				int width = Math.max(drawable.getIntrinsicWidth(), 1);
				int height = Math.max(drawable.getIntrinsicHeight(), 1);
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, width, height);
				drawable.draw(canvas);
			} catch (Exception e) {
				bitmap = null;
			}
		}
		return bitmap;
	}
}
