/*
 * Backs a list view of search results that mixes people and chats: each row shows a picture and a
 * name, plus a check box when check-box mode is on. getView reuses recycled rows through a holder
 * kept in the row's tag, then fills the row according to whether the entry is a PersonInfo or a
 * ChatInfoContract. Check states are read from a working list of selected user IDs, which starts
 * as a copy of the initial IDs. That list is changed only through addUser and removeUser; getView
 * only reads it.
 */
package com.galnovex.u8.ece.utu.activity.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.CustomControl.BitmapUtil;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.base.MessageProcess.MaMessage.MaAppList;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果listview的适配器
 */
public class SearchResultListAdapter extends BaseAdapter{
    private Context                 context;
    private List<ContractBase>      list;
    private boolean                 isShowChk;                      //是否显示复选框，默认不显示
    private List<String>            initSelectList;                 //初始时已经选中的人
    /**
     * Working selection of user IDs; it is created only in check-box mode and is null otherwise.
     */
    private List<String>            selectedList;
    private List<String>			enabledUserIds;					//这些用户的复选框被禁用
    /**
     * 每个项目的控件都放在ResultView里
     */
    private class ResultView {
        /**
         * Controls looked up once per inflated row; getView keeps this holder in the row's tag so
         * recycled rows skip findViewById.
         */
        public CheckBox     chkState;
        public ImageView    imgvPhoto;
        public TextView     tvName;
    }

    /**
     * 构造函数
     *
     * @param context
     * @param list    搜索结果列表
     */
    public SearchResultListAdapter(Context context, List<ContractBase> list) {
        // Builds the adapter with check boxes hidden; since isShowChk is false, the null ID lists
        // are never read.
        this(context, list, false, null, null);
    }

    /**
     * 构造函数
     *
     * @param context
     * @param list           搜索结果列表
     * @param isShowChk      是否显示CheckBox
     * @param initUserIDs    初始时已经选中的人
     * @param enabledUserIds 复选框被禁用的用户
     */
    public SearchResultListAdapter(Context context, List<ContractBase> list, boolean isShowChk,
    		List<String> initUserIDs, List<String> enabledUserIds) {
        this.context = context;
        this.list = list;
        this.isShowChk = isShowChk;
        // Selection state is set up only in check-box mode; initUserIDs must then be non-null,
        // because the ArrayList copy constructor reads it.
        if (this.isShowChk) {
            this.initSelectList = initUserIDs;
            // A separate copy, so addUser and removeUser change this adapter's selection without
            // altering the caller's initUserIDs list.
            this.selectedList = new ArrayList<String>(initUserIDs);
           
            this.enabledUserIds = enabledUserIds;          
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an item's ID changes when entries before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResultView rView;
        // A null convertView means there is no recycled row: one is inflated and its controls are
        // cached in a ResultView tag; otherwise the cached holder is reused.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.search_result_list_item, null);
            rView = new ResultView();
            rView.imgvPhoto = (ImageView)convertView.findViewById(R.id.imgv_search_result_list_item);
            rView.tvName = (TextView)convertView.findViewById(R.id.tv_search_result_list_item_name);
            rView.chkState = (CheckBox)convertView.findViewById(R.id.chk_result_list_item_check);
            convertView.setTag(rView);

        } else {
            rView = (ResultView)convertView.getTag();
        }
        if (!this.isShowChk) {
            rView.chkState.setVisibility(View.GONE);
        }
        // Unlike getItem, this reads list without a null check; getView is only asked for
        // positions below getCount, which is zero for a null list.
        ContractBase contract = list.get(position);
        if (contract instanceof PersonInfo) {
            PersonInfo person = (PersonInfo)contract;
            if (person != null) {
                rView.tvName.setEllipsize(TextUtils.TruncateAt.END);
                rView.tvName.setText(person.UserName);
                // The photo lookup takes a PersonCustomInfo, so one is created on demand and given
                // the person's UserId first; this writes into the result object itself.
                if (person.CustomInfo == null) {
                    person.CustomInfo = new PersonCustomInfo();
                }
                person.CustomInfo.UserId = person.UserId;
                rView.imgvPhoto.setImageBitmap(BitmapUtil.getPersonPhoto(this.context, person.CustomInfo));
            }
            if (isShowChk) {
                // A user listed in enabledUserIds gets a disabled box whose checked state is left
                // as it is. Any other user gets an enabled box that is checked exactly when the ID
                // is in selectedList; for example, with selectedList [a, b], the rows for a and b
                // are checked and every other row is cleared.
                if (this.enabledUserIds != null && this.enabledUserIds.contains(person.UserId)){
                	rView.chkState.setEnabled(false);
                }else if (this.selectedList != null){
                	rView.chkState.setEnabled(true);
                    rView.chkState.setChecked(selectedList.contains(person.UserId));
                }             
            }

        } else if (contract instanceof ChatInfoContract) {
            ChatInfoContract chatInfo = (ChatInfoContract)contract;
            if (chatInfo != null) {
                rView.tvName.setText(chatInfo.ChatName);
                // ChatType picks the picture and truncation. Types 2, 3 and 4 use fixed drawables,
                // with 3 cutting long names in the middle and the others at the end. Type 5
                // resolves a drawable from the entry MaAppList.AppPhotoMap holds for the ChatID.
                if (chatInfo.ChatType == 2) {
                    rView.tvName.setEllipsize(TextUtils.TruncateAt.END);
                    rView.imgvPhoto.setImageResource(R.drawable.portrait_original_groupchat);
                } else if (chatInfo.ChatType == 3) {
                    rView.tvName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    rView.imgvPhoto.setImageResource(R.drawable.portrait_original_order);
                } else if (chatInfo.ChatType == 4) {
                    rView.tvName.setEllipsize(TextUtils.TruncateAt.END);
                    rView.imgvPhoto.setImageResource(R.drawable.portrait_original_broadcast);
                } else if (chatInfo.ChatType == 5) {
                    rView.tvName.setEllipsize(TextUtils.TruncateAt.END);
                    rView.imgvPhoto.setImageResource(Utils.getDrawableId(this.context, MaAppList.AppPhotoMap.get(chatInfo.ChatID)));
                }
            }
        }
        return convertView;
    }

    /**
     * 移除选择的用户
     *
     * @param userID 用户编号
     */
    public void removeUser(String userID){
        // Changes only the in-memory selection; rows show it after the next getView pass, such as
        // after notifyDataSetChanged.
        this.selectedList.remove(userID);
    }

    /**
     * 添加用户选择
     *
     * @param userID 用户编号
     */
    public void addUser(String userID){
       // No duplicate check is made; ArrayList.remove drops one occurrence at a time, so an ID
       // added twice needs two removeUser calls before getView stops checking it.
       this.selectedList.add(userID);
    }

   
}
