package com.galnovex.u8.ece.utu.base;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020078;
    }
    public static final class string {
        public static final int CRMIntroduce=0x7f060012;
        public static final int U8AnylizedReport=0x7f060007;
        public static final int U8Approval=0x7f060003;
        public static final int U8Attendance=0x7f060005;
        public static final int U8CRM=0x7f060004;
        public static final int U8Expense=0x7f06000c;
        public static final int U8OA=0x7f06000b;
        public static final int U8Report=0x7f060006;
        public static final int U8Salary=0x7f06000a;
        public static final int U8Sale=0x7f060008;
        public static final int U8Service=0x7f060009;
        public static final int approvalIntroduce=0x7f06000e;
        public static final int anylizeReport=0x7f06001d;
        public static final int anylizeReportIntroduce=0x7f06001e;
        public static final int UUBackTask=0x7f060027;
        public static final int SysMsgExitGroup=0x7f060023;
        public static final int SysMsgChangeManager=0x7f060024;
        public static final int SysMsgRemoveUser=0x7f060025;
        public static final int SysMsgDissolveGroup=0x7f060026;
        public static final int contactsListIntroduce=0x7f060014;
        public static final int salary=0x7f060015;
        public static final int salaryIntroduce=0x7f060016;
        public static final int saleVoucherIntroduce=0x7f060010;
        public static final int service=0x7f060019;
        public static final int serviceIntroduce=0x7f06001a;
        public static final int expense=0x7f060021;
        public static final int crm=0x7f060011;
        public static final int saleVoucher=0x7f06000f;
        public static final int expenseIntroduce=0x7f060022;
        public static final int systemBroadcast=0x7f060002;
        public static final int reportFormsIntroduce=0x7f060018;
        public static final int approval=0x7f06000d;
        public static final int attendance=0x7f06001b;
        public static final int contactsList=0x7f060013;
        public static final int oa=0x7f06001f;
        public static final int reportForms=0x7f060017;
        public static final int youGetSomeMessages=0x7f060028;
        public static final int oaIntroduce=0x7f060020;
        public static final int someMessages=0x7f060029;
        public static final int kickedOut=0x7f06002c;
        public static final int someUsersSendSomeMessages=0x7f06002a;
        public static final int pushedOut=0x7f06002b;
        public static final int connectInterrupted=0x7f06002d;
        public static final int attendanceIntroduce=0x7f06001c;
        public static final int cancelTheRequestDueToOffline=0x7f06002e;
        public static final int cannotConnectToServer=0x7f06002f;
        public static final int contacts_spe=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int audio=0x7f060031;
        public static final int discuss=0x7f060032;
        public static final int picture=0x7f060030;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
