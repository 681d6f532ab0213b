/*
 * Consumer thread that drains raw inbound buffers from the connection's eventQueue, reads a Header
 * from each, and routes the rest of the buffer by message type to the engine's handlers. Pings are
 * answered by queueing an acknowledgement through ClientCnxn.submitRequest. BLOB fragments are
 * kept per sender until the last one arrives, then joined and delivered as one payload. SYN_REQ
 * queries are answered with a SYN_RESP built from the handler's result. The loop runs until close
 * sets the stop flag.
 */
package com.mivetec.es.communicate.core;

import com.mivetec.es.android.consts.ClientConsts;
import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.proto.BlobMessage;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.GroupMessage;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.NotifyFriendOnOrOffline;
import com.mivetec.es.communicate.proto.NotifyGroupMemberOffline;
import com.mivetec.es.communicate.proto.NotifyGroupMemberOnline;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqPingAck;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * 接收到的消息调度器，将消息送给客户界面端。
 */
public final class InboundDispatcher extends Thread {
	final ClientCnxn cnxn;
	boolean stopped = false;
	/**
	 * Maps the sending user ID to that sender's BLOB fragments in arrival order. An entry is
	 * removed when its last fragment is delivered, or through removeFragments or clearFragments.
	 */
	private Map fragments = new ConcurrentHashMap();	
	
	public InboundDispatcher(ClientCnxn cnxn) {
		super();
		this.cnxn = cnxn;
	}

	public final void clearFragments() {
		this.fragments.clear();
	}

	public final void removeFragments(String key) {
		this.fragments.remove(key);
	}

	/**
	 * Sets the stop flag, so the loop ends after its current poll returns. With clear set, it also
	 * drops buffers not yet dispatched and any partly received BLOB transfers.
	 */
	public final void close(boolean clear) {
		this.stopped = true;
		if (clear) {
			this.cnxn.eventQueue.clear();
			this.fragments.clear();
		}
	}
	
