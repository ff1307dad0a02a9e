/*
 * Builds cash-out messages. The constructor sets only the message type, outlet and PIN.
 * setCashOutType must then be called to set both the processing code and the product code. Which
 * processing code it picks depends on the product code and the payment flag.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class CashOutMessage extends MPMessage {
	/**
	 * Slots 0–2 are declared twice: ADD_KEY shares a slot with ADD_DEBIT_ACCTNO, and so on. A
	 * message should use only one of these sets.
	 */
	public static final int ADD_KEY = 0;
	public static final int ADD_MTI_KEY = 1;		//311 atau 312
	public static final int ADD_PRODUK_KEY = 2;   	//nama produk

/* me */
	public static final int ADD_DEBIT_ACCTNO = 0;		//No Rek Biller
	public static final int ADD_MEMBER_ID_TUJUAN = 1;	
/* other */
	public static final int ADD_CREDIT_ACCTNO		= 2;
	public static final int ADD_BENEFICIARY_NAME	= 3;
	public static final int ADD_BENEFICIARY_BANK_NAME	= 4;
	public static final int ADD_BENEFICIARY_BANK_ADDR	= 5;
	public static final int ADD_BENEFICIARY_BANK_BRANCH	= 6;
	public static final int ADD_BENEFICIARY_BANK_CODE	= 7;
	public static final int ADD_BENEFICIARY_BANK_SWIFT	= 8;
	public static final int ADD_CURRENCY				= 9;
	public static final int ADD_AMOUNT					= 10;
	public static final int ADD_MEMO					= 11;
	public static final int ADD_TRANSACTION_CODE		= 12;
	public static final int ADD_MEMBER_NAME_TUJUAN		= 13;		//member_name from get info
	public static final int ADD_BILLER_ADMIN_CHARGE		= 14;
	public static final int ADD_BILLER_CURRENCY			= 15;

	public static final String SELF = "SCCOCIMB";
	public static final String OTHER = "SCCOTACIMB";
	public static final String FUND = "SCCOTCA";
	public static final String OUTLET = "REQCODE";

	public @interface ProductCode {}


	public CashOutMessage(BaseMessage src) {
		super(src);
	}

	public CashOutMessage(String outlet_id, String pin) {
		setMsg_type("TRX");
		setOutlet_id(outlet_id);
		setPin(pin);
	}

	/**
	 * product_code must not be null, because equals is called on it. For OUTLET, isPayment is
	 * ignored and the processing code is REQCODE. OTHER gives COTPAY or COTINQ. SELF, FUND and any
	 * other code give COPAY or COINQ.
	 */
	public void setCashOutType(@ProductCode String product_code, boolean isPayment) {
		if (product_code.equals(OUTLET)){
			setProcessing_code("REQCODE");
		}else {
			if (isPayment){
				setProcessing_code(product_code.equals(OTHER)?"COTPAY":"COPAY");
			}else{
				setProcessing_code(product_code.equals(OTHER)?"COTINQ":"COINQ");
			}
		}
		setIncludesValue("product_code", product_code);
	}

	@Override
	public int getAdditionalDataCapacity() {
		// 16 is ADD_BILLER_CURRENCY (15) plus one.
		return 16;
	}
}
