/*
 * Wraps a list of maps so it can go through ContractBase serialization.
 */
package com.galnovex.u8.ece.utu.common.Contracts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 系统中获取MAPlist
 */
public class MapList extends ContractBase {

    public List<Map<?, ?>> list;

    public MapList() {
        this.list = new ArrayList<Map<?, ?>>();
    }

    /**
     * Stores the given list reference as is; a null argument leaves list null.
     */
    public MapList(List<Map<?, ?>> list) {
        this.list = list;
    }
}
