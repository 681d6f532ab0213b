/*
 * Models a voice message whose text, after the "UTUAudio:" marker is removed, holds a duration and
 * a file name separated by "#". getChatView binds the audio views and widens the bubble by
 * duration. It sends a click to playMusic and a long click to the play-mode listener. playMusic
 * hands the entity to PlayMusicListener when the file exists in the audio folder; otherwise
 * getAudio requests it, and AudioCallBack writes the returned bytes into that folder, then plays
 * them if asked. isDownLoad allows one request at a time, and startLoading and stopLoading post to
 * the handler to swap the playing animation. getChatView must run first, because it sets
 * viewHandler, adapter and app.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.ChatActivityContans;
import com.galnovex.u8.ece.utu.activity.adapter.ChatMsgViewAdapter;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.ImageContact;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple3;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * 语音聊天消息
 * 
 */
public class ChatSoundEntity extends ChatEntity {

    private UTUApplication app;

    private RelativeLayout layout;

    /**
     * 构造函数
     * @param id 消息id
     * @param name 消息
     * @param userID 用户ID
     * @param date 时间
     * @param isComeMsg true:接收 false:发送
     * @param customInfo 用户信息
     * @param audioText 消息  
     * @param state 状态 0:未听 1:已听
     */
    public ChatSoundEntity(long id, String name, String userID, Date date, boolean isComeMsg, PersonCustomInfo customInfo, String audioText, int state) {
        super(id, name, userID, date, isComeMsg, customInfo);
        // For example, "UTUAudio:5#abc.amr" splits into "5" and "abc.amr". Text without "#" gives
        // one part and leaves both fields null.
        String[] infos = audioText.replace("UTUAudio:", "").split("#");
        this.audioState = state;
        if (infos.length > 1) {
            this._audioTime = infos[0];
            this._audioPath = infos[1];
        }
    }

    /*** 设置音频地址
     * @param audioPath 音频地址
     */
    public void setAudioPath(String audioPath) {
        // Only removes the marker; unlike the constructor, it does not split off a duration.
        this._audioPath = audioPath.replace("UTUAudio:", "");
    }

    /**
     * 获取音频地址
     * @return
     */
    public String getAudioPath() {
        return _audioPath;
    }

    /**
     * 设置音频时间
     * @param audioTime
     */
    public void setAudioTime(String audioTime) {
        this._audioTime = audioTime;
    }

    /**
     * 获取音频时间
     * @return
     */
    public String getAudioTime() {
        return _audioTime;
    }

    @Override
    public void SetPersonalInfo(ChatView chatView) {
        if (chatView instanceof ChatSoundView) {
            ChatSoundView viewHolder = (ChatSoundView) chatView;
            // Two apostrophes follow the duration, so 5 shows as 5''.
            viewHolder.tvAudiotime.setText(_audioTime + "''");
            if (!isFileExist()) {
                // 距列表末尾15条以内才预下载音频
                if (viewHolder.Count - viewHolder.Position <= 15)
                    getAudio(false);
            }
            // A message already heard (state 1) hides the unheard marker.
            if (viewHandler.ivAudioState != null && audioState == 1)
                viewHandler.ivAudioState.setVisibility(View.GONE);
        }
    }

    public interface PlayMusicListener {
        public void exec(ChatSoundEntity entity);
    }

    /**
     * Receives the entity when a local file is ready to play; when it is null, playMusic does
     * nothing for an existing file.
     */
    PlayMusicListener playMusicListener;

    /*** 语音时间
     * 
     */
    private String _audioTime;

    private String _audioPath;

