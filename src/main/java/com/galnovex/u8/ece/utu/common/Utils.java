/*
 * Stateless static helpers shared across the app: string checks, resource lookups by name, EXIF
 * rotation, bitmap and GZip byte conversion, AES encryption with a random IV, file reading and
 * writing, host:port parsing and ListView sizing. Stream reading goes through readAll, which
 * closes the stream in every case. Encrypt and Decrypt share CIPHER_NAME, IV_LENGTH and getKey, so
 * the output of one matches the input format of the other. Most helpers return null or 0 on bad
 * input or on I/O and crypto errors, logging the message instead of throwing.
 */
package com.galnovex.u8.ece.utu.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galnovex.u8.ece.utu.common.Contracts.IPAddressInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
	/**
	 * Drawable name that getHeadPhoto falls back to when the person's own photo resource is
	 * missing.
	 */
	private static final String DEFAULT_PHOTO_NAME = "portrait_original_default_none";
	private static final String CIPHER_NAME = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** The value with XML's special characters escaped; null stays null. */
	public static String xmlEscape(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * 忽略大小写比较字符串,空值最小
	 */
	public static int CompareStringIgnoreCase(String a, String b) {
		if (a == null) {
			// Nulls sort first; for example, (null, "a") gives -1 and (null, null) gives 0.
			return b == null ? 0 : -1;
		}
		if (b == null) {
			return 1;
		}
		return a.compareToIgnoreCase(b);
	}

	/**
	 * 在后台线程中执行
	 */
	public static Thread getTherad(Runnable r) {
		// The thread is started before it is returned, so the caller must not call start() again.
		Thread thread = new Thread(r);
		thread.start();
		return thread;
	}

	public static int getDrawableId(Context c, String name) {
		return getResourceId(c, name, "drawable");
	}

	public static int getRawId(Context c, String name) {
		return getResourceId(c, name, "raw");
	}

	/**
	 * Returns 0 for a null context or an empty name. getIdentifier also returns 0 when no resource
	 * of that type has the name.
	 */
	private static int getResourceId(Context c, String name, String type) {
		if (c == null || isNullOrEmpty(name)) {
			return 0;
		}
		return c.getResources().getIdentifier(name, type, c.getPackageName());
	}

	/**
	 * 人员头像的资源ID,自定义头像时返回默认头像
	 */
	public static int getHeadPhoto(Context c, PersonCustomInfo info) {
		int id = 0;
		// Only type 0 names a drawable resource. Custom photos, a null info or an unknown name all
		// fall back to the default drawable.
		if (info != null && info.PhotoType == 0) {
			id = getDrawableId(c, info.PhotoName);
		}
		if (id <= 0) {
			id = getDrawableId(c, DEFAULT_PHOTO_NAME);
		}
		return id;
	}

	/**
	 * 读取图片的旋转角度
	 */
	public static int getExifOrientation(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing or unreadable tag counts as normal, and any failure to open the file gives
			// 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
				break;
			}
		} catch (Exception e) {
			degree = 0;
		}
		return degree;
	}

	/**
	 * 写入图片的旋转角度
	 */
	public static void setExifOrientation(String path, int degree) {
		int orientation;
		// Normalizes any angle into 0..359 first; for example, -90 becomes 270 and 450 becomes 90.
		// Angles that are not a multiple of 90 write ORIENTATION_NORMAL.
		switch (((degree % 360) + 360) % 360) {
		case 90:
			orientation = ExifInterface.ORIENTATION_ROTATE_90;
			break;
		case 180:
			orientation = ExifInterface.ORIENTATION_ROTATE_180;
			break;
		case 270:
			orientation = ExifInterface.ORIENTATION_ROTATE_270;
			break;
		default:
			orientation = ExifInterface.ORIENTATION_NORMAL;
			break;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		} catch (Exception e) {
			Log.e("setExifOrientation", e.getMessage());
		}
	}

	public static byte[] Bitmap2Bytes(Bitmap b) {
		if (b == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encodes as JPEG at quality 100, so any alpha channel is lost.
		b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	public static Bitmap Bytes2Bimap(byte[] b) {
		return Bytes2Bimap(b, null);
	}

	public static Bitmap Bytes2Bimap(byte[] b, BitmapFactory.Options o) {
		if (b == null || b.length == 0) {
			return null;
		}
		// A null Options decodes with defaults. Bytes that cannot be decoded give null from
		// BitmapFactory.
		return BitmapFactory.decodeByteArray(b, 0, b.length, o);
	}

	/**
	 * GZip 压缩
	 */
	public static byte[] Compress(byte[] data) {
		if (data == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(baos);
			gzip.write(data);
			// Closing the GZip stream writes its trailer, so the bytes are read only after close.
			gzip.close();
		} catch (IOException e) {
			Log.e("Compress", e.getMessage());
			return null;
		}
		return baos.toByteArray();
	}

	/**
	 * GZip 解压缩
	 */
	public static byte[] Decompress(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			// Data that is not valid GZip makes the read fail with an IOException, which returns
			// null.
			return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			Log.e("Decompress", e.getMessage());
			return null;
		}
	}

	/**
	 * AES 加密,密钥由字符串生成,结果前16字节为向量
	 */
	public static byte[] Encrypt(byte[] data, String key) {
		if (data == null) {
			return null;
		}
		try {
			// A fresh random IV on each call means the same input and key give different output.
			// The IV is written in front of the ciphertext so Decrypt can recover it.
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER_NAME);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			// Output length is 16 plus the padded length; for example, 20 bytes of data pad to 32,
			// giving 48 bytes in total.
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			Log.e("Encrypt", e.getMessage());
			return null;
		}
	}

	/**
	 * AES 解密,Encrypt 的逆运算
	 */
	public static byte[] Decrypt(byte[] data, String key) {
		// Input shorter than the IV is rejected. The first 16 bytes are read back as the IV, and
		// the rest is decrypted.
		if (data == null || data.length < IV_LENGTH) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_NAME);
			cipher.init(Cipher.DECRYPT_MODE, getKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			Log.e("Decrypt", e.getMessage());
			return null;
		}
	}

	private static SecretKeySpec getKey(String key) throws GeneralSecurityException {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The key string is hashed with MD5 into 16 bytes, which gives an AES-128 key for
			// input of any length. A null key is treated as an empty string.
			byte[] keyBytes = md5.digest((key == null ? "" : key).getBytes("utf-8"));
			return new SecretKeySpec(keyBytes, "AES");
		} catch (UnsupportedEncodingException e) {
			// Rethrown as GeneralSecurityException so Encrypt and Decrypt handle it in their
			// single catch block.
			throw new GeneralSecurityException(e.getMessage());
		}
	}

	/**
	 * 读取文件的全部内容
	 */
	public static byte[] getBytes(String filePath) {
		if (isNullOrEmpty(filePath)) {
			return null;
		}
		try {
			return readAll(new FileInputStream(filePath));
		} catch (IOException e) {
			Log.e("getBytes", e.getMessage());
			return null;
		}
	}

	/**
	 * 把数据写入文件,目录不存在时创建
	 */
	public static File getFile(byte[] data, String folder, String fileName) {
		File dir = new File(folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Folder and name are joined with no separator, so folder must end with one. The directory
		// created above uses folder alone.
		File file = new File(folder + fileName);
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			// Null data still creates an empty file.
			if (data != null) {
				os.write(data);
			}
			os.flush();
		} catch (IOException e) {
			Log.e("getFile", e.getMessage());
			return null;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
		return file;
	}

	/**
	 * 删除目录下的全部文件和子目录
	 */
	public static void deleteAllFiles(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Subdirectories are emptied first because File.delete fails on a non-empty directory.
			// dir itself is kept.
			if (f.isDirectory()) {
				deleteAllFiles(f);
			}
			f.delete();
		}
	}

	/**
	 * 解析 主机[:端口] 格式的地址,未指定端口时使用默认端口
	 */
	public static IPAddressInfo getIpAddressInfo(String host, int defaultPort) {
		if (isNullOrEmpty(host) || host.trim().length() == 0) {
			return null;
		}
		IPAddressInfo info = new IPAddressInfo();
		String address = host.trim();
		info.HostName = address;
		info.Port = defaultPort;
		int n = address.lastIndexOf(':');
		// A single colon splits host and port; for example, host:8080 gives host and port 8080.
		if (n >= 0 && address.indexOf(':') == n) {
			info.HostName = address.substring(0, n).trim();
			String port = address.substring(n + 1).trim();
			try {
				int p = Integer.parseInt(port);
				// A port outside 1..65535, or text that is not a number, keeps the default port.
				if (p > 0 && p <= 65535) {
					info.Port = p;
				}
			} catch (NumberFormatException e) {
			}
		} else if (address.startsWith("[") && address.contains("]")) {
			int end = address.indexOf(']');
			info.HostName = address.substring(1, end);
			if (end + 1 < address.length() && address.charAt(end + 1) == ':') {
				try {
					int p = Integer.parseInt(address.substring(end + 2).trim());
					if (p > 0 && p <= 65535) {
						info.Port = p;
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		return info;
	}

	@SuppressWarnings("deprecation")
	public static void setClipBoard(String text, Context c) {
		android.text.ClipboardManager cm = (android.text.ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			cm.setText(text);
		}
	}

	/**
	 * 按照子项高度设置ListView的高度(ScrollView 中的 ListView)
	 */
	public static void setListViewHeightBasedOnChildren(ListView lv) {
		if (lv == null) {
			return;
		}
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null) {
			return;
		}
		int widthSpec;
		// Measures items against the list's real width once it has been laid out, otherwise with
		// unconstrained width. Height is always unconstrained, so wrapped text is measured at the
		// final width only after layout.
		if (lv.getWidth() > 0) {
			widthSpec = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY);
		} else {
			widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int count = adapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, lv);
			if (item == null) {
				continue;
			}
			// Items without layout params get match_parent width and wrap_content height, so
			// measure has params to read.
			if (item.getLayoutParams() == null) {
				item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(widthSpec, heightSpec);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Dividers sit between rows, so count - 1 of them are added. For example, 3 rows of 50 px
		// with 1 px dividers and no padding give 152.
		params.height = totalHeight + lv.getDividerHeight() * Math.max(count - 1, 0)
				+ lv.getPaddingTop() + lv.getPaddingBottom();
		lv.setLayoutParams(params);
	}

	/**
	 * Reads 4096 bytes at a time until the end of the stream, and closes the stream even when a
	 * read fails.
	 */
	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
		} finally {
			is.close();
		}
		return baos.toByteArray();
	}
}
