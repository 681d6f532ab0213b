/*
 * Carries an image together with the message, chat and group identifiers and the list of user IDs
 * it was sent to, serialized through ContractBase.
 */
package com.galnovex.u8.ece.utu.common.Contracts;

import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;

import java.util.List;

public class DiscussImageContract extends ContractBase {

    public byte[] Image;
    public String SourceID;
    public int MessageType;
    public String MessageID;
    public String ChatID;
    public GroupIDContract GroupID;
    public List<String> SendedUserIDs;
    public String Name;
    public String UID;

}
