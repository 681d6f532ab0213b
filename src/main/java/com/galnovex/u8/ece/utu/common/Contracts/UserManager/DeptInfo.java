/*
 * Tree node for a department: its DepartmentInfo, its people and, through LowerDeptInfos, its
 * child nodes.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;

//    /// <summary>
//    /// 专门服务于优您推数据数据的公共组信息
//    /// </summary>
public class DeptInfo extends ContractBase {

    /**
     * Both lists start empty, and Dept stays null until set.
     */
    public DeptInfo() {

        Persons = new ArrayList<PersonInfo>();
        LowerDeptInfos = new ArrayList<DeptInfo>();
    }

    public DepartmentInfo Dept;
    public ArrayList<PersonInfo> Persons;
    public ArrayList<DeptInfo> LowerDeptInfos;
}
