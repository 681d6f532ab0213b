/*
 * Holds two untyped lists that split a group's members into online and offline ones; the setters
 * keep the given list references directly, without copying or null checks.
 */
package com.mivetec.es.communicate.framework.model;

import java.util.List;

public class GroupMates
{
    private List offlineMates;

    private List onlineMates;

    public List getOfflineMates()
    {
	return offlineMates;
    }

    public List getOnlineMates()
    {
	return onlineMates;
    }

    public void setOfflineMates(List offlineMates)
    {
	this.offlineMates = offlineMates;
    }

    public void setOnlineMates(List onlineMates)
    {
	this.onlineMates = onlineMates;
    }
}
