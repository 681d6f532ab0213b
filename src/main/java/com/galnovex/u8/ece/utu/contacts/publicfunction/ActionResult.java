/*
 * Holds the outcome of one action: its type id, message, result flag and up to three lists of
 * contacts or detail fields. The list getters never return null.
 */
package com.galnovex.u8.ece.utu.contacts.publicfunction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//Action执行结果
public class ActionResult implements Serializable{
	private String actiontype;	//操作id
	private String desc;//提示消息
	private int flag;//操作结果标志
	private List<StaffDetail> staffDetails;

	private List<ClientDetialData> detialDatas;

	private List<StaffDetail> contacts;

	/**
	 * On first access an empty ArrayList is created and kept, so items added through the returned
	 * list stay in this result.
	 */
	public List<StaffDetail> getStaffDetails() {
		if(staffDetails == null)
			staffDetails = new ArrayList<StaffDetail>();
		return staffDetails;
	}
	/**
	 * Passing null here makes the next get create a fresh empty list.
	 */
	public void setStaffDetails(List<StaffDetail> staffDetails) {
		this.staffDetails = staffDetails;
	}
	/**
	 * The flag is 0 when it was never set.
	 */
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public String getActiontype() {
		return actiontype;
	}
	public void setActiontype(String actiontype) {
		this.actiontype = actiontype;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public List<ClientDetialData> getDetialDatas() {

		if(detialDatas == null)
			detialDatas = new ArrayList<ClientDetialData>();
		return detialDatas;
	}
	public void setDetialDatas(List<ClientDetialData> detialDatas) {
		this.detialDatas = detialDatas;
	}
	public List<StaffDetail> getContacts() {

		if(contacts == null)
			contacts = new ArrayList<StaffDetail>();
		return contacts;
	}
	public void setContacts(List<StaffDetail> contacts) {
		this.contacts = contacts;
	}

}
