/*
 * Plain data holder for one contact's id, name, sex, position, mobile, department, email, office
 * number and first letter, each read and written through its own getter and setter. Unlike
 * StaffDetail, it does not implement Serializable.
 */
package com.galnovex.u8.ece.utu.contacts.publicfunction;

/**  
 * @Description: 联系人信息
 *
 */

public class ContactsDetail {
	private String id;	//ID
	private String name;//名字
	private String sex;//性别
	private String position;//职位
	private String mobile;//手机
	private String department;//部门
	private String email;//邮箱
	private String officenum;//办公室号码
	private String firstLetter;//拼音首字母
	/**
	 * Setters store the value as given without checks, and any field never set reads back as null.
	 */
	public void setId(String id){
		this.id = id;
	}
	public void setName(String name){
		this.name = name;
	}
	public void setSex(String sex){
		this.sex = sex;
	}
	public void setPosition(String position){
		this.position = position;
	}
	public void setMobile(String mobile){
		this.mobile = mobile;
	}
	public void setDepartment(String department){
		this.department = department;
	}
	public void setEmail(String email){
		this.email = email;
	}
	public void setOfficenum(String officenum){
		this.officenum = officenum;
	}
	public void setFirstLetter(String firstLetter){
		this.firstLetter = firstLetter;
	}
	
	public String getId(){
		return this.id;
	}
	public String getName(){
		return this.name;
	}
	public String getSex(){
		return this.sex;
	}
	public String getPosition(){
		return this.position;
	}
	public String getMobile(){
		return this.mobile;
	}
	public String getDepartment(){
		return this.department;
	}
	public String getEmail(){
		return this.email;
	}
	public String getOfficenum(){
		return this.officenum;
	}
	/**
	 * Nothing in the class derives this from the name; it stays whatever the caller set.
	 */
	public String getFirstLetter(){
		return this.firstLetter;
	}
}
