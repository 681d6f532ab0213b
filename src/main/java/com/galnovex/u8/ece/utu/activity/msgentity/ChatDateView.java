/*
 * View holder for a date separator row, holding only the date text view.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.content.Context;
import android.widget.TextView;

public class ChatDateView extends ChatView {
	
	public TextView tvDateArea;
	
	public ChatDateView(Context context) {
		super(context);
	}



}
