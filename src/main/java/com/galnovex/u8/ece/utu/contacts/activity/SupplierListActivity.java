/*
 * Lists suppliers a page at a time, searches them, and opens a supplier's detail screen. Each
 * request goes through requestVO with a CustomerDataCallBack, and the callback posts its outcome
 * to mUIHandler. dealReturnValue then reads the reply according to TYPE_ACTION_FLAG, which each
 * request sets just before sending: 1 for the first page, 3 for the next page, 4 for a new search,
 * 5 for a detail lookup. staffInfo holds the full listing and searchResult holds search hits, and
 * isSearch chooses which list paging, taps and appends use. Paging moves startline or
 * searchStartLine forward by count and moves it back if a next-page request fails or times out.
 */
package com.galnovex.u8.ece.utu.contacts.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.CustomControl.PullDownView;
import com.galnovex.u8.ece.utu.CustomControl.PullDownView.OnPullDownListener;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Utils;
import com.galnovex.u8.ece.utu.contacts.adapter.ClientAndSupplerAdapter;
import com.galnovex.u8.ece.utu.contacts.publicfunction.ActionResult;
import com.galnovex.u8.ece.utu.contacts.publicfunction.RequestComponent;
import com.galnovex.u8.ece.utu.contacts.publicfunction.StaffDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 供应商列表Activity
 */
