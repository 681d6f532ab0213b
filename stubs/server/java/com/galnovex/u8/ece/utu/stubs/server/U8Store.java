// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// The U8 system behind the UTU server: its records of the data file (lines whose kind starts with "u8") and the
// default accounts users choose while it runs.
package com.galnovex.u8.ece.utu.stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class U8Store {

    public static class U8User {
        public String code;
        public String password;
        public List<String> accounts = new ArrayList<String>();
    }

    /** A customer or a supplier. */
    public static class Partner {
        public String id;
        public String name;
        public String category;
        public String address;
        public String phone;
        public String email;
        public boolean supplier;
        public List<Contact> contacts = new ArrayList<Contact>();
    }

    public static class Contact {
        public String id;
        public Partner partner;
        public String name;
        public String gender;
        public String position;
        public String mobile;
        public String phone;
        public String email;
    }

    public String maServer;
    private final Map<String, String> accounts = new LinkedHashMap<String, String>();
    private final Map<String, U8User> users = new HashMap<String, U8User>();
    private final Map<String, List<String>> mappings = new HashMap<String, List<String>>();
    private final Map<String, Set<String>> rights = new HashMap<String, Set<String>>();
    private final Map<String, String> defaults = new HashMap<String, String>();
    private final Map<String, Partner> partners = new LinkedHashMap<String, Partner>();
    private final Map<String, Contact> contacts = new HashMap<String, Contact>();

    static List<String> list(String s) {
        List<String> result = new ArrayList<String>();
        if (s != null) {
            for (String item : s.split(",")) {
                if (item.trim().length() > 0) {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }

    private static String key(String s) {
        return s == null ? null : s.toLowerCase();
    }

    /** Reads one record of the data file whose kind starts with "u8". */
    synchronized void addRecord(String[] f) {
        String kind = f[0].trim();
        if (kind.equals("u8maserver")) {
            maServer = Store.field(f, 1);
        } else if (kind.equals("u8account")) {
            accounts.put(Store.field(f, 1), Store.field(f, 2));
        } else if (kind.equals("u8user")) {
            U8User u = new U8User();
            u.code = Store.field(f, 1);
            u.password = f.length > 2 ? f[2] : "";
            u.accounts = list(Store.field(f, 3));
            users.put(key(u.code), u);
        } else if (kind.equals("u8mapping")) {
            String user = Store.canonicalId(Store.field(f, 1));
            if (!mappings.containsKey(user)) {
                mappings.put(user, new ArrayList<String>());
            }
            mappings.get(user).add(Store.field(f, 2));
        } else if (kind.equals("u8right")) {
            rights.put(Store.canonicalId(Store.field(f, 1)), new LinkedHashSet<String>(list(Store.field(f, 2))));
        } else if (kind.equals("u8default")) {
            defaults.put(Store.canonicalId(Store.field(f, 1)), Store.field(f, 2));
        } else if (kind.equals("u8customer") || kind.equals("u8supplier")) {
            Partner p = new Partner();
            p.id = Store.field(f, 1);
            p.name = Store.field(f, 2);
            p.category = Store.field(f, 3);
            p.address = Store.field(f, 4);
            p.phone = Store.field(f, 5);
            p.email = Store.field(f, 6);
            p.supplier = kind.equals("u8supplier");
            if (p.id == null || p.name == null) {
                throw new IllegalArgumentException(kind + " needs id and name");
            }
            partners.put(key(p.id), p);
        } else if (kind.equals("u8contact")) {
            Contact c = new Contact();
            c.id = Store.field(f, 1);
            c.partner = partners.get(key(Store.field(f, 2)));
            c.name = Store.field(f, 3);
            c.gender = Store.field(f, 4);
            c.position = Store.field(f, 5);
            c.mobile = Store.field(f, 6);
            c.phone = Store.field(f, 7);
            c.email = Store.field(f, 8);
            if (c.id == null || c.name == null || c.partner == null) {
                throw new IllegalArgumentException("u8contact needs id, a customer or supplier above it and a name");
            }
            c.partner.contacts.add(c);
            contacts.put(key(c.id), c);
        } else {
            throw new IllegalArgumentException("unknown record " + kind);
        }
    }

    /** Accounts as code -> name, in data file order. */
    public synchronized Map<String, String> getAccounts() {
        return new LinkedHashMap<String, String>(accounts);
    }

    /** The U8 operator with that code and password; null if there is none or the password is wrong. */
    public synchronized U8User login(String code, String password) {
        U8User u = users.get(key(code));
        return u != null && u.password.equals(password == null ? "" : password) ? u : null;
    }

    public synchronized List<String> getMappings(String userId) {
        List<String> list = mappings.get(userId);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    public synchronized boolean hasRight(String userId, String right) {
        Set<String> set = rights.get(userId);
        return set != null && set.contains(right);
    }

    public synchronized String getDefaultAccount(String userId) {
        return defaults.get(userId);
    }

    public synchronized void setDefaultAccount(String userId, String account) {
        defaults.put(userId, account);
    }

    /** Customers (or suppliers) whose name or id contains the condition (any case), in data file order. */
    public synchronized List<Partner> findPartners(boolean supplier, String condition) {
        String c = condition == null ? "" : condition.trim().toLowerCase();
        List<Partner> result = new ArrayList<Partner>();
        for (Partner p : partners.values()) {
            if (p.supplier == supplier && (p.name.toLowerCase().contains(c) || p.id.toLowerCase().contains(c))) {
                result.add(p);
            }
        }
        return result;
    }

    public synchronized Partner findPartner(String id) {
        return partners.get(key(id));
    }

    public synchronized Contact findContact(String id) {
        return contacts.get(key(id));
    }
}