	@Override
	public final void run() {
		while (!stopped) {
			try {
				// The five-second timeout lets the loop recheck the stop flag even when no data
				// arrives.
				ChannelBuffer cb = (ChannelBuffer) cnxn.eventQueue.poll(5, TimeUnit.SECONDS);
				if (cb != null) {
					Header header = new Header();
					// The header is deserialized first from the buffer, and each case below then
					// deserializes its message body from that same buffer. Types without a case
					// are ignored.
					header.deserialize(cb);
					Consts.MessageType type = Consts.MessageType.getMessageTypeByCode(header.getMessageType());
					switch (type) {
					case REQ_PING:
						String userId = header.getUserID();
						String destUserId = header.getDestUserID();
						int messageId = header.getMessageID();
						// Echoes the ping's message ID and passes the ping's destination ID, then
						// its sender ID.
						ReqPingAck pingAck = new ReqPingAck(messageId, destUserId, userId);						
						cnxn.submitRequest(new Packet(pingAck, null), true);								
						break;
					case BLOB:
						BlobMessage blobMessage = new BlobMessage();
						blobMessage.deserialize(cb);
						String gid = header.getUserID();
						// Fragments are grouped by the header's user ID. The first fragment from a
						// sender creates that sender's list.
						List fragList = (List) fragments.get(gid);
						if (fragList == null) {
							fragList = new ArrayList();
							fragments.put(gid, fragList);
						}

						fragList.add(blobMessage.getFragment());
						
						// Example: fragments of 3, 4 and 2 bytes arriving with isLast values 0, 0
						// and 1 are joined in arrival order into one 9-byte payload.
						if (blobMessage.getIsLast() == 1) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							for (Iterator it = fragList.iterator(); it.hasNext();) {
								byte[] frag = (byte[]) it.next();
								baos.write(frag);
							}
							cnxn.engine.getCustomizeHandler().handleInformation(header.getUserID(),
									blobMessage.getInformationType(), baos.toByteArray());
							// Removing the entry lets the next BLOB from this sender start with an
							// empty list.
							fragments.remove(gid);
						}
						break;

					case FRIEND_ONLINE_NOTIFY:
						NotifyFriendOnOrOffline notifyFriend = new NotifyFriendOnOrOffline();
						notifyFriend.deserialize(cb);
						// A connected value of 1 means the friend came online. Any other value is
						// reported as offline.
						if (notifyFriend.getConnected() == 1) {
							cnxn.engine.getFriendsOutter().friendConnected(notifyFriend.getFriendUserID());
						} else {
							cnxn.engine.getFriendsOutter().friendOffline(notifyFriend.getFriendUserID());
						}
						break;
					case GROUP_MENBER_ONLINE_NOTIFY:
						NotifyGroupMemberOnline notifyGroupMemberOnline = new NotifyGroupMemberOnline();
						notifyGroupMemberOnline.deserialize(cb);
						cnxn.engine.getGroupOutter().groupmateConnected(notifyGroupMemberOnline.getMemberID());
						break;
					case GROUP_MENBER_OFFLINE_NOTIFY:
						NotifyGroupMemberOffline notifyGroupMemberOffline = new NotifyGroupMemberOffline();
						notifyGroupMemberOffline.deserialize(cb);
						cnxn.engine.getGroupOutter().groupmateOffline(notifyGroupMemberOffline.getMemberID());
						break;
					case REQ_OR_NOTIFY_BROADCAST:
						GroupMessage groupMessage = new GroupMessage();
						groupMessage.deserialize(cb);
						groupMessage.setHeader(header);
						cnxn.engine.getGroupOutter().broadcastReceived(groupMessage);
						break;
					// Asynchronous and synchronous normal messages are handled the same way: the
					// content goes to handleInformation with its information type.
					case ASYN_NORMAL_MESSAGE:
						CustomMessage cm = new CustomMessage();
						cm.deserialize(cb);
						cm.setHeader(header);
						cnxn.engine.getCustomizeHandler().handleInformation(header.getUserID(),
								cm.getInformationType(), cm.getContent());
						break;
					case SYN_NORMAL_MESSAGE:
						CustomMessage synMsg = new CustomMessage();
						synMsg.deserialize(cb);
						synMsg.setHeader(header);
						cnxn.engine.getCustomizeHandler().handleInformation(header.getUserID(),
								synMsg.getInformationType(), synMsg.getContent());
						break;
					// A query is answered in place: the handler's byte result is wrapped in a
					// SYN_RESP and queued back to the user who asked.
					case SYN_REQ:
						CustomMessage querymsg = new CustomMessage();
						querymsg.deserialize(cb);
						querymsg.setHeader(header);
						byte[] result = cnxn.engine.getCustomizeHandler().handleQuery(header.getUserID(),
								querymsg.getInformationType(), querymsg.getContent());
						CustomMessage resultmsg = new CustomMessage();
						Header resultheader = new Header();
						resultheader.setClientType(Consts.ClientType.ANDROID.getType());
						resultheader.setDestUserID(querymsg.getHeader().getUserID());
						// Copying the query's message ID lets the asking side match this reply to
						// its pending request, since RequestSender keys pendingMap by message ID.
						resultheader.setMessageID(querymsg.getHeader().getMessageID());
						resultheader.setMessageType(Consts.MessageType.SYN_RESP.getType());
						resultheader.setStartToken((byte) -1);
						// This client's own user ID is taken from the destination field of the
						// heartbeat request's header.
						resultheader.setUserID(cnxn.heartBeatRequest.getHeader().getDestUserID());
						resultmsg.setHeader(resultheader);
						resultmsg.setContent(result);
						resultmsg.setInformationType(ClientConsts.InformationType.CLIENT_CALL_CLIENT.getType());
						cnxn.engine.getCnxn().submitRequest(new Packet(resultmsg, null), true);
						break;
					case BE_KICKED_OUT_NOTIFY:
						// The connection is closed before the user-facing callback runs.
						cnxn.close();
						cnxn.engine.getBasicOutter().beingKickedOut();
						break;
					case BE_FORCED_OUT_NOTIFY:
						cnxn.close();
						cnxn.engine.getBasicOutter().beingPushedOut();
						break;
					}
				}
			} catch (Exception e) {
				// Any failure is printed, including one from deserializing or from a handler, and
				// the loop goes on to the next buffer.
				e.printStackTrace();
			}
		}
	}

}
