package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.Hashtable;

//    /// <summary>
//    /// 搜索条件基类
//    /// </summary>
public class SearchCondition extends ContractBase {
    /**
     * 搜索条件对应的值，支持连用 比如: key==Age 和 value=18
     */
    public Hashtable<String,String> conditions;
    /**
     * 一页显示多少条
     */
    public int PageCount;
    /**
     * 光标位置
     */
    public int CurrentPage;
}
