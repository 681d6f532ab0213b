/*
 * Holds shared intent extra keys, request and result codes, and a login XML template for the chat
 * screens, plus helpers that build local media folder paths. Every path helper starts from
 * external storage when it is mounted. getRootPath falls back to the app's internal files
 * directory, while getSaveImagePath returns an empty string instead. Each helper creates its
 * parent folders as it builds the path.
 */
package com.galnovex.u8.ece.utu.activity;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ChatActivityContans {
	/**
	 * Extra keys pair each putExtra with a later getSerializableExtra, so a sender and a receiver
	 * must use the same constant.
	 */
	public static final String ChatParamterExtraName = "chatview";
	public static final String ChatImageNameExtraName = "imagename";
	public static final String ChatImageTypeExtraName = "imagetype";
	public static final String USERID = "userId"; 
	
	/**
	 * The request and result codes 101 to 108 are distinct, so onActivityResult can tell which
	 * launched screen is returning.
	 */
	public static final int ChatRequestCode = 101;
	public static final int ModifyNameRequestCode = 102;
	public static final int ChatInfoRequestCode = 103;
	public static final int ExistGroupResultCode = 104;
	public static final int CameraReult = 105;
	public static final int ContentReult = 106;
	public static final int AddUserRequest = 107;
	public static final int PERSONINFOREQUESTCODE = 108;

	public static final String ChatInfoParamter = "chatinfo";
	//单据处理专用
	public static final String ChatDocInfoParamter = "chatdocinfo";
	public static final String ChatDocDetialInfoParamter = "chatdetialdocinfo";
	//设置在登录内存保存相关提醒信息，登录用
	
	public static final String LoginInfoKey = "logininfo";
	/**
	 * String.format template with positional arguments 1 to 7, filled as server, user, password,
	 * account, accountname, type, taskid. For example, argument 2 "bob" gives <user>bob</user>.
	 */
	public static final String LoginInfoFormat = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<login><server>%1$s</server><user>%2$s</user><password>%3$s</password>"
			+ "<account>%4$s</account><accountname>%5$s</accountname><type>%6$s</type><taskid>%7$s</taskid></login>";
	
	/**
	 * 获取本地保存图片的路径
	 */
	public static String getSaveImagePath() {
		
		// Stays empty when external storage is not mounted, and there is no internal-storage
		// fallback here.
		String tempSaveImagePath = "";
		if(existSDCard()){
			/**
			 * 手机SD卡存在时，将多媒体文件保存到SD卡，默认保存到/第三方应用文件夹
			 */
			final File tempImageFolder =new File(Environment.getExternalStorageDirectory() + "/UU");
			tempSaveImagePath =Environment.getExternalStorageDirectory() + "/UU";
			// mkdir creates only one level, so UU must exist before Photo can be made inside it.
			if(!tempImageFolder.exists()){//手机SD卡第三方应用文件夹不存在时，创建文件夹
				tempImageFolder.mkdir();
			}
			final File ImageFolder =new File(tempSaveImagePath+"/Photo/");
			tempSaveImagePath +=  "/Photo/";
			if(!ImageFolder.exists()){//手机SD卡Photo文件夹不存在时，创建文件夹
				ImageFolder.mkdir();
			}
		}
		// On success the result ends with "/Photo/", so callers can append a file name directly.
		return tempSaveImagePath;
	}
	
	public static String getAudioPath(Context context)
	{
		// Yields "<root>/UU/UUAudio/"; only the root folder is created here, not the UUAudio
		// subfolder.
		StringBuilder tempUriBuilder = new StringBuilder();
		tempUriBuilder.append(getRootPath(context));
		tempUriBuilder.append("/UUAudio/");
		return tempUriBuilder.toString();
	}
	
	private static String getRootPath(Context context)
	{
		// Has no trailing slash, so each caller appends a path that starts with "/".
		String rootPath = "";
		if (existSDCard()) {
			rootPath = Environment.getExternalStorageDirectory() + "/UU";
		}
		else
		{
			rootPath = context.getFilesDir().toString() + "/UU";
		}
		
		// Created on every call if missing; an existing folder is left as is.
		File rootFolder = new File(rootPath);
		if (!rootFolder.exists())
		{
			rootFolder.mkdir();
		}
		
		return rootPath;
	}
	
	public static String getThumbnailPath(Context context)
	{
		StringBuilder tempUriBuilder = new StringBuilder();
		tempUriBuilder.append(getRootPath(context));
		tempUriBuilder.append("/Thumbnail/");
		return tempUriBuilder.toString();
	}
	
	
	
	public static String getImagePath(Context context)
	{
		StringBuilder tempUriBuilder = new StringBuilder();
		tempUriBuilder.append(getRootPath(context));
		tempUriBuilder.append("/Image/");
		return tempUriBuilder.toString();
	}
	
	private static boolean existSDCard()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount or a removed card returns false.
		String storageStatus = Environment.getExternalStorageState();
		if (storageStatus.equals(Environment.MEDIA_MOUNTED)) 
		{
			return true;
		} 
		else
		{
			return false;
		}

	}
}
