/*
 * View holder for voice messages, adding the play icon, the unheard marker and the duration label
 * to the common chat views.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

public class ChatSoundView extends ChatView {

    public ImageView ivAudioState;

    public ImageView ivAudio;

    public TextView tvAudiotime;

    public ChatSoundView(Context context) {
        super(context);
    }

}
