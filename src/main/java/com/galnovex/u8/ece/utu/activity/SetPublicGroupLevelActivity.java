/*
 * Shows three public group display levels (Auto, Single, Multiple) as a radio list, with the
 * current UserConfig.publicGroupLevel marked. Tapping a different level saves it through
 * UserConfigData, reloads the app's UserConfig and returns RESULT_OK. Tapping the current level,
 * the title or back returns RESULT_CANCELED. initData runs on every resume, but the list and
 * adapter are built only once.
 */
package com.galnovex.u8.ece.utu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.RadioListAdapter;
import com.galnovex.u8.ece.utu.base.db.UserConfigData;
import com.galnovex.u8.ece.utu.common.Contracts.MapList;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PublicGroupMultiLevelEnum;

import java.util.HashMap;
import java.util.Map;

public class SetPublicGroupLevelActivity extends BaseActivity {
	private ListView lvLevelList;
	private MapList levelMap;
	private TextView title;
	private RadioListAdapter adapter;
	private UTUApplication myApp;
	/**
	 * Reset on every resume; it lets only the first tap act, since that tap finishes the activity.
	 */
	private boolean isSelected;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.set_public_group_level_activity);
		myApp = (UTUApplication) this.getApplication();
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	private void initView() {
		lvLevelList = (ListView) this.findViewById(R.id.lv_set_public_group_level);
		title = (TextView) this.findViewById(R.id.title).findViewById(
				R.id.tv_activity_title);
		title.setText(R.string.publicGroupShowMonitor);
		lvLevelList.setOnItemClickListener(onItemClickListener);
	}
	private void initData() {
		isSelected = false;
		if (levelMap == null) {
			levelMap = new MapList();
			Map<String, String> map1 = new HashMap<String, String>();
			map1.put("code", String.valueOf(PublicGroupMultiLevelEnum.Auto));
			map1.put("name", getString(R.string.publicGroupLevelAuto));
			levelMap.list.add(map1);
			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("code", String.valueOf(PublicGroupMultiLevelEnum.Single));
			map2.put("name", getString(R.string.publicGroupLevelSingle));
			levelMap.list.add(map2);
			Map<String, String> map3 = new HashMap<String, String>();
			map3.put("code", String.valueOf(PublicGroupMultiLevelEnum.Multiple));
			map3.put("name",
					getString(R.string.publicGroupLevelMultiple));
			levelMap.list.add(map3);
		}
		if (myApp == null) {
			myApp = (UTUApplication) this.getApplication();
		}
		// Loads the config from storage if the app has none, before the adapter reads
		// publicGroupLevel.
		if (myApp.getUserConfig() == null) {
			UserConfigData data = new UserConfigData(myApp);
			myApp.setUserConfig(data.getUserConfig());
		}
		// The adapter keeps the level it was created with; later resumes only call
		// notifyDataSetChanged.
		if (adapter == null) {
			adapter = new RadioListAdapter(this.getApplicationContext(), levelMap,
					String.valueOf(myApp.getUserConfig().publicGroupLevel));
			lvLevelList.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
	}
	public void itemClick(View v) {
		switch (v.getId()) {
		case R.id.tv_activity_title:
			back(RESULT_CANCELED);
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		back(RESULT_CANCELED);
	}
	private void back(int result) {
		setResult(result);
		finish();
	}
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// 未被选中则选中，被选中不作处理
			if (!isSelected) {
				isSelected = true;
				String level = String.valueOf(levelMap.list.get(arg2).get("code"));
				// Both sides are the enum's string form, so choosing the level already in use
				// saves nothing.
				if (String.valueOf(myApp.getUserConfig().publicGroupLevel).equalsIgnoreCase(level)) {
					back(RESULT_CANCELED);
				} else {
					saveLevel(level);
				}
			}
		}
	};

	private void saveLevel(String level) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("publicGroupLevel", level);
		UserConfigData data = new UserConfigData(myApp);
		data.save(map);
		// Reloads the saved config into the app so other screens see the new level before this one
		// closes.
		myApp.setUserConfig(data.getUserConfig());
		back(RESULT_OK);
	}
}
