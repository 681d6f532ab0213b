/*
 * A text chat entry that inflates a left or right text row depending on direction and builds a
 * ChatMsgView holder. Touch-downs on the holder's text view report their position to
 * ChatFormActivity. Binding sets the message text with auto-linking, replaces smiley codes through
 * SmileyParser and swaps each detected URLSpan for a UTUURLSpan. getChatView must run first,
 * because it stores the Context that SmileyParser.init and link opening use.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.activity.adapter.ChatMsgViewAdapter;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.Date;

public class ChatMsgEntity extends ChatEntity {

	private ChatMsgView chatView;
	private View rightView;
	private View leftView;
	private Context _context;

	public ChatMsgEntity(long id, String name, String userID, Date date,
			boolean isComeMsg, PersonCustomInfo customInfo, String message) {
		super(id, name, userID, date, isComeMsg, customInfo);
		_message = message;
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(String message) {
		this._message = message;
	}

	private String _message;

	@Override
	public void SetPersonalInfo(ChatView view) {
		if (view instanceof ChatMsgView) {
			ChatMsgView viewHolder = (ChatMsgView) view;
			viewHolder.tvContent.setText(_message);
			viewHolder.tvContent.setAutoLinkMask(Linkify.ALL);
			viewHolder.tvContent.setMovementMethod(LinkMovementMethod
					.getInstance());
			// Link spans are read from the text view's current text. Their start and end offsets
			// are then applied unchanged to the smiley-replaced copy.
			CharSequence text = viewHolder.tvContent.getText();
			SmileyParser.init(_context);
			SmileyParser smileyParser = SmileyParser.getInstance();

			smileyParser.setImageSize(0, 0);
			CharSequence replace = smileyParser.strToSmiley(text);

			// The custom link spans are added only when the parser returns a Spannable. Otherwise
			// the auto-linked text stays as set.
			if (replace instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable) viewHolder.tvContent.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(
						replace);
				for (URLSpan url : urls) {

					// Each URL span is rebuilt as a UTUURLSpan over the same range.
					// SPAN_EXCLUSIVE_INCLUSIVE means text inserted at its end would join the span.
					UTUURLSpan myURLSpan = new UTUURLSpan(url.getURL(),
							viewHolder.getContext(), viewHolder.tvContent);
					style.setSpan(myURLSpan, sp.getSpanStart(url),
							sp.getSpanEnd(url),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				}
				viewHolder.tvContent.setText(style);
			}
		}
	}

	@Override
	public ChatView getChatView(View view, ChatMsgViewAdapter adapter) {
		_context = adapter.getContext();
		this.setContext(_context);

		chatView = new ChatMsgView(adapter.getContext());
		chatView.tvSendTime = (TextView) view.findViewById(R.id.tv_time);
		chatView.tvContent = (TextView) view.findViewById(R.id.tv_content);
		// Records the raw touch-down position on the ChatFormActivity and returns false so link
		// clicks still reach the text view.
		chatView.tvContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					int x = (int) event.getRawX();
					int y = (int) event.getRawY();

					if (getContext() instanceof ChatFormActivity) {
						((ChatFormActivity) getContext()).setPositionX(x);
						((ChatFormActivity) getContext()).setPositionY(y);
					}
					break;
				}

				return false;
			}
		});

		chatView.tvUserName = (TextView) view.findViewById(R.id.tv_username);
		if (!adapter.getIsShowUserName()) {
			chatView.tvUserName.setVisibility(View.GONE);
		}

		chatView.ivUserHead = (ImageView) view.findViewById(R.id.iv_userhead);

		return chatView;
	}

	@Override
	public View createView(ChatMsgViewAdapter adapter) {
		// Incoming text uses the left layout and outgoing text the right, and each call inflates a
		// new view.
		if (this.getIsComeMsg()) {
			leftView = adapter.getInflater().inflate(
					R.layout.chatting_item_msg_text_left, null);
			return leftView;
		} else {
			rightView = adapter.getInflater().inflate(
					R.layout.chatting_item_msg_text_right, null);
			return rightView;
		}

	}

	class UTUURLSpan extends ClickableSpan {
		private String mUrl, mUrlValue;
		private Context ctx;
		private View view;

		UTUURLSpan(String url, Context ctx, View view) {
			mUrl = url;
			this.ctx = ctx;
			this.view = view;
		}

		@Override
		@SuppressLint("ResourceAsColor")
		public void onClick(View widget) {

			// A null or empty link does nothing. Case-sensitive tel: and mailto: links go with the
			// text view to the form's ShowMenu. Other links open only when they start, ignoring
			// case, with http or ftp, and https already matches http. Anything else is ignored.
			if (Utils.isNullOrEmpty(mUrl))
				return;

			if (mUrl.startsWith("tel:") || mUrl.startsWith("mailto:")) {

				if (ctx != null && ctx instanceof ChatFormActivity) {
					((ChatFormActivity) ctx).getChatViewHandler().ShowMenu(
							mUrl, view);
				}

			}

			else if (mUrl.toLowerCase().startsWith("http")
					|| mUrl.toLowerCase().startsWith("https")
					|| mUrl.toLowerCase().startsWith("ftp")) {

				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(mUrl);
				intent.setData(content_url);
				// The browser intent starts from the outer entity's context, not from ctx.
				_context.startActivity(intent);
			}

		}
	}
}
