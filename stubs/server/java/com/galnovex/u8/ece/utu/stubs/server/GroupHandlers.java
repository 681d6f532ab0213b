// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// Discussion groups: 301 create, 302 group info (with the document of a document discussion), 317 several groups,
// 105/108/115 group text/picture/voice fanned out to the members, 313 rename (push 313), 303 add members (push 308),
// 307 leave (push 308, and system message 5 to the rest, kept for those offline), 319 dissolve (push 319).
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.DiscussImageContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.CrateGroupReturnContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupInfoListContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupMemberChanageContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.GroupSystemMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.SystemMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;
import com.galnovex.u8.ece.utu.common.Utils;
import com.galnovex.u8.ece.utu.common.serializer.ListSerializer;
import com.galnovex.u8.ece.utu.common.serializer.SerializerOffset;
import com.galnovex.u8.ece.utu.common.serializer.SerializerTypeEnum;
import com.galnovex.u8.ece.utu.common.serializer.UTUSerializerHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class GroupHandlers {

    public static void register(UTUServer server) {
        // 301 create: UTUTuple2<VoucherInfoContract, List<String>> -> CrateGroupReturnContract
        server.register(301, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                VoucherInfoContract voucher = (VoucherInfoContract) readTuple2(call.getInfo(), VoucherInfoContract.class, null);
                CrateGroupReturnContract result = new CrateGroupReturnContract();
                if (voucher == null || voucher.GouopID == null || voucher.GouopID.UID == null) {
                    result.IsSuccess = false;
                    result.ErrorMessage = "No group given";
                    return result;
                }
                Store.Group g = new Store.Group();
                g.uid = voucher.GouopID.UID;
                g.name = voucher.GouopID.Name != null ? voucher.GouopID.Name : voucher.Name;
                g.createBy = call.getUserID();
                g.superManager = call.getUserID();
                g.members.add(call.getUserID());
                if (voucher.Users != null) {
                    for (String u : voucher.Users) {
                        String id = Store.canonicalId(u);
                        if (id == null || call.getStore().findUser(id) == null) {
                            result.IsSuccess = false;
                            result.ErrorMessage = "Unknown user: " + u;
                            return result;
                        }
                        g.members.add(id);
                    }
                }
                call.getStore().putGroup(g);
                result.IsSuccess = true;
                result.GroupID = groupID(g);
                return result;
            }
        });
        // 302 group info: GroupIDContract -> VoucherInfoContract (Code, SummaryInfo and ContentByte for a document)
        server.register(302, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                GroupIDContract id = call.read(GroupIDContract.class);
                Store.Group g = call.getStore().findGroup(id == null ? null : id.UID);
                if (g == null) {
                    call.fail("No such group: " + (id == null ? null : id.UID));
                }
                return voucherInfo(g);
            }
        });
        // 317 several groups: GroupInfoListContract{GroupInfos=[{ID}]} -> the same with Name and Users
        server.register(317, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                GroupInfoListContract request = call.read(GroupInfoListContract.class);
                GroupInfoListContract result = new GroupInfoListContract();
                result.GroupInfos = new ArrayList<ContactGroupInfo>();
                if (request != null && request.GroupInfos != null) {
                    for (ContactGroupInfo asked : request.GroupInfos) {
                        Store.Group g = call.getStore().findGroup(asked.ID);
                        if (g != null) {
                            ContactGroupInfo info = new ContactGroupInfo();
                            info.ID = g.uid;
                            info.Name = g.name;
                            info.Users = new ArrayList<String>(g.members);
                            result.GroupInfos.add(info);
                        }
                    }
                }
                return result;
            }
        });
        // 105 group text: ChatMsgContact -> UTUTuple1<String TimeSendedStr>
        server.register(105, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                return new UTUTuple1<String>(relay(call, call.read(ChatMsgContact.class)));
            }
        });
        // 108 picture / 115 voice: DiscussImageContract -> file stored, relayed as a 105 message; UTUTuple1<String time>
        MessageHandler media = new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                DiscussImageContract contract = call.read(DiscussImageContract.class);
                ChatMsgContact msg = ChatHandlers.mediaMessage(call, contract, call.getNumber() == 115);
                msg.ChatID = contract.GroupID != null ? contract.GroupID.UID : contract.ChatID;
                msg.GroupID = contract.GroupID;
                return new UTUTuple1<String>(relay(call, msg));
            }
        };
        server.register(108, media);
        server.register(115, media);
        // 313 rename (sync): UTUTuple2<String newName, String uid> -> empty answer, push 313 to the other members
        server.register(313, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                UTUTuple2 t = UTUTuple2.getInstance(call.getInfo(), String.class, String.class);
                Store.Group g = t == null ? null : memberGroup(call, (String) t.Item2);
                if (g == null || t.Item1 == null) {
                    return null;
                }
                g.name = (String) t.Item1;
                g.updateTime = new Date();
                pushToMembers(call, g, 313, new UTUTuple2<String, String>(g.name, g.uid));
                return null;
            }
        });
        // 303 add members (one-way): UTUTuple2<GroupIDContract, List<String>> -> push 308 {GroupID, AddUsers} to the members
        server.register(303, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                List<String> users = new ArrayList<String>();
                GroupIDContract id = (GroupIDContract) readTuple2(call.getInfo(), GroupIDContract.class, users);
                Store.Group g = memberGroup(call, id == null ? null : id.UID);
                if (g == null) {
                    return null;
                }
                List<String> added = new ArrayList<String>();
                for (String u : users) {
                    String uid = Store.canonicalId(u);
                    if (uid != null && call.getStore().findUser(uid) != null && !g.members.contains(uid)) {
                        added.add(uid);
                    }
                }
                if (added.isEmpty()) {
                    return null;
                }
                GroupMemberChanageContract changed = new GroupMemberChanageContract();
                changed.GroupID = groupID(g);
                changed.AddUsers = added;
                pushToMembers(call, g, 308, changed);
                g.members.addAll(added);
                g.updateTime = new Date();
                return null;
            }
        });
        // 307 leave: UTUTuple1<GroupIDContract> -> UTUTuple1<Boolean>, push 308 {GroupID, RemoveUsers=[me]} to the rest
        server.register(307, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                GroupIDContract id = (GroupIDContract) call.readItem1(GroupIDContract.class);
                Store.Group g = memberGroup(call, id == null ? null : id.UID);
                if (g == null) {
                    return new UTUTuple1<Boolean>(false);
                }
                g.members.remove(call.getUserID());
                g.updateTime = new Date();
                if (call.getUserID().equals(g.superManager) && !g.members.isEmpty()) {
                    g.superManager = g.members.iterator().next();
                }
                if (g.members.isEmpty()) {
                    call.getStore().removeGroup(g.uid);
                }
                GroupMemberChanageContract changed = new GroupMemberChanageContract();
                changed.GroupID = groupID(g);
                changed.RemoveUsers = new ArrayList<String>(Arrays.asList(call.getUserID()));
                pushToMembers(call, g, 308, changed);
                for (String member : new ArrayList<String>(g.members)) {
                    SystemMessageContract notice = exitNotice(g, call.getUserID(), member);
                    if (!call.getServer().pushToUser(member, 5, notice)) {
                        call.getStore().keepSystemMessage(member, notice);
                    }
                }
                return new UTUTuple1<Boolean>(true);
            }
        });
        // 319 dissolve (manager only): GroupIDContract -> UTUTuple1<Boolean>, push 319 GroupIDContract to the other members
        server.register(319, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                GroupIDContract id = call.read(GroupIDContract.class);
                Store.Group g = memberGroup(call, id == null ? null : id.UID);
                if (g == null || !call.getUserID().equals(g.superManager)) {
                    return new UTUTuple1<Boolean>(false);
                }
                call.getStore().removeGroup(g.uid);
                GroupIDContract gone = new GroupIDContract();
                gone.UID = g.uid;
                gone.Name = g.name;
                pushToMembers(call, g, 319, gone);
                return new UTUTuple1<Boolean>(true);
            }
        });
    }

    /** System message 5 to a member: the leaver has left the group (GroupSystemMessageContract, OperationType 3). */
    static SystemMessageContract exitNotice(Store.Group g, String leaver, String member) {
        GroupSystemMessageContract exit = new GroupSystemMessageContract();
        exit.OperationType = 3;
        exit.GroupId = g.uid;
        exit.GroupName = g.name;
        exit.Manager = g.superManager;
        exit.ExitGroupUser = leaver;
        SystemMessageContract notice = new SystemMessageContract();
        notice.SourceModuleID = GroupSystemMessageContract.ModuleId;
        notice.MessageID = UUID.randomUUID().toString();
        notice.Msg = Base64.getEncoder().encodeToString(exit.serialize());
        notice.FromUserID = leaver;
        notice.ToUsers = new ArrayList<String>(Arrays.asList(member));
        notice.SendTime = new Date();
        return notice;
    }

    /** The group if the caller is one of its members, else null. */
    static Store.Group memberGroup(Call call, String uid) {
        Store.Group g = call.getStore().findGroup(uid);
        return g != null && g.members.contains(call.getUserID()) ? g : null;
    }

    static GroupIDContract groupID(Store.Group g) {
        GroupIDContract id = new GroupIDContract();
        id.UID = g.uid;
        id.Name = g.name;
        id.GroupType = GroupTypeEnum.values()[g.groupType];
        return id;
    }

    static VoucherInfoContract voucherInfo(Store.Group g) {
        VoucherInfoContract v = new VoucherInfoContract();
        v.GouopID = groupID(g);
        v.Name = g.name;
        v.Users = new ArrayList<String>(g.members);
        v.SuperManager = g.superManager;
        v.CreateBy = g.createBy;
        v.Code = g.code;
        v.SummaryInfo = g.summaryInfo;
        v.ContentByte = g.content == null ? null : g.content.getBytes(StandardCharsets.UTF_8);
        return v;
    }

    /** Pushes to the online sessions of every member except the caller. */
    static void pushToMembers(Call call, Store.Group g, int type, ContractBase contract) {
        for (String member : new ArrayList<String>(g.members)) {
            if (!member.equals(call.getUserID())) {
                call.getServer().pushToUser(member, type, contract);
            }
        }
    }

    /**
     * Stores a group message from the caller with the server time for the other members and pushes it (105) to their
     * online sessions; returns the time as TimeSendedStr.
     */
    static String relay(Call call, ChatMsgContact msg) {
        Store store = call.getStore();
        Store.Group g = memberGroup(call, msg.GroupID != null ? msg.GroupID.UID : msg.ChatID);
        if (g == null) {
            call.fail("Not a member of group " + msg.ChatID);
        }
        msg.ToUserID = null;
        msg.ChatName = g.name;
        msg.GroupID = groupID(g);
        Date now = ChatHandlers.stamp(msg, call.getUserID(), 105, g.uid);
        Store.Message m = store.addMessage(msg, g.uid, now, g.members);
        for (String member : m.recipients) {
            if (call.getServer().pushToUser(member, 105, msg)) {
                store.markDelivered(m, member);
            }
        }
        return msg.TimeSendedStr;
    }

    /**
     * Reads a UTUTuple2 whose Item2 is a List of strings, which UTUTuple2.getInstance cannot decode: returns Item1
     * and adds the strings of Item2 to item2 (when given).
     */
    static Object readTuple2(byte[] info, Class<?> item1Type, List<String> item2) {
        if (info == null || info.length < 2) {
            return null;
        }
        byte[] body = Arrays.copyOfRange(info, 1, info.length);
        if ((info[0] & 0x02) == 2) {
            body = Utils.Decompress(body);
        }
        SerializerOffset offset = new SerializerOffset();
        offset.addOffset(1);
        int count = body[offset.getOffset()];
        offset.addOffset(1);
        Object item1 = null;
        for (int i = 0; i < count; i++) {
            int propID = body[offset.getOffset()];
            offset.addOffset(1);
            SerializerTypeEnum type = UTUSerializerHelper.getSerializerTypeEnum(body, offset);
            if (propID == 1) {
                item1 = UTUSerializerHelper.GetObject(type, item1Type, body, offset);
            } else if (propID == 2 && type == SerializerTypeEnum.List) {
                List<?> list = ListSerializer.getObject(String.class, body, offset);
                if (item2 != null) {
                    for (Object o : list) {
                        item2.add((String) o);
                    }
                }
            }
        }
        return item1;
    }
}
