// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server: its store.
// Users, departments, broadcasts and settings come from the plain data file (utu-server.txt);
// messages, groups, private contacts, read states and system messages are kept in memory while it runs.
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.SystemMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.AdditionalInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.AdditionalInfoTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.UserIDInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
    /** Class-path name of the data file (stubs/server/data is a test resource directory). */
    public static final String DATA_RESOURCE = "/utu-server.txt";
    /** System code of departments whose line names none. */
    public static final String DEFAULT_SYSTEM = "utu";

    public static class User {
        public String code;
        public String system;
        public String password;
        public String name;
        public String deptCode;
        public String phone;
        public String email;
        public String job;
        /** Additional details sent with the user's info (records userinfo). */
        public final List<AdditionalInfo> additional = new ArrayList<AdditionalInfo>();

        /** Canonical id: lower-case code@system. */
        public String getId() {
            return (code + "@" + system).toLowerCase();
        }
    }

    public static class Department {
        public String id;
        public String code;
        public String name;
        public String parentId;
        public String system = DEFAULT_SYSTEM;
    }

    public static class Broadcast {
        public String id;
        public Date sendTime;
        public String source;
        public String title;
        public String text;
        public String link;
    }

    /** A U8 app (MA) message for one user, from an app account of U8. */
    public static class MaMessage {
        public String id;
        public String userId;
        public String appId;
        public String account;
        public String accountName;
        public Date sendTime;
        public String title;
        public int type;
        public String taskId;
        public String from;
        public boolean read;
    }

    /** A chat message as stored: the contract as sent out, its chat, and who has not had it yet. */
    public static class Message {
        public ChatMsgContact msg;
        public String chatID;
        public Date time;
        public Set<String> recipients = new LinkedHashSet<String>();
        public Set<String> undelivered = new HashSet<String>();
    }

    public static class Group {
        public String uid;
        public String name;
        public int groupType = 1;
        public Set<String> members = new LinkedHashSet<String>();
        public String superManager;
        public String createBy;
        public Date updateTime = new Date();
        /** Document of a document discussion (groupType 0): its code, summary XML and content; null for a plain group. */
        public String code;
        public String summaryInfo;
        public String content;
    }

    public static class PrivateGroup {
        public String id;
        public String name;
        public Set<String> members = new LinkedHashSet<String>();
    }

    public long serverId = 1;
    public int heartbeatSeconds = 60;
    /** Company the server is licensed to (setting company; 500 reports it as U8RightServerHeadContract.Customer). */
    public String company;
    private Date directoryVersion = new Date(System.currentTimeMillis() / 1000 * 1000);

    private final Map<String, Department> departments = new LinkedHashMap<String, Department>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<Broadcast> broadcasts = new ArrayList<Broadcast>();
    private final List<MaMessage> maMessages = new ArrayList<MaMessage>();
    private final List<Message> messages = new ArrayList<Message>();
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private final Map<String, Integer> privateVersions = new HashMap<String, Integer>();
    private final Map<String, List<PrivateGroup>> privateGroups = new HashMap<String, List<PrivateGroup>>();
    private final Map<String, Set<String>> broadcastsRead = new HashMap<String, Set<String>>();
    private final Map<String, PersonCustomInfo> photos = new HashMap<String, PersonCustomInfo>();
    private final Map<String, List<SystemMessageContract>> systemMessages = new HashMap<String, List<SystemMessageContract>>();
    /** The U8 system behind the server (records whose kind starts with "u8"). */
    public final U8Store u8 = new U8Store();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    public static Store load() throws IOException {
        InputStream in = Store.class.getResourceAsStream(DATA_RESOURCE);
        if (in == null) {
            throw new IOException("data file " + DATA_RESOURCE + " not on the class path");
        }
        try {
            return load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
    }

    public static Store load(Reader reader) throws IOException {
        Store store = new Store();
        BufferedReader in = new BufferedReader(reader);
        String line;
        int n = 0;
        while ((line = in.readLine()) != null) {
            n++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            try {
                store.addRecord(f);
            } catch (RuntimeException e) {
                throw new IOException("data file line " + n + ": " + e.getMessage(), e);
            } catch (ParseException e) {
                throw new IOException("data file line " + n + ": " + e.getMessage(), e);
            }
        }
        return store;
    }

    static String field(String[] f, int i) {
        if (i >= f.length) {
            return null;
        }
        String s = f[i].trim();
        return s.length() == 0 ? null : s;
    }

    private void addRecord(String[] f) throws ParseException {
        String kind = f[0].trim();
        if (kind.equals("setting")) {
            String name = field(f, 1);
            String value = field(f, 2);
            if ("serverId".equals(name)) {
                serverId = Long.parseLong(value);
            } else if ("heartbeat".equals(name)) {
                heartbeatSeconds = Integer.parseInt(value);
            } else if ("directoryVersion".equals(name)) {
                directoryVersion = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
            } else if ("company".equals(name)) {
                company = value;
            } else {
                throw new IllegalArgumentException("unknown setting " + name);
            }
        } else if (kind.equals("dept")) {
            Department d = new Department();
            d.id = field(f, 1);
            d.code = field(f, 2);
            d.name = field(f, 3);
            d.parentId = field(f, 4);
            if (field(f, 5) != null) {
                d.system = field(f, 5);
            }
            if (d.id == null || d.code == null || d.name == null) {
                throw new IllegalArgumentException("dept needs id, code and name");
            }
            departments.put(d.id, d);
        } else if (kind.equals("user")) {
            User u = new User();
            u.code = field(f, 1);
            u.system = field(f, 2);
            u.password = f.length > 3 ? f[3] : "";
            u.name = field(f, 4);
            u.deptCode = field(f, 5);
            u.phone = field(f, 6);
            u.email = field(f, 7);
            u.job = field(f, 8);
            if (u.code == null || u.system == null) {
                throw new IllegalArgumentException("user needs code and system");
            }
            if (u.name == null) {
                u.name = u.code;
            }
            users.put(u.getId(), u);
        } else if (kind.equals("userinfo")) {
            User u = findUser(field(f, 1));
            if (u == null) {
                throw new IllegalArgumentException("userinfo of an unknown user " + field(f, 1));
            }
            AdditionalInfo info = new AdditionalInfo();
            info.Text = field(f, 2);
            info.Value = field(f, 3);
            info.Type = AdditionalInfoTypeEnum.valueOf(field(f, 4));
            u.additional.add(info);
        } else if (kind.equals("broadcast")) {
            Broadcast b = new Broadcast();
            b.id = field(f, 1);
            b.sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(field(f, 2));
            b.source = field(f, 3);
            b.title = field(f, 4);
            b.text = field(f, 5);
            b.link = field(f, 6);
            if (b.id == null) {
                throw new IllegalArgumentException("broadcast needs an id");
            }
            broadcasts.add(b);
        } else if (kind.equals("mamessage")) {
            MaMessage m = new MaMessage();
            m.id = field(f, 1);
            m.userId = canonicalId(field(f, 2));
            m.appId = field(f, 3);
            m.account = field(f, 4);
            m.accountName = field(f, 5);
            m.sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(field(f, 6));
            m.title = field(f, 7);
            m.type = field(f, 8) == null ? 0 : Integer.parseInt(field(f, 8));
            m.taskId = field(f, 9);
            m.from = field(f, 10);
            if (m.id == null || m.userId == null || m.appId == null || m.account == null) {
                throw new IllegalArgumentException("mamessage needs id, user, app and account");
            }
            maMessages.add(m);
        } else if (kind.startsWith("u8")) {
            u8.addRecord(f);
        } else if (kind.equals("docgroup")) {
            Group g = new Group();
            g.uid = field(f, 1);
            g.name = field(f, 2);
            g.code = field(f, 3);
            g.groupType = 0;
            g.superManager = canonicalId(field(f, 4));
            g.createBy = g.superManager;
            for (String member : field(f, 5).split(",")) {
                g.members.add(canonicalId(member));
            }
            g.summaryInfo = field(f, 6);
            g.content = field(f, 7);
            if (g.uid == null || g.name == null || g.code == null) {
                throw new IllegalArgumentException("docgroup needs uid, name and code");
            }
            putGroup(g);
        } else {
            throw new IllegalArgumentException("unknown record " + kind);
        }
    }

    /** Canonical lower-case code@system of any user id form (code, code@sys, code@sys#client); null if blank. */
    public static String canonicalId(String anyId) {
        if (anyId == null || anyId.trim().length() == 0) {
            return null;
        }
        UserIDInfo info = UserIDInfo.parse(anyId.trim());
        return info == null ? null : info.getUserID();
    }

    /** Parses yyyy-MM-dd HH:mm:ss.SSS, yyyy-MM-dd HH:mm:ss or yyyy-MM-dd; null if blank or unreadable. */
    public static Date parseTime(String text) {
        if (text == null) {
            return null;
        }
        String[] formats = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String format : formats) {
            try {
                return new SimpleDateFormat(format).parse(text.trim());
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    /** Single-chat id as the client builds it (ChatData.createChatID): the larger id, '#', the other. */
    public static String singleChatID(String a, String b) {
        return a.toLowerCase().compareTo(b.toLowerCase()) >= 0 ? a + "#" + b : b + "#" + a;
    }

    public synchronized User findUser(String anyId) {
        String id = canonicalId(anyId);
        return id == null ? null : users.get(id);
    }

    /** Sets a new password if the old one is right; false (nothing changed) otherwise. */
    public synchronized boolean changePassword(String anyId, String oldPassword, String newPassword) {
        User u = findUser(anyId);
        if (u == null || !u.password.equals(oldPassword == null ? "" : oldPassword)) {
            return false;
        }
        u.password = newPassword == null ? "" : newPassword;
        return true;
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }

    public synchronized List<Department> getDepartments() {
        return new ArrayList<Department>(departments.values());
    }

    public synchronized Department findDepartmentByCode(String code) {
        for (Department d : departments.values()) {
            if (d.code.equals(code)) {
                return d;
            }
        }
        return null;
    }

    public synchronized Date getDirectoryVersion() {
        return directoryVersion;
    }

    public synchronized List<Broadcast> getBroadcasts() {
        return new ArrayList<Broadcast>(broadcasts);
    }

    /** A broadcast created while the server runs (as an admin tool would); pushed when its send time comes. */
    public synchronized void addBroadcast(Broadcast b) {
        broadcasts.add(b);
    }

    public synchronized Broadcast findBroadcast(String id) {
        for (Broadcast b : broadcasts) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }

    public synchronized boolean isBroadcastRead(String userId, String broadcastId) {
        Set<String> read = broadcastsRead.get(userId);
        return read != null && read.contains(broadcastId);
    }

    public synchronized void markBroadcastRead(String userId, String broadcastId) {
        Set<String> read = broadcastsRead.get(userId);
        if (read == null) {
            read = new HashSet<String>();
            broadcastsRead.put(userId, read);
        }
        read.add(broadcastId);
    }

    public synchronized List<MaMessage> getMaMessages(String userId) {
        List<MaMessage> result = new ArrayList<MaMessage>();
        for (MaMessage m : maMessages) {
            if (m.userId.equals(userId)) {
                result.add(m);
            }
        }
        return result;
    }

    public synchronized void markMaMessagesRead(String userId, String appId, String account) {
        for (MaMessage m : maMessages) {
            if (m.userId.equals(userId) && m.appId.equals(appId) && m.account.equals(account)) {
                m.read = true;
            }
        }
    }

    /**
     * Stores a message for its recipients (canonical ids, sender excluded); all start undelivered. The contract is sent
     * as it is by 116 later: From/ToUserID as code@sys, TimeSendedStr, UID, MsgType, and for 105 GroupID and ChatID=group uid.
     */
    public synchronized Message addMessage(ChatMsgContact msg, String chatID, Date time, Collection<String> recipients) {
        Message m = new Message();
        m.msg = msg;
        m.chatID = chatID;
        m.time = time;
        m.recipients.addAll(recipients);
        m.recipients.remove(canonicalId(msg.FromUserID));
        m.undelivered.addAll(m.recipients);
        messages.add(m);
        return m;
    }

    /** Marks a message delivered to the user; returns whether it was still undelivered. */
    public synchronized boolean markDelivered(Message m, String userId) {
        return m.undelivered.remove(userId);
    }

    /** Messages the user sent or received with a time after since (null: all), oldest first. */
    public synchronized List<Message> getMessagesFor(String userId, Date since) {
        List<Message> result = new ArrayList<Message>();
        for (Message m : messages) {
            boolean mine = userId.equals(canonicalId(m.msg.FromUserID)) || m.recipients.contains(userId);
            if (mine && (since == null || m.time.after(since))) {
                result.add(m);
            }
        }
        Collections.sort(result, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                return a.time.compareTo(b.time);
            }
        });
        return result;
    }

    public synchronized void putFile(String name, byte[] data) {
        files.put(name, data);
    }

    public synchronized byte[] getFile(String name) {
        return name == null ? null : files.get(name);
    }

    public synchronized Group findGroup(String uid) {
        return uid == null ? null : groups.get(uid.toLowerCase());
    }

    public synchronized void putGroup(Group g) {
        groups.put(g.uid.toLowerCase(), g);
    }

    public synchronized Group removeGroup(String uid) {
        return uid == null ? null : groups.remove(uid.toLowerCase());
    }

    public synchronized List<Group> getGroupsOf(String userId) {
        List<Group> result = new ArrayList<Group>();
        for (Group g : groups.values()) {
            if (g.members.contains(userId)) {
                result.add(g);
            }
        }
        return result;
    }

    /** Version of the user's private contact groups; 0 = none yet. */
    public synchronized int getPrivateVersion(String userId) {
        Integer v = privateVersions.get(userId);
        return v == null ? 0 : v.intValue();
    }

    public synchronized List<PrivateGroup> getPrivateGroups(String userId) {
        List<PrivateGroup> list = privateGroups.get(userId);
        return list == null ? new ArrayList<PrivateGroup>() : new ArrayList<PrivateGroup>(list);
    }

    /** Replaces the user's private groups and returns the new version. */
    public synchronized int setPrivateGroups(String userId, List<PrivateGroup> list) {
        privateGroups.put(userId, new ArrayList<PrivateGroup>(list));
        int v = getPrivateVersion(userId) + 1;
        privateVersions.put(userId, v);
        return v;
    }

    /** Keeps a system message for a user who is offline, until 6 hands it on. */
    public synchronized void keepSystemMessage(String userId, SystemMessageContract message) {
        List<SystemMessageContract> kept = systemMessages.get(userId);
        if (kept == null) {
            kept = new ArrayList<SystemMessageContract>();
            systemMessages.put(userId, kept);
        }
        kept.add(message);
    }

    /** The system messages kept for the user, oldest first; they are then no longer kept. */
    public synchronized List<SystemMessageContract> takeSystemMessages(String userId) {
        List<SystemMessageContract> kept = systemMessages.remove(userId);
        return kept == null ? new ArrayList<SystemMessageContract>() : kept;
    }

    public synchronized PersonCustomInfo getPhoto(String userId) {
        return photos.get(userId);
    }

    public synchronized void putPhoto(String userId, PersonCustomInfo photo) {
        photos.put(userId, photo);
    }
}
