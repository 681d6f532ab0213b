/*
 * Shows a fixed list of app store entries, building every row view once in the constructor, one
 * per AppItemEntity. Those same views are handed out instead of being recycled. Each time a row is
 * requested its install button is refreshed, with a label and color that depend on whether the
 * package named by ProductApkInfo currently has a launch intent. A button click records the row's
 * entity in currentItemEntity and sends message 0 to the supplied handler. The handler's owner
 * then reads the entity back through getClickedItemEntity.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.MainAppstoreTabActivity.AppItemEntity;
import com.galnovex.u8.ece.utu.common.Utils;

public class MainAppstoreAdapter extends BaseAdapter {
	AppItemEntity[] appList;
	AppItemEntity currentItemEntity;
	View[] itemViews;
	Context context;
	Handler handler;

	public MainAppstoreAdapter(Context context, AppItemEntity[] appList,
			Handler handler) {
		this.context = context;
		this.handler = handler;
		this.appList = appList;
		// itemViews[i] always belongs to appList[i]; views are built from the entities as they are
		// at construction.
		this.itemViews = new View[this.appList.length];
		for (int i = 0; i < itemViews.length; i++) {
			itemViews[i] = this.createItemView(this.appList[i]);
		}
	}

	@Override
	public int getCount() {
		return this.itemViews.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row View, not the entity, after refreshing its button.
		View v = this.itemViews[position];
		this.setInstallButtonText(v, this.appList[position]);
		return v;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; each position keeps its own prebuilt view. Its button state is
		// recomputed on every draw, so it picks up apps installed or removed since the last draw.
		View v = this.itemViews[position];
		this.setInstallButtonText(v, this.appList[position]);
		return v;
	}

	private View createItemView(final AppItemEntity appItem) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.main_appstore_item, null);
		TextView textView = (TextView) itemView
				.findViewById(R.id.mainAppstoreProductTitle);
		if (textView != null) {
			// The title is inserted as-is into the HTML, after a fixed colored prefix.
			String txt = "<font color=\"#808080\" size=\"30px\">U</font><font color=\"#DA4453\" size=\"30px\">8+</font><font color=\"#000000\" size=\"30px\">"
					+ appItem.Title + "</font>";
			textView.setText(Html.fromHtml(txt));
		}
		textView = (TextView) itemView
				.findViewById(R.id.mainAppstoreProductDesc);
		if (textView != null) {
			textView.setText(appItem.ProductDesc);
		}
		ImageView imageView = (ImageView) itemView
				.findViewById(R.id.mainAppstoreProductImg);
		if (imageView != null) {
			imageView.setImageResource(appItem.ProductImg);
		}
		final Button btn = (Button) itemView.findViewById(R.id.btn_AppList);
		if (btn != null) {
			// Only entries with a package name get a click handler; INVISIBLE hides the button but
			// keeps its space in the layout.
			if (Utils.isNullOrEmpty(appItem.ProductApkInfo) == false) {
				btn.setOnClickListener(new AppStoreClickListener(appItem));
			} else {
				btn.setVisibility(View.INVISIBLE);
			}
		}
		return itemView;
	}

	private void setInstallButtonText(View convertView,
			final AppItemEntity appItem) {
		if (convertView != null) {
			Button btn = (Button) convertView.findViewById(R.id.btn_AppList);
			this.setInstallButtonText(btn, appItem);
		}
	}

	/**
	 * ProductApkInfo is used as the package name for the launch intent lookup.
	 */
	private void setInstallButtonText(Button btn, final AppItemEntity appItem) {
		if (btn != null) {
			PackageManager packageManager = context.getPackageManager();
			// getLaunchIntentForPackage返回 一个启动您安装的应用程序的intent,若没安装返回null
			Intent intent = packageManager
					.getLaunchIntentForPackage(appItem.ProductApkInfo);

			int padding = context.getResources().getDimensionPixelSize(
					R.dimen.app_productimg_margin);
			// Only top and bottom padding are set from the dimension; the left and right padding
			// are kept.
			btn.setPadding(btn.getPaddingLeft(), padding, btn.getPaddingRight(),
					padding);

			// A null launch intent means no launchable activity was found for that package, so the
			// button offers install; otherwise it offers launch.
			if (intent == null) {
				btn.setText(R.string.appstoreInstall);
				btn.setBackgroundResource(R.drawable.commonkit_button_green);
			} else {
				btn.setText(R.string.appstoreLaunch);
				btn.setBackgroundResource(R.drawable.commonkit_button_blue);
			}
		}
	}

	/**
	 * The entity of the last clicked button, or null before any click.
	 */
	public AppItemEntity getClickedItemEntity() {
		return this.currentItemEntity;
	}

	class AppStoreClickListener implements View.OnClickListener {
		AppItemEntity appItemEntity;

		public AppStoreClickListener(final AppItemEntity item) {
			appItemEntity = item;
		}

		@SuppressLint("ShowToast")
		@Override
		public void onClick(View v) {
			// Stored before the message is sent, so the handler can read it through
			// getClickedItemEntity.
			currentItemEntity = appItemEntity;
			handler.sendEmptyMessage(0);
		}
	}
}
