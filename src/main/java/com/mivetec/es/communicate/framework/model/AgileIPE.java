/*
 * Plain holder for a server IP string and port, filled by the engine's getServerAddress.
 */
package com.mivetec.es.communicate.framework.model;

public class AgileIPE
{
    private String ip;

    private int port;

    public String getIp()
    {
	return ip;
    }

    public int getPort()
    {
	return port;
    }

    public void setIp(String ip)
    {
	this.ip = ip;
    }

    public void setPort(int port)
    {
	this.port = port;
    }
}
