/*
 * Wraps user-related server requests for the UTU client: each public method packs its arguments
 * into a tuple or contract and passes it to UTUClient, using send when no callback is registered,
 * or Query or asyncQuery when a reply is handled, with a numeric request code. Some methods supply
 * their own callback. That callback parses the reply, may write it to a local store such as
 * ChatData or PhotoData, and then broadcasts the result inside the app through broadcastResult.
 * Two values, the mapped U8 user ID and the MA server address, are cached in fields by
 * asynchronous callbacks and read back through getters that turn null into an empty string. The
 * getters show a server answer only after the matching fetch has completed, which listeners learn
 * from the UserMappingU8ID or MaServer broadcast.
 */
package com.galnovex.u8.ece.utu.base.UserManager;

import android.content.Intent;

import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.UTUClient;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.MaMessageData;
import com.galnovex.u8.ece.utu.base.db.PhotoData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastContract;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastMessageTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastPackageContract;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.StringListContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple3;
import com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter.MaMessageUpdateContractArgus;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.MobileLogContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.UTUSystemMessageTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.EditorGroupInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserConfigContract;
import com.galnovex.u8.ece.utu.common.UserIDInfo;

import java.util.Iterator;
import java.util.List;

public class UTUUserManager {
    /**
     * Every request in this class goes through this client.
     */
    private UTUClient client;
    /**
     * Serves as the Android context for broadcasts and the package name, and backs the local
     * ChatData, PhotoData and MaMessageData stores.
     */
    private UTUAppBase appBase;
    /**
     * Cached U8 user ID set by getUserIDByMappingID; it is null until a reply maps a u8 ID and
     * empty after setCacheNull.
     */
    private String userMappingU8ID;
    /**
     * Cached server address set by getMaServerFromServer; it is null until a non-empty reply
     * arrives and empty after setCacheNull.
     */
    private String maServer;
    public UTUUserManager(UTUClient client, UTUAppBase appBase) {
        this.client = client;
        this.appBase = appBase;
    }

    /**
     * 广播结果
     *
     * @param contract
     * @param type
     */
    private void broadcastResult(ContractBase contract, TranObjectType type) {
        // The TranObject is tagged with the given type so receivers can tell which kind of result
        // arrived.
        TranObject<ContractBase> obj = new TranObject<ContractBase>(type);
        obj.setObject(contract);
        Intent intent = new Intent();
        intent.setAction("com.galnovex.u8.ece.utu.message");
        // setPackage keeps the broadcast inside this app's own package, and the permission passed
        // to sendBroadcast limits it further to receivers holding MESSAGE_PERMISSION.
        intent.setPackage(appBase.getPackageName());
        intent.putExtra("com.galnovex.u8.ece.utu.message.key", obj);
        appBase.sendBroadcast(intent, UTUAppBase.MESSAGE_PERMISSION);
    }

    /**
     * 比对部门[岗位]信息版本
     *
     * @param deptVersion
     */
    public void CompareDeptVersion(String deptVersion) {
        // The version string goes as a one-item tuple under request 220, and no callback is
        // registered here.
        UTUTuple1<String> tuple = new UTUTuple1<String>(deptVersion);
        client.send(220, tuple, null);
    }

    /**
     * 获取指定用户信息
     *
     * @param userID
     * @return
     */
    public PersonInfo getUserInfo(String userID) {
        UTUTuple1<String> tuple = new UTUTuple1<String>(userID);
        // client.Query returns the parsed PersonInfo directly instead of through a callback; both
        // getUserInfo overloads use request 207.
        PersonInfo pinfo = client.Query(PersonInfo.class, 207, tuple);
        return pinfo;
    }

    /**
     * 异步获取指定用户信息
     *
     * @param userID
     */
    public String getUserInfo(final String userID, UTUCallback callback) {
        UTUTuple1<String> tuple = new UTUTuple1<String>(userID);
        // The reply goes to the caller's callback untouched, and the string from asyncQuery is
        // returned.
        return client.asyncQuery(207, tuple, callback);
    }

