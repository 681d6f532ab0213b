/*
 * Searches people and discussion groups as the user types and shows both in one list. Every text
 * change trims the input and calls search. search rebuilds resultList from the chat database and
 * toggles the list, the no-result panel and the clear icon. A tapped person opens the user info
 * screen; a tapped chat opens the chat form with a handler chosen by its chat type. The ChatData
 * opened in onCreate stays open until onDestroy closes it.
 */
package com.galnovex.u8.ece.utu.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatDiscussHandlerInfo;
import com.galnovex.u8.ece.utu.ChatViewHandler.ChatDocDiscussHandlerInfo;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.BaseActivity;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.activity.UserInfoActivity;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索联系人和讨论组
 */
public class ContactsSearchActivity extends BaseActivity {
	private EditText edtSearch;
	private ImageView imgvClear;
	private Button btnCancel;
	private ListView lvResult;
	private LinearLayout llNone;
	private TextView tvNone;
	/**
	 * Shared with the adapter, so search clears and refills it in place and then notifies the
	 * adapter.
	 */
	private List<ContractBase> resultList = new ArrayList<ContractBase>();
	private SearchResultListAdapter adapter;
	private ChatData chatData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		chatData = new ChatData(this);
		edtSearch = (EditText) findViewById(R.id.edt_search);
		imgvClear = (ImageView) findViewById(R.id.imgv_search_clear);
		btnCancel = (Button) findViewById(R.id.btn_search_cancel);
		lvResult = (ListView) findViewById(R.id.lv_search_result);
		llNone = (LinearLayout) findViewById(R.id.ll_search_result_none);
		tvNone = (TextView) findViewById(R.id.tv_search_result_none);
		edtSearch.setHint(R.string.searchPersonDocDis);
		btnCancel.setText(R.string.cancel);
		btnCancel.setVisibility(View.VISIBLE);
		tvNone.setText(R.string.noSearchResult);
		adapter = new SearchResultListAdapter(this, resultList);
		lvResult.setAdapter(adapter);

		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so input of only spaces counts as empty and restores the blank state.
				search(s.toString().trim());
			}
		});
		imgvClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which runs search with an empty key.
				edtSearch.setText("");
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lvResult.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions line up with resultList because the adapter shows that same list.
				ContractBase contract = resultList.get(position);
				if (contract instanceof PersonInfo) {
					Intent intent = new Intent(ContactsSearchActivity.this, UserInfoActivity.class);
					intent.putExtra("userId", ((PersonInfo) contract).UserId);
					startActivity(intent);
				} else if (contract instanceof ChatInfoContract) {
					ChatInfoContract chatInfo = (ChatInfoContract) contract;
					Intent intent = new Intent(ContactsSearchActivity.this, ChatFormActivity.class);
					// Chat type 3 opens as a document discussion; any other type as a plain
					// discussion.
					if (chatInfo.ChatType == 3) {
						intent.putExtra("chatview", new ChatDocDiscussHandlerInfo(chatInfo.ChatID, chatInfo.ChatName));
					} else {
						intent.putExtra("chatview", new ChatDiscussHandlerInfo(chatInfo.ChatID, chatInfo.ChatName));
					}
					startActivity(intent);
				}
			}
		});
		// Runs the empty search once so the clear icon, list and no-result panel start hidden.
		search("");
	}

	private void search(String key) {
		resultList.clear();
		// An empty key hides everything, including the no-result panel, rather than showing an
		// empty result.
		if (key.length() == 0) {
			imgvClear.setVisibility(View.GONE);
			lvResult.setVisibility(View.GONE);
			llNone.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			return;
		}
		imgvClear.setVisibility(View.VISIBLE);
		// Person matches come first, with matching chats appended after them.
		resultList.addAll(chatData.queryPersonInfo(key));
		resultList.addAll(chatData.queryChatInfosByKey(key));
		adapter.notifyDataSetChanged();
		// The list and the no-result panel are shown one at a time, depending on whether anything
		// matched.
		if (resultList.size() > 0) {
			lvResult.setVisibility(View.VISIBLE);
			llNone.setVisibility(View.GONE);
		} else {
			lvResult.setVisibility(View.GONE);
			llNone.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		chatData.close();
		super.onDestroy();
	}
}
