/*
 * Wraps any BaseMessage as an MPMessage and reads its response fields by source type. A message
 * that was already an MPMessage uses the "response_code" and "description" keys, and any other
 * message uses "rc" and "data". List data and the OK check are delegated to APIMessageWrapper.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;

public class ApiMpMessageWrapper extends MPMessage {
	private final boolean is_source_mp;

	public ApiMpMessageWrapper(BaseMessage src) {
		super(src);
		// Fixed once here, this flag picks the key in both getters below.
		is_source_mp = src instanceof MPMessage;
	}

	
	@Override
	public String getResponse_code() {
		return Var.toString(map.get(is_source_mp ? "response_code" : "rc"), "05");
	}
	@Override
	public String getMessageDescription() {
		return Var.toString(map.get(is_source_mp ? "description" : "data"), "Tidak dapat tersambung ke Server");
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<HashMap<String, Object>> getData() {
		return new APIMessageWrapper(getMap()).getData();
	}
	
	public String getDataAsString() {
		return Var.toString(getItem("data"), "");
	}
	
	public boolean isApiOK() {
		return new APIMessageWrapper(this).isOK();
	}


	@Override
	public int getAdditionalDataCapacity() {
		// Zero capacity, because every value is read by map key.
		return 0;
	}
}
