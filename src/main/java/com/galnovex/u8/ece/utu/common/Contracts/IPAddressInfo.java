/*
 * Holds a host name and port, serialized through ContractBase.
 */
package com.galnovex.u8.ece.utu.common.Contracts;

public class IPAddressInfo extends ContractBase {

    public String HostName;
    public int Port;

}
