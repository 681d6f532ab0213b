/*
 * Data holder for one mobile log entry: user, action type, memo, location, MAC address and network
 * type, all as plain strings.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

public class MobileLogContract extends ContractBase {
    //用户标识
    public String UserId;

    //CRM或优您推等
    public String ActionType;

    //备注信息
    public String Memo;

    //位置信息
    public String Location;

    //Mac地址
    public String MacAddress;

    //网络类型，GSM,EDGE,3G,WLAN
    public String NetType;
}
