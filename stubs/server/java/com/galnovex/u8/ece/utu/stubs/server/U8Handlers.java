// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// The U8 system behind it, with the data of U8Store: 235 the "wacomponents" requests of the customer and supplier
// screens (function rights, a page of customers or suppliers, details of one of them or of a contact), 505/506 U8
// accounts, 233/224 set and 234 returns the user's default account, 507 the MA server, 217 the user's U8 user id.
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.StringListContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.U8Helper.U8AccountInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserConfigContract;
import com.galnovex.u8.ece.utu.common.UserIDInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class U8Handlers {

    /** Row labels the client compares with its strings contactName, contactSex, contactJob, contactCustomer, contactSuppler. */
    public static final String NAME = "Name";
    public static final String GENDER = "Gender";
    public static final String JOB = "Job title";
    public static final String CUSTOMER = "Customer";
    public static final String SUPPLIER = "Supplier";
    /** Group name of a detail's contacts; the client compares it with its string contacts. */
    public static final String CONTACTS = "Contacts";
    /** Page size when a list request names none. */
    public static final int DEFAULT_COUNT = 25;

    public static void register(UTUServer server) {
        // 235 GetCustomerAndSupplierData: UTUTuple2<String wacomponents request, String password> -> UTUTuple1<String answer>
        server.register(235, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) throws Exception {
                UTUTuple2 t = UTUTuple2.getInstance(call.getInfo(), String.class, String.class);
                if (t == null || t.Item1 == null) {
                    call.fail("No request");
                }
                return new UTUTuple1<String>(answer(call.getStore().u8, call.getUserID(), (String) t.Item1));
            }
        });
        // 505 GetU8AccountList: UTUTuple1<String <logininfo userid password languageid/>> -> the operator's accounts
        server.register(505, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) throws Exception {
                Element login = parse(call.readString()).getDocumentElement();
                U8Store u8 = call.getStore().u8;
                U8Store.U8User user = u8.login(login.getAttribute("userid"), login.getAttribute("password"));
                List<String> codes = user == null ? new ArrayList<String>() : user.accounts;
                return new UTUTuple1<List<U8AccountInfoContract>>(accounts(u8, codes));
            }
        });
        // 506 GetUTUU8AllAccount: -> every account of the U8 system
        server.register(506, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                U8Store u8 = call.getStore().u8;
                return new UTUTuple1<List<U8AccountInfoContract>>(accounts(u8, new ArrayList<String>(u8.getAccounts().keySet())));
            }
        });
        // 233 SetDefalutU8Account: UTUTuple2<String user, String account> -> UTUTuple1<Boolean>
        server.register(233, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                UTUTuple2 t = UTUTuple2.getInstance(call.getInfo(), String.class, String.class);
                U8Store u8 = call.getStore().u8;
                if (t == null || !u8.getAccounts().containsKey(t.Item2)) {
                    call.fail("Unknown account");
                }
                u8.setDefaultAccount(user(call, (String) t.Item1), (String) t.Item2);
                return new UTUTuple1<Boolean>(true);
            }
        });
        // 224 ChangeUserConfig: UserConfigContract{UserID, DefaultU8UserID, DefaultU8Password, DefaultU8Account} -> UTUTuple1<Boolean>
        server.register(224, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                UserConfigContract config = call.read(UserConfigContract.class);
                U8Store u8 = call.getStore().u8;
                UserIDInfo u8Id = config == null || config.DefaultU8UserID == null ? null : UserIDInfo.parse(config.DefaultU8UserID);
                U8Store.U8User user = u8Id == null ? null : u8.login(u8Id.getUserCode(), config.DefaultU8Password);
                if (user == null || !user.accounts.contains(config.DefaultU8Account)) {
                    return new UTUTuple1<Boolean>(false);
                }
                u8.setDefaultAccount(user(call, config.UserID), config.DefaultU8Account);
                return new UTUTuple1<Boolean>(true);
            }
        });
        // 234 GetDefaultU8Account: UTUTuple1<String user> -> UTUTuple1<String account>, nothing when there is none
        server.register(234, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                String account = call.getStore().u8.getDefaultAccount(user(call, call.readString()));
                return account == null ? null : new UTUTuple1<String>(account);
            }
        });
        // 507 GetMaServer: UTUTuple1<Integer> -> UTUTuple1<String address of the MA server>
        server.register(507, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                String address = call.getStore().u8.maServer;
                return address == null ? null : new UTUTuple1<String>(address);
            }
        });
        // 217 GetUserMappingList: UTUTuple1<String user> -> StringListContract of the U8 user ids mapped to the user
        server.register(217, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                StringListContract result = new StringListContract();
                result.StringList = call.getStore().u8.getMappings(user(call, call.readString()));
                return result;
            }
        });
    }

    /** The user a request names, else the caller. */
    private static String user(Call call, String named) {
        String id = Store.canonicalId(named);
        return id != null ? id : call.getUserID();
    }

    private static List<U8AccountInfoContract> accounts(U8Store u8, List<String> codes) {
        Map<String, String> all = u8.getAccounts();
        List<U8AccountInfoContract> result = new ArrayList<U8AccountInfoContract>();
        for (String code : codes) {
            if (all.containsKey(code)) {
                U8AccountInfoContract c = new U8AccountInfoContract();
                c.Code = code;
                c.Name = all.get(code);
                result.add(c);
            }
        }
        return result;
    }

    private static Document parse(String xml) throws Exception {
        if (xml == null) {
            throw new Call.Failure("No request");
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (org.xml.sax.SAXException e) {
            throw new Call.Failure("Unreadable request: " + e.getMessage());
        }
    }

    private static List<Element> children(Node node, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element && list.item(i).getNodeName().equalsIgnoreCase(name)) {
                result.add((Element) list.item(i));
            }
        }
        return result;
    }

    private static String text(Node node, String child) {
        List<Element> list = children(node, child);
        return list.isEmpty() ? null : list.get(0).getTextContent();
    }

    /**
     * Answers a wacomponents request: each action of each component with its resresult. A parameter names its id in an
     * attribute id or, as ContactBaseActivity.requestFuncauthor writes it, in a child element {@code <@id>}.
     */
    public static String answer(U8Store u8, String me, String request) throws Exception {
        Element root = parse(request == null ? null : request.replaceAll("<(/?)@id>", "<$1id>")).getDocumentElement();
        StringBuilder out = new StringBuilder("<wacomponents>");
        for (Element component : children(root, "wacomponent")) {
            out.append("<wacomponent><componentid>").append(esc(text(component, "componentid"))).append("</componentid><actions>");
            for (Element actions : children(component, "actions")) {
                for (Element action : children(actions, "action")) {
                    String type = text(action, "actiontype");
                    Map<String, String> params = new HashMap<String, String>();
                    for (Element tags : children(action, "paramstags")) {
                        for (Element p : children(tags, "params")) {
                            params.put(p.hasAttribute("id") ? p.getAttribute("id") : text(p, "id"), text(p, "value"));
                        }
                    }
                    out.append("<action><actiontype>").append(esc(type)).append("</actiontype><resresult>");
                    result(out, u8, me, type, params);
                    out.append("</resresult></action>");
                }
            }
            out.append("</actions></wacomponent>");
        }
        return out.append("</wacomponents>").toString();
    }

    private static void result(StringBuilder out, U8Store u8, String me, String type, Map<String, String> params) {
        if ("getfuncauthor".equalsIgnoreCase(type)) {
            out.append("<flag>0</flag><authorlist>");
            for (String code : U8Store.list(params.get("authorcode"))) {
                out.append("<author><authorcode>").append(esc(code)).append("</authorcode><authorflag>")
                        .append(u8.hasRight(me, code) ? "Y" : "N").append("</authorflag></author>");
            }
            out.append("</authorlist>");
        } else if ("getCustomerListByCondition".equalsIgnoreCase(type) || "getSupplierListByCondition".equalsIgnoreCase(type)) {
            List<U8Store.Partner> found = u8.findPartners(type.toLowerCase().contains("supplier"), params.get("condition"));
            int start = Math.max(1, number(params.get("startline"), 1));
            int count = number(params.get("count"), DEFAULT_COUNT);
            out.append("<flag>0</flag><pubpersonlist>");
            for (int i = start - 1; i < found.size() && i < start - 1 + count; i++) {
                U8Store.Partner p = found.get(i);
                out.append("<pubperson><id>").append(esc(p.id)).append("</id><name>").append(esc(p.name)).append("</name>");
                if (p.category != null) {
                    out.append("<category>").append(esc(p.category)).append("</category>");
                }
                out.append("</pubperson>");
            }
            out.append("</pubpersonlist>");
        } else if ("getComCustomerDetail".equalsIgnoreCase(type) || "getSupplierDetail".equalsIgnoreCase(type)) {
            U8Store.Partner p = u8.findPartner(params.get("psnid"));
            if (p == null || p.supplier != "getSupplierDetail".equalsIgnoreCase(type)) {
                out.append("<flag>1</flag><desc>No such customer or supplier: ").append(esc(params.get("psnid"))).append("</desc>");
                return;
            }
            out.append("<flag>0</flag><group>");
            row(out, NAME, "text", p.name, null);
            row(out, "Code", "text", p.id, null);
            row(out, "Category", "text", p.category, null);
            row(out, "Address", "text", p.address, null);
            row(out, "Telephone", "telphone", p.phone, null);
            row(out, "E-mail", "email", p.email, null);
            out.append("</group><group groupname=\"").append(esc(CONTACTS)).append("\">");
            for (U8Store.Contact c : p.contacts) {
                row(out, c.position, null, c.name, c.id);
            }
            out.append("</group>");
        } else if ("getComContactDetail".equalsIgnoreCase(type)) {
            U8Store.Contact c = u8.findContact(params.get("psnid"));
            if (c == null) {
                out.append("<flag>1</flag><desc>No such contact: ").append(esc(params.get("psnid"))).append("</desc>");
                return;
            }
            out.append("<flag>0</flag><group>");
            row(out, NAME, "text", c.name, null);
            row(out, GENDER, "text", c.gender, null);
            row(out, JOB, "text", c.position, null);
            row(out, c.partner.supplier ? SUPPLIER : CUSTOMER, "text", c.partner.name, null);
            row(out, "Mobile", "cellphone", c.mobile, null);
            row(out, "Telephone", "telphone", c.phone, null);
            row(out, "E-mail", "email", c.email, null);
            out.append("</group>");
        } else {
            out.append("<flag>1</flag><desc>Unknown action: ").append(esc(type)).append("</desc>");
        }
    }

    /** A detail row: an item with the label, an item with the value (its mode, or the id it refers to). */
    private static void row(StringBuilder out, String text, String mode, String value, String referId) {
        out.append("<row><item><value>").append(esc(text)).append("</value></item><item");
        if (mode != null) {
            out.append(" mode=\"").append(esc(mode)).append("\"");
        }
        if (referId != null) {
            out.append(" referid=\"").append(esc(referId)).append("\"");
        }
        out.append("><value>").append(esc(value)).append("</value></item></row>");
    }

    private static int number(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