    @Override
    public ChatView getChatView(View v, ChatMsgViewAdapter adapter) {
        _context = adapter.getContext();
        this.adapter = adapter;
        setContext(_context);
        app = (UTUApplication) _context.getApplicationContext();
        ChatSoundView viewHolder = new ChatSoundView(adapter.getContext());
        viewHolder.tvSendTime = (TextView) v.findViewById(R.id.tv_time);
        viewHolder.ivAudio = (ImageView) v.findViewById(R.id.iv_imageaudio);
        viewHolder.tvAudiotime = (TextView) v.findViewById(R.id.tv_audiotime);
        viewHolder.tvUserName = (TextView) v.findViewById(R.id.tv_username);
        if (adapter.getIsShowUserName() == false) {
            viewHolder.tvUserName.setVisibility(View.GONE);
        }
        viewHolder.ivUserHead = (ImageView) v.findViewById(R.id.iv_userhead);
        // The icon and the whole bubble share the same click and long-click handlers, so either
        // starts playback or changes the play mode.
        viewHolder.ivAudio.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                setPlayModel();
                return true;
            }
        });
        viewHolder.ivAudio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                playMusic();
            }

        });
        View viewAudioState = v.findViewById(R.id.iv_audioState);
        if (viewAudioState != null)
            viewHolder.ivAudioState = (ImageView) viewAudioState;
        layout = (RelativeLayout) v.findViewById(R.id.ll_contentpanel);
        // 按语音时长加宽气泡，最宽为原宽的2.5倍
        int count = _audioTime != null ? Integer.valueOf(_audioTime) : 0;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        int width = lp.width;
        // Adds 20 per second beyond the first: with a base width of 100 and 5 seconds, 100 + 4 *
        // 20 = 180.
        if (count >= 2)
            width += (count - 1) * 20;
        // Caps the width at 2.5 times the base: 10 seconds gives 100 + 9 * 20 = 280, which is cut
        // to 250.
        if (width >= lp.width * 2.5)
            width = (int) (lp.width * 2.5);
        lp.width = width;
        layout.setLayoutParams(lp);
        layout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                setPlayModel();
                return true;
            }
        });
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                playMusic();
            }
        });
        this.viewHandler = viewHolder;
        return viewHolder;
    }

    /**
     * Set in getAudio and cleared by every AudioCallBack outcome, so a second request is ignored
     * while one is in flight.
     */
    private boolean isDownLoad = false;

    /**
     * Plays only messages not yet heard.
     */
    public void autoPlayMusic() {
        if (audioState == 0) {
            playMusic();
        }
    }

    /**
     * A missing file is requested with play-after-download set, so playback starts once the bytes
     * are saved.
     */
    public void playMusic() {
        if (isFileExist()) {
            if (playMusicListener != null)
                playMusicListener.exec(this);
        }
        else {
            getAudio(true);
        }
        // Marks the message heard right away, even while the file is still downloading, but only
        // when the view has an unheard marker.
        if (viewHandler.ivAudioState != null) {
            audioState = 1;
            viewHandler.ivAudioState.setVisibility(View.GONE);
        }
    }

    public interface PlayModelChangeListener {
        public void exec(ChatSoundEntity entity);
    }

    PlayModelChangeListener playModelChangeListener;

    /**
     * Message codes handled by mUIHandler to start and stop the playing animation.
     */
    public static final int WHAT_DID_START_Loading = 1;
    public static final int WHAT_DID_STOP_Loading = 0;

    public void startLoading() {
        mUIHandler.sendEmptyMessage(WHAT_DID_START_Loading);
    }

    private void setPlayModel() {
        if (playModelChangeListener != null)
            playModelChangeListener.exec(this);
    }

    public void stopLoading() {
        mUIHandler.sendEmptyMessage(WHAT_DID_STOP_Loading);
    }

    private Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DID_START_Loading:
                    if (viewHandler.ivAudio != null) {
                        viewHandler.ivAudio.setBackgroundResource(R.drawable.audio_playing);
                        // The animation is started in a posted Runnable, which the view's message
                        // queue runs after this handler call returns.
                        viewHandler.ivAudio.post(new Runnable() {
                            @Override
                            public void run() {
                                AnimationDrawable anim = (AnimationDrawable) viewHandler.ivAudio.getBackground();
                                anim.start();
                            }
                        });
                    }
                    break;
                case WHAT_DID_STOP_Loading:
                    if (viewHandler.ivAudio != null) {
                        // Setting the static icon replaces the animated background, which ends the
                        // playing animation.
                        viewHandler.ivAudio.clearAnimation();
                        viewHandler.ivAudio.setBackgroundResource(R.drawable.chat_icon_audio_gif02);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    public ChatSoundView getView() {
        return viewHandler;
    }

    //音频状态 0 未听 1已听
    private int audioState;

    //语音试图视图页
    private ChatSoundView viewHandler;

    private Context _context;

    private ChatMsgViewAdapter adapter;

    private View leftView;
    private View rightView;

    private boolean isFileExist() {
        // The folder and file name are joined directly with no separator added, the same way
        // isInsideFolder builds its target.
        String _audioFileName = ChatActivityContans.getAudioPath(this.getContext()) + _audioPath;
        File file = new File(_audioFileName);
        return file.exists();
    }

    /**
     * Resolves both paths canonically and requires the target to lie under the folder. For
     * example, folder /data/audio with name ../x.amr resolves to /data/x.amr, which fails the
     * /data/audio/ prefix test. Null input, an IOException, or a target equal to the folder itself
     * all return false.
     */
    private boolean isInsideFolder(String folder, String fileName) {
        if (folder == null || fileName == null)
            return false;
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder + fileName).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    @Override
    public View createView(ChatMsgViewAdapter adapter) {
        View v;
        if (getIsComeMsg()) {
            // Each call inflates a new layout, so the width set in getChatView always starts from
            // the layout's own base width.
            leftView = adapter.getInflater().inflate(R.layout.chatting_item_msg_audio_left, null);
            v = leftView;
        }
        else {
            rightView = adapter.getInflater().inflate(R.layout.chatting_item_msg_audio_right, null);
            v = rightView;
        }
        return v;
    }

    public class AudioCallBack extends UTUCallback {

        private boolean isPlay;

        public AudioCallBack(boolean isPlay) {
            this.isPlay = isPlay;
        }

        @Override
        public void onComplete(byte[] byteArray) {
            // The reply bytes are parsed as an ImageContact, and its Image array holds the audio
            // data.
            ImageContact imageContact = ContractBase.getInstance(ImageContact.class, byteArray);
            String audioFolder = ChatActivityContans.getAudioPath(getContext());
            // Writes the file only when the data is non-empty and the file name stays inside the
            // audio folder; otherwise nothing is saved or played.
            if (imageContact != null && imageContact.Image != null && imageContact.Image.length > 0 && isInsideFolder(audioFolder, _audioPath)) {
                Utils.getFile(imageContact.Image, audioFolder, _audioPath);
                if (isPlay)
                    playMusic();
            }
            // Cleared whether or not the file was written, so a later call can request it again.
            isDownLoad = false;
        }

        @Override
        public void onError(CallbackErrorTypeEnum errType, String msg) {
            isDownLoad = false;
            super.onError(errType, msg);
        }

        @Override
        public void onTimeout() {
            isDownLoad = false;
            super.onTimeout();
        }
    }

    public void getAudio(boolean isPlay) {
        if (!isDownLoad) {
            isDownLoad = true;
            UTUTuple3<String, Integer, Boolean> utuTuple = new UTUTuple3<String, Integer, Boolean>();
            utuTuple.Item1 = _audioPath;
            utuTuple.Item2 = adapter.getFormType();
            // The request carries the audio file name, the adapter's form type and a false flag,
            // and uses the same query code as the share message's image request.
            utuTuple.Item3 = false;
            AudioCallBack callBack = new AudioCallBack(isPlay);
            app.getClient().asyncQuery(112, utuTuple, callBack);
        }
    }

    public void setPlayMusicListener(PlayMusicListener listener) {
        playMusicListener = listener;
    }

    public void setPalyModelChangeListener(PlayModelChangeListener listener) {
        playModelChangeListener = listener;
    }

}
