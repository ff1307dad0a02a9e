/*
 * Builds deposit inquiry messages, choosing the product code by bank. The constructor always sets
 * the processing code CIINQ. It writes the bank, the nominal, the currency "IDR" and the outlet as
 * target id into their slots. The copy constructor re-reads an existing message so replies can be
 * read through the same slot constants.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class DepositMessage extends MPMessage {

	public static final int ADD_BANK					= 0;

	public static final int ADD_NOMINAL					= 1;
	public static final int ADD_NOMINAL_ADMIN			= 2;
	public static final int ADD_PAYMENT_CODE			= 3;
	public static final int ADD_CURRENCY				= 4;
	public static final int ADD_NOREF_BILLER			= 5;
	public static final int ADD_ACCOUNT_EMAIL			= 6;
	public static final int ADD_ACCOUNT_NAME			= 7;
	public static final int ADD_ACCOUNT_ADDRESS			= 8;
	public static final int ADD_TARGET_ID				= 9;
	public static final int ADD_BILLER_ADMIN_CHARGE		= 10;
	public static final int ADD_BILLER_PAYMENT_DATE 	= 11;
	public static final int ADD_NO_REKENING 			= 12;
	public static final int ADD_NOMINAL_DEPOSIT			= 13;
	public static final int ADD_ATAS_NAMA				= 14;
	public static final int ADD_ID_DEPOSIT				= 15;

	public static final String DEP_SCTI = "SCTI";
	public static final String DEP_FASTPAY = "FP";
	public static final String DEP_MANDIRI = "MANDIRI";
	public static final String DEP_BCA = "BCA";
	public static final String DEP_BNI = "BNI";
	public static final String DEP_PC = "MANDIRIPC";
	public static final String DEP_BRI = "BRI";

	public DepositMessage(BaseMessage src) {
		super(src);
	}

	/**
	 * bank must not be null, because equals is called on it.
	 */
	public DepositMessage(String outlet_id, String pin, String bank, String nominal) {
		setMsg_type("");
		setProcessing_code("CIINQ");
		setOutlet_id(outlet_id);
		setPin(pin);
		
		// Only DEP_PC ("MANDIRIPC") selects SCCIMNDRPC. Every other bank, including values not
		// listed above, gets SCCIDEP.
		if (bank.equals(DEP_PC)) {
			setIncludesValue("product_code", "SCCIMNDRPC");
		} else {
			setIncludesValue("product_code", "SCCIDEP");
		}
		
		setAdditional_dataValue(ADD_BANK, bank);
		setAdditional_dataValue(ADD_NOMINAL, nominal);
		setAdditional_dataValue(ADD_CURRENCY, "IDR");
		// The target id is the same value as outlet_id, so the deposit goes to the outlet that
		// sends it.
		setAdditional_dataValue(ADD_TARGET_ID, outlet_id);
	}

	@Override
	public int getAdditionalDataCapacity() {
		// 16 is ADD_ID_DEPOSIT (15) plus one.
		return 16;
	}
}
