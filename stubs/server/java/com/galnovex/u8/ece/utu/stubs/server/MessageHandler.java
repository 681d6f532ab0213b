// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

/**
 * Handles one UTU app message number. Registered with {@link UTUServer#register(int, MessageHandler)}.
 * The returned contract is the answer: the 204 content of a sync query (203), the Info of the reply 4 of an
 * async query (3); it is ignored for one-way sends. Call {@link Call#fail(String)} to answer IsSuccess=false.
 */
public interface MessageHandler {
    ContractBase handle(Call call) throws Exception;
}
