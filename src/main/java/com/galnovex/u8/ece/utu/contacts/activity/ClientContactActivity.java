/*
 * Shows the details of one client or supplier contact passed in by the screen that started it.
 * initData reads an ActionResult from the intent's "content" extra. It puts the entries whose
 * label matches the name, sex, job, customer or supplier string resource into fixed text views. It
 * lists every other entry through ClientDetialInfoAdapter. Tapping the back button or the title
 * closes the screen.
 */
package com.galnovex.u8.ece.utu.contacts.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.contacts.adapter.ClientDetialInfoAdapter;
import com.galnovex.u8.ece.utu.contacts.publicfunction.ActionResult;
import com.galnovex.u8.ece.utu.contacts.publicfunction.ClientDetialData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClientContactActivity extends ContactBaseActivity implements
		View.OnClickListener {
	private ImageButton ibBack;
	private TextView tvTitle;
	private TextView tvName;
	private TextView tvSex;
	private TextView tvSategory;
	private TextView tvJob;
	private ListView lvCustomerContactinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_supplier_contact_form);
		// initView must run first, because initData writes into the view fields that initView
		// assigns.
		initView();
		initData();

	}

	private void initView() {
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setOnClickListener(this);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvSex = (TextView) findViewById(R.id.tv_sex);
		tvSategory = (TextView) findViewById(R.id.tv_category);
		tvJob = (TextView) findViewById(R.id.tv_job);
		lvCustomerContactinfo = (ListView) findViewById(R.id.lv_customerContactinfo);

	}

	private void initData() {
		// The starter is expected to put an ActionResult under "content"; any other serializable
		// type makes the cast below throw ClassCastException.
		Bundle bundle = this.getIntent().getExtras();
		Serializable ob = bundle.getSerializable("content");
		ActionResult rslt = (ActionResult) ob;
		// 姓名、性别、职务、类别单独显示，其余项放入列表
		List<ClientDetialData> temp = new ArrayList<ClientDetialData>();
		// Labels are compared case-insensitively against localized string resources. If several
		// entries share one label, the last one wins.
		for (ClientDetialData data : rslt.getDetialDatas()) {
			if (data.getText().equalsIgnoreCase(getString(R.string.contactName))) {
				// The contact name fills both the title bar and the name field.
				tvTitle.setText(data.getValue());
				tvName.setText(data.getValue());

			} else if (data.getText().equalsIgnoreCase(
					getString(R.string.contactSex))) {
				tvSex.setText(data.getValue());
			} else if (data.getText().equalsIgnoreCase(
					getString(R.string.contactJob))) {
				tvJob.setText(data.getValue());
			} else if (data.getText().equalsIgnoreCase(
					getString(R.string.contactCustomer))
					|| data.getText().equalsIgnoreCase(
							getString(R.string.contactSuppler))) {
				tvSategory.setText(data.getValue());
			} else {
				// Unmatched entries keep their original order in the list.
				temp.add(data);
			}
		}
		ClientDetialInfoAdapter clientDetialInfoAdapter = new ClientDetialInfoAdapter(
				this, temp);
		lvCustomerContactinfo.setAdapter(clientDetialInfoAdapter);

	}

	@Override
	public void onClick(View v) {
		// The back button and the title both close the screen.
		switch (v.getId()) {
		case R.id.ib_back:
		case R.id.tv_title:
			finish();
			break;
		default:
			break;
		}

	}
}
