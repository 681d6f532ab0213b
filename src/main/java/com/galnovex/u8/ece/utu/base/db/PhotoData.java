/*
 * Keeps custom head photos as files, named after the photo, in a photos folder under the app's
 * private files directory. One shared instance, built from the first context passed in, serves all
 * callers. Its public methods synchronize on that instance, so a save and a read of the same photo
 * do not interleave. Every method maps a photo name to its file through getPhotoFile.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.Context;

import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 自定义头像存储，按头像名称保存在应用私有目录下，与登录用户无关
 */
public class PhotoData {
	private static PhotoData instance;
	private File photoDir;

	private PhotoData(Context context) {
		// The application context is used so the shared instance holds no Activity.
		photoDir = new File(context.getApplicationContext().getFilesDir(), "photos");
		if (!photoDir.exists()) {
			photoDir.mkdirs();
		}
	}

	public static synchronized PhotoData getInstance(Context context) {
		if (instance == null) {
			instance = new PhotoData(context);
		}
		return instance;
	}

	public synchronized boolean isPhotoExist(String photoName) {
		File file = getPhotoFile(photoName);
		// An empty file counts as missing, as does a null or empty name.
		return file != null && file.exists() && file.length() > 0;
	}

	public synchronized boolean saveUserPhoto(PersonCustomInfo info) {
		// Only photos of type 1 that have image bytes are written. Anything else returns false
		// without touching the disk.
		if (info == null || info.PhotoType != 1 || info.PhotoImage == null
				|| info.PhotoImage.length == 0) {
			return false;
		}
		File file = getPhotoFile(info.PhotoName);
		if (file == null) {
			return false;
		}
		// The folder is checked again in case it was removed after construction.
		if (!photoDir.exists()) {
			photoDir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(info.PhotoImage);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write deletes the partly written file so isPhotoExist does not report it.
			file.delete();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public synchronized PersonCustomInfo getUserPhotoByName(String photoName) {
		// Never returns null. When the file is missing or unreadable, the info keeps its default
		// fields.
		PersonCustomInfo info = new PersonCustomInfo();
		File file = getPhotoFile(photoName);
		if (file != null && file.exists()) {
			byte[] image = null;
			try {
				image = Utils.getBytes(file.getPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (image != null && image.length > 0) {
				info.PhotoType = 1;
				info.PhotoName = photoName;
				info.PhotoImage = image;
			}
		}
		return info;
	}

	private File getPhotoFile(String photoName) {
		if (Utils.isNullOrEmpty(photoName)) {
			return null;
		}
		try {
			// Encoding keeps the name a single file name inside the folder; for example, a/b
			// becomes a%2Fb.
			return new File(photoDir, URLEncoder.encode(photoName, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
