/*
 * Static lookup tables for nine MA app IDs, keyed by the string constants declared at the top.
 * AppStoreList fixes an ordered listing of the IDs, and the maps give each ID its short name,
 * introduction and full name as string resource IDs, plus an icon resource name, a package name
 * and a download address. AppIDMap is keyed by package name instead and is built from
 * AppPackageInfoMap. GetMaMessageSumInfoHandler uses AppNameMap both to filter incoming messages
 * and to title chats, and it uses AppPhotoMap for notification icons.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess.MaMessage;

import com.galnovex.u8.ece.utu.base.R;

import java.util.HashMap;

public class MaAppList {
    /**
     * These strings are compared with the AppId of incoming messages and become the ChatID of MA
     * chats, so they must match exactly.
     */
    public static final String APPID_APPROVE="APPROVE";
    public static final String APPID_CRM="CRM";
    public static final String APPID_ATTENDANCE="ATTENDANCE";
    public static final String APPID_REPORT="REPORT";
    public static final String APPID_SALE="SALE";
    public static final String APPID_U8SERVICE="U8SERVICE";
    public static final String APPID_SALARY="SALARY";
    public static final String APPID_U8OA="U8OA";
    public static final String APPID_EXPENSE="EXPENSE";

    /**
     * Holds the same nine IDs in an order of its own, unlike the declaration order. The HashMaps
     * below keep no order, so this array is the only ordered listing.
     */
    public static final String[] AppStoreList={
            APPID_APPROVE,
            APPID_REPORT,
            APPID_CRM,
            APPID_SALE,
            APPID_U8SERVICE,
            APPID_ATTENDANCE,
            APPID_EXPENSE,
            APPID_SALARY,
            APPID_U8OA
    };
    /**
     * Each value is an Android string resource ID and must be resolved through getString. The
     * double-brace form fills an anonymous HashMap subclass once, when the class loads.
     */
    public static final HashMap<String,Integer> AppShortNameMap=new HashMap<String,Integer>(){
        {
            put(APPID_APPROVE, R.string.approval);
            put(APPID_CRM,R.string.crm);
            put(APPID_ATTENDANCE,R.string.attendance);
            put(APPID_REPORT, R.string.reportForms);
            put(APPID_SALE,R.string.saleVoucher);
            put(APPID_U8SERVICE,R.string.service);
            put(APPID_SALARY,R.string.salary);
            put(APPID_U8OA,R.string.oa);
            put(APPID_EXPENSE,R.string.expense);
        }
    };
    public static final HashMap<String,Integer> AppIntroduceMap=new HashMap<String,Integer>(){{
        put(MaAppList.APPID_APPROVE,R.string.approvalIntroduce);
        put(MaAppList.APPID_CRM,R.string.CRMIntroduce);
        put(MaAppList.APPID_ATTENDANCE,R.string.attendanceIntroduce);
        put(MaAppList.APPID_REPORT,R.string.reportFormsIntroduce);
        put(MaAppList.APPID_SALE,R.string.saleVoucherIntroduce);
        put(MaAppList.APPID_U8SERVICE,R.string.serviceIntroduce);
        put(MaAppList.APPID_SALARY,R.string.salaryIntroduce);
        put(MaAppList.APPID_U8OA,R.string.oaIntroduce);
        put(MaAppList.APPID_EXPENSE,R.string.expenseIntroduce);
    }};
    /**
     * Values are resource names kept as plain strings, not resource IDs. They are passed on as
     * photoName with photoType 0 and are used exactly as spelled.
     */
    public static final HashMap<String,String> AppPhotoMap=new HashMap<String,String>(){
        {
            put(APPID_APPROVE, "product_icon_approval");
            put(APPID_CRM, "product_icon_crm");
            put(APPID_ATTENDANCE, "product_icon_attendane");
            put(APPID_REPORT, "product_icon_report");
            put(APPID_SALE, "product_icon_sale");
            put(APPID_U8SERVICE, "product_icon_service");
            put(APPID_SALARY, "product_icon_salary");
            put(APPID_U8OA, "product_icon_oa");
            put(APPID_EXPENSE, "product_icon_expense");
        }
    };
    /**
     * Membership in this map is what makes an app's messages turn into chat entries, and the value
     * supplies the chat name.
     */
    public static final HashMap<String,Integer> AppNameMap=new HashMap<String,Integer>(){
        {
            put(APPID_APPROVE, R.string.U8Approval);
            put(APPID_CRM,R.string.U8CRM);
            put(APPID_ATTENDANCE,R.string.U8Attendance);
            put(APPID_REPORT, R.string.U8Report);
            put(APPID_SALE,R.string.U8Sale);
            put(APPID_U8SERVICE,R.string.U8Service);
            put(APPID_SALARY,R.string.U8Salary);
            put(APPID_U8OA,R.string.U8OA);
            put(APPID_EXPENSE,R.string.U8Expense);
        }
    };
    public static final HashMap<String,String> AppPackageInfoMap=new HashMap<String,String>(){
        {
            put(APPID_APPROVE, "wa.android.u8.mtr");
            put(APPID_CRM, "wa.u8.crm.mk");
            put(APPID_ATTENDANCE, "galnovex.u8.ma.hrattendance");
            put(APPID_REPORT, "com.galnovex.uap.ureport");
            put(APPID_SALE, "wa.android.u8.orderandproduct");
            put(APPID_U8SERVICE, "galnovex.u8.ma.mobileservice");
            put(APPID_SALARY, "wa.android.u8.salary");
            put(APPID_U8OA, "com.seeyon.mobile.android");
            put(APPID_EXPENSE, "com.yonyouup.u8.expense");
        }
    };
    /**
     * Keyed by package name rather than app ID. It reads AppPackageInfoMap during class
     * initialization, and static fields initialize in textual order, so this map must stay
     * declared after AppPackageInfoMap or the lookups would hit a null map.
     */
    public static final HashMap<String,String> AppIDMap=new HashMap<String,String>(){
        {
            put(AppPackageInfoMap.get(APPID_APPROVE),"HW");
            put(AppPackageInfoMap.get(APPID_CRM),"3R");
            put(AppPackageInfoMap.get(APPID_ATTENDANCE),"K0");
            put(AppPackageInfoMap.get(APPID_REPORT),"K8");
            put(AppPackageInfoMap.get(APPID_SALE),"KK");
            put(AppPackageInfoMap.get(APPID_U8SERVICE),"1D");
            put(AppPackageInfoMap.get(APPID_SALARY),"KL");
            put(AppPackageInfoMap.get(APPID_U8OA),"UN");
            put(AppPackageInfoMap.get(APPID_EXPENSE),"YB");
        }
    };
    /**
     * Each app ID maps to the same download endpoint and differs only in its appkey query value.
     */
    public static final HashMap<String,String> AppIDDownLoadURLMap = new HashMap<String, String>() {
        {
            put(APPID_APPROVE, "http://appstore.example/clientapi/u8app/dwlist?appkey=u8sp&dtype=20");
            put(APPID_CRM, "http://appstore.example/clientapi/u8app/dwlist?appkey=u8yx&dtype=20");
            put(APPID_ATTENDANCE, "http://appstore.example/clientapi/u8app/dwlist?appkey=u8kq&dtype=20");
            put(APPID_REPORT, "http://appstore.example/clientapi/u8app/dwlist?appkey=u8bb&dtype=20");
            put(APPID_SALE, "http://appstore.example/clientapi/u8app/dwlist?appkey=u8xs&dtype=20");
            put(APPID_U8SERVICE, "http://appstore.example/clientapi/u8app/dwlist?appkey=u8fw&dtype=20");
            put(APPID_SALARY, "http://appstore.example/clientapi/u8app/dwlist?appkey=u8xz&dtype=20");
            put(APPID_U8OA, "http://appstore.example/clientapi/u8app/dwlist?appkey=u8oa&dtype=20");
            put(APPID_EXPENSE, "http://appstore.example/clientapi/u8app/dwlist?appkey=u8bx&dtype=20");
        }
    };
}
