/*
 * Shows the list of recent conversations inside a tab hosted by MainActivity. It also lets the
 * user remove one conversation or create a discussion group. Loading runs as a chain of handler
 * messages: a load request reaches setAdapter and getData, which read conversation rows from
 * ChatData or from the application's shared chat map. setData then turns those rows into typed
 * list entities in a staging list, and refreshView copies them into the adapter's list. The flags
 * isInit and isLoading coordinate this chain, and messages from the client, results of child
 * activities and group-creation callbacks are all routed through mUIHandler.
 */
package com.galnovex.u8.ece.utu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatDiscussHandlerInfo;
import com.galnovex.u8.ece.utu.CustomControl.PullDownView;
import com.galnovex.u8.ece.utu.CustomControl.PullDownView.OnPullDownListener;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.ChatItemAdapter;
import com.galnovex.u8.ece.utu.activity.msgitementity.BroadcastItemEntity;
import com.galnovex.u8.ece.utu.activity.msgitementity.ChatDiscussItemEntity;
import com.galnovex.u8.ece.utu.activity.msgitementity.ChatDocDiscussItemEntity;
import com.galnovex.u8.ece.utu.activity.msgitementity.ChatItemEntity;
import com.galnovex.u8.ece.utu.activity.msgitementity.ChatNormalItemEntity;
import com.galnovex.u8.ece.utu.activity.msgitementity.MaMessageItemEntity;
import com.galnovex.u8.ece.utu.activity.search.ContactsSearchActivity;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.MessageProcessHelper;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.CrateGroupReturnContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@SuppressLint({"ResourceAsColor", "DefaultLocale"})
public class MainMsgTabActivity extends BaseActivity implements
        OnItemClickListener {
    // Message codes for mUIHandler; each one selects a branch in handleMessage, and only the
    // grouping of values matters, not their size.
    private static final int WHAT_DID_LOAD_DATA = 0;
    private static final int WHAT_DID_REFRESH = 1;
    private static final int WHAT_DID_MORE = 2;
    private static final int CREATEGROUP = 5;
    private static final int WHAT_DID_QUERY = 6;
    private static final int LOGINSTATE_CHANGED = 7;
    private static final int REFRESH_VIEW = 8;
    // Request code for the user picker; the chat screen uses the literal 101 instead, checked in
    // onActivityResult.
    private static final int REQUEST_CODE_CREATEDISCUSSION = 4;
    private static final int WHAT_DID_REFRESH_AFTERCHAT = 9;
    private UTUApplication myApp;
    private PullDownView pdListView;
    private ListView listView;
    private ChatItemAdapter adapter;
    // Conversation rows for the current load or search, in the order they will be listed.
    private List<ChatInfoContract> chatInfos;
    private ChatData chatData;
    private TextView networkUnconnected;
    private View view_search;
    private TextView tvMsgInfo;
    private View vNetwork;
    private EditText searchEditText;
    // Last query text; queryChatInfos runs a query only when the box text differs from it, so an
    // unchanged or initially empty query does nothing.
    private String searchText = "";
    // Set by the loadData thread to force the next load to re-read the database, and cleared once
    // that re-read has finished.
    private boolean isInit = false;
    // Set by setAdapter so getData first empties the application's chat map.
    private boolean isLoadData = false;
    // True from the start of getData until refreshView runs, so any load request handled in
    // between is skipped.
    private boolean isLoading = false;
    // Backing list of the adapter; changed only on the handler's thread, followed by
    // notifyDataSetChanged.
    private List<ChatItemEntity> chatItems;
    // Staging list filled by setData and drained by refreshView.
    private List<ChatItemEntity> chatIntesCache;
    // Chat ID of the row last long-pressed, used by the remove button in ShowMenu.
    private String selectChatIDString = "";
    private Dialog popupWindow;
    // Group being created; startDiscuss reads it after the callback may have replaced its GouopID
    // with the server's value.
    private VoucherInfoContract voucherInfoContract;
    private ProgressDialog pdDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("UTU", "创建了MainMsgTabActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_msg);
        myApp = (UTUApplication) getApplication();
        networkUnconnected = (TextView) findViewById(R.id.tv_network_unconnected);
        vNetwork = findViewById(R.id.v_divier_msg);
        view_search = findViewById(R.id.msg_search);
        tvMsgInfo = (TextView) findViewById(R.id.tv_msg_nomore);
        // The search box is made non-focusable, so tapping it opens ContactsSearchActivity instead
        // of taking typed input here.
        searchEditText = (EditText) view_search.findViewById(R.id.edt_search);
        searchEditText.setHint(R.string.searchPersonDocDis);
        searchEditText.setFocusable(false);
        searchEditText.setFocusableInTouchMode(false);
        searchEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes this activity is embedded in MainActivity; any other parent makes the
                // cast fail.
                MainActivity parentActivity = (MainActivity) getParent();
                parentActivity.hideTitle();
                Intent intent = new Intent(MainMsgTabActivity.this,
                        ContactsSearchActivity.class);
                startActivity(intent);
            }
        });

        // ChatData is opened here and closed in onDestroy; init runs afterwards because the
        // pull-down listener and setData depend on it.
        chatData = new ChatData(this);
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Requests a load only when no load is pending or running, so returning to the tab does
        // not stack reloads.
        if (!isInit && !isLoading)
            mUIHandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
        super.onResume();
        setState();
        pdListView.hideHeaderView();
    }

    // Posts the network check through the handler instead of calling loginStateChanged directly.
    public void setState() {
        mUIHandler.sendEmptyMessage(LOGINSTATE_CHANGED);
    }

    private void loginStateChanged() {
        // The banner hides when the network is up and the client is connected, or while a login is
        // still in progress.
        if ((myApp.checkNetWork() && ((myApp.getClient() != null) && myApp
                .getClient().getConnected())) || myApp.getIsLogining()) {
            networkUnconnected.setVisibility(View.GONE);
            vNetwork.setVisibility(View.GONE);
        } else {
            // With the network up but no connection, the timeout text is shown; with no network at
            // all, the plain unconnected text is shown.
            if (myApp.checkNetWork()) {
                networkUnconnected
                        .setText(R.string.networkUnconnectedTimeout);
            } else {
                networkUnconnected.setText(R.string.networkUnconnected);
            }
            networkUnconnected.setVisibility(View.VISIBLE);
            vNetwork.setVisibility(View.VISIBLE);
        }
    }

    private void loadData() {
        // The background thread only sets isInit and posts a load request; the actual reading and
        // list building happen when mUIHandler handles WHAT_DID_LOAD_DATA.
        new Thread(new Runnable() {
            @Override
            public void run() {
                isInit = true;
                mUIHandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
            }
        }).start();
    }

    private void init() {
        pdListView = (PullDownView) this.findViewById(R.id.pd_msg_boday);
        pdListView.setIsShowFoot(false);
        pdListView.setOnPullDownListener(new OnPullDownListener() {
            @Override
            public void onRefresh() {
                // Asks the client for offline messages only if checkEngineConnected reports true;
                // in every case the pull-down header is closed 1500 ms later.
                if (checkEngineConnected())
                    myApp.getClient().getOfflineMessageForMobile();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mUIHandler.sendEmptyMessage(WHAT_DID_REFRESH);
                    }
                }, 1500);
            }

            @Override
            public void onMore() {

            }
        });
        pdListView.notifyDidLoad();
        listView = pdListView.getListView();
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        // A long press records the row's chat ID before showing the menu, and returning true stops
        // the same touch from also firing onItemClick.
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, int position, long id) {
                selectChatIDString = adapter.getItem(position).getChatID();
                ShowMenu();
                return true;
            }
        });
        // The adapter keeps this list, so later loads clear and refill it instead of replacing it.
        chatItems = new ArrayList<ChatItemEntity>();
        adapter = new ChatItemAdapter(this, chatItems);
        listView.setAdapter(adapter);

        searchEditText.setOnFocusChangeListener(getFocusChangeListener());

        networkUnconnected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Above API level 10 the general settings screen opens; on older devices the
                // wireless settings screen opens.
                if (Build.VERSION.SDK_INT > 10)
                    intent = new Intent(
                            android.provider.Settings.ACTION_SETTINGS);
                else
                    intent = new Intent(
                            android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            }
        });
        // Starts the first load at the end of setup, so listView, adapter and chatItems already
        // exist when the request is handled.
        loadData();
    }

    private OnFocusChangeListener getFocusChangeListener() {
        return new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int id = v.getId();
                switch (id) {
                    case R.id.edt_search:
                        view_search.setSelected(hasFocus);
                        break;
                }
            }
        };
    }

    // Entry point for every load request posted to the handler.
    private void setAdapter() {
        isLoadData = true;
        getData();
    }

    // Does nothing before listView exists. When isLoading is already true it returns without
    // loading, and the request is not queued.
    private void getData() {
        if (listView != null) {
            if (isLoadData) {
                // 如果绑定数据,删除缓存
                myApp.getChatInfomMap().clear();
                isLoadData = false;
            }

            if (!isLoading) {
                isLoading = true;
                try {
                    // Re-reads the database when the shared map is empty or isInit forces it;
                    // otherwise the list is rebuilt from the map values.
                    if (myApp.getChatInfomMap().size() == 0 || isInit) {
                        myApp.getChatInfomMap().clear();
                        // 从数据库重新读取会话列表
                        chatInfos = chatData.getChatInfos();
                        ComparatorChatInfo comparator = new ComparatorChatInfo();
                        // Sorts the rows newest first, since the list shows them in this order.
                        Collections.sort(chatInfos, comparator);
                        for (ChatInfoContract contact : chatInfos) {
                            // If two rows share a ChatID, the one met later in sorted order, which
                            // is the older one, is kept in the map.
                            if (myApp.getChatInfomMap().containsKey(
                                    contact.ChatID)) {
                                myApp.getChatInfomMap().remove(contact.ChatID);
                            }
                            myApp.getChatInfomMap()
                                    .put(contact.ChatID, contact);
                        }
                        isInit = false;
                    } else {
                        // The map gives no order, so rows taken from it keep the map's iteration
                        // order and are not sorted.
                        if (chatInfos == null) {
                            chatInfos = new ArrayList<ChatInfoContract>();
                        } else {
                            chatInfos.clear();
                        }
                        for (ChatInfoContract chatinfocontact : myApp
                                .getChatInfomMap().values()) {
                            if (!Utils.isNullOrEmpty(chatinfocontact.ChatName)) {
                                chatInfos.add(chatinfocontact);
                            }
                        }
                    }
                    // On success isLoading stays true until refreshView runs; only an exception
                    // resets it here.
                    setData();
                } catch (Exception e) {
                    e.printStackTrace();
                    isLoading = false;
                }
            }
        }

    }

    // Cache from raw last-message text to its HTML-stripped form, so repeated messages are not
    // stripped again.
    private HashMap<String, String> dealMsgs = new HashMap<String, String>();

    // Builds typed list entities from chatInfos into the staging list, then asks the handler to
    // show them.
    private void setData() {
        if (chatIntesCache == null) {
            chatIntesCache = new ArrayList<ChatItemEntity>();
        } else {
            chatIntesCache.clear();
        }
        for (ChatInfoContract chatinfo : chatInfos) {
            if (!Utils.isNullOrEmpty(chatinfo.ChatName)) {
                // Only messages containing a tag opener or one of the listed HTML entities are
                // stripped; plain text is shown unchanged.
                if (!Utils.isNullOrEmpty(chatinfo.LastMessage)
                        && (chatinfo.LastMessage.contains("<")
                        || chatinfo.LastMessage.contains("&lt;")
                        || chatinfo.LastMessage.contains("&gt;") || chatinfo.LastMessage
                        .contains("&nbsp;"))) {
                    if (dealMsgs.containsKey(chatinfo.LastMessage)) {
                        chatinfo.LastMessage = dealMsgs
                                .get(chatinfo.LastMessage);
                    } else {
                        String dealmsg = MessageProcessHelper
                                .delHTMLTag(chatinfo.LastMessage);
                        dealMsgs.put(chatinfo.LastMessage, dealmsg);
                        // The size check runs after each insert, so the cache grows to 200 entries
                        // and is emptied when the 201st is added.
                        if (dealMsgs.size() > 200)
                            dealMsgs.clear();
                        chatinfo.LastMessage = dealmsg;
                    }
                }
                // ChatType picks the entity class: 1 normal chat, 2 discussion, 3 document
                // discussion, 4 broadcast, 5 MaMessage; any other value adds no row.
                switch (chatinfo.ChatType) {
                    case 1:
                        // A one-to-one chat named with an '@' is looked up as a person; when
                        // found, the user name replaces it on screen and is written back as a row
                        // holding only ChatID and ChatName.
                        if (chatinfo.ChatName.contains("@")) {
                            PersonInfo personinfo = chatData
                                    .getPersonInfo(chatinfo.ChatName);
                            if (personinfo != null) {// 会话名为人员ID时，换成用户名并写回会话表
                                chatinfo.ChatName = personinfo.UserName;
                                ChatInfoContract simplechatinfo = new ChatInfoContract();
                                simplechatinfo.ChatID = chatinfo.ChatID;
                                simplechatinfo.ChatName = chatinfo.ChatName;
                                chatData.updateChatInfo(simplechatinfo);
                            }

                        }
                        chatIntesCache
                                .add(createNormalItemEntity(chatinfo));
                        break;
                    case 2:
                        chatIntesCache.add(createDiscussItemEntity(chatinfo));
                        break;
                    case 3:
                        chatIntesCache.add(createDocDiscussItemEntity(chatinfo));
                        break;
                    case 4:
                        chatIntesCache.add(createBroadcastItemEntity(chatinfo));
                        break;
                    case 5:
                        chatIntesCache.add(createMaMessageItemEntity(chatinfo));
                        break;
                }
            }
        }
        // The rows are shown by a later handler message, not in this call.
        mUIHandler.sendEmptyMessage(REFRESH_VIEW);
    }

    // Swaps the staged entities into the adapter's list and picks the footer text by whether any
    // rows exist.
    private void refreshView() {
        chatItems.clear();
        if (chatIntesCache != null && chatIntesCache.size() > 0) {
            chatItems.addAll(chatIntesCache);
            chatIntesCache.clear();
            tvMsgInfo.setText(R.string.no_more_message);
            adapter.notifyDataSetChanged();
        } else {
            tvMsgInfo.setText(R.string.no_messages);
            adapter.notifyDataSetChanged();
        }
        // Ends the load started in getData, so the next load request is accepted.
        isLoading = false;

    }

    // Runs a query only when the search text has changed; the result replaces chatInfos and goes
    // through setData like a normal load.
    private void queryChatInfos() {
        try {
            if (!searchText.equals(searchEditText.getText().toString())) {
                searchText = searchEditText.getText().toString();

                chatInfos = chatData.queryChatInfos(searchText);
                setData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // The five factory methods below pass the same fields in the same order and differ only in the
    // entity class; the second argument is always an empty string.
    private ChatNormalItemEntity createNormalItemEntity(
            ChatInfoContract chatinfo) {
        ChatNormalItemEntity entity = new ChatNormalItemEntity(
                chatinfo.ChatID, "", chatinfo.ChatName,
                chatinfo.LastMessage, chatinfo.ContactTime,
                chatinfo.UnReadMsgCount);
        return entity;
    }

    private ChatDiscussItemEntity createDiscussItemEntity(
            ChatInfoContract chatinfo) {
        ChatDiscussItemEntity entity = new ChatDiscussItemEntity(
                chatinfo.ChatID, "", chatinfo.ChatName,
                chatinfo.LastMessage, chatinfo.ContactTime,
                chatinfo.UnReadMsgCount);
        return entity;
    }

    private ChatDocDiscussItemEntity createDocDiscussItemEntity(
            ChatInfoContract chatinfo) {
        ChatDocDiscussItemEntity entity = new ChatDocDiscussItemEntity(
                chatinfo.ChatID, "", chatinfo.ChatName,
                chatinfo.LastMessage, chatinfo.ContactTime,
                chatinfo.UnReadMsgCount);

        return entity;
    }

    private BroadcastItemEntity createBroadcastItemEntity(
            ChatInfoContract chatinfo) {
        BroadcastItemEntity entity = new BroadcastItemEntity(
                chatinfo.ChatID, "", chatinfo.ChatName,
                chatinfo.LastMessage, chatinfo.ContactTime,
                chatinfo.UnReadMsgCount);
        return entity;
    }

    private MaMessageItemEntity createMaMessageItemEntity(
            ChatInfoContract chatinfo) {
        MaMessageItemEntity entity = new MaMessageItemEntity(
                chatinfo.ChatID, "", chatinfo.ChatName,
                chatinfo.LastMessage, chatinfo.ContactTime,
                chatinfo.UnReadMsgCount);
        return entity;
    }

    @Override
    public void getMessage(TranObject msg) {
        // Reacts to client notifications. New messages and offline messages post a load request;
        // group-name, broadcast, MaMessage and discussion-info updates go through loadData, which
        // also forces a database re-read.
        switch (msg.getType()) {
            case MESSAGE:
                mUIHandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
                break;
            case GROUPNAME:
                loadData();
                break;
            case BROADCAST:
                loadData();
                break;
            case MaMessage:
                loadData();
                break;
            case OFFLINEMSGS:
                // The list is emptied at once, before the reload has built the new rows.
                chatItems.clear();
                mUIHandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
                break;
            case DISCUSSGROUPINFO:
                loadData();
                break;
            case GROUP_DISSOLVED:
                // A dissolved group's row is removed in place by a case-insensitive match on its
                // UID, without reloading.
                GroupIDContract info = (GroupIDContract) msg.getObject();
                if (info != null) {
                    ChatItemEntity prepareEntity = null;
                    for (ChatItemEntity entity : chatItems) {
                        if (entity.getChatID().equalsIgnoreCase(info.UID)) {
                            prepareEntity = entity;
                            break;
                        }
                    }
                    if (prepareEntity != null) {
                        chatItems.remove(prepareEntity);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    // Created as an activity field, so it binds to the main thread's looper and every branch below
    // runs on the UI thread.
    private Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DID_LOAD_DATA:
                    ((MainActivity) getParent()).getUnreadMsgCount();
                    setAdapter();
                    break;
                case WHAT_DID_REFRESH:
                    pdListView.notifyDidRefresh();
                    break;
                case LOGINSTATE_CHANGED:
                    loginStateChanged();
                    break;
                case REFRESH_VIEW:
                    refreshView();
                    // After the rows are shown, the pull-down header is also closed, in case the
                    // load came from a pull.
                    pdListView.notifyDidRefresh();
                    break;
                case WHAT_DID_QUERY:
                    queryChatInfos();
                    break;
                case CREATEGROUP:
                    pdDialogDismiss();
                    // arg1 of -1 marks success from createDiscussCallback; any other value shows
                    // the message carried in the Bundle.
                    if (msg.arg1 == -1) {
                        // 创建成功
                        startDiscuss(voucherInfoContract.GouopID.UID,
                                voucherInfoContract.GouopID.Name);
                    } else {
                        toast(msg.getData().getString("msg"), true, Toast.LENGTH_SHORT);
                    }
                    break;
                case WHAT_DID_REFRESH_AFTERCHAT:
                    // 聊天返回后，更新最近列表中对应会话的最后一条消息
                    Intent intent = (Intent) msg.obj;
                    if (intent != null) {
                        String chatID = intent.getExtras().getString("chatID");
                        String msgStr = intent.getExtras().getString("msg");
                        long datetime = intent.getExtras().getLong("date");
                        // A negative date or an empty message leaves the row unchanged.
                        if (datetime < 0 || Utils.isNullOrEmpty(msgStr))
                            return;
                        Date contactDate = new Date(datetime);
                        for (ChatItemEntity entity : chatItems) {
                            if (!entity.getChatID().equals(chatID))
                                continue;
                            // The row is updated only if the returned time is later than the one
                            // shown. For example, a row at 10:00 and a returned time of 10:05
                            // shows the new text and clears the unread count, while 09:55 changes
                            // nothing.
                            if (contactDate
                                    .after(entity.getContactTime())) {
                                entity.setMesage(msgStr);
                                entity.setContactTime(contactDate);
                                entity.setMsgCount(0);
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                    break;
            }
        }

    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes ChatData after the base class has torn down; nothing here uses it afterwards.
        chatData.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChatItemEntity entity = adapter.getItem(position);
        // Opening a chat clears its unread count both in the row and in the shared map; MaMessage
        // rows keep their count.
        if (!(entity instanceof MaMessageItemEntity)) {
            entity.setMsgCount(0);

            if (myApp.getChatInfomMap().containsKey(entity.getChatID()))
                myApp.getChatInfomMap().get(entity.getChatID()).UnReadMsgCount = 0;
        }

        // The entity decides what opening it does, and gets the parent activity as its context.
        entity.itemClick(getParent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Request 101 is the chat screen started by startDiscuss. Its result is posted to the
        // handler whatever the result code is, and a null intent is filtered out there.
        if (requestCode == 101) {
            // 聊天界面返回
            Message message = new Message();
            message.what = WHAT_DID_REFRESH_AFTERCHAT;
            message.obj = intent;
            mUIHandler.sendMessage(message);
        }
        // A discussion is created only when the picker returns OK with at least one user.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CREATEDISCUSSION) {
            // 创建讨论组。
            if (intent == null)
                return;
            ArrayList<String> selectedUserList = intent
                    .getStringArrayListExtra("userList");
            if (selectedUserList != null && selectedUserList.size() > 0) {
                createDiscussion(selectedUserList);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void titleBtnClick(View view) {
        switch (view.getId()) {
            case R.id.imgbtn_msg_title_edit:
                // 选择人员。
                if (myApp.getClient() == null || !myApp.getClient().getConnected()) {
                    toast(R.string.offlineToCreateDiscussion, true, Toast.LENGTH_SHORT);
                    return;
                }
                Intent intent = new Intent(this, ChooseUserFragmentActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CREATEDISCUSSION);
                break;
            default:
                break;
        }
    }

    // Builds the group with a new random UUID and the current user as creator and super manager,
    // shows the wait dialog, and sends the request with a timeout value of 15000.
    private void createDiscussion(ArrayList<String> userlist) {
        String groupName = getResources().getString(R.string.discuss_group);
        // 构造讨论组信息。
        voucherInfoContract = new VoucherInfoContract();
        voucherInfoContract.Users = userlist;
        voucherInfoContract.CreateBy = myApp.getClient().getCurrentUserID();
        voucherInfoContract.Name = groupName;
        voucherInfoContract.SuperManager = myApp.getClient().getCurrentUserID();
        voucherInfoContract.GouopID = new GroupIDContract();
        voucherInfoContract.GouopID.GroupType = GroupTypeEnum.Normal;
        voucherInfoContract.GouopID.Name = groupName;
        voucherInfoContract.GouopID.UID = UUID.randomUUID().toString();

        processDialog();
        myApp.getClient()
                .getUserManager()
                .createDiscussGroup(voucherInfoContract, userlist,
                        createDiscussCallback(), 15000);
    }

    // Every outcome is posted to mUIHandler as CREATEGROUP, which dismisses the wait dialog and
    // either opens the new discussion or shows a toast.
    private UTUCallback createDiscussCallback() {
        return new UTUCallback() {

            @Override
            public void onComplete(byte[] byte_info) {
                Message msg = new Message();
                msg.what = CREATEGROUP;
                // Starts as failure; only a parsed reply with IsSuccess switches arg1 to -1.
                msg.arg1 = 0;
                Bundle b = new Bundle();
                String strMsg = "";
                CrateGroupReturnContract info;
                if (byte_info != null) {
                    info = ContractBase
                            .getInstance(CrateGroupReturnContract.class,
                                    byte_info);
                    if (info != null) {
                        if (info.IsSuccess) {
                            // The group ID returned by the server replaces the locally generated
                            // one, so startDiscuss opens and stores the server's group.
                            voucherInfoContract.GouopID = info.GroupID;
                            msg.arg1 = -1;
                        } else {
                            if (!Utils.isNullOrEmpty(info.ErrorMessage)) {
                                strMsg = info.ErrorMessage;
                            }
                        }
                    }
                }
                // The failure text is always attached but is shown only when arg1 is not -1; a
                // server error message, if present, is appended to it.
                b.putString("msg", getString(R.string.failedToCreateDiscussion)
                        + strMsg);
                msg.setData(b);
                mUIHandler.sendMessage(msg);
            }

            @Override
            public void onTimeout() {
                sendMessage(CREATEGROUP, 0,
                        getString(R.string.timeoutToCreateDiscussion));
            }

            @Override
            public void onError(CallbackErrorTypeEnum errType, String errMsg) {
                String msg = getString(R.string.failedToCreateDiscussion);
                if (!Utils.isNullOrEmpty(errMsg))
                    msg += ":" + errMsg;
                // Each of the three listed error types posts the same failure text, which includes
                // errMsg when it is not empty.
                switch (errType) {
                    case CustomError:
                        sendMessage(CREATEGROUP, 0,
                                msg);
                        break;
                    case ConnectionInterrupted:
                        sendMessage(CREATEGROUP, 0,
                                msg);
                        break;
                    case Abort:
                        sendMessage(CREATEGROUP, 0,
                                msg);
                        break;
                }

            }

        };
    }

    // Wraps a code, arg1 and text into a handler message; the text travels in the Bundle under the
    // key "msg", which handleMessage reads.
    private void sendMessage(int what, int arg1, String msg) {
        // 传递线程信息
        Message m = new Message();
        m.what = what;
        m.arg1 = arg1;
        Bundle b = new Bundle();
        b.putString("msg", msg);
        m.setData(b);
        mUIHandler.sendMessage(m);
    }

    // Reuses a single non-cancelable dialog across requests, so the user cannot dismiss it while
    // creation is pending.
    private void processDialog() {
        if (pdDialog == null) {
            pdDialog = new ProgressDialog(this, R.style.progressdialog);
            pdDialog.setCancelable(false);
        }
        pdDialog.setMessage(getString(R.string.waiting));
        pdDialog.show();
    }

    private void pdDialogDismiss() {
        if (pdDialog != null) {
            pdDialog.dismiss();
        }
    }

    // Stores the new discussion in the chat table before opening it. The chat screen uses request
    // code 101, so returning from it updates this row through WHAT_DID_REFRESH_AFTERCHAT.
    private void startDiscuss(String uid, String name) {
        // 插入到ChatInfo表
        chatData.insertDisChatInfo(voucherInfoContract, null);

        ChatDiscussHandlerInfo discussViewInfo = new ChatDiscussHandlerInfo(uid,
                name);
        Intent intent = new Intent(this, ChatFormActivity.class);
        intent.putExtra("chatview", discussViewInfo);
        startActivityForResult(intent, 101);
    }

    // Orders rows by ContactTime, newest first. For example, times of 2000 and 1000 ms give -1, so
    // the 2000 row comes first, and equal times give 0.
    public class ComparatorChatInfo implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {// 实现接口中的方法
            ChatInfoContract p1 = (ChatInfoContract) object1; // 强制转换
            ChatInfoContract p2 = (ChatInfoContract) object2;
            // 按联系时间倒序
            return p1.ContactTime.getTime() > p2.ContactTime.getTime() ? -1
                    : (p1.ContactTime.getTime() < p2.ContactTime.getTime() ? 1
                    : 0);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("ResourceAsColor")
    public void ShowMenu() {
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding(0, 0, 0, 0);
        lay.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(0, 0, 0, 0);
        lay.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        lay.setLayoutParams(layoutParam);

        LinearLayout.LayoutParams currentLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        currentLp.setMargins(0, 0, 0, 0);

        Button btnRemove = new Button(this);
        btnRemove.setText(R.string.menu_RemoveChat);
        btnRemove.setLayoutParams(currentLp);
        btnRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the menu, deletes the recent-chat record, then posts a load request so
                // the row leaves the list.
                popupWindow.dismiss();

                chatData.removeRecentChatInfo(selectChatIDString);
                mUIHandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
            }
        });

        AddMenuBtn(btnRemove, lay);

        lay.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        popupWindow = new AlertDialog.Builder(this).setView(lay).create();

        popupWindow.setCanceledOnTouchOutside(true);
        popupWindow.show();

        // The window attributes are changed after show(), and the dialog is drawn at 60 percent
        // opacity.
        WindowManager.LayoutParams params = popupWindow.getWindow()
                .getAttributes();
        params.alpha = 0.6f;

        popupWindow.getWindow().setAttributes(params);
    }

    // Gives a menu button the shared background and white text, then adds it to the given layout.
    public void AddMenuBtn(Button mBtn, LinearLayout parent) {
        mBtn.setBackgroundResource(R.drawable.chat_menubtn);
        mBtn.setTextColor(Color.rgb(255, 255, 255));
        parent.addView(mBtn);
    }
}
