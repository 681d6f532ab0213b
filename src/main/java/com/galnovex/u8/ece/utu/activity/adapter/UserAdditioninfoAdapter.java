/*
 * Builds one row per extra profile entry, such as a plain field, an email address or a phone
 * number. getView inflates a fresh row every time and sets its label, value and action icons
 * according to the entry's type. Phone rows dial when tapped. OnAdditionInfoClickListener keeps
 * the entry and a context so that the mail or message icon can start a mailto or smsto intent.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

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
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.AdditionalInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.AdditionalInfoTypeEnum;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class UserAdditioninfoAdapter extends BaseAdapter {
	
	List<AdditionalInfo> additionalInfos = new ArrayList<AdditionalInfo>();
	
	public LayoutInflater mInflater;
	public Context context;
	public UserAdditioninfoAdapter(Context context,List<AdditionalInfo> list) {
		this.additionalInfos = list;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return this.additionalInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return this.additionalInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AdditionalInfo info = this.additionalInfos.get(position);
		// Writes "" back into the shared entry, so the length checks below and the listener never
		// see a null value.
		if (Utils.isNullOrEmpty(info.Value)) {
			info.Value = "";
		}
		
		// convertView is ignored, so each call inflates and looks up a new row.
		View contentView =  mInflater.inflate(R.layout.userinfo_additioninfo, null);
		TextView textView = (TextView)contentView.findViewById(R.id.tv_additioninfo_text_lb);
		TextView tv_additioninfo_value = (TextView)contentView.findViewById(R.id.tv_additioninfo_value);
		ImageView imgv_additioninfo_tel = (ImageView)contentView.findViewById(R.id.imgv_additioninfo_tel);
		ImageView imgv_additioninfo_msg = (ImageView)contentView.findViewById(R.id.imgv_additioninfo_msg);
		View imgv_additioninfo_divider = contentView.findViewById(R.id.imgv_additioninfo_divider);
		LinearLayout ll_additioninfo_tel = (LinearLayout)contentView.findViewById(R.id.ll_additioninfo_tel);
		
		// Removes the full-width colon from the label text.
		textView.setText(info.Text.replace("：", ""));
		tv_additioninfo_value.setText(info.Value);
		
		if (info.Type == AdditionalInfoTypeEnum.Normal) {
			imgv_additioninfo_tel.setVisibility(View.GONE);
			imgv_additioninfo_msg.setVisibility(View.GONE);
			imgv_additioninfo_divider.setVisibility(View.GONE);
		}
		if (info.Type == AdditionalInfoTypeEnum.Email) {
			imgv_additioninfo_tel.setVisibility(View.GONE);
			imgv_additioninfo_divider.setVisibility(View.GONE);
			imgv_additioninfo_msg.setBackgroundResource(R.drawable.profile_icon_mail);
			imgv_additioninfo_msg.setOnClickListener(new OnAdditionInfoClickListener(info, context));
		}
		if (info.Type == AdditionalInfoTypeEnum.PhoneNumber) {
			
			// The message icon stays only when the value has exactly 11 characters. It still gets
			// a listener below, but a hidden icon cannot be tapped.
			if (info.Value.length() != 11) {
				imgv_additioninfo_msg.setVisibility(View.GONE);
				imgv_additioninfo_divider.setVisibility(View.GONE);
			}
			
			// An empty number hides the message icon and disables the tap on the row.
			if (info.Value.length() == 0) {
				imgv_additioninfo_msg.setVisibility(View.GONE);
				imgv_additioninfo_divider.setVisibility(View.GONE);
				ll_additioninfo_tel.setEnabled(false);
			} else {
				ll_additioninfo_tel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the number shown in the value text under the clicked layout, not
						// the stored entry, and dials it directly with ACTION_CALL.
						TextView tv_additioninfo_value = (TextView)v.findViewById(R.id.tv_additioninfo_value);
						String phone = tv_additioninfo_value.getText().toString();
						if (!Utils.isNullOrEmpty(phone)) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
							context.startActivity(intent);
						}
					}
				});
				imgv_additioninfo_msg.setOnClickListener(new OnAdditionInfoClickListener(info, context));
			}
		}
		
		return contentView;
	}
	public class OnAdditionInfoClickListener implements View.OnClickListener {

		AdditionalInfo additionalInfo;
		Context context;
		public OnAdditionInfoClickListener (AdditionalInfo additionalInfo, Context context) {
			super();
			this.additionalInfo = additionalInfo ;
			this.context = context;
		}
		@Override
		public void onClick(View v) {
			// Does nothing when the value is empty. Otherwise the entry's type chooses between a
			// mailto and an smsto URI, both sent with ACTION_SENDTO.
			if (!Utils.isNullOrEmpty(this.additionalInfo.Value)) {
				if (this.additionalInfo.Type == AdditionalInfoTypeEnum.Email) {
					Uri uri = Uri.parse("mailto:" + this.additionalInfo.Value);  
					Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);  
					context.startActivity(intent);
				}
				if (this.additionalInfo.Type == AdditionalInfoTypeEnum.PhoneNumber) {
					Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,Uri.parse("smsto:" + this.additionalInfo.Value));  
					context.startActivity(intent);
				}
			}
		}
		
	}

}
