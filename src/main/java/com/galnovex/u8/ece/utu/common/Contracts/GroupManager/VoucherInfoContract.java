/*
 * Describes a voucher document linked to a group: its identity, text or binary content, type,
 * members, source, creator and login token, with a toString that masks the token.
 */
package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;

/**
 * 凭证信息契约
 * 
 */
public class VoucherInfoContract extends ContractBase {
	/**
	 * 凭证标识
	 */
	public String ID;
	
	public String Name;
	
	public String Code;
	
	/**
	 * 字符串内容
	 */
	public String Content;
	
	/**
	 * 二进制内容
	 */
	public byte[] ContentByte;
	
	public String CmdLine;
	
	public String DocType;
	
	public String SummaryInfo; 

	public String FieldName;
	
	/**
	 * 群组标识
	 */
	public GroupIDContract GouopID;
	
	public ArrayList<String> Users;
	
	/**
	 * 数据来源
	 */
	public String DataSource;
	
	/**
	 * 系统标签
	 */
	public String SystemIdentifier;
	
	/**
	 * 创建人
	 */
	public String CreateBy;
	public String U8LoginToken;
	public String SuperManager;
	/**
	 * IsSaveMessageToServer
	 */
	public boolean IsSaveMessageToServer;
	
	/**
	 * Fields are placed by %n$s position; the token prints as *** when set and null otherwise, and
	 * ContentByte, Users and others are left out. Any exception falls back to the inherited
	 * toString.
	 */
	@Override
	public String toString(){
		try{
			return String.format(
                    "ID:%1$s,Code:%2$s,Name:%3$s,Content:%4$s,DocType:%5$s,FieldName:%6$s,U8LoginToken:%7$s",
                    new String[] { this.ID,this.Code,this.Name,this.Content,this.DocType,this.FieldName,this.U8LoginToken == null ? null : "***"});

		}catch(Exception exception){
			return super.toString();
		}
	}
}
