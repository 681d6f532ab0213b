/*
 * Decodes a list of user online states from a server reply and gives the subclass a map of plain
 * user ID to state, while recording which users are on a mobile client. Subclasses implement
 * onCallback, and getMobileUser reads the mobile map filled during the same onComplete.
 */
package com.galnovex.u8.ece.utu.base.UserManager;

import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.common.Contracts.OnlineStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserOnlineStateContract;
import com.galnovex.u8.ece.utu.common.UserIDInfo;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class GetOnlineStateCallback extends UTUCallback{

	@Override
	public void onComplete(byte[] info) {
		HashMap <String,OnlineStateEnum> states = new HashMap<String, OnlineStateEnum>();
		UTUTuple1<ArrayList<UserOnlineStateContract>> list = null;
		list= UTUTuple1.getInstanceForList(info, UserOnlineStateContract.class);
		// Cleared on each reply, so it reflects only the latest result; an undecodable reply still
		// calls onCallback with an empty map.
		mobileUser.clear();
		if(list!=null&&list.Item1!=null){
			for(UserOnlineStateContract usc:list.Item1){
				UserIDInfo userIDInfo=UserIDInfo.parse(usc.UserID);
				if(userIDInfo.getIsMobile()){
					if(mobileUser.containsKey(userIDInfo.getUserID())){
						mobileUser.remove(userIDInfo.getUserID());
					}
					mobileUser.put(userIDInfo.getUserID(), userIDInfo.getClientType());
				}
				// Keys drop the client part via convertUserID, so several entries for one user
				// collapse and the last state in the list wins.
				states.put(convertUserID(usc.UserID), usc.OnlineState);
			}
		}
		onCallback(states);

	}
	
	private String convertUserID(String userID){
		UserIDInfo ud=UserIDInfo.parse(userID);
		// An ID that cannot be parsed maps to an empty key.
		return ud==null?"":ud.getUserID();
	}
	
	/**
	 * 返回的是<用户ID,移动设备类型>;
	 * 如果用户ID不是移动设备，则不包含其中;
	 * 如果为null，表示返回的是PC或手机.
	 * 用处：如果用户在线状态为手机或PC,如果用户不在这个列表中为PC登陆，在此列表为手机端登陆.
	 */
	private HashMap<String, String> mobileUser=new HashMap<String, String>();
	
	public abstract void onCallback(HashMap<String,OnlineStateEnum> states);

	public HashMap<String, String> getMobileUser() {
		return mobileUser;
	}

	public void setMobileUser(HashMap<String, String> mobileUser) {
		this.mobileUser = mobileUser;
	}
}
