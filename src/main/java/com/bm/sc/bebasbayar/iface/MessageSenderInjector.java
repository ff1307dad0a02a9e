/*
 * Hooks around a message exchange: the outgoing map before sending, the parsed reply, and the raw
 * HTTP text per host, returning a string.
 */
package com.bm.sc.bebasbayar.iface;

import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.message.BaseMessage;

import java.util.HashMap;

public interface MessageSenderInjector {
    public void onBaseMessageSending(HashMap<String, Object> map);
    public void onBaseMessageReceiving(BaseMessage msg);
    public String onHTTPResponseReceived(@MessageComposer.MessageHost int MessageType, String message);
}
