/*
 * Base view holder for chat messages. It keeps its context and public view fields, plus Position
 * and Count set outside this class, which ChatSoundEntity compares to decide whether to
 * pre-download audio.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ChatView {

    private Context _context;

    public ChatView(Context context) {
        _context = context;
    }

    public Context getContext() {
        return _context;
    }

    public ImageView ivUserHead;

    public TextView tvSendTime;

    public ProgressBar pbsendprogressBar;

    public ImageView ivfail;

    public TextView tvUserName;

    public int Position;

    public int Count;
}
