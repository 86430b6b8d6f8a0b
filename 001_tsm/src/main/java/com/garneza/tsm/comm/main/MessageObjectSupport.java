/*
 * Builds a reply MessageObject from a received one. The reply starts from a new copy of the
 * request's properties, so the removals below never touch the request's own map. Its response id
 * is set to the request's message id.
 */
package com.garneza.tsm.comm.main;

import com.garneza.tsm.comm.MessageObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MessageObjectSupport {

	public static MessageObject createResponse(MessageObject msgObj) {
		MessageObject response = new MessageObject();

		Map<String, Serializable> props = new HashMap<String, Serializable>();
		props.putAll(msgObj.getProperties());
		response.setProperties(props);
		response.setResponseId(msgObj.getMessageId());

		props.remove("MId");
		props.remove("MDst");
		props.remove("MNR");
		props.remove("MBt");
		props.remove("MCl");
		props.remove("MTs");
		return response;
	}

}
