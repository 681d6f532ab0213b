/*
 * Shows a document's summary for a chat. It loads the voucher record for the chat ID from the
 * intent and parses its SummaryInfo XML into one name/value row per Field element. A detail button
 * opens ChatDocDetialInfoActivity with the same chat ID. Both the back button and the title close
 * the screen. Incoming messages are ignored.
 */
package com.galnovex.u8.ece.utu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatDocInfoActivity extends BaseActivity implements OnClickListener{

	private LayoutInflater mInflater;
	private LinearLayout layDocitem;
	private ImageButton ibBack;
	private Button btnDetial;
	private TextView tvTitle;
	private String chatID;
	private Context context;

	
	@Override
	public void getMessage(TranObject msg) {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_doc_info); 
		// Stored before initData, because setSummeray inflates each row with it.
		mInflater = LayoutInflater.from(this);
		this.context =this;
		initView();	
		initData();
	}
	
	private void initView(){    
		layDocitem = (LinearLayout) findViewById(R.id.lay_docitem);		
		btnDetial = (Button) findViewById(R.id.btn_detial);
		btnDetial.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// chatID is read when the button is clicked, so it holds the value set later in
				// initData.
				Intent intent = new Intent(context, ChatDocDetialInfoActivity.class);
				intent.putExtra(ChatActivityContans.ChatDocDetialInfoParamter, chatID);
				startActivity(intent);
			}
		});
		
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
		
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setOnClickListener(this);
		
	}
	
	private void initData(){
		try {
			// The chat ID also decides which voucher record is loaded for the summary below.
			chatID = (String) getIntent().getSerializableExtra(ChatActivityContans.ChatDocInfoParamter);
			ChatData chatData = new ChatData(this); 
			VoucherInfoContract docinfo = chatData.getDocChatInfo(this.chatID); 
			setSummeray(docinfo.SummaryInfo);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 		
	}
	
	public void setSummeray(String xmlText) throws XmlPullParserException, IOException{
		// A null or empty summary adds no rows and leaves the list empty.
		if(!Utils.isNullOrEmpty(xmlText)){
			XmlPullParser xmlpullParser = Xml.newPullParser();
			xmlpullParser.setInput(new StringReader(xmlText));
			int eventType = xmlpullParser.getEventType();
			// Scans every parse event, but only START_TAG events for "Field" produce a row.
			// Nesting does not matter, and all other tags and text are skipped.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xmlpullParser.getName();
					if ("Field".equals(tagName)) {	
						View view = mInflater.inflate(R.layout.chat_docinfoitme, null);
						TextView tvName = (TextView) view.findViewById(R.id.tv_Name);
						TextView tvValue = (TextView) view.findViewById(R.id.tv_Value);
						// Attribute order does not matter. For example, <Field Value="100"
						// DisplayName="Amount"/> still shows "Amount: " and "100". A missing
						// attribute leaves that TextView as the layout defines it.
						int attributionCount = xmlpullParser.getAttributeCount();
						for(int i = 0 ; i < attributionCount; i++){
							String attributeName = xmlpullParser.getAttributeName(i);
							if("DisplayName".equals(attributeName)){
								tvName.setText(xmlpullParser.getAttributeValue(i)+": ");
							}
							if("Value".equals(attributeName)){
								tvValue.setText(xmlpullParser.getAttributeValue(i));
							}
						}
						
						// Every row gets the fixed height set_item_height and is added in document
						// order. If the XML is malformed, rows added before the error stay and
						// initData prints the exception.
						layDocitem.addView(view, new LayoutParams(
								LayoutParams.FILL_PARENT,
								getResources().getDimensionPixelSize(
										R.dimen.set_item_height)));
					}
					break;
				}
				eventType = xmlpullParser.next();
			} 
		}
	}
	@Override
	public void onClick(View v) {		
		switch(v.getId()){
			// The back button falls through to the title case, so both finish the activity.
			case R.id.ib_back:
			case R.id.tv_title:
				this.finish();
				break;
		}	
	}

}
