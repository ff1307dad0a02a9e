/*
 * Builds cash-in and cash-out messages for the product codes listed here, and reads their replies.
 * Account, transaction and biller fields use slots 0 to 17 starting at zero. The constructor sets
 * the type, processing code, product code, outlet and PIN in one step.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class CashMiscMessage extends MPMessage {
	/**
	 * Account fields take slots 0–4, transaction fields 5–13 and biller fields 14–17, with no
	 * gaps.
	 */
	public static final int ADD_ACCOUNT_ID			= 0;
	public static final int ADD_ACCOUNT_NAME		= 1;
	public static final int ADD_ACCOUNT_ADDRESS		= 2;
	public static final int ADD_ACCOUNT_PHONE		= 3;
	public static final int ADD_ACCOUNT_EMAIL		= 4;
	public static final int ADD_TRANSACTION_CODE 	= 5;
	public static final int ADD_TRANSACTION_CURRENCY= 6;
	public static final int ADD_TRANSACTION_AMOUNT 	= 7;
	public static final int ADD_TRANSACTION_ADMIN 	= 8;
	public static final int ADD_TRANSACTION_TIME	= 9;
	public static final int ADD_TRANSACTION_EXPIRED	= 10;
	public static final int ADD_TRANSACTION_REMARKS	= 11;
	public static final int ADD_TRANSACTION_REFF	= 12;
	public static final int ADD_TRANSACTION_ACCOUNT_SOURCE	= 13;
	public static final int ADD_BILLER_CURRENCY 	= 14;
	public static final int ADD_BILLER_EXCHANGE_RATE= 15;
	public static final int ADD_BILLER_AMOUNT		= 16;
	public static final int ADD_BILLER_ADMIN		= 17;
	
	
	/**
	 * Values for the constructor's product_code argument.
	 */
	public static final String COPAYPAL = "COPAYPAL";
	public static final String COFOREX = "COFOREX";
	public static final String CIPAYPAL = "CIPAYPAL";
	public static final String CIFOREX = "CIFOREX";


	public CashMiscMessage(BaseMessage src) {
		super(src);
	}

	public CashMiscMessage(String outlet_id, String pin,  String product_code, boolean isPayment) {
		setMsg_type("TRX");
		setIsPayment(isPayment);
		setIncludesValue("product_code", product_code);
		setOutlet_id(outlet_id);
		setPin(pin);
	}
	
	/**
	 * Switches the processing code between "PAY" (true) and "INQ" (false).
	 */
	public void setIsPayment(boolean isPayment) {
		if(isPayment)
			setProcessing_code("PAY");
		else
			setProcessing_code("INQ");
	}
	
	@Override
	public int getAdditionalDataCapacity() {
		// 18 is ADD_BILLER_ADMIN (17) plus one.
		return 18;
	}

}