    /**
     * 异步获取指定用户信息并更新本地数据
     *
     * @param userID
     */
    public String updateUserInfo(final String userID) {
        UTUTuple1<String> tuple = new UTUTuple1<String>(userID);
        // Uses request 207 like getUserInfo but handles the reply itself, so each outcome ends in
        // an UPDATE_PERSONINFO broadcast.
        return client.asyncQuery(207, tuple, new UTUCallback() {
            @Override
            public void onComplete(byte[] data) {
                // The raw reply is parsed first; if parsing gives null, the local user record is
                // left as it was.
                PersonInfo pinfo = ContractBase.getInstance(PersonInfo.class, data);
                if(pinfo != null){
                    // ChatData is opened, updated and closed before the broadcast, so receivers
                    // see a record that is already saved.
                    ChatData db=new ChatData(appBase);
                    db.updateUserInfo(pinfo);
                    db.close();
                    broadcastResult(pinfo,TranObjectType.UPDATE_PERSONINFO);
                }
                broadcastResult(pinfo,TranObjectType.UPDATE_PERSONINFO);
            }

            @Override
            public void onTimeout() {
                // A timeout brings no server data, so the broadcast PersonInfo carries only the
                // requested UserId and receivers can still tell which user the refresh was for.
                PersonInfo pinfo=new PersonInfo();
                pinfo.UserId=userID;
                broadcastResult(pinfo,TranObjectType.UPDATE_PERSONINFO);
            }

            @Override
            public void onError(CallbackErrorTypeEnum errType, String errMsg) {
                // Uses the same fallback as the timeout path.
                PersonInfo pinfo=new PersonInfo();
                pinfo.UserId=userID;
                broadcastResult(pinfo,TranObjectType.UPDATE_PERSONINFO);
            }
        });
    }

    /**
     * 获取客商数据
     * @param requestXml
     * @param requestDate
     * @param callback
     */
    public void getCustomerSupplerData(String requestXml, String requestDate, UTUCallback callback){
    	// The XML and date strings travel as a two-item tuple under request 235; the string
    	// returned by asyncQuery is discarded, so the caller gets nothing back.
    	UTUTuple2<String, String> tuple = new UTUTuple2<String, String>(requestXml, requestDate);
    	client.asyncQuery(235, tuple, callback);
    }

    /**
     * 比对私有分组版本号
     *
     * @param currentVersion
     */
    public void comparePriavteGroupVersion(int currentVersion) {
        // The int is boxed into a one-item tuple and sent with request 221 with no callback.
        UTUTuple1<Integer> tuple = new UTUTuple1<Integer>(currentVersion);
        client.send(221, tuple, null);
    }

    /**
     * 编辑分组
     *
     * @param groupInfoContract
     * @param callback
     * @return
     */
    public String EditorGroupInfoQuery(EditorGroupInfoContract groupInfoContract, UTUCallback callback) {
        // The contract is sent as it is, not wrapped in a tuple.
        return client.asyncQuery(219, groupInfoContract, callback);
    }

    /**
     * 获取在线用户状态
     *
     * @param callback
     * @return
     */
    public String GetOnlineState(GetOnlineStateCallback callback) {
        // Passes null as the payload; getOnlineState below sends the same request 210 with a
        // contract supplied by the caller.
        return client.asyncQuery(210, null, callback);
    }

    /**
     * 获取在线用户状态
     *
     * @param callback
     * @param c
     * @return
     */
    public String getOnlineState(GetOnlineStateCallback callback, ContractBase c) {
        return client.asyncQuery(210, c, callback);
    }

    /**
     * 修改人员头像
     *
     * @param personInfo
     * @param callback
     * @return
     */
    public String changePersonPhoto(PersonInfo personInfo, UTUCallback callback, int millsecondsTimeout) {
        // Unlike most queries here, the timeout in milliseconds is set by the caller.
        return client.asyncQuery(222, personInfo, callback, millsecondsTimeout);
    }

    /**
     * 获取未读公共消息
     *
     * @param lastMaxID
     */
    public void getBroadcastFromServer(String lastMaxID) {
        BroadcastContract broadcastContract = new BroadcastContract();
        // The request names the current user as source and carries lastMaxID in the MessageID
        // field.
        broadcastContract.SourceUserID = client.getCurrentUserID();
        broadcastContract.MessageID = lastMaxID;
        client.send(BroadcastMessageTypeEnum.GetBroadcastPackageUnsend.value(), broadcastContract, null);
    }

    public void updateBroadcastReadState(BroadcastPackageContract contracts){
        client.send(BroadcastMessageTypeEnum.UpdateBroadcastPackageUserReadState.value(),contracts,null);
    }

    //region 部门分组

