/*
 * Builds credit-card bill messages and reads their replies. Customer and biller fields sit at
 * slots 8 to 18. Three period groups of five slots follow, each holding month, year, penalty, bill
 * amount and misc amount.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class CCMessage extends MPMessage {
	public static final int ADD_SWITCHER_ID		=	8;
	public static final int ADD_BILLER_CODE		=	9;
	public static final int ADD_CUSTOMER_ID		=	10;
	public static final int ADD_BILL_QUANTITY		=	11;
	public static final int ADD_GW_REFNUM			=	12;
	public static final int ADD_SW_REFNUM			=	13;
	public static final int ADD_CUSTOMER_NAME		=	14;
	public static final int ADD_CUSTOMER_ADDRESS	=	15;
	public static final int ADD_ADMIN_BILLER		=	16;
	public static final int ADD_AMOUNT				=	17;
	public static final int ADD_PROVIDER_NAME		=	18;
	/**
	 * Period groups repeat with a stride of 5. Period n's month is at 19 + 5(n-1), so period 3's
	 * month is 29, and its misc amount at 33 is the last slot.
	 */
	public static final int ADD_MONTH_PERIOD_1		=	19;
	public static final int ADD_YEAR_PERIOD_1		=	20;
	public static final int ADD_PENALTY_1			=	21;
	public static final int ADD_BILL_AMOUNT_1		=	22;
	public static final int ADD_MISC_AMOUNT_1		=	23;
	public static final int ADD_MONTH_PERIOD_2		=	24;
	public static final int ADD_YEAR_PERIOD_2		=	25;
	public static final int ADD_PENALTY_2			=	26;
	public static final int ADD_BILL_AMOUNT_2		=	27;
	public static final int ADD_MISC_AMOUNT_2		=	28;
	public static final int ADD_MONTH_PERIOD_3		=	29;
	public static final int ADD_YEAR_PERIOD_3		=	30;
	public static final int ADD_PENALTY_3			=	31;
	public static final int ADD_BILL_AMOUNT_3		=	32;
	public static final int ADD_MISC_AMOUNT_3		=	33;


	public CCMessage(BaseMessage src) {
		super(src);
	}
	/**
	 * Sets the processing code before the product code, outlet and PIN, so the message is complete
	 * as soon as it is built.
	 */
	public CCMessage(String outlet_id, String pin,  String product_code, boolean isPayment) {
		setMsg_type("TRX");
		setIsPayment(isPayment);
		setIncludesValue("product_code", product_code);
		setOutlet_id(outlet_id);
		setPin(pin);
	}
	/**
	 * true gives "PAY" and false gives "INQ".
	 */
	public void setIsPayment(boolean isPayment) {
		if(isPayment)
			setProcessing_code("PAY");
		else
			setProcessing_code("INQ");
	}
	
	@Override
	public int getAdditionalDataCapacity() {
		// 34 is the last slot, ADD_MISC_AMOUNT_3 = 33, plus one.
		return 34;
	}
	
}
