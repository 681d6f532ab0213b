/*
 * Carries a flat list of DepartmentInfo records, which the constructor starts empty so callers can
 * add to it at once.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;

//    /// <summary>
//    /// 获取到的部门信息
//    /// </summary>
public class DeptListContract extends ContractBase {

    public DeptListContract() {
        DeptList = new ArrayList<DepartmentInfo>();
    }

    public ArrayList<DepartmentInfo> DeptList;
}
