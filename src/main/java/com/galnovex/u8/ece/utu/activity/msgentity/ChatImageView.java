/*
 * View holder for an image row: the image, its two enclosing tap containers and the download
 * progress bar, added to the common ChatView fields.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class ChatImageView extends ChatView {

	public ImageView ivContent;
	public LinearLayout llContent;
	public FrameLayout flContent;
	public ProgressBar progressBar;

	public ChatImageView(Context context) {
		super(context);
	}

}
