/*
 * Base activity for contact screens that builds XML request bodies, sends them with the stored
 * password through the application's client, and parses XML replies into ActionResult lists.
 * requestVO and requestFuncauthor both pass the caller's callback to getCustomerSupplerData, and
 * the reply text can then be given to getFuncauthor, getClintDetial or getClientList. Each parser
 * visits every action element, reads its actiontype, and hands its resresult subtree to a
 * recursive walker paired with a node handler that fills flag, desc and one type-specific list.
 * The app field set in onCreate is read by both request methods, so they need onCreate to have run
 * first.
 */
package com.galnovex.u8.ece.utu.contacts.activity;

import android.os.Bundle;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.BaseActivity;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Utils;
import com.galnovex.u8.ece.utu.contacts.publicfunction.ActionResult;
import com.galnovex.u8.ece.utu.contacts.publicfunction.ClientDetialData;
import com.galnovex.u8.ece.utu.contacts.publicfunction.RequestComponent;
import com.galnovex.u8.ece.utu.contacts.publicfunction.StaffDetail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ContactBaseActivity extends BaseActivity {
    private UTUApplication app;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    private final int THREAD_STACK_SIZE = 8 * 1024 * 1024;

    /**
     * Codes are offsets from 0x10 (16), declared out of order: for example REQUEST_FAIL is 16 + 7
     * = 23 and REQUEST_FAIL_TIMEOUT is 16 + 15 = 31. The offsets in use are 0 to 9 and 15 to 17,
     * so a new code should pick an unused offset to stay distinct.
     */
    protected final int REQUEST_SUC = 0x10;
    protected final int REQUEST_FAIL_NOTWASERVER = REQUEST_SUC + 1;
    protected final int REQUEST_FAIL_SESSIONTIMEOUT = REQUEST_SUC + 2;
    protected final int REQUEST_FAIL_IN500 = REQUEST_SUC + 3;
    protected final int REQUEST_FAIL_IN404 = REQUEST_SUC + 4;
    protected final int REQUEST_FAIL = REQUEST_SUC + 7;
    protected final int REQUEST_FAIL_ILLEGALARGUMENT = REQUEST_SUC + 8;
    protected final int BASE_ACTION_TOAST = REQUEST_SUC + 5;
    protected final int REQUEST_FAIL_TIMEOUT = REQUEST_SUC + 15;
    protected final int REQUEST_FAIL_IO = REQUEST_SUC + 6;
    protected final int REQUEST_FAIL_ILLEGALSTATE = REQUEST_SUC + 9;

    /**
     * These evaluate to 32 and 33, and NETWORK_FAIL is 0x30 = 48, so none of them collides with
     * the result codes above.
     */
    protected final int ACT_REQUESTCODE_NETWORKSETTING = REQUEST_SUC + 16;
    protected final int ACT_REQUESTCODE_SETCONNECTION = REQUEST_SUC + 17;
    protected final int NETWORK_FAIL = 0x30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be a UTUApplication, otherwise
        // ClassCastException is thrown here.
        app = (UTUApplication) this.getApplicationContext();
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public UTUApplication getApp() {
        return app;
    }

    protected void name() {

    }

    /**
     * Emits wacomponents > wacomponent (componentid, actions > action (actiontype, paramstags,
     * reqparams)) for each component in list order. An empty list gives only the root element.
     */
    protected String createRequestXml(List<RequestComponent> components) {
        String requestXml = "";
        StringWriter stringWriter = new StringWriter();
        try {
            // 使用pull 序列化生成xml
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlSerializer serializer = factory.newSerializer();
            serializer.setOutput(stringWriter);
            // A null encoding with standalone true makes the serializer write an XML declaration
            // before the root element.
            serializer.startDocument(null, true);
            // 根标签
            serializer.startTag(null, "wacomponents");

            for (RequestComponent requestComponent : components) {
                // <wacomponent标签
                serializer.startTag(null, "wacomponent");

                // <componentid标签
                serializer.startTag(null, "componentid");
                serializer.text(requestComponent.getComponentid());
                serializer.endTag(null, "componentid");

                // <actions标签
                serializer.startTag(null, "actions");

                // One action element is written per action, in the order getActions returns them.
                for (RequestComponent.Action action : requestComponent
                        .getActions()) {
                    // <action标签
                    serializer.startTag(null, "action");

                    // <actiontype标签
                    serializer.startTag(null, "actiontype");
                    serializer.text(action.getActiontype());

                    serializer.endTag(null, "actiontype");

                    // 枚举健值对
                    serializer.startTag(null, "paramstags");
                    String id;
                    String value;
                    // Each map entry becomes a Params element with the key as its id attribute and
                    // the value as a nested value element. The order follows the map's own
                    // iteration order.
                    for (Iterator it = action.getParamstags().keySet().iterator(); it
                            .hasNext(); ) {
                        id = (String) it.next();
                        value = action.getParamstags().get(id);

                        serializer.startTag(null, "Params");
                        serializer.attribute(null, "id", id);
                        // <value
                        serializer.startTag(null, "value");
                        serializer.text(value);
                        serializer.endTag(null, "value");

                        serializer.endTag(null, "Params");
                    }

                    serializer.endTag(null, "paramstags");
                    // The same map entries are written a second time here, so paramstags and
                    // reqparams always carry identical content.
                    serializer.startTag(null, "reqparams");
                    for (Iterator it = action.getParamstags().keySet().iterator(); it
                            .hasNext(); ) {
                        id = (String) it.next();
                        value = action.getParamstags().get(id);

                        serializer.startTag(null, "Params");
                        serializer.attribute(null, "id", id);
                        // <value
                        serializer.startTag(null, "value");
                        serializer.text(value);
                        serializer.endTag(null, "value");

                        serializer.endTag(null, "Params");
                    }
                    serializer.endTag(null, "reqparams");
                    serializer.endTag(null, "action");
                }

                serializer.endTag(null, "actions");
                serializer.endTag(null, "wacomponent");

            }
            // 标签结束
            serializer.endTag(null, "wacomponents");

            serializer.endDocument();
            requestXml = stringWriter.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The declaration written by startDocument comes before the root tag. Cutting at the first
        // "<wacomponents>" drops it, so the body begins at the root element.
        if (!requestXml.startsWith("<wacomponents>")) {
            requestXml = requestXml.substring(requestXml
                    .indexOf("<wacomponents>"));
        }
        return requestXml;
    }

    /**
     * Parses the reply, creates one ActionResult per action element and fills it from actiontype
     * and resresult. getElementsByTagName matches action elements at any depth in document order.
     * Any exception, such as malformed XML, a missing text child or a non-numeric flag, lands in
     * the catch. The list then holds only the actions finished so far, because an action is added
     * only after all its children are read.
     */
    public List<ActionResult> getFuncauthor(String xml) {
        List<ActionResult> actionResults = new ArrayList<ActionResult>();

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            builder = factory.newDocumentBuilder();

            Document doc = builder.parse(StringTOInputStream(xml));

            // 得到所有action节点
            Element element = doc.getDocumentElement();
            NodeList items = element.getElementsByTagName("action");

            for (int i = 0; i < items.getLength(); i++) {
                ActionResult detailResult = new ActionResult();

                Node item = items.item(i);
                NodeList properties = item.getChildNodes();
                for (int j = 0; j < properties.getLength(); j++) {
                    Node property = properties.item(j);
                    String nodeName = property.getNodeName();// 取得的是此节点的nodeName
                    if (nodeName.equals("actiontype")) {
                        // Reads only the first child's value, which is the text when actiontype
                        // holds plain text.
                        detailResult.setActiontype(property.getFirstChild()
                                .getNodeValue());
                    }

                    if (nodeName.equals("resresult")) {
                        dealFuncauthorResresult(property, detailResult);
                    }
                }

                actionResults.add(detailResult);
            }

            return actionResults;

        } catch (Exception e) {
        }

        return actionResults;

    }

    /**
     * Checks the node itself first. If the handler does not consume it, each direct child is
     * checked, and the children of any unconsumed child are walked recursively. Consumed nodes end
     * the descent, so matches nested inside them are not visited. Example: for resresult > list >
     * authorflag, resresult and list are unconsumed, recursion reaches authorflag, and one entry
     * is added.
     */
    private void dealFuncauthorResresult(Node resresult,
                                         ActionResult detailResult) {
        String nodeName = resresult.getNodeName();
        if (!dealFuncauthorNode(detailResult, resresult, nodeName)) {
            NodeList childs = resresult.getChildNodes();
            for (int i = 0; i < childs.getLength(); i++) {
                Node property = childs.item(i);
                nodeName = property.getNodeName();
                if (!dealFuncauthorNode(detailResult, property, nodeName)) {
                    NodeList proList = property.getChildNodes();
                    if (proList != null && proList.getLength() > 0) {
                        for (int j = 0; j < proList.getLength(); j++) {
                            dealFuncauthorResresult(proList.item(j),
                                    detailResult);
                        }
                    }
                }
            }

        }

    }

    /**
     * Returns true when the node was consumed. parseInt throws NumberFormatException on
     * non-numeric text, and the caller's catch ends parsing. authorflag takes getTextContent,
     * which joins all descendant text, while flag and desc read only the first child.
     */
    private boolean dealFuncauthorNode(ActionResult detailResult, Node property,
                                       String nodeName) {
        boolean handled = true;
        if (nodeName.equals("flag")) {
            detailResult.setFlag(Integer.parseInt(property.getFirstChild()
                    .getNodeValue()));
        } else if (nodeName.equals("desc")) {
            detailResult.setDesc(property.getFirstChild().getNodeValue());
        } else if (nodeName.equals("authorflag")) {
            ClientDetialData clientDetial = new ClientDetialData();
            clientDetial.setValue(property.getTextContent());
            detailResult.getDetialDatas().add(clientDetial);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Same action loop as getFuncauthor, but resresult is walked with the detail handler, which
     * fills the detail and contact lists.
     */
    public List<ActionResult> getClintDetial(String xml) {
        List<ActionResult> actionResults = new ArrayList<ActionResult>();

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            builder = factory.newDocumentBuilder();

            Document doc = builder.parse(StringTOInputStream(xml));

            // 得到所有action节点
            Element element = doc.getDocumentElement();
            NodeList items = element.getElementsByTagName("action");

            for (int i = 0; i < items.getLength(); i++) {
                ActionResult detailResult = new ActionResult();

                Node item = items.item(i);
                NodeList properties = item.getChildNodes();

                for (int j = 0; j < properties.getLength(); j++) {
                    Node property = properties.item(j);

                    String nodeName = property.getNodeName();// 取得的是此节点的nodeName

                    if (nodeName.equals("actiontype")) {
                        detailResult.setActiontype(property.getFirstChild()
                                .getNodeValue());
                    }

                    if (nodeName.equals("resresult")) {
                        dealClientDetialResresult(property, detailResult);
                    }
                }

                actionResults.add(detailResult);
            }

            return actionResults;

        } catch (Exception e) {
        }

        return actionResults;

    }

    /**
     * Same action loop again, with the handler that collects pubperson entries into the staff
     * list.
     */
    public List<ActionResult> getClientList(String xml) {
        List<ActionResult> actionResults = new ArrayList<ActionResult>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            builder = factory.newDocumentBuilder();
            Document doc = builder.parse(StringTOInputStream(xml));

            // 得到所有action节点
            Element element = doc.getDocumentElement();
            NodeList items = element.getElementsByTagName("action");

            for (int i = 0; i < items.getLength(); i++) {
                ActionResult detailResult = new ActionResult();

                Node item = items.item(i);
                NodeList properties = item.getChildNodes();

                for (int j = 0; j < properties.getLength(); j++) {
                    Node property = properties.item(j);

                    String nodeName = property.getNodeName();// 取得的是此节点的nodeName

                    if (nodeName.equals("actiontype")) {
                        detailResult.setActiontype(property.getFirstChild()
                                .getNodeValue());
                    }

                    if (nodeName.equals("resresult")) {
                        dealClientResresult(property, detailResult);
                    }
                }

                actionResults.add(detailResult);

            }
            return actionResults;

        } catch (Exception e) {
        }

        return actionResults;

    }

    /**
     * Same traversal rule as dealFuncauthorResresult, using dealClientNode to decide which nodes
     * are consumed.
     */
    private void dealClientResresult(Node resresult, ActionResult detailResult) {
        String nodeName = resresult.getNodeName();
        if (!dealClientNode(detailResult, resresult, nodeName)) {
            NodeList childs = resresult.getChildNodes();
            for (int i = 0; i < childs.getLength(); i++) {
                Node property = childs.item(i);
                nodeName = property.getNodeName();
                if (!dealClientNode(detailResult, property, nodeName)) {
                    NodeList proList = property.getChildNodes();
                    if (proList != null && proList.getLength() > 0) {
                        for (int j = 0; j < proList.getLength(); j++) {
                            dealClientResresult(proList.item(j), detailResult);
                        }
                    }
                }
            }

        }

    }

    /**
     * A pubperson becomes one StaffDetail built from its name, id and category children. Fields
     * without a matching child keep their defaults. Every pubperson is appended, even when it
     * repeats an earlier one.
     */
    private boolean dealClientNode(ActionResult detailResult, Node property,
                                   String nodeName) {
        boolean handled = true;

        if (nodeName.equals("flag")) {
            detailResult.setFlag(Integer.parseInt(property.getFirstChild()
                    .getNodeValue()));
        } else if (nodeName.equals("desc")) {
            detailResult.setDesc(property.getFirstChild().getNodeValue());
        } else if (nodeName.equals("pubperson")) {
            StaffDetail satDetail = new StaffDetail();

            NodeList pubpersons = property.getChildNodes();
            for (int x = 0; x < pubpersons.getLength(); x++) {
                Node pubperson = pubpersons.item(x);
                String pubpersonName = pubperson.getNodeName();
                if (pubpersonName.equals("name")) {
                    satDetail.name = pubperson.getFirstChild()
                            .getNodeValue();
                }
                if (pubpersonName.equals("id")) {
                    satDetail.id = pubperson.getFirstChild().getNodeValue();
                }
                if (pubpersonName.equals("category")) {
                    satDetail.category = pubperson.getFirstChild()
                            .getNodeValue();
                }
            }
            detailResult.getStaffDetails().add(satDetail);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Same traversal rule, using dealDetialNode, so a group node ends descent whatever its
     * groupname is.
     */
    private void dealClientDetialResresult(Node resresult,
                                           ActionResult detailResult) {
        String nodeName = resresult.getNodeName();
        if (!dealDetialNode(detailResult, resresult, nodeName)) {
            NodeList childs = resresult.getChildNodes();
            for (int i = 0; i < childs.getLength(); i++) {
                Node property = childs.item(i);
                nodeName = property.getNodeName();
                if (!dealDetialNode(detailResult, property, nodeName)) {
                    NodeList proList = property.getChildNodes();
                    if (proList != null && proList.getLength() > 0) {
                        for (int j = 0; j < proList.getLength(); j++) {
                            dealClientDetialResresult(proList.item(j),
                                    detailResult);
                        }
                    }
                }
            }

        }

    }

    /**
     * A group without a groupname attribute supplies label/value detail rows. A group whose name
     * equals the localized contacts string supplies contacts. Any other group is still reported as
     * consumed and adds nothing.
     */
    private boolean dealDetialNode(ActionResult detailResult, Node property,
                                   String nodeName) {
        boolean handled = true;
        if (nodeName.equals("flag")) {
            detailResult.setFlag(Integer.parseInt(property.getFirstChild()
                    .getNodeValue()));
        } else if (nodeName.equals("desc")) {
            detailResult.setDesc(property.getFirstChild().getNodeValue());
        } else if (nodeName.equals("group")) {
            String groupName = getAttributeValue(property, "groupname");
            if (Utils.isNullOrEmpty(groupName)) {
                NodeList rows = property.getChildNodes();
                for (int i = 0; i < rows.getLength(); i++) {
                    Node row = rows.item(i);
                    if (row.getNodeName().equalsIgnoreCase("row")) {
                        ClientDetialData clientDetial = new ClientDetialData();
                        // Only direct children named item count, compared case-insensitively. The
                        // first is taken as the label and the second as the value. A row with
                        // fewer than two items makes get throw, which the parser's catch turns
                        // into an early return.
                        List<Node> itemNodes = new ArrayList<Node>();
                        for (int j = 0; j < row.getChildNodes().getLength(); j++) {
                            Node itemNode = row.getChildNodes().item(j);
                            if (itemNode.getNodeName().equalsIgnoreCase("item")) {
                                itemNodes.add(itemNode);
                            }
                        }

                        Node textNode = itemNodes.get(0);
                        Node valueNode = itemNodes.get(1);

                        // Rows are de-duplicated by label, ignoring case: if "Phone" is already
                        // stored, a later row labelled "PHONE" is skipped, so the first row wins.
                        boolean isInsert = true;
                        for (ClientDetialData detail : detailResult
                                .getDetialDatas()) {
                            if (detail.getText().equalsIgnoreCase(
                                    getValueNode(textNode).getTextContent())) {
                                isInsert = false;
                            }
                        }
                        if (isInsert) {
                            clientDetial
                                    .setText(getValueNode(textNode).getTextContent());
                            // The type comes from the value item's mode attribute, and is "" when
                            // the attribute is absent.
                            clientDetial.setType(getAttributeValue(valueNode,
                                    "mode"));
                            clientDetial.setValue(getValueNode(valueNode)
                                    .getTextContent());
                            detailResult.getDetialDatas().add(clientDetial);

                        }
                    }
                }
            } else if (groupName.equals(getString(R.string.contacts))) {
                NodeList rows = property.getChildNodes();
                for (int i = 0; i < rows.getLength(); i++) {
                    Node row = rows.item(i);
                    if (row.getNodeName().equalsIgnoreCase("row")) {

                        List<Node> itemNodes = new ArrayList<Node>();
                        for (int j = 0; j < row.getChildNodes().getLength(); j++) {
                            Node itemNode = row.getChildNodes().item(j);
                            if (itemNode.getNodeName().equalsIgnoreCase("item")) {
                                itemNodes.add(itemNode);
                            }
                        }

                        StaffDetail contant = new StaffDetail();
                        Node textNode = itemNodes.get(0);
                        Node valueNode = itemNodes.get(1);
                        // The position comes from the first item's value, the name from the second
                        // item's value, and the id from the second item's referid attribute. No
                        // de-duplication is done for contacts.
                        contant.position = getValueNode(textNode)
                                .getTextContent();
                        contant.name = getValueNode(valueNode).getTextContent();
                        contant.id = getAttributeValue(valueNode, "referid");
                        detailResult.getContacts().add(contant);
                    }
                }
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Returns the first direct child named value, ignoring case, or null when there is none.
     */
    private Node getValueNode(Node node) {

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeName().equalsIgnoreCase("value")) {
                return nodes.item(i);
            }
        }
        return null;

    }

    /**
     * Matches the attribute name ignoring case and returns "" when it is not present. That "" is
     * what the groupname check in dealDetialNode sees for a group without the attribute.
     */
    private String getAttributeValue(Node node, String attName) {
        NamedNodeMap atts = node.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Attr att = (Attr) atts.item(i);

            if (att.getName().equalsIgnoreCase(attName)) {
                return att.getValue();
            }
        }
        return "";
    }

    /**
     * 功能说明:把String字符串转换成InputStream流
     */
    public static InputStream StringTOInputStream(String in) throws Exception {
        // UTF-8 bytes let the DOM parser read the text from a byte stream. The declared Exception
        // covers getBytes' checked encoding exception.
        ByteArrayInputStream is = new ByteArrayInputStream(in.getBytes("UTF-8"));
        return is;
    }

    /**
     * Serializes the components and sends them with the stored password, handing the callback to
     * the user manager. An exception thrown while building or sending is printed here and is not
     * passed to the callback by this method.
     */
    protected void requestVO(List<RequestComponent> components,
                             UTUCallback callback) {
        try {
            String postString = createRequestXml(components);

            UTUTuple2<String, String> tuple1 = new UTUTuple2<String, String>();

            tuple1.Item1 = postString;
            tuple1.Item2 = app.getUserConfig().password;
            app.getClient().getUserManager()
                    .getCustomerSupplerData(postString, app.getUserConfig().password, callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a fixed request for component WA00012 with actiontype getfuncauthor. Its reply carries
     * authorflag entries, which getFuncauthor collects.
     */
    protected void requestFuncauthor(UTUCallback callback) {
        // This body is written by hand rather than built with createRequestXml, so changes to that
        // method's output format do not affect it.
        String postString =
            "<wacomponents><wacomponent><componentid>WA00012</componentid><actions><action><actiontype>getfuncauthor</actiontype>"
                    +
            "<paramstags><Params>" +
            "<value>AS020Q,AS011Q,AS005Q,AS020302,CS020202</value><@id>authorcode</@id>" +
            "</Params></paramstags>" +
            "<reqparams><Params><value>AS020Q,AS011Q,AS005Q,AS020302,CS020202</value>" +
            "<@id>authorcode</@id></Params></reqparams>" +
            "</action></actions></wacomponent></wacomponents>";

        try {
            UTUTuple2<String, String> tuple1 = new UTUTuple2<String, String>();

            tuple1.Item1 = postString;
            tuple1.Item2 = app.getUserConfig().password;
            app.getClient().getUserManager()
                    .getCustomerSupplerData(postString, app.getUserConfig().password, callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
