// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// Contacts: 223 a person's photo, 210 online state from the live sessions, 219 edits of the private contact groups.
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.EditorGroupInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserOnlineStateContract;

import java.util.ArrayList;
import java.util.List;

public class ContactHandlers {
    /** The group every contact falls back to (the client names it itself, see ContactsData). */
    public static final String DEFAULT_GROUP = "00000000-0000-0000-0000-000000000000";

    public static void register(UTUServer server) {
        // 223 QueryPersonCustomInfo: PersonCustomInfo{UserId} -> the stored photo, or the default one
        server.register(223, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                PersonCustomInfo request = call.read(PersonCustomInfo.class);
                if (request == null || call.getStore().findUser(request.UserId) == null) {
                    call.fail("Unknown user: " + (request == null ? null : request.UserId));
                }
                PersonCustomInfo photo = call.getStore().getPhoto(Store.canonicalId(request.UserId));
                PersonCustomInfo result = new PersonCustomInfo();
                result.UserId = request.UserId;
                if (photo != null) {
                    result.PhotoType = photo.PhotoType;
                    result.PhotoName = photo.PhotoName;
                    result.PhotoImage = photo.PhotoImage;
                }
                return result;
            }
        });
        // 210 GetOnlineUserState: none or UTUTuple1<List<String> userIDs> -> UTUTuple1<List<UserOnlineStateContract>>
        server.register(210, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                List<String> wanted = null;
                if (call.getInfo() != null && call.getInfo().length > 0) {
                    UTUTuple1 t = UTUTuple1.getInstanceForList(call.getInfo(), String.class);
                    if (t != null && t.Item1 != null) {
                        wanted = new ArrayList<String>();
                        for (Object id : (List<?>) t.Item1) {
                            wanted.add(Store.canonicalId((String) id));
                        }
                    }
                }
                ArrayList<UserOnlineStateContract> states = new ArrayList<UserOnlineStateContract>();
                for (Session s : call.getServer().getSessions()) {
                    if (s.api || s.getUserID() == null || (wanted != null && !wanted.contains(s.getUserID()))) {
                        continue;
                    }
                    UserOnlineStateContract state = new UserOnlineStateContract();
                    state.UserID = s.getHeaderUserID();
                    state.OnlineState = s.getOnlineState();
                    states.add(state);
                }
                return new UTUTuple1<List<UserOnlineStateContract>>(states);
            }
        });
        // 219 EditorGroupInfo: EditorGroupInfoContract -> UTUTuple2<Integer newVersion (-1 = refused), String error>
        server.register(219, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                EditorGroupInfoContract edit = call.read(EditorGroupInfoContract.class);
                String user = call.getUserID();
                synchronized (call.getStore()) {
                    List<Store.PrivateGroup> groups = copy(call.getStore().getPrivateGroups(user));
                    String error = edit == null ? "Nothing to edit" : apply(call.getStore(), groups, edit);
                    if (error != null) {
                        return new UTUTuple2<Integer, String>(-1, error);
                    }
                    return new UTUTuple2<Integer, String>(call.getStore().setPrivateGroups(user, groups), null);
                }
            }
        });
    }

    private static List<Store.PrivateGroup> copy(List<Store.PrivateGroup> groups) {
        List<Store.PrivateGroup> result = new ArrayList<Store.PrivateGroup>();
        for (Store.PrivateGroup g : groups) {
            Store.PrivateGroup c = new Store.PrivateGroup();
            c.id = g.id;
            c.name = g.name;
            c.members.addAll(g.members);
            result.add(c);
        }
        return result;
    }

    private static Store.PrivateGroup find(List<Store.PrivateGroup> groups, String id, boolean create) {
        for (Store.PrivateGroup g : groups) {
            if (g.id.equalsIgnoreCase(id)) {
                return g;
            }
        }
        if (create && DEFAULT_GROUP.equals(id)) {
            Store.PrivateGroup g = new Store.PrivateGroup();
            g.id = DEFAULT_GROUP;
            g.name = "Contacts";
            groups.add(0, g);
            return g;
        }
        return null;
    }

    private static void removeMember(List<Store.PrivateGroup> groups, String userId) {
        for (Store.PrivateGroup g : groups) {
            g.members.remove(userId);
        }
    }

    /** Applies the edit to the groups; returns the reason it is refused, or null. */
    public static String apply(Store store, List<Store.PrivateGroup> groups, EditorGroupInfoContract edit) {
        if (edit.NewGroups != null) {
            for (ContactGroupInfo info : edit.NewGroups) {
                if (info.ID == null || info.Name == null || info.Name.trim().length() == 0) {
                    return "A group needs a name";
                }
                if (find(groups, info.ID, false) != null) {
                    return "Group exists already: " + info.Name;
                }
                Store.PrivateGroup g = new Store.PrivateGroup();
                g.id = info.ID;
                g.name = info.Name;
                groups.add(g);
            }
        }
        if (edit.ModifyGroups != null) {
            for (ContactGroupInfo info : edit.ModifyGroups) {
                Store.PrivateGroup g = find(groups, info.ID, false);
                if (g == null) {
                    return "No such group: " + info.ID;
                }
                if (info.Name == null || info.Name.trim().length() == 0) {
                    return "A group needs a name";
                }
                g.name = info.Name;
            }
        }
        List<PersonInfo> moves = new ArrayList<PersonInfo>();
        if (edit.AddPersons != null) {
            moves.addAll(edit.AddPersons);
        }
        if (edit.ModifyPersons != null) {
            moves.addAll(edit.ModifyPersons);
        }
        for (PersonInfo p : moves) {
            Store.User u = store.findUser(p.UserId);
            if (u == null) {
                return "Unknown user: " + p.UserId;
            }
            Store.PrivateGroup g = find(groups, p.DeptCode, true);
            if (g == null) {
                return "No such group: " + p.DeptCode;
            }
            removeMember(groups, u.getId());
            g.members.add(u.getId());
        }
        if (edit.DelPersons != null) {
            for (PersonInfo p : edit.DelPersons) {
                removeMember(groups, Store.canonicalId(p.UserId));
            }
        }
        if (edit.DelGroups != null) {
            for (ContactGroupInfo info : edit.DelGroups) {
                Store.PrivateGroup g = find(groups, info.ID, false);
                if (g == null || DEFAULT_GROUP.equals(g.id)) {
                    return "No such group: " + info.ID;
                }
                groups.remove(g);
                if (!g.members.isEmpty()) {
                    find(groups, DEFAULT_GROUP, true).members.addAll(g.members);
                }
            }
        }
        return null;
    }
}
