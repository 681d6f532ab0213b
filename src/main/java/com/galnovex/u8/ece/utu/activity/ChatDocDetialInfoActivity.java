/*
 * Shows a document discussion group's document as HTML. The group ID comes from the Intent. Stored
 * content is shown at once, and only when it is missing or empty is the document requested from
 * the server, saved locally and then shown.
 */
package com.galnovex.u8.ece.utu.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;

import java.io.UnsupportedEncodingException;

/**
 * 单据讨论组的单据详细内容
 */
public class ChatDocDetialInfoActivity extends BaseActivity implements OnClickListener {

	private ImageButton ibBack;
	private TextView tvTitle;
	private WebView wvDocInfo;
	private String chatID;
	private ChatData chatData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_doc_detial);
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setOnClickListener(this);
		wvDocInfo = (WebView) findViewById(R.id.wv_docInfo);

		chatID = getIntent().getStringExtra(ChatActivityContans.ChatDocDetialInfoParamter);
		chatData = new ChatData(this);
		byte[] content = chatData.getDocContent(chatID);
		if (content != null && content.length > 0) {
			showContent(content);
		} else {
			getContentFromServer();
		}
	}

	private void showContent(byte[] content) {
		try {
			// The stored bytes are decoded as UTF-8 and rendered as HTML with no base URL.
			wvDocInfo.loadDataWithBaseURL(null, new String(content, "UTF-8"), "text/html", "UTF-8", null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void getContentFromServer() {
		GroupIDContract group = new GroupIDContract();
		group.UID = chatID;
		((UTUApplication) getApplication()).getClient().getGroupManager().getDisChatInfo(group, new UTUCallback() {

			@Override
			public void onComplete(byte[] info) {
				final VoucherInfoContract docInfo = ContractBase.getInstance(VoucherInfoContract.class, info);
				// A reply missing the group ID or content is dropped, leaving the page blank with
				// no error shown.
				if (docInfo == null || docInfo.GouopID == null || docInfo.ContentByte == null)
					return;
				// Saved before display so the next opening reads the document locally instead of
				// asking the server.
				chatData.updateDocChatInfo(docInfo);
				// The WebView is updated through runOnUiThread, whatever thread delivers the
				// callback.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showContent(docInfo.ContentByte);
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
		// The title also acts as a back control.
		case R.id.tv_title:
			finish();
			break;
		}
	}
}
