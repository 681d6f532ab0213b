/*
 * Handles message type 228, which carries the server's private-group version and, optionally, the
 * private-group contacts. Both are passed to ContactsData to refresh the local groups and users.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.db.ContactsData;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PrivateGroupContract;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

public class PrivateGroupVersionCompareHandler extends MsgProcessBase {

    @Override
    public int[] getProcessTypes() {
        int[] processType = {228};
        return processType;
    }

    @Override
    public void Process(MsgArgus args) {
        try{
            //此容器包含两个结构数据，第一个是服务器版本号，第二个是私人组通讯录，其中私人组通讯录可能不存在
            UTUTuple2<Integer,PrivateGroupContract> tuple2 =  UTUTuple2.getInstance(args.Info,Integer.class,PrivateGroupContract.class);
            // A version of zero or less, or an unparsable payload, leaves local data untouched.
            if(tuple2 != null && tuple2.Item1 > 0){
                if(tuple2.Item2 == null){
                    // An absent contact list is replaced by an empty contract, so the update still
                    // runs and records the new version.
                    tuple2.Item2 = new PrivateGroupContract();
                }
                ContactsData contactsData = new ContactsData(getApplication());
                contactsData.updateAllGroupsAndUsersFromServer(tuple2.Item2, tuple2.Item1);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
