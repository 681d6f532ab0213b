package com.galnovex.u8.ece.utu.contacts.publicfunction;

import java.io.Serializable;

//联系人对象
public class StaffDetail implements Serializable{


	/**
	 * type stays 0 until set, which matches neither listed value.
	 */
	public int type;		//组成员类型 1:项目组; 2:第三方
	/**
	 * 通用，客户/供应商，员工，组成员都是该结构
	 */
	public String id;	//ID  
	public String name;//名字
	public String sex;//性别
	public String position;//职位
	public String number;//mobile
	public String department;//部门
	public String email;
	public String mobile;//手机
	public String navtype;
	public String count;
	public String category;
	
}
