/*
 * Carries one page of user records, plus TotalRecords, the full match count used for paging;
 * PersonList starts as an empty list.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;

//    /// <summary>
//    /// 通过一个用户的ID获取到的用户信息列表
//    /// </summary>
public class PersonListContract extends ContractBase {
    public PersonListContract() {

        PersonList = new ArrayList<PersonInfo>();
    }

    /// <summary>
    /// 总记录，方便分页
    /// </summary>
    public int TotalRecords;

    public ArrayList<PersonInfo> PersonList;
}
