/*
 * Holds string identifiers for contacts components; each constant's value is exactly its own name.
 */
package com.galnovex.u8.ece.utu.contacts.constants;

public class ComponentIds {
    public static final String WA00000 = "WA00000";//客商通讯录
    public static final String WA00012 = "WA00012"; //组织通讯录
    public static final String WA00008 = "WA00008";//客商联系人

    public static final String WA00001 = "WA00001";//企业通讯录

    public static final String WA00020 = "WA00020"; //员工专属属性
}
