/*
 * Pairs an outgoing request record with its response record and a finished flag, which starts
 * false and changes only through setFinished.
 */
package com.mivetec.es.communicate.proto;

public class Packet
{
	boolean finished;
	ReqRecord request;
	RespRecord response;

	public Packet(ReqRecord paramReqRecord, RespRecord paramRespRecord)
	{
		this.request = paramReqRecord;
		this.response = paramRespRecord;
	}

	public ReqRecord getRequest()
	{
		return request;
	}

	public RespRecord getResponse()
	{
		return response;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void setFinished(boolean paramBoolean)
	{
		this.finished = paramBoolean;
	}

	public void setRequest(ReqRecord paramReqRecord)
	{
		this.request = paramReqRecord;
	}

	public void setResponse(RespRecord paramRespRecord)
	{
		this.response = paramRespRecord;
	}

	public String toString()
	{
		String str = " finished:" + this.finished;
		str = str + " request:: " + this.request;
		str = str + " response:: " + this.response;
		// Each run of optional carriage returns followed by newlines becomes one space, so
		// multi-line record text prints on a single line; a carriage return with no newline after
		// it is left as is.
		return str.replaceAll("\r*\n+", " ");
	}
}
