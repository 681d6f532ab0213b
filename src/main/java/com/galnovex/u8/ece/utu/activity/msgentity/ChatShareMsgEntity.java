/*
 * Renders a shared-message bubble whose text is HTML with embedded images. createView hands back a
 * cached left or right layout, and getChatView binds its views and records the context, adapter
 * and application that the image loader needs. SetPersonalInfo keeps the holder and posts
 * SET_TEXT. The handler strips the "UTUShare:" marker and parses the HTML through imgGetter, which
 * loads each image from the local image folder or else requests it from the client. When that
 * request completes, SET_TEXT is posted again so the text is parsed anew. getChatView must run
 * before SetPersonalInfo, since the handler and image loader use the fields it sets.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.ChatActivityContans;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.activity.adapter.ChatMsgViewAdapter;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple3;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**ChatShareMsgEntity 分享消息
 * 
 */
public class ChatShareMsgEntity extends ChatEntity {

    /**
     * 分享消息内容
     */
    private String _message;

    /**构造函数
     * @param id 消息id
     * @param message 分享消息
     * @param isComeMsg 是否为接收的消息true:是接收的消息 false:发送的消息
     * @param customInfo 头像等信息实体
     */
    public ChatShareMsgEntity(long id, String name, String userID, Date date, boolean isComeMsg, PersonCustomInfo customInfo, String message) {
        super(id, name, userID, date, isComeMsg, customInfo);
        _message = message;
    }

    /**
     * 获取分享消息
     * @return 分享消息内容
     */
    public String getMessage() {
        return _message;
    }

    /**
     * 分享消息
     * @param message
     */
    public void setMessage(String message) {
        this._message = message;
    }

    /**
     * 设置个性化信息
     * @param chatView 聊天界面类
     */
    @Override
    public void SetPersonalInfo(ChatView chatView) {
        // Only a ChatMsgView carries tvContent; any other holder is ignored and nothing is
        // rendered.
        if (chatView instanceof ChatMsgView) {
            viewHolder = (ChatMsgView) chatView;
            viewHolder.tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
            // The text is not set here but through the handler, so the first render and each
            // re-render after an image request take the same path on the handler's thread.
            mUIHandler.sendEmptyMessage(SET_TEXT);
        }
    }

