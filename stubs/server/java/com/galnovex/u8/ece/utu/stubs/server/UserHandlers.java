// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// Users and the company directory: 207 user info, 220 directory version (push 227), 221 private contacts (push 228).
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.AdditionalInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DepartmentInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfosContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PrivateGroupContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PublicGroupVersionContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserTypeEnum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserHandlers {

    public static void register(UTUServer server) {
        // 207 QueryUserInfo (sync and async): UTUTuple1<String userID> -> PersonInfo
        server.register(207, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                String id = call.readString();
                Store.User user = call.getStore().findUser(id);
                if (user == null) {
                    call.fail("Unknown user: " + id);
                }
                return personInfo(call.getStore(), user);
            }
        });
        // 220 PublicGroupVersionCompare: UTUTuple1<String clientVersion> -> push 227, empty content = unchanged
        server.register(220, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                Date clientVersion = Store.parseTime(call.readString());
                Date version = call.getStore().getDirectoryVersion();
                if (clientVersion != null && clientVersion.getTime() / 1000 >= version.getTime() / 1000) {
                    call.push(227, null);
                } else {
                    call.push(227, directory(call.getStore()));
                }
                return null;
            }
        });
        // 221 PrivateGroupVersionCompare: UTUTuple1<Integer clientVersion> -> push 228 when the server's differs
        server.register(221, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                Integer clientVersion = call.readInteger();
                int version = call.getStore().getPrivateVersion(call.getUserID());
                if (version > 0 && (clientVersion == null || clientVersion.intValue() != version)) {
                    call.push(228, new UTUTuple2<Integer, PrivateGroupContract>(version, privateGroups(call.getStore(), call.getUserID())));
                }
                return null;
            }
        });
    }

    public static PersonInfo personInfo(Store store, Store.User user) {
        PersonInfo p = new PersonInfo();
        p.UserId = user.getId();
        p.UserCode = user.code;
        p.SystemCode = user.system;
        p.UserName = user.name;
        p.DeptCode = user.deptCode;
        Store.Department dept = user.deptCode == null ? null : store.findDepartmentByCode(user.deptCode);
        p.Dept = dept == null ? null : dept.name;
        p.Phone = user.phone;
        p.UserEmail = user.email;
        p.JobRank = user.job;
        p.UserType = UserTypeEnum.Operator;
        if (!user.additional.isEmpty()) {
            p.AdditionalInfos = new ArrayList<AdditionalInfo>(user.additional);
        }
        p.CustomInfo = new PersonCustomInfo();
        p.CustomInfo.UserId = p.UserId;
        PersonCustomInfo photo = store.getPhoto(p.UserId);
        if (photo != null) {
            p.CustomInfo.PhotoType = photo.PhotoType;
            p.CustomInfo.PhotoName = photo.PhotoName;
        }
        return p;
    }

    /** The directory as push 227 carries it: departments as a tree, each with its people. */
    public static PublicGroupVersionContract directory(Store store) {
        DeptInfosContract depts = new DeptInfosContract();
        depts.createTiem = store.getDirectoryVersion();
        depts.DeptInfos = new ArrayList<DeptInfo>();
        List<Store.Department> all = store.getDepartments();
        for (Store.Department d : all) {
            if (d.parentId == null || findDept(all, d.parentId) == null) {
                depts.DeptInfos.add(deptInfo(store, all, d, null));
            }
        }
        PublicGroupVersionContract result = new PublicGroupVersionContract();
        result.DeptData = depts.serialize();
        result.CreateTime = depts.createTiem;
        result.CreateTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(depts.createTiem);
        return result;
    }

    private static Store.Department findDept(List<Store.Department> all, String id) {
        for (Store.Department d : all) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    private static DeptInfo deptInfo(Store store, List<Store.Department> all, Store.Department d, Store.Department parent) {
        DeptInfo info = new DeptInfo();
        info.Dept = new DepartmentInfo();
        info.Dept.ID = d.id;
        info.Dept.Code = d.code;
        info.Dept.Name = d.name;
        info.Dept.SystemCode = d.system;
        if (parent != null) {
            info.Dept.SupDeptID = parent.id;
            info.Dept.SupDeptCode = parent.code;
            info.Dept.SupDeptName = parent.name;
        }
        for (Store.User u : store.getUsers()) {
            if (d.code.equals(u.deptCode)) {
                info.Persons.add(personInfo(store, u));
            }
        }
        info.Dept.UserCount = info.Persons.size();
        for (Store.Department child : all) {
            if (d.id.equals(child.parentId)) {
                info.LowerDeptInfos.add(deptInfo(store, all, child, d));
            }
        }
        return info;
    }

    /** The user's private contact groups as push 228 carries them: members are PersonInfo{UserId, DeptCode=group id}. */
    public static PrivateGroupContract privateGroups(Store store, String userID) {
        PrivateGroupContract result = new PrivateGroupContract();
        for (Store.PrivateGroup g : store.getPrivateGroups(userID)) {
            ContactGroupInfo info = new ContactGroupInfo();
            info.ID = g.id;
            info.Name = g.name;
            info.Users = new ArrayList<String>(g.members);
            result.GroupInfos.add(info);
            for (String member : g.members) {
                Store.User u = store.findUser(member);
                PersonInfo p = u != null ? personInfo(store, u) : new PersonInfo();
                p.UserId = member;
                p.DeptCode = g.id;
                result.PersonInfos.add(p);
            }
        }
        return result;
    }
}
