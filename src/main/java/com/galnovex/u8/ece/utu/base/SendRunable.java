/*
 * Runnable that sends one message through the engine's customize outlet when a thread runs it, so
 * the send happens off the caller's thread.
 */
package com.galnovex.u8.ece.utu.base;

import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;

@SuppressWarnings("deprecation")
class SendRunable implements Runnable {
	private RapidPassiveEngine _engine;
	private int _messageType;
	private String _target;
	private byte[] _info;
	private boolean _isBold;

	public SendRunable(RapidPassiveEngine engine, String target,
			int messageType, byte[] info, boolean isBold) {
		this._engine = engine;
		this._target = target;
		this._messageType = messageType;
		this._info = info;
		this._isBold = isBold;
	}

	@Override
	public void run() {
		// A false flag sends the bytes as one message; a true flag uses sendBlob and passes 1024
		// as its last argument.
		if (this._isBold == false) {
			this._engine.getCustomizeOutter().send(_target, _messageType, _info);
		} else {
			this._engine.getCustomizeOutter().sendBlob(_target, _messageType,
					_info, 1024);
		}
	}
}
