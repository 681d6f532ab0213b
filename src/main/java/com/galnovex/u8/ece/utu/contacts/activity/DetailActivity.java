/*
 * Shows one customer or supplier record taken from the launching intent and lets the user open the
 * detail of any of its contacts. onCreate builds the views and fills the title, the info list and
 * the contact list from the "content" ActionResult, then reads the user ID. Tapping a contact
 * sends a getComContactDetail request through requestVO. CustomerContactDataCallBack posts the
 * outcome to mUIHandler, which hides the progress bar and then either opens ClientContactActivity
 * or shows an error or timeout toast.
 */
package com.galnovex.u8.ece.utu.contacts.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Utils;
import com.galnovex.u8.ece.utu.contacts.adapter.ClientContactsAdapter;
import com.galnovex.u8.ece.utu.contacts.adapter.ClientDetialInfoAdapter;
import com.galnovex.u8.ece.utu.contacts.publicfunction.ActionResult;
import com.galnovex.u8.ece.utu.contacts.publicfunction.ClientDetialData;
import com.galnovex.u8.ece.utu.contacts.publicfunction.RequestComponent;
import com.galnovex.u8.ece.utu.contacts.publicfunction.StaffDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class DetailActivity extends ContactBaseActivity implements
        OnClickListener {
    /**
     * 定义顶部返回按钮
     */
    private ImageButton ibBack;
    /**
     * 顶部返回按钮前面的名称
     */
    private TextView tvCustomerInfoPlaceholderUnused;
    private TextView tvTitle;
    /**
     * 数据详情
     */
    private TextView tvCustomerInfo;
    /**
     * 客户信息表
     */
    private ListView lvCustomerInfo;
    /**
     * 联系人信息表
     */
    private ListView lvCustomerContactInfo;
    /**
     * 联系人列表
     */
    private List<StaffDetail> contacts = new ArrayList<StaffDetail>();

    private RelativeLayout progressbar;
    private String groupid = "aaaaa";
    String userid;
    /**
     * Read from the intent's "type" extra and -1 when that extra is absent; 2 relabels the info
     * header, and the value also picks the "type" parameter of the contact request.
     */
    public int TYPE;

    /**
     * 处理成功
     */
    private static final int WHAT_DID_DEAL_SUCCESS = 0;
    /**
     * 处理错误
     */
    private static final int WHAT_DID_DEAL_FAIL = 1;
    /**
     * 处理超时
     */
    private static final int WHAT_DID_DEAL_TIMEOUT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_supplier_detial_form);
        initView();
        initData();
        // This runs after initData, which is fine because only the contact request reads userid.
        userid = getApp().getClient().getCurrentUserID();
        // The ID must contain '@' because only the part before the first '@' is kept, so
        // "abc@host" becomes "abc"; without '@', indexOf returns -1 and substring throws.
        userid = userid.substring(0, userid.indexOf('@'));
    }

    /**
     * 初始化控件
     */
    private void initView() {
        ibBack = (ImageButton) findViewById(R.id.ib_back);
        ibBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);
        tvCustomerInfo = (TextView) findViewById(R.id.tv_customerInfo);
        lvCustomerInfo = (ListView) findViewById(R.id.lv_customerinfo);
        // 点击联系人展示联系人信息
        lvCustomerContactInfo = (ListView) findViewById(R.id.lv_customerContactinfo);
        lvCustomerContactInfo.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes contacts, which initData set to the same list the contacts
                // adapter shows, so rows and entries line up.
                StaffDetail contact = contacts.get(position);
                if (!getApp().getClient().getConnected()) {
                    toast(R.string.requestOffline, true, Toast.LENGTH_SHORT);
                } else {
                    // The bar stays visible until one of the three handler paths hides it.
                    progressbar.setVisibility(View.VISIBLE);
                    requestVO(createGetComContactDetailRequestVO(contact.id),
                            new CustomerContactDataCallBack());
                }
            }
        });
        // Assigning this after the listener is registered works because the listener reads
        // progressbar only when a row is tapped.
        progressbar = (RelativeLayout) findViewById(R.id.rl_progressBar);
    }

    /**
     * requestVO 失败
     */
    private void dealReturnFaile() {
        progressbar.setVisibility(View.GONE);
        this.toast(getString(R.string.requestError), true, Toast.LENGTH_SHORT);
    }

    /**
     * requestVO 超时
     */
    private void dealReturnTimeOut() {
        progressbar.setVisibility(View.GONE);
        this.toast(getString(R.string.requestTimeout), true, Toast.LENGTH_SHORT);
    }

    /**
     * 拦截VO返回结果
     */
    @SuppressWarnings("unchecked")
    private void dealReturnValue(Object obj) {
        progressbar.setVisibility(View.GONE);
        // The handler passes onComplete's byte array unchanged, so this cast holds for success
        // messages.
        byte[] info = (byte[]) obj;
        UTUTuple1<String> tuple1 = UTUTuple1
                .getInstance(info, String.class);
        // If the tuple is null or its payload is empty, nothing else happens beyond hiding the
        // bar.
        if (tuple1 != null && !Utils.isNullOrEmpty(tuple1.Item1)) {
            List<ActionResult> actionResults = getClintDetial(tuple1.Item1);
            // Each result whose action type matches, ignoring case, starts its own
            // ClientContactActivity with that result as the "content" extra.
            for (ActionResult action : actionResults) {
                if ("getComContactDetail"
                        .equalsIgnoreCase(action.getActiontype())) {
                    Intent intent = new Intent(this,
                            ClientContactActivity.class);
                    intent.putExtra("content", action);
                    startActivity(intent);
                }
            }
        }

    }

    /**
     * 初始化数据
     */
    private void initData() {

        TYPE = getIntent().getIntExtra("type", -1);
        if (TYPE == 2) {
            tvCustomerInfo.setText(getString(R.string.supplerInfo));
        }
        // getExtras must be non-null and "content" must hold an ActionResult, or this throws.
        Serializable content = this.getIntent().getExtras()
                .getSerializable("content");
        ActionResult actionResult = (ActionResult) content;
        /**
         * 设置标题
         */

        ClientDetialData data = actionResult.getDetialDatas().get(0);
        // The first detail entry is the title and must exist. For entries [name, phone, address],
        // the title shows name's value and the adapter gets [phone, address].
        tvTitle.setText(data.getValue());
        // Removing it first keeps the title out of the info list; it changes the ActionResult
        // object read from the intent.
        actionResult.getDetialDatas().remove(0);
        /**
         * 设置客户信息
         */
        ClientDetialInfoAdapter adapter = new ClientDetialInfoAdapter(this,
                actionResult.getDetialDatas());
        lvCustomerInfo.setAdapter(adapter);
        Utils.setListViewHeightBasedOnChildren(lvCustomerInfo);
        /**
         * 设置联系人信息
         */
        contacts = actionResult.getContacts();
        ClientContactsAdapter contactsAdapter = new ClientContactsAdapter(this,
                contacts);
        lvCustomerContactInfo.setAdapter(contactsAdapter);
        Utils.setListViewHeightBasedOnChildren(lvCustomerContactInfo);
    }

    /**
     * 联系人信息查询
     */
    private List<RequestComponent> createGetComContactDetailRequestVO(
            String detailId) {
        List<RequestComponent> requestComponents = new ArrayList<RequestComponent>();
        // 第一部分
        RequestComponent requestComponent = new RequestComponent();
        requestComponent.setComponentid("WA00020");
        // 第一部分的一组数据
        RequestComponent.Action action = new RequestComponent.Action();
        action.setActiontype("getComContactDetail");
        action.getParamstags().put("groupid", groupid);
        action.getParamstags().put("usrid", userid);
        // Maps the screen kind to the request type: 1 sends "3", 2 (as SupplierListActivity
        // passes) sends "4", and anything else, including the -1 default, sends "5".
        if (TYPE == 1) {
            action.getParamstags().put("type", "3");
        } else if (TYPE == 2) {
            action.getParamstags().put("type", "4");
        } else {
            action.getParamstags().put("type", "5");
        }
        // detailId is the tapped contact's id.
        action.getParamstags().put("psnid", detailId);

        requestComponent.getActions().add(action);
        requestComponents.add(requestComponent);
        return requestComponents;
    }

    /**
     * A no-argument Handler binds to the looper of the thread building the activity, so the
     * dealReturn methods run there and can touch views.
     */
    private Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DID_DEAL_SUCCESS:
                    dealReturnValue(msg.obj);
                    break;
                case WHAT_DID_DEAL_FAIL:
                    dealReturnFaile();
                    break;
                case WHAT_DID_DEAL_TIMEOUT:
                    dealReturnTimeOut();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_back:
            case R.id.tv_title:
                // The back button and the title both close the screen.
                this.finish();
                break;
        }
    }

    public class CustomerContactDataCallBack extends UTUCallback {
        @Override
        public void onComplete(byte[] info) {
            // The raw reply bytes travel as msg.obj and are decoded later in dealReturnValue.
            Message message = new Message();
            message.obj = info;
            message.what = WHAT_DID_DEAL_SUCCESS;
            mUIHandler.sendMessage(message);
        }

        @Override
        public void onError(CallbackErrorTypeEnum errType, String errMsg) {
            // The UI message is queued before the base class handles the error.
            mUIHandler.sendEmptyMessage(WHAT_DID_DEAL_FAIL);
            super.onError(errType, errMsg);
        }

        @Override
        public void onTimeout() {
            mUIHandler.sendEmptyMessage(WHAT_DID_DEAL_TIMEOUT);
            super.onTimeout();
        }

    }
}
