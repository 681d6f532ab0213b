/*
 * Search page used while picking people. Each keystroke queries ChatData and refreshes the result
 * list behind SearchResultListAdapter, and tapping a result toggles that person's selection.
 * selectedUserIds holds the locked ids from enabledUserIds plus the ids already picked, and the
 * adapter gets these same list objects. Every toggle is sent at once to the calling selection page
 * as a local broadcast. The bottom button closes the page and returns the whole id list only when
 * something beyond the locked ids is chosen.
 */
package com.galnovex.u8.ece.utu.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.BaseActivity;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择人员时的搜索
 */
public class PersonSelectSearchActivity extends BaseActivity implements View.OnClickListener {
	private EditText edtSearch;
	private ImageView imgvClear;
	private Button btnCancel;
	private ListView lvResult;
	private LinearLayout llResultNone;
	private List<ContractBase> resultList = new ArrayList<ContractBase>();
	private SearchResultListAdapter adapter;
	private ChatData chatData;
	/** 已选中的人(含不可取消的人) */
	private ArrayList<String> selectedUserIds = new ArrayList<String>();
	/**
	 * Ids shown as chosen that cannot be toggled, because selectUser ignores taps on them. Never
	 * null after onCreate.
	 */
	private ArrayList<String> enabledUserIds;
	/**
	 * Set by the first toggle; onClick requires it before returning RESULT_OK.
	 */
	private boolean isChanged = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		chatData = new ChatData(this);
		Intent data = getIntent();
		HashMap<String, PersonInfo> selectedList = (HashMap<String, PersonInfo>) data.getSerializableExtra("selectedList");
		enabledUserIds = data.getStringArrayListExtra("enabledUserIds");
		if (enabledUserIds == null) {
			enabledUserIds = new ArrayList<String>();
		}
		// Locked ids go in first, and incoming keys are added only when absent, so the list has no
		// duplicates. For example, enabled [u1, u2] and keys {u2, u3} give [u1, u2, u3].
		selectedUserIds.addAll(enabledUserIds);
		if (selectedList != null) {
			for (String userId : selectedList.keySet()) {
				if (!selectedUserIds.contains(userId))
					selectedUserIds.add(userId);
			}
		}

		edtSearch = (EditText) findViewById(R.id.edt_search);
		imgvClear = (ImageView) findViewById(R.id.imgv_search_clear);
		imgvClear.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btn_search_cancel);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setText(R.string.cancel);
		btnCancel.setOnClickListener(this);
		llResultNone = (LinearLayout) findViewById(R.id.ll_search_result_none);
		lvResult = (ListView) findViewById(R.id.lv_search_result);
		// resultList and selectedUserIds are passed by reference, so later changes to them appear
		// after notifyDataSetChanged without handing the adapter new lists.
		adapter = new SearchResultListAdapter(this, resultList, true, selectedUserIds, enabledUserIds);
		lvResult.setAdapter(adapter);
		lvResult.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes resultList directly, which matches the adapter only while
				// both use the same list. Entries are expected to be PersonInfo.
				selectUser((PersonInfo) resultList.get(position));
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
		llResultNone.setVisibility(View.GONE);
	}

	/**
	 * Clearing first means an empty key leaves an empty list. A non-empty key with no match shows
	 * the "none" view instead.
	 */
	private void search(String key) {
		resultList.clear();
		if (Utils.isNullOrEmpty(key)) {
			imgvClear.setVisibility(View.GONE);
			llResultNone.setVisibility(View.GONE);
		} else {
			imgvClear.setVisibility(View.VISIBLE);
			resultList.addAll(chatData.queryPersonInfo(key));
			llResultNone.setVisibility(resultList.size() == 0 ? View.VISIBLE : View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	/** 选中/取消一个人, 并通知选择页面 */
	private void selectUser(PersonInfo person) {
		if (person == null || enabledUserIds.contains(person.UserId))
			return;
		Intent intent;
		// Removal broadcasts only the id, while addition broadcasts the whole PersonInfo so the
		// receiver can show the new person.
		if (selectedUserIds.contains(person.UserId)) {
			selectedUserIds.remove(person.UserId);
			adapter.removeUser(person.UserId);
			intent = new Intent("remove_user");
			intent.putExtra("userinfo", person.UserId);
		} else {
			selectedUserIds.add(person.UserId);
			adapter.addUser(person.UserId);
			intent = new Intent("add_user");
			intent.putExtra("userinfo", person);
		}
		LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
		adapter.notifyDataSetChanged();
		isChanged = true;
		// The button reads OK only while more ids are chosen than are locked. With 2 locked and 3
		// chosen it shows OK; removing one chosen id switches it back to Cancel.
		btnCancel.setText(selectedUserIds.size() > enabledUserIds.size() ? R.string.ok : R.string.cancel);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgv_search_clear:
			edtSearch.setText("");
			break;
		case R.id.btn_search_cancel:
			// If later toggles bring the count back down to the locked count, the page returns
			// RESULT_CANCELED even though the broadcasts were already sent.
			if (isChanged && selectedUserIds.size() > enabledUserIds.size()) {
				Intent data = new Intent();
				data.putStringArrayListExtra("selectedUserIds", selectedUserIds);
				setResult(RESULT_OK, data);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
			break;
		}
	}
}
