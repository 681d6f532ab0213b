/*
 * Lighter tree node for a department: a SimpleDepartmentInfo, its SimplePersonInfo members, and
 * nested child nodes in LowerDeptInfos.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;

//    /// <summary>
//    /// 专门服务于优您推数据数据的公共组信息
//    /// </summary>
public class SimpleDeptInfo extends ContractBase {

    /**
     * Both lists start empty, and Dept stays null until set.
     */
    public SimpleDeptInfo() {
        Persons = new ArrayList<SimplePersonInfo>();
        LowerDeptInfos = new ArrayList<SimpleDeptInfo>();
    }

    public SimpleDepartmentInfo Dept;
    public ArrayList<SimplePersonInfo> Persons;
    public ArrayList<SimpleDeptInfo> LowerDeptInfos;
}
