/*
 * Searches either plain or document discussion groups, chosen by the "chatType" extra. That value
 * sets the search hint, the database query filter and the handler info used to open a result. Each
 * text change trims the input and reruns search against DiscussionGroupData, refilling resultList,
 * which the adapter shares. Only the no-result panel and clear icon change visibility. A tapped
 * group opens the chat form with request code 101.
 */
package com.galnovex.u8.ece.utu.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatDiscussHandlerInfo;
import com.galnovex.u8.ece.utu.ChatViewHandler.ChatDocDiscussHandlerInfo;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.BaseActivity;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.base.db.DiscussionGroupData;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论组/文档讨论组搜索
 */
public class DiscussionGroupSearchActivity extends BaseActivity implements View.OnClickListener {
	/** 讨论组类型(2:讨论组, 3:文档讨论组) */
	private int chatType = 2;
	private EditText edtSearch;
	private ImageView imgvClear;
	private Button btnCancel;
	private ListView lvResult;
	private LinearLayout llResultNone;
	private List<ContractBase> resultList = new ArrayList<ContractBase>();
	private SearchResultListAdapter adapter;
	private DiscussionGroupData discussionGroupData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		// Defaults to 2 when the extra is missing; the value is also passed to the query as the
		// kind of group to match.
		chatType = getIntent().getIntExtra("chatType", chatType);
		discussionGroupData = new DiscussionGroupData(getApplicationContext());

		edtSearch = (EditText) findViewById(R.id.edt_search);
		// Only 2 gets the discussion hint; every other value gets the document discussion hint.
		edtSearch.setHint(chatType == 2 ? R.string.searchDiscussion : R.string.searchDocDis);
		imgvClear = (ImageView) findViewById(R.id.imgv_search_clear);
		imgvClear.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btn_search_cancel);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(this);
		llResultNone = (LinearLayout) findViewById(R.id.ll_search_result_none);
		lvResult = (ListView) findViewById(R.id.lv_search_result);
		adapter = new SearchResultListAdapter(this, resultList);
		lvResult.setAdapter(adapter);
		lvResult.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatInfoContract chatInfo = (ChatInfoContract) resultList.get(position);
				Intent intent = new Intent(DiscussionGroupSearchActivity.this, ChatFormActivity.class);
				// Only 3 opens as a document discussion; any other type opens as a plain
				// discussion.
				if (chatType == 3) {
					intent.putExtra("chatview", new ChatDocDiscussHandlerInfo(chatInfo.ChatID, chatInfo.ChatName));
				} else {
					intent.putExtra("chatview", new ChatDiscussHandlerInfo(chatInfo.ChatID, chatInfo.ChatName));
				}
				startActivityForResult(intent, 101);
			}
		});
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString().trim());
			}
		});
		// Starts hidden, since no search has run yet.
		llResultNone.setVisibility(View.GONE);
	}

	private void search(String key) {
		resultList.clear();
		// A null or empty key leaves the results cleared and hides the clear icon and no-result
		// panel, so an empty box shows neither matches nor the empty notice.
		if (Utils.isNullOrEmpty(key)) {
			imgvClear.setVisibility(View.GONE);
			llResultNone.setVisibility(View.GONE);
		} else {
			imgvClear.setVisibility(View.VISIBLE);
			resultList.addAll(discussionGroupData.queryDiscussListByKeyword(chatType, key));
			// The no-result panel shows only after a non-empty key matched nothing; the list stays
			// visible with no rows.
			llResultNone.setVisibility(resultList.size() == 0 ? View.VISIBLE : View.GONE);
		}
		// Notified in both branches because resultList was cleared either way.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// One listener serves both the clear icon and the cancel button, told apart by view id;
		// clearing the text triggers search with an empty key.
		switch (v.getId()) {
		case R.id.imgv_search_clear:
			edtSearch.setText("");
			break;
		case R.id.btn_search_cancel:
			finish();
			break;
		}
	}
}
