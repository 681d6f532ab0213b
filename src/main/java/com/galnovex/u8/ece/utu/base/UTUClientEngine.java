/*
 * Concrete engine that inherits all its behaviour from ClientEngineBase.
 */
package com.galnovex.u8.ece.utu.base;

public class UTUClientEngine extends ClientEngineBase {

	public UTUClientEngine(UTUAppBase app) {
		super(app);
	}
}
