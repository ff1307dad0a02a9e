/*
 * Message type whose reply fields sit under short keys: rc holds the code, and data holds both the
 * description text and the payload list or object. The response code and description go through
 * the BaseMessage accessors, getData turns the payload into a list of maps, and subclasses supply
 * the request path.
 */
package com.bm.sc.bebasbayar.message;

import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class APIMessage extends BaseMessage {
	public static final String INDEX_DATA = "data";
	public static final String INDEX_RC = "rc";
	public static final String INDEX_RD = "rd";
	public static final String INDEX_TOTAL = "total";

    protected APIMessage() {
        super();
    }

    public APIMessage(BaseMessage baseMessage) {
        super(baseMessage);
    }

    protected APIMessage(HashMap<String, Object> map) {
        super(map);
    }

	@Override
	public String getResponse_code() {
		// An absent rc reads as "05", the value of RESULT_NOK, so a reply without a code never
		// counts as OK.
		return Var.toString(map.get(INDEX_RC), "05");
	}
	@Override
	public void setResponse_code(String response_code) {
		map.put(INDEX_RC, response_code);
	}
	@Override
	public String getMessageDescription() {
		// The description lives under "data", the same key getData reads. Only a text "data" is a
		// description: a list or object there is the payload, so a copy does not overwrite it.
		Object data = getItem(INDEX_DATA);
		return data instanceof HashMap || data instanceof ArrayList ? "" : Var.toString(data, "");
	}

    @Override
    public void setMessageDescription(String message) {
        map.put(INDEX_DATA, message);
    }

    /**
     * Returns the live list stored under data, or wraps a single map in a new one-element list;
     * with no data a new empty list comes back, and adding to it changes nothing in the message.
     */
    public ArrayList<HashMap<String, Object>> getData() {
        Object obj = map.get(INDEX_DATA);
        if (obj != null) {
            ArrayList<HashMap<String, Object>> arr;
            if(obj instanceof HashMap) {
                arr = new ArrayList<>();
                HashMap<String, Object> a = (HashMap<String, Object>) obj;
                arr.add(a);
            } else arr = (ArrayList<HashMap<String, Object>>) obj;
            return arr;
        }
        return new ArrayList<>();
    }

    public int getTotal() {
        return Var.toInt(map.get(INDEX_TOTAL), 0);
    }

    public void setOutlet_id(String outlet_id) {
        // Stored under id, not the outlet_id key that MPMessage uses.
        map.put("id", outlet_id);
    }

    public void setPin(String mPin) { map.put("pin", mPin); }

    public abstract String getPath();
}
