/*
 * Wraps a list of strings for ContractBase serialization; the list starts empty.
 */
package com.galnovex.u8.ece.utu.common.Contracts;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表
 */
public class StringListContract extends ContractBase {

    public List<String> StringList;

    /**
     * 构造函数
     */
    public StringListContract() {
        StringList = new ArrayList<String>();
    }
}
