/*
 * Base for data-access classes: it resolves the app-wide UTUAppBase once, and getDatabase returns
 * whatever adapter that app holds when called.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.Context;

import com.galnovex.u8.ece.utu.base.UTUAppBase;

public class DataAccessBase {
	private Context context;
	private UTUAppBase myAppBase;

	public DataAccessBase(Context context) {
		this.context = context;
		myAppBase = ((UTUAppBase)this.context.getApplicationContext());
	}

	public DBAdapter getDatabase() {
		return myAppBase.getAdapter();
	}
}
