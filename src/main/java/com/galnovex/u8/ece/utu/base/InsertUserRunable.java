/*
 * Runs off the calling thread to store users: it turns the DeptData of a
 * PublicGroupVersionContract into a DeptInfosContract, passes it to PublicGroupData.insertAllUser,
 * then closes that data object.
 */
package com.galnovex.u8.ece.utu.base;

import com.galnovex.u8.ece.utu.base.db.PublicGroupData;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfosContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PublicGroupVersionContract;

/**
 * 插入人员线程类
 */
public class InsertUserRunable implements Runnable{
    
    private PublicGroupData groupData;
    private PublicGroupVersionContract versionContract;
    
    
    /**
     * Leaves both fields null, so run needs the two-argument constructor.
     */
    public InsertUserRunable(){
        
    }
    
    /**
     * 构造函数
     * 
     * @param gd 数据连接类
     * @param pv 数据版本类
     */
    public InsertUserRunable(PublicGroupData gd,PublicGroupVersionContract pv){
        this.groupData  = gd;
        this.versionContract = pv;
    }

    @Override
    public void run() {
        DeptInfosContract deptInfos = ContractBase.getInstance(DeptInfosContract.class, versionContract.DeptData);
        groupData.insertAllUser(deptInfos);
        // Closes the data object only after insertion returns normally; if insertAllUser throws,
        // close is skipped.
        groupData.close();
    }

}
