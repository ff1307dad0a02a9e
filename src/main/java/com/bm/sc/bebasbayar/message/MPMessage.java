/*
 * Message type for the key-per-field API format: the code sits under response_code, the
 * description under description, plus an includes map of named values and a fixed-length
 * additional_datas list of strings. init runs on every construction, stamping the send time and
 * making sure both containers exist, with the list padded to the subclass's capacity. Typed
 * getters each read one key with a blank or default fallback, and the balance helpers read
 * includes to report a shortfall or the need for a refresh.
 */
package com.bm.sc.bebasbayar.message;

import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class MPMessage extends BaseMessage {
    public static final String INDEX_RC = "response_code";
    public static final String INDEX_DESC = "description";

    /**
     * Indexes into additional_datas; a subclass whose capacity is below 8 cannot use the higher
     * ones.
     */
    public static final int ADD_BILL_INFO1 = 0;
    public static final int ADD_BILL_INFO2 = 1;
    public static final int ADD_BILL_INFO3 = 2;
    public static final int ADD_BILL_INFO4 = 3;
    public static final int ADD_BILL_INFO5 = 4;
    public static final int ADD_BILL_INFO6 = 5;
    public static final int ADD_BILL_INFO7 = 6;
    public static final int ADD_BILL_INFO8 = 7;

    protected MPMessage() {
        super();
        init();
    }

    public MPMessage(BaseMessage baseMessage) {
        super(baseMessage);
        init();
    }

    /**
     * Called from both constructors, so a copied message gets a fresh transmission_datetime and
     * does not keep the source's. getAdditionalDataCapacity runs here before the subclass's own
     * fields are initialised, so it should return a value that does not depend on them.
     */
    private void init() {
        setItem("transmission_datetime", DateTime.format(new Date(), "yyyyMMddHHmmss"));
        if (!map.containsKey("includes"))
            setItem("includes", new HashMap<String, Object>());
        // Example with capacity 8: a missing list becomes eight empty strings, and a copied list
        // ["a","b"] is padded in place to eight entries, six of them blank; a longer list is left
        // as it is.
        if (!map.containsKey("additional_datas")) {
            ArrayList<String> arr = new ArrayList<>(getAdditionalDataCapacity());
            for (int i=0; i<getAdditionalDataCapacity(); i++)
                arr.add("");
            setItem("additional_datas", arr);
        } else if (map.get("additional_datas") instanceof List) {
            List lst = (List) map.get("additional_datas");
            while (lst.size() < getAdditionalDataCapacity())
                lst.add("");
        }
    }

    @Override
	public String getResponse_code() {
		// An absent code reads as "05" rather than blank, so only an explicitly empty code makes
		// isPending true.
		return Var.toString(map.get(INDEX_RC), "05");
	}
	@Override
	public void setResponse_code(String response_code) {map.put(INDEX_RC, response_code); }
	@Override
	public String getMessageDescription() {
		// An absent description reads as GENERAL_ERROR, so a reply without one still shows the
		// connection error text.
		return Var.toString(map.get(INDEX_DESC), GENERAL_ERROR);
	}

    @Override
    public void setMessageDescription(String message) {
        map.put(INDEX_DESC, message);
    }

    //API Standard
    public String getMsg_type() {
		return Var.toString(map.get("msg_type"), "");
	}
	public void setMsg_type(String msg_type) {
		map.put("msg_type", msg_type);
	}
	public String getProcessing_code() {
		return Var.toString(map.get("processing_code"), "");
	}
	public void setProcessing_code(String processing_code) {
		map.put("processing_code", processing_code);
	}
	public String getOutlet_id() {
		return Var.toString(map.get("outlet_id"), "");
	}
	public void setOutlet_id(String outlet_id) {
		map.put("outlet_id", outlet_id);
	}
	public String getPin() {
		return Var.toString(map.get("pin"), "");
	}

    public void setPin(String pin) {
        map.put("pin", pin);
    }

    public void setUploads_detail(ArrayList<HashMap<String, Object>> uploads) {
        map.put("uploads_detail", uploads);
    }

    /**
     * Returns the stored list itself; when the key is absent, a new empty list is returned but not
     * stored.
     */
    public ArrayList<HashMap> getUploads_detail() {
        ArrayList<HashMap> arr = (ArrayList<HashMap>) map.get("uploads_detail");
        return arr==null?new ArrayList<HashMap>():arr;
    }

    public String getVersion() {
        return Var.toString(map.get("version"), "");
    }

	public String getStruks() {
		return Var.toString(map.get("struks"), "");
	}
	public void setStruks(String struks) {
		map.put("struks", struks);
	}

    /**
     * No fallback here: returns null when strukMaps was never set.
     */
    public ArrayList getStrukMap() {
        return (ArrayList) map.get("strukMaps");
    }

    public void setStrukMap(ArrayList strukMaps) {
        map.put("strukMaps", strukMaps);
    }

    public void setToken(String token) {
        map.put("token", token);
    }
	public String getE_tiket() {
		return Var.toString(map.get("e_tiket"), "");
	}
	public String getSecurity_question() {
		return Var.toString(map.get("security_question"), "");
	}

    public String getAccess_menu_code() {
        return Var.toString(map.get("access_menu_code"), "");
    }

    public String getMid() {
        return Var.toString(map.get("mid"), "");
    }

    public String getStep() {
        return Var.toString(map.get("step"), "");
    }

    public String getSetting() {
        return Var.toString(map.get("setting"), "");
    }

    public String getInbox() {
        // Defaults to "0" rather than blank when inbox is absent.
        return Var.toString(map.get("inbox"), "0");
    }

    public String getIs_update() {
        return Var.toString(map.get("is_update"), "");
    }

    public ArrayList<HashMap> getData_detail() {
        ArrayList<HashMap> arr = (ArrayList<HashMap>) map.get("data_detail");
        return arr==null?new ArrayList<HashMap>():arr;
    }

    /**
     * Reads data_detail as a list whose first element holds the rows: [[["a","b"],["c"]]] yields
     * [["a","b"],["c"]]. A missing or empty list, or a first element that is not a list (a map,
     * for example), yields a new empty list.
     */
    public ArrayList<ArrayList<String>> getData_detailList() {
        ArrayList<ArrayList<String>> arr = (ArrayList<ArrayList<String>>) map.get("data_detail");
        if (arr == null || arr.isEmpty())
            return new ArrayList<>();
        else
            return arr.get(0) instanceof ArrayList ? (ArrayList<ArrayList<String>>) (Object) arr.get(0) : new ArrayList<ArrayList<String>>();
    }

    public HashMap getStruks_detail() {
        HashMap arr = (HashMap) map.get("struks_detail");
        return arr==null?new HashMap():arr;
    }

    /**
     * Holder untuk parsing INCLUDES MSG dari API
     */
    public HashMap<String, Object> getIncludes() {
        return (HashMap<String, Object>) map.get("includes");
    }

    public ArrayList<String> getAdditional_datas() {
        return (ArrayList<String>) map.get("additional_datas");
    }

    /**
     * Relies on the includes map that init adds when absent; a missing key reads as blank.
     */
    public String getValueFromIncludes(String key) {
        String value = Var.toString(getIncludes().get(key), "");
        return value;
    }

    public abstract int getAdditionalDataCapacity();

    /**
     * Replaces an existing slot, so index must be below the list's size, which init makes at least
     * the capacity.
     */
    public void setAdditional_dataValue(int index, String value) {
        getAdditional_datas().set(index, value);
    }

    public String getValueFromAdditional_data(int index) {
        return Var.toString(getAdditional_datas().get(index), "");
    }

    /**
     * A non-numeric or blank balance reads as 0.0: "15000" gives 15000.0 and "" gives 0.0.
     */
    public double getBalance() {
        String balance = getValueFromIncludes(IncludeMessage.BALANCE);
        try {
            return Double.parseDouble(balance);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * True only for a 00 reply whose includes carry a reff_id that is neither blank nor "0".
     */
    public boolean isBalanceNeedUpdate() {
        return (getResponse_code().equals(RESULT_OK) && !getValueFromIncludes(IncludeMessage.REFF_ID).isEmpty() && !getValueFromIncludes(IncludeMessage.REFF_ID).equals("0"));
    }

    public boolean isBalanceInsufficient() {
        return (getResponse_code().equals(RESULT_BALANCE_INSUFFICIENT));
    }

    /**
     * For jenis_struk, any value other than "1" is stored with a "0;" prefix: "2" becomes "0;2",
     * "0" becomes "0;0", and "1" stays as it is. Other keys are stored unchanged.
     */
    public void setIncludesValue(String key, String value) {
        if (key.equals(IncludeMessage.JENIS_STRUK)) {
            if (!value.equals("1")) value = "0;".concat(value);
        }
        getIncludes().put(key, value);
    }

    public boolean isPending() {return getResponse_code().isEmpty();}

    /**
     * Key names used in the includes map.
     */
    public static class IncludeMessage {
        public static final String REFF_ID = "reff_id";
        public static final String BANK_ID = "bank_id";
        public static final String CUSTOMER_ID_1 = "customer_id_1";
        public static final String CUSTOMER_ID_2 = "customer_id_2";
        public static final String CUSTOMER_ID_3 = "customer_id_3";
        public static final String CUSTOMER_NAME = "customer_name";
        public static final String CUSTOMER_ADDRESS = "customer_address";
        public static final String CUSTOMER_PHONE_NUMBER = "customer_phone_number";
        public static final String AMOUNT = "amount";
        public static final String JENIS_STRUK = "jenis_struk";
        public static final String SETTING_MENU = "setting_menu";
        public static final String PRODUCT_CODE = "product_code";
        public static final String BILLER_PRODUCT_CODE = "biller_product_code";
        public static final String CURRENCY = "currency";
        public static final String BILL_QUANTITY = "bill_quantity";
        public static final String FEE = "fee";
        public static final String ADMIN = "admin";
        public static final String BALANCE = "balance";

    }
}