    /**
     * 在线创建讨论组
     *
     * @param voucherInfoContract
     * @param userIDs
     * @param callback
     * @return
     */
    public String createDiscussGroup(VoucherInfoContract voucherInfoContract, List<String> userIDs, UTUCallback callback, int millsecondsTimeout) {
        // The voucher contract and the member IDs travel together as one tuple under request 301,
        // with a timeout set by the caller.
        UTUTuple2<VoucherInfoContract, List<String>> tuple = new UTUTuple2<VoucherInfoContract, List<String>>(voucherInfoContract, userIDs);
        return client.asyncQuery(301, tuple, callback, millsecondsTimeout);
    }

    //endregion

    /**
     * 获取个人自定义信息
     *
     * @param customInfo
     * @param callback
     * @return
     */
    public String getPersonCustomInfo(PersonCustomInfo customInfo, UTUCallback callback) {
        return client.asyncQuery(223, customInfo, callback);
    }

    /**
     * 获取个人自定义信息
     *
     * @param customInfo
     * @return
     */
    public String getPersonCustomInfo(PersonCustomInfo customInfo) {
        // Unlike the overload above, the reply is saved to PhotoData and broadcast as
        // UPDATE_PERSON_CUSTOMINFO; only onComplete is defined here, and a null parse result leads
        // to neither a save nor a broadcast.
        return client.asyncQuery(223, customInfo, new UTUCallback() {
            @Override
            public void onComplete(byte[] data) {
                PersonCustomInfo info= ContractBase.getInstance(PersonCustomInfo.class,data);
                if(info!=null){
                    PhotoData db=PhotoData.getInstance(appBase);
                    db.saveUserPhoto(info);
                    broadcastResult(info, TranObjectType.UPDATE_PERSON_CUSTOMINFO);
                }
            }
        });
    }

    /**
     * 得到u8服务器信息
     *
     * @param utuCallback
     */
    public String getU8RightServerInfo(UTUCallback utuCallback) {
      return client.asyncQuery(500,null,utuCallback);
    }

    public String getU8AccountList(String userId,String pwd,String currentCulture, UTUCallback utuCallback) {
        UserIDInfo userIDInfo=UserIDInfo.parse(userId);
        // Only IDs whose system code is u8, ignoring case, are accepted; for any other ID, or one
        // that fails to parse, no request is sent and null is returned.
        if (userIDInfo ==null || !(userIDInfo.getSystemCode()).equalsIgnoreCase("u8"))
        {
            return null;
        }
        // Builds a single XML element from the user code, password and culture, each escaped so
        // that a quote in a value cannot end its attribute early; a password a'b, for example, is
        // written as a&apos;b.
        String connectString =String.format("<logininfo userid='%1$s' password='%2$s' languageid='%3$s' />",escapeXmlAttribute(userIDInfo.getUserCode()),escapeXmlAttribute(pwd),escapeXmlAttribute(currentCulture));
      return client.asyncQuery(505,new UTUTuple1(connectString),utuCallback);
    }

    /**
     * 转义XML属性值中的特殊字符
     */
    private static String escapeXmlAttribute(String value) {
        // Null passes through as null.
        if (value == null) return null;
        // The ampersand must be replaced first; if it came later, a<b would become a&lt;b and then
        // a&amp;lt;b, escaping the entity twice.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    public String getUTUU8AllAccount(UTUCallback utuCallback){
        return client.asyncQuery(506,null,utuCallback);
    }
    /**
     * 修改用户配置
     *
     * @param userConfig
     */
    public String changeUserConfig(UserConfigContract userConfig, UTUCallback callback) {
        return client.asyncQuery(224, userConfig, callback);
    }

    /**
     * 获取用户配置
     *
     * @param callback
     * @return
     */
    public String getUserConfig(UTUCallback callback) {
        return client.asyncQuery(225, null, callback);
    }

    public String getU8UserIDByMappingID() {
        // Returns an empty string until getUserIDByMappingID stores a value.
        if(userMappingU8ID==null)return "";
        return userMappingU8ID;
    }

    /**
     * 清空缓存
     */
    public void setCacheNull(){
        // Resets both caches to empty strings rather than null; the getters return an empty string
        // in either case.
        userMappingU8ID="";
        maServer="";
    }

