/*
 * Base callback: subclasses must handle completion, while timeout and error default to doing
 * nothing.
 */
package com.galnovex.u8.ece.utu.base;

public abstract class UTUCallback implements IUTUCallback{

	@Override
	public abstract void onComplete(byte[] response);

	@Override
	public void onTimeout() {
		
	}

	@Override
	public void onError(CallbackErrorTypeEnum errorType, String errorMessage) {
		
	}
}
