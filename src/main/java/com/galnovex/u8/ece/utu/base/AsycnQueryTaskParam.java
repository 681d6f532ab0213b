package com.galnovex.u8.ece.utu.base;

import java.util.HashMap;

/**
 * 查询回调的缓存的参数
 */
class AsycnQueryTaskParam 
{
	/**
	 * 构造函数
	 * @param key 查询任务的唯一标识
	 * @param timeOut 超时时间
	 * @param cache 回调缓冲区
	 */
	public AsycnQueryTaskParam(String key, int timeOut, HashMap<String, IUTUCallback> cache)
	{
		_key = key;
		_cache = cache;
		_timeout = timeOut;
	}
	
	private String _key;
	private HashMap<String, IUTUCallback> _cache;
	private int _timeout;
	
	/**
	 * 查询标识
	 * @return 查询标识
	 */
	public String getKey()
	{
		return _key;
	}
	
	/**
	 * 获取缓存
	 * @return 回调缓存
	 */
	public HashMap<String, IUTUCallback> getCache()
	{
		return _cache;
	}
	
	/**
	 * 获取超时值
	 * @return 超时时间
	 */
	public int getTimeout()
	{
		return _timeout;
	}

	/**
	 * 检查超时，如果已经超时，则调用回调函数以通知
	 * @param SpanFromCreate 已经经过的时间
	 * @return 有效返回true，超时返回false
	 */
	public boolean IsValid(long SpanFromCreate)
	{
		// Returns false both on timeout and when the key is already gone from the cache. Only a
		// timeout calls onTimeout, and the entry is removed first so it cannot fire twice. An
		// elapsed time equal to the timeout is still valid.
		boolean b = false;
		if(_cache != null && _cache.containsKey(_key))
		{
			if(SpanFromCreate <= _timeout)
			{
				b = true;
			}
			else
			{
				IUTUCallback call = _cache.get(_key);
				_cache.remove(_key);
				if(call != null)
				{
					call.onTimeout();
				}
			}
		}
		return b;
	}
}