    public String getUserIDByMappingID(String userCode) {
        // Asks request 217 for the IDs mapped to userCode, caches the first one whose system code
        // is u8, then broadcasts the cached value as UserMappingU8ID whatever the outcome.
        return this.client.asyncQuery(217, new UTUTuple1(userCode), new UTUCallback() {
            @Override
            public void onComplete(byte[] info) {
                if(info!=null){
                    StringListContract contract = ContractBase.getInstance(StringListContract.class,info);
                    // If no entry has system code u8, the loop ends without a match and the
                    // earlier cached value, possibly null, is what gets broadcast.
                    if(contract!=null&&contract.StringList!=null&&contract.StringList.size()>0){
                        Iterator it=contract.StringList.iterator();
                        while (it.hasNext()){
                            String u8Id = (String) it.next();
                            UserIDInfo userInfo = UserIDInfo.parse(u8Id);
                            // The comparison ignores case, and break keeps the first u8 entry even
                            // if later ones match too.
                            if(userInfo.getSystemCode().equalsIgnoreCase("u8")){
                                userMappingU8ID=userInfo.getUserID();
                                break;
                            }
                        }
                    }
                }
                broadcastResult(new UTUTuple1<String>(userMappingU8ID),TranObjectType.UserMappingU8ID);
            }
            @Override
            public void onTimeout() {
                // Timeout and error both broadcast the value already cached, so listeners hear
                // back on every outcome.
                broadcastResult(new UTUTuple1<String>(userMappingU8ID),TranObjectType.UserMappingU8ID);
            }

            @Override
            public void onError(CallbackErrorTypeEnum errType, String errMsg) {
                broadcastResult(new UTUTuple1<String>(userMappingU8ID),TranObjectType.UserMappingU8ID);
            }
        });
    }

    public String getMaServer() {
        if(maServer==null)return "";
        return maServer;
    }

    public String getMaServerFromServer() {
        // Sends request 507 with a tuple holding 0, caches the returned address, and broadcasts
        // the cached value as MaServer on every outcome.
        return this.client.asyncQuery(507, new UTUTuple1(0), new UTUCallback() {
            public void onComplete(byte[] info) {
                if(info!=null)
                {
                    UTUTuple1<String> item1 = UTUTuple1.getInstance(info, String.class);
                    // Only a non-empty string replaces the cache; an empty or missing reply keeps
                    // the earlier address.
                    if((item1!=null)&&(item1.Item1!=null)&&(item1.Item1.length()>0))
                    {
                        maServer = item1.Item1;
                    }
                }
                // The broadcast runs on every completion, including when nothing could be parsed.
                broadcastResult(new UTUTuple1(maServer),TranObjectType.MaServer);
            }

            @Override
            public void onTimeout() {
                broadcastResult(new UTUTuple1(maServer),TranObjectType.MaServer);
            }

            @Override
            public void onError(CallbackErrorTypeEnum errType, String errMsg) {
                broadcastResult(new UTUTuple1(maServer),TranObjectType.MaServer);
            }
        });

    }

    public String getUserInfoList(List<String> userIds, UTUCallback callback){
        // The whole list goes as a single tuple item under request 226.
        return this.client.asyncQuery(226, new UTUTuple1(userIds), callback);
    }

    public String changePassword(UTUTuple3<String, String, String> passwordChangeContract, UTUCallback callback, int timeout) {
        // The three password strings are passed as the caller built them, with a timeout set by
        // the caller.
        return this.client.asyncQuery(214, passwordChangeContract, callback, timeout);
    }

    public void getOfflineSysMsg()
    {
        // Sends the system message list request with a tuple holding 0 and no callback.
        this.client.send(UTUSystemMessageTypeEnum.SystemMessageList.value(), new UTUTuple1(0), null);
    }

    public void getMaMessageSumInfo()
    {
        // Reads the latest update time stored in the local MaMessageData and sends it under
        // request 721, so what is sent depends on the local message data.
        MaMessageData data = new MaMessageData(appBase);
        UTUTuple1<String> s = new UTUTuple1<String>(data.getLatestUpdateTime());
        this.client.send(721, s, null);
    }

    public void updateReadState(MaMessageUpdateContractArgus inArgus)
    {
        // The argument contract is sent unchanged under request 722, with no reply handling here.
        this.client.send(722, inArgus, null);
    }

    public void sendLogInfo(MobileLogContract contract)
    {
        // The log contract is sent under the MobileLog code with no callback.
        this.client.send(UTUSystemMessageTypeEnum.MobileLog.value(), contract, null);
    }
}
