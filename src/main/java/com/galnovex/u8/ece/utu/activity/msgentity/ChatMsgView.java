/*
 * View holder for a text row, adding the message text view to the common ChatView fields.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.content.Context;
import android.widget.TextView;

public class ChatMsgView extends ChatView {

	public TextView tvContent;

	public ChatMsgView(Context context) {
		super(context);
	}

}
