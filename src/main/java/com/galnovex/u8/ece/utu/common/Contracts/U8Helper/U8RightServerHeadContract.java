/*
 * Plain data holder for a U8 client's login-authentication details: the user, the customer, the
 * protection mode, and the serials and machine identifiers tied to that mode.
 */
package com.galnovex.u8.ece.utu.common.Contracts.U8Helper;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

//    /// <summary>
//    /// U8客户端登录认证服务的基本信息
//    /// </summary>
public class U8RightServerHeadContract extends ContractBase {
    public String UserName;                //当前登录用户名
    public String Customer;               //客户名称
    public int DogType;                      //服务器加密方式
    public String DogSerial;                //加密锁序列号
    public String SDSerial;                 //软加密方式序列号
    public String HardwareCode;          //软加密方式硬件特征码
    public String MACAddress;            //发送验证码的主机MAC地址
}