    /**
     * Decides whether imgGetter loads an image from disk or requests it from the client.
     */
    private boolean isFileExist(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Html.fromHtml calls this for each img tag; it returns a drawable only when the file is
     * already local, and null while a request is in progress.
     */
    Html.ImageGetter imgGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable d = null;
            try {
                // A source that does not parse as a URL falls to the catch and yields no image.
                URL u = new URL(source);
                String fileName = u.getFile();
                String[] temp = fileName.split("/");
                int len = temp.length;
                // The last path segment becomes the local file name: a URL path of
                // /img/share/pic.png splits into "", "img", "share", "pic.png" and gives pic.png.
                String photoName = temp[len - 1];
                String _imagePath = ChatActivityContans.getImagePath(_context) + "/" + photoName;

                if (isFileExist(_imagePath)) {
                    d = Drawable.createFromPath(_imagePath);
                    if (d != null) {
                        // Sizes the drawable to its intrinsic width and height; an image span
                        // draws within these bounds.
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    }
                }
                else {
                    // 本地没有图片时下载，完成后重新设置内容
                    UTUTuple3<String, Integer, Boolean> utuTuple = new UTUTuple3<String, Integer, Boolean>();
                    // The request carries the file name, the adapter's form type and a true flag;
                    // the reply bytes are not read here, only the completion signal.
                    utuTuple.Item1 = photoName;
                    utuTuple.Item2 = adapter.getFormType();
                    utuTuple.Item3 = true;
                    app.getClient().asyncQuery(112, utuTuple, new UTUCallback() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            // Re-rendering calls imgGetter for every image again, which checks the
                            // local folder once more.
                            mUIHandler.sendEmptyMessage(SET_TEXT);
                        }

                    });
                }

            }
            catch (MalformedURLException e) {
                d = null;
            }
            return d;
        }
    };

    @Override
    public ChatView getChatView(View v, ChatMsgViewAdapter adapter) {
        // imgGetter and the link span read these fields later, so they are set before any
        // rendering.
        _context = adapter.getContext();
        this.adapter = adapter;
        setContext(_context);
        app = (UTUApplication) _context.getApplicationContext();
        ChatMsgView viewHolder = new ChatMsgView(adapter.getContext());
        viewHolder.tvSendTime = (TextView) v.findViewById(R.id.tv_time);
        viewHolder.tvContent = (TextView) v.findViewById(R.id.tv_content);
        // Records the screen coordinates where a touch starts on the owning ChatFormActivity.
        // Returning false leaves the event to the text view's own scrolling and click handling.
        viewHolder.tvContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int ex = (int) event.getRawX();
                        int ey = (int) event.getRawY();
                        if (getContext() instanceof ChatFormActivity) {
                            ((ChatFormActivity) getContext()).setPositionX(ex);
                            ((ChatFormActivity) getContext()).setPositionY(ey);
                        }
                        break;
                }
                return false;
            }
        });
        viewHolder.tvUserName = (TextView) v.findViewById(R.id.tv_username);
        if (adapter.getIsShowUserName() == false) {
            viewHolder.tvUserName.setVisibility(View.GONE);
        }
        viewHolder.ivUserHead = (ImageView) v.findViewById(R.id.iv_userhead);
        return viewHolder;
    }

    /**
     * Must be set by SetPersonalInfo before a SET_TEXT message is handled.
     */
    private ChatMsgView viewHolder = null;

    private final int SET_TEXT = 0;
    /**
     * Built with the no-argument Handler constructor, so its messages run on the looper of the
     * thread that constructed the entity.
     */
    private Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 在主线程中刷新消息内容
            switch (msg.what) {
                case SET_TEXT:
                    // Each render strips the "UTUShare:" marker from a copy of the text, leaving
                    // _message unchanged, and parses the rest as HTML with no tag handler.
                    viewHolder.tvContent.setText(Html.fromHtml(_message.replace("UTUShare:", ""), imgGetter, null));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Click target for links in shared text. tel: and mailto: open the chat form's menu for the
     * link. Text starting with http or ftp, in any letter case, opens in an external viewer
     * through ACTION_VIEW.
     */
    class UTUURLSpan extends ClickableSpan {
        private String mUrl;
        private String mUrlValue;
        private Context ctx;
        private View view;

        UTUURLSpan(String url, Context context, View view) {
            this.mUrl = url;
            this.ctx = context;
            this.view = view;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onClick(View widget) {
            if (!Utils.isNullOrEmpty(mUrl)) {
                if (mUrl.startsWith("tel:") || mUrl.startsWith("mailto:")) {
                    // 弹出菜单
                    if (ctx != null && ctx instanceof ChatFormActivity)
                        ((ChatFormActivity) ctx).getChatViewHandler().ShowMenu(mUrl, view);
                }
                else if (mUrl.toLowerCase().startsWith("http") || mUrl.toLowerCase().startsWith("https") || mUrl.toLowerCase().startsWith("ftp")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(mUrl);
                    intent.setData(content_url);
                    // Starts the activity from the entity's context captured in getChatView, not
                    // from the span's own ctx.
                    _context.startActivity(intent);
                }
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see com.galnovex.u8.ece.utu.activity.msgentity.ChatEntity#createView(com.galnovex.u8.ece.utu.activity .adapter.ChatMsgViewAdapter)
     */
    @Override
    public View createView(ChatMsgViewAdapter adapter) {
        View v;
        // 按是否发送收到布局的样式
        if (getIsComeMsg()) {
            // Each layout is inflated once per entity and reused on later calls; received messages
            // use the left layout and sent ones the right.
            if (leftView == null) {
                leftView = adapter.getInflater().inflate(R.layout.chatting_item_msg_text_left, null);
            }
            v = leftView;
        }
        else {
            if (rightView == null) {
                rightView = adapter.getInflater().inflate(R.layout.chatting_item_msg_text_right, null);
            }
            v = rightView;
        }
        return v;
    }

    private Context _context;
    private ChatMsgViewAdapter adapter;
    private UTUApplication app;

    private View leftView;
    private View rightView;
}
