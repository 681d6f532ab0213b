/*
 * Holds one user's login and preference settings and converts them to and from a string-keyed map.
 * toHashMap writes each field under its own name, mostly as strings. parseUserConfig reads the
 * same keys back through tolerant helpers that turn missing or empty values into defaults. Parsing
 * assigns every field, so an absent key yields the helper's default rather than the field's
 * declared initializer.
 */
package com.galnovex.u8.ece.utu.base;

import com.galnovex.u8.ece.utu.common.Contracts.OnlineStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.NewMsgNotificationSoundType;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PublicGroupMultiLevelEnum;

import java.util.HashMap;
import java.util.Map;

public class UserConfig {	
	public long serverId = 0L;
	public String server = "";
	public String userId = "";
	public String password = "";
	
	public String currentCulture = "zh-cn";
	public String defaultU8UserId = "";
	public String defaultU8Password = "";
	
	public String defaultU8Account = "";	
	public String u8AccountForPublicShow = "";
	public String u8AccountForPublicShowName = "";
	
	public OnlineStateEnum onlineState = OnlineStateEnum.online;
	
	public boolean isVibrate = true;
	public boolean isSound = true;
	public NewMsgNotificationSoundType soundType = NewMsgNotificationSoundType.UU;	
	public boolean isShowMessage = true;
	public boolean isShowIcon = true;
	public PublicGroupMultiLevelEnum publicGroupLevel = PublicGroupMultiLevelEnum.Auto;
	public boolean isLoadPicturesOnMobile = true;	
	public boolean isLoudSpeaker = true;

	public String lastUpdateDateStr = "";
	
	///<summary> 
	///保存到对象属性中的Hashmap中
	///</summary> 
	public HashMap<String, Object>  toHashMap() {
		HashMap<String, Object>  map = new HashMap<String, Object>();
		
		// serverId is stored as its decimal string, e.g. 42L becomes "42", which getLong parses
		// back.
		map.put("serverId", String.valueOf(serverId)); 
		map.put("server", server);
		
		map.put("userId", userId);
		map.put("password", password);		
		map.put("currentCulture", currentCulture);		
		
		map.put("defaultU8UserId", defaultU8UserId);
		map.put("defaultU8Password", defaultU8Password);
		map.put("defaultU8Account", defaultU8Account);
		map.put("u8AccountForPublicShow", u8AccountForPublicShow);
		map.put("u8AccountForPublicShowName", u8AccountForPublicShowName);
		map.put("onlineState", String.valueOf(onlineState)); 
		
		map.put("isVibrate", String.valueOf(isVibrate));
		map.put("isSound", String.valueOf(isSound));
		// Unlike the other enum fields, soundType is put as the enum object rather than a string;
		// getEnum compares String.valueOf of it with the constant names.
		map.put("soundType", soundType);
				
		map.put("isShowMessage", String.valueOf(isShowMessage));
		map.put("isShowIcon", String.valueOf(isShowIcon));
		map.put("publicGroupLevel", String.valueOf(publicGroupLevel));
		map.put("isLoadPicturesOnMobile", String.valueOf(isLoadPicturesOnMobile));
		map.put("isLoudSpeaker", String.valueOf(isLoudSpeaker));
		map.put("lastUpdateDateStr", String.valueOf(lastUpdateDateStr));
		return map;
	}

	/////<summary> 
	////将Hashmap解析成UserConfig
	/////</summary> 
	public static UserConfig parseUserConfig(Map<String, Object>  map) {	
		// For example, a map without "isSound" gives false and one without "currentCulture" gives
		// an empty string, not "zh-cn".
		UserConfig userConfig = new UserConfig();

		userConfig.server = getString(map.get("server"));
		userConfig.serverId = getLong(map.get("serverId"));
		userConfig.userId = getString(map.get("userId"));
		userConfig.password = getString(map.get("password"));
		userConfig.currentCulture =getString(map.get("currentCulture"));
		userConfig.defaultU8UserId = getString(map.get("defaultU8UserId"));
		
		userConfig.defaultU8Password = getString(map.get("defaultU8Password"));
		userConfig.defaultU8Account = getString(map.get("defaultU8Account"));
		
		userConfig.u8AccountForPublicShow = getString(map.get("u8AccountForPublicShow"));
		userConfig.u8AccountForPublicShowName = getString(map.get("u8AccountForPublicShowName"));
		
		userConfig.onlineState = (OnlineStateEnum)getEnum(OnlineStateEnum.class,map.get("onlineState"));
		
		userConfig.isSound = getBoolean(map.get("isSound"));
		userConfig.soundType = (NewMsgNotificationSoundType)getEnum(NewMsgNotificationSoundType.class,map.get("soundType"));					
		userConfig.isVibrate = getBoolean(map.get("isVibrate"));
		userConfig.isShowMessage = getBoolean(map.get("isShowMessage"));
		userConfig.isShowIcon = getBoolean(map.get("isShowIcon"));
		userConfig.publicGroupLevel = (PublicGroupMultiLevelEnum)getEnum(PublicGroupMultiLevelEnum.class, map.get("publicGroupLevel"));
		userConfig.isLoadPicturesOnMobile = getBoolean(map.get("isLoadPicturesOnMobile"));
		userConfig.isLoudSpeaker = getBoolean(map.get("isLoudSpeaker"));
		userConfig.lastUpdateDateStr = getString(map.get("lastUpdateDateStr"));
		return userConfig;
	}
	private static int getInt(Object obj) {
		// Null or empty gives 0; any other text must be a valid integer, e.g. "12" gives 12, while
		// "abc" makes Integer.valueOf throw NumberFormatException.
		return  obj == null || String.valueOf(obj).length() == 0
                ? 0
                : Integer.valueOf(String.valueOf(obj));
    }
	private static long getLong(Object obj) {
		// Same rule as getInt but for long values, so "42" gives 42L.
		return  obj == null || String.valueOf(obj).length() == 0
                ? 0
                : Long.valueOf(String.valueOf(obj));
    }
    private static String getString(Object obj) {
        // Null becomes an empty string rather than the text "null".
        return  obj == null
                ? ""
                : String.valueOf(obj);
    }
    private static boolean getBoolean(Object obj) {
        // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" read as false.
        return  obj == null || String.valueOf(obj).length() == 0
                ? false
                : Boolean.valueOf(String.valueOf(obj));
    }
    private static Enum<?> getEnum(Class<?> targetClass, Object obj) {
    	// targetClass must be an enum with at least one constant. Names match ignoring case, so
    	// "ONLINE" finds online; null, empty or unmatched text falls back to the first declared
    	// constant.
    	Enum<?>[] eunmValues = (Enum<?>[])targetClass.getEnumConstants();
    	if (obj == null || String.valueOf(obj).length() == 0)
    		return eunmValues[0];
    	for (Enum<?> enumItem : eunmValues) {
    		if (enumItem.name().equalsIgnoreCase(String.valueOf(obj)))
    			return enumItem;
    	}
    	return eunmValues[0];    	
    }

	
	
}
