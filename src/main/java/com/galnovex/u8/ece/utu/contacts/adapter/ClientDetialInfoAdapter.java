/*
 * Renders client or supplier detail fields as label and value rows, using each row's type to
 * choose which action icons stay visible and what a tap does. Text rows show no icons, email rows
 * open a mail composer, and phone rows place a call, with cellphone rows also offering an SMS
 * icon. The nested listener reads the data item at tap time and builds the matching mailto or
 * smsto intent, which it starts through the adapter's context.
 */
package com.galnovex.u8.ece.utu.contacts.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.common.Utils;
import com.galnovex.u8.ece.utu.contacts.publicfunction.ClientDetialData;

import java.util.ArrayList;
import java.util.List;

public class ClientDetialInfoAdapter extends BaseAdapter {

	private List<ClientDetialData> detialDatas = new ArrayList<ClientDetialData>();
	public Context context;
	public LayoutInflater mInflater;

	public ClientDetialInfoAdapter(Context context,
			List<ClientDetialData> detialDatas) {
		this.detialDatas = detialDatas;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return detialDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return detialDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ClientDetialData detialData = detialDatas.get(position);
		// A missing value is replaced with an empty string on the list item itself, so the change
		// persists in the caller's data and the later checks still treat the value as empty.
		if (Utils.isNullOrEmpty(detialData.getValue())) {
			detialData.setValue("");
		}
		View mView = mInflater.inflate(R.layout.client_suppler_additioninfo,
				null);
		TextView text = (TextView) mView
				.findViewById(R.id.tv_additioninfo_text_lb);
		TextView value = (TextView) mView
				.findViewById(R.id.tv_additioninfo_value);
		ImageView tel_imgv = (ImageView) mView
				.findViewById(R.id.imgv_additioninfo_tel);
		ImageView msg_imgv = (ImageView) mView
				.findViewById(R.id.imgv_additioninfo_msg);

		View imgv = mView.findViewById(R.id.imgv_additioninfo_divider);
		LinearLayout layout = (LinearLayout) mView
				.findViewById(R.id.ll_additioninfo_tel);
		text.setText(detialData.getText());
		value.setText(detialData.getValue());

		// The type strings are compared ignoring case and are distinct, so at most one branch
		// below applies. Any other type leaves every icon as the layout defines it, and getType
		// must not return null.
		if (detialData.getType().equalsIgnoreCase("text")) {

			tel_imgv.setVisibility(View.GONE);
			msg_imgv.setVisibility(View.GONE);
			imgv.setVisibility(View.GONE);
		}

		if (detialData.getType().equalsIgnoreCase("email")) {
			tel_imgv.setVisibility(View.GONE);
			imgv.setVisibility(View.GONE);
			msg_imgv.setBackgroundResource(R.drawable.profile_icon_mail);
			msg_imgv.setOnClickListener(new OnAdditionInfoClickListener(
					detialData, context));// 发邮件
			// The row click reads the address back from the value view inside the clicked row and
			// does nothing when that text is empty.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TextView email = (TextView) view
							.findViewById(R.id.tv_additioninfo_value);
					String str = email.getText().toString();
					if (!Utils.isNullOrEmpty(str)) {
						Uri uri = Uri.parse("mailto:" + str);
						Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
								uri);
						context.startActivity(sendIntent);
					}
				}
			});
		}

		if (detialData.getType().equalsIgnoreCase("cellphone")
				|| detialData.getType().equalsIgnoreCase("telphone")) {

			// With no number, the tel icon stays visible but the row is disabled and no call
			// listener is attached.
			if (Utils.isNullOrEmpty(detialData.getValue())) {

				msg_imgv.setVisibility(View.GONE);
				imgv.setVisibility(View.GONE);
				layout.setEnabled(false);
			} else {

				if (detialData.getType().equalsIgnoreCase("telphone")) {
					msg_imgv.setVisibility(View.GONE);
					imgv.setVisibility(View.GONE);
				}

				// ACTION_CALL dials directly, which Android allows only when the app holds the
				// call phone permission.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TextView tel = (TextView) view
								.findViewById(R.id.tv_additioninfo_value);
						String str = tel.getText().toString();
						if (!Utils.isNullOrEmpty(str)) {
							Intent mIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + str));
							context.startActivity(mIntent);
						}
					}
				});

				// For telphone rows this icon is hidden and the listener ignores that type, so
				// only cellphone rows can send an SMS here.
				msg_imgv.setOnClickListener(new OnAdditionInfoClickListener(
						detialData, context));

			}

		}
		return mView;
	}

	public class OnAdditionInfoClickListener implements View.OnClickListener {
		ClientDetialData detialData;
		Context context;

		public OnAdditionInfoClickListener(ClientDetialData additionalInfo,
				Context context) {
			super();
			this.detialData = additionalInfo;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			if (!Utils.isNullOrEmpty(detialData.getValue())) {
				if (detialData.getType().equalsIgnoreCase("email")) {
					Uri uri = Uri.parse("mailto:" + detialData.getValue());
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
					context.startActivity(sendIntent);
				}
				if (detialData.getType().equalsIgnoreCase("cellphone")) {
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("smsto:" + detialData.getValue()));
					context.startActivity(sendIntent);
				}
			}

		}

	}
}