@SuppressLint("HandlerLeak")
public class SupplierListActivity extends ContactBaseActivity implements
        OnClickListener {
    private String titlename;
    private String navid;
    private EditText etSearchText;
    private Button btnSearch;
    private ListView lvItemlist;
    /**
     * This is bound to whichever list is on screen. Flag-3 replies append to a list and then call
     * notifyDataSetChanged on this adapter, so it must be the adapter currently set on lvItemlist.
     */
    private ClientAndSupplerAdapter adapter;
    private ClientAndSupplerAdapter searchAdapter;
    /**
     * 进度条
     */
    private RelativeLayout progressbar;

    private PullDownView puDownView;
    /**
     * 进入下拉加载标志
     */
    private boolean USING_FLAG;
    /**
     * 用这个变量存储详细数据
     */
    private ArrayList<StaffDetail> staffInfo = new ArrayList<StaffDetail>();

    /**
     * 搜索结果
     */
    private ArrayList<StaffDetail> searchResult = new ArrayList<StaffDetail>();

    private String groupid = "aaaaa";
    String userid;
    /**
     * 每次返回数据的条数
     */
    private int count = 25;
    /**
     * 返回消息序列
     */
    private int startline;
    /**
     * 搜索是否点击搜索按钮
     */
    private boolean isSearch = false;

    /**
     * 搜索参数
     */
    private String searchCondition;
    /**
     * 搜索字段
     */
    private String searchString;

    /**
     * 搜索返回序列
     */
    private int searchStartLine = 1;

    /**
     * requestVO操作类型标志
     */
    private int TYPE_ACTION_FLAG;

    /**
     * 返回数据的类型标志
     */
    private int TYPE_DATA_FLAG;

    private int DEPTH;

    /**
     * 清除按钮
     */
    private ImageView ivClear;

    /**
     * 顶部返回按钮
     */
    private ImageButton ibBack;
    /**
     * 顶部返回按钮前面的名称
     */
    private TextView tvTitle;
    /**
     * requestVO回调 操作成功处理
     */
    private static final int WHAT_DID_DEAL_SUCCESS = 0;
    /**
     * requestVO回调 操作失败处理
     */
    private static final int WHAT_DID_DEAL_FAIL = 1;
    /**
     * requestVO回调 操作超时处理
     */
    private static final int WHAT_DID_DEAL_TIMEOUT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_supplier_form);
        initView();
        // userid has to be set before initData, because initData sends the first list request with
        // it.
        userid = getApp().getClient().getCurrentUserID();
        // The ID must contain '@' because only the part before the first '@' is kept; without '@',
        // indexOf returns -1 and substring throws.
        userid = userid.substring(0, userid.indexOf('@'));
        initData();

    }

    /**
     * 初始化控件
     */
    private void initView() {

        ibBack = (ImageButton) findViewById(R.id.ib_back);
        ibBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);
        tvTitle.setText(getString(R.string.suppler));
        progressbar = (RelativeLayout) findViewById(R.id.rl_progressBar);
        progressbar.setVisibility(View.GONE);

        puDownView = (PullDownView) findViewById(R.id.pd_msg_boday);
        puDownView.setOnPullDownListener(new OnPullDownListener() {

            @Override
            public void onRefresh() {
                // Pulling down does not reload anything; it only ends the refresh indicator.
                puDownView.notifyDidRefresh();

            }

            @Override
            public void onMore() {
                // Reaching the list's end asks for the next page of whichever list is active.
                searchLoadmore();
            }
        });
        puDownView.setIsShowFoot(true);
        lvItemlist = puDownView.getListView();
        lvItemlist.setDivider(null);
        lvItemlist.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int postion, long rowId) {
                if (!getApp().getClient().getConnected()) {
                    toast(R.string.requestOffline, true, Toast.LENGTH_SHORT);
                } else {
                    // Picks the id from the list the current adapter shows, so the tapped row maps
                    // to the right supplier.
                    if (!isSearch) {
                        progressbar.setVisibility(View.VISIBLE);
                        // Flag 5 sends the reply to the detail branch of dealReturnValue, which
                        // opens DetailActivity.
                        TYPE_ACTION_FLAG = 5;
                        String id = staffInfo.get(postion).id;
                        requestVO(createGetDetailRequestVO(id),
                                new CustomerDataCallBack());
                    } else {
                        progressbar.setVisibility(View.VISIBLE);
                        TYPE_ACTION_FLAG = 5;
                        String id = searchResult.get(postion).id;
                        requestVO(createGetDetailRequestVO(id),
                                new CustomerDataCallBack());
                    }
                }
            }
        });

        View viewsearch = findViewById(R.id.contacts_search);
        etSearchText = (EditText) viewsearch.findViewById(R.id.edt_search);
        etSearchText.setHint(getString(R.string.searchHint));
        btnSearch = (Button) viewsearch.findViewById(R.id.btn_search_cancel);
        btnSearch.setOnClickListener(this);
        btnSearch.setText(getString(R.string.search));
        ivClear = (ImageView) viewsearch.findViewById(R.id.imgv_search_clear);
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearchText.setText("");
            }
        });
        etSearchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // A non-empty box shows the clear and search buttons.
                if (!Utils.isNullOrEmpty(etSearchText.getText().toString())) {
                    ivClear.setVisibility(View.VISIBLE);
                    btnSearch.setVisibility(View.VISIBLE);
                } else {
                    ivClear.setVisibility(View.GONE);
                    btnSearch.setVisibility(View.GONE);
                    // Emptying the box rebinds the full list and leaves search mode, so later taps
                    // and pages use staffInfo again. searchResult keeps its entries until the next
                    // search replaces them.
                    adapter = new ClientAndSupplerAdapter(
                            SupplierListActivity.this, staffInfo);
                    lvItemlist.setAdapter(adapter);
                    isSearch = false;
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        {
            puDownView.notifyDidLoad();
            // The first page uses flag 1, row 1 and an empty condition, and its reply is appended
            // to staffInfo.
            TYPE_ACTION_FLAG = 1;
            startline = 1;
            navid = "{##}emptystring{##}";
            progressbar.setVisibility(View.VISIBLE);
            if (!getApp().getClient().getConnected()) {
                this.toast(R.string.chat_offline, true, Toast.LENGTH_SHORT);
            } else {
                if (!getApp().getClient().getConnected()) {
                    toast(R.string.requestOffline, true, Toast.LENGTH_SHORT);
                } else {
                    requestVO(createGetCustomerListByConditionRequestVO("1", ""),
                            new CustomerDataCallBack());
                }
            }
            return;
        }
    }

    /**
     * 加载更多
     */
    private void searchLoadmore() {

        if (isSearch) {
            // If the last page came back short, there is nothing more to fetch. For example, with
            // searchStartLine 1 and count 25, fewer than 25 hits means the end; only 25 or more
            // moves on to row 26.
            if (searchResult.size() < searchStartLine + count - 1) {
                progressbar.setVisibility(View.GONE);
                puDownView.notifyDidMore();
            } else {
                // The start row moves forward before sending. resetLoadMore undoes this if the
                // request fails or times out.
                searchStartLine += count;
                TYPE_ACTION_FLAG = 3;

                if (!getApp().getClient().getConnected()) {
                    toast(R.string.requestOffline, true, Toast.LENGTH_SHORT);
                    puDownView.notifyDidMore();
                } else {
                    // The next search page takes its condition from the box's current text.
                    requestVO(createGetCustomerListByConditionRequestVO(
                                    String.valueOf(searchStartLine),
                                    etSearchText.getText().toString()),
                            new CustomerDataCallBack());
                    USING_FLAG = true;
                }
            }
        } else {
            // Same end test for the full list. For example, after the page at row 26, staffInfo
            // needs at least 50 entries before row 51 is requested.
            if (staffInfo.size() < startline + count - 1) {
                progressbar.setVisibility(View.GONE);
                puDownView.notifyDidMore();
            } else {
                startline += count;
                TYPE_ACTION_FLAG = 3;
                requestVO(
                        createGetCustomerListByConditionRequestVO(
                                String.valueOf(startline), ""),
                        new CustomerDataCallBack());
                USING_FLAG = true;
            }
        }

    }

    /**
     * 拦截VO返回结果
     */
    @SuppressWarnings("unchecked")
    private void dealReturnValue(Object obj) {
        progressbar.setVisibility(View.GONE);
        byte[] info = (byte[]) obj;

        UTUTuple1<String> tuple1 = UTUTuple1
                .getInstance(info, String.class);
        if (tuple1 != null && !Utils.isNullOrEmpty(tuple1.Item1)) {
            // Flags 1, 3 and 4 carry list replies, and each is decoded with getClientList.
            if (TYPE_ACTION_FLAG != 5) {
                List<ActionResult> actionResults = getClientList(tuple1.Item1);
                for (ActionResult action : actionResults) {
                    if ("getSupplierListByCondition".equalsIgnoreCase(action
                            .getActiontype())) {
                        // The first page is appended to staffInfo and bound through a new adapter.
                        if (TYPE_ACTION_FLAG == 1) {
                            puDownView.notifyDidRefresh();
                            staffInfo.addAll(action.getStaffDetails());
                            adapter = new ClientAndSupplerAdapter(
                                    SupplierListActivity.this, staffInfo);
                            lvItemlist.setAdapter(adapter);
                        }
                        // A new search replaces searchResult and binds a new adapter to it.
                        if (TYPE_ACTION_FLAG == 4) {
                            puDownView.notifyDidMore();
                            searchResult.clear();
                            searchResult.addAll(action.getStaffDetails());
                            adapter = new ClientAndSupplerAdapter(
                                    SupplierListActivity.this, searchResult);
                            lvItemlist.setAdapter(adapter);
                        }
                        // A next page is appended to the active list. The existing adapter already
                        // points at that list, so a data-set refresh is enough.
                        if (TYPE_ACTION_FLAG == 3) {
                            puDownView.notifyDidMore();
                            if (!isSearch) {
                                staffInfo.addAll(action.getStaffDetails());
                                adapter.notifyDataSetChanged();
                            } else {
                                searchResult.addAll(action.getStaffDetails());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

            }
            // Detail replies are decoded with getClintDetial, and each matching result opens its
            // own DetailActivity.
            if (TYPE_ACTION_FLAG == 5) {
                List<ActionResult> actionResults = getClintDetial(tuple1.Item1);
                for (ActionResult action : actionResults) {
                    if ("getSupplierDetail".equalsIgnoreCase(action
                            .getActiontype())) {
                        Intent intent = new Intent(this, DetailActivity.class);
                        // Type 2 makes DetailActivity show the supplier label and send "type" "4"
                        // for contact lookups.
                        intent.putExtra("type", 2);
                        intent.putExtra("content", action);
                        startActivity(intent);
                    }
                }
            }

        }

    }

    /**
     * requestVO 失败
     */
    private void dealReturnFaile() {
        progressbar.setVisibility(View.GONE);
        resetLoadMore();
        this.toast(getString(R.string.requestError), true, Toast.LENGTH_SHORT);
    }

    /**
     * requestVO 超时
     */
    private void dealReturnTimeOut() {
        progressbar.setVisibility(View.GONE);
        resetLoadMore();
        this.toast(getString(R.string.requestTimeout), true, Toast.LENGTH_SHORT);
    }

    /**
     * Only a next-page request (flag 3) is rolled back. For example, a failed request for row 26
     * returns startline to 1, so the next load-more asks for row 26 again.
     */
    private void resetLoadMore() {
        if (TYPE_ACTION_FLAG == 3) {
            puDownView.notifyDidMore();
            if (isSearch) {
                searchStartLine -= count;
            } else {
                startline -= count;
            }
        }
    }

    /**
     * 查询
     */
    private List<RequestComponent> createGetCustomerListByConditionRequestVO(
            String startline, String condition) {
        List<RequestComponent> requestComponents = new ArrayList<RequestComponent>();
        // 第一部分
        RequestComponent requestComponent = new RequestComponent();
        requestComponent.setComponentid("WA00020");
        // 第一部分的一组数据
        RequestComponent.Action action = new RequestComponent.Action();
        action.setActiontype("getSupplierListByCondition");
        action.getParamstags().put("groupid", groupid);
        action.getParamstags().put("usrid", userid);
        // An empty condition requests the full listing, and the search text requests hits.
        action.getParamstags().put("condition", condition);
        action.getParamstags().put("startline", startline);
        action.getParamstags().put("count", String.valueOf(count));
        requestComponent.getActions().add(action);
        requestComponents.add(requestComponent);
        return requestComponents;
    }

    /**
     * 详细信息查询
     */
    private List<RequestComponent> createGetDetailRequestVO(String detailId) {
        List<RequestComponent> requestComponents = new ArrayList<RequestComponent>();
        // 第一部分
        RequestComponent requestComponent = new RequestComponent();
        requestComponent.setComponentid("WA00020");
        // 第一部分的一组数据
        RequestComponent.Action action = new RequestComponent.Action();
        action.setActiontype("getSupplierDetail");
        action.getParamstags().put("groupid", groupid);
        action.getParamstags().put("usrid", userid);
        action.getParamstags().put("psnid", detailId);

        requestComponent.getActions().add(action);
        requestComponents.add(requestComponent);
        return requestComponents;
    }

    /**
     * A no-argument Handler binds to the looper of the thread building the activity, so reply
     * handling and view updates run there.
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
                this.finish();
                break;
            // The search button starts a new search from row 1 with flag 4, so the reply replaces
            // searchResult instead of appending to it.
            case R.id.btn_search_cancel:
                if (!getApp().getClient().getConnected()) {
                    toast(R.string.requestOffline, true, Toast.LENGTH_SHORT);
                } else {
                    progressbar.setVisibility(View.VISIBLE);
                    isSearch = true;
                    searchStartLine = 1;
                    TYPE_ACTION_FLAG = 4;
                    requestVO(createGetCustomerListByConditionRequestVO("1",
                                    etSearchText.getText().toString()),
                            new CustomerDataCallBack());
                }
                break;
        }
    }

    /**
     * Every request in this screen uses this callback, and its result is turned into a mUIHandler
     * message. The base class's onError and onTimeout still run after the message is queued.
     */
    public class CustomerDataCallBack extends UTUCallback {
        @Override
        public void onComplete(byte[] info) {
            Message message = new Message();
            message.obj = info;
            message.what = WHAT_DID_DEAL_SUCCESS;
            mUIHandler.sendMessage(message);
        }

        @Override
        public void onError(CallbackErrorTypeEnum errType, String errMsg) {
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
