/*
 * Builds insurance payment messages and reads their replies. Fields live at fixed additional-data
 * slots 8 to 41. The request constructor sets the message type, product code, outlet, PIN and an
 * INQ or PAY processing code. The copy constructor re-reads an existing message so the same slot
 * constants can be used on a reply. The reported capacity covers every declared slot.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class AsuransiMessage extends MPMessage {
	
	/**
	 * Slot indices start at 8 and rise without gaps to ADD_INFO_TEKS at 41.
	 * getAdditionalDataCapacity has to stay one above the highest index.
	 */
	public static final int ADD_SWITCHER_ID 		= 8;			//	ID WEBSERVICE
	public static final int ADD_BILLER_CODE 		= 9;			//	KODE PRODUK ASURANSI
	public static final int ADD_CUSTOMER_ID 		= 10;			//	ID PELANGGAN
	
	/*inquiry*/
	public static final int ADD_BILL_QUANTITY 		= 11;			//	JUMLAH DI TAGIHAN
	public static final int ADD_NOREF1 				= 12;			//	 \
	public static final int ADD_NOREF2 				= 13;			//   /	PREMI DAN POLIS DASAR DISATUKAN DALAM FORMAT "{norek premi}|{norek polis dasar}". AMA DENGAN DI INQUIRY DAN PAYMENT
	public static final int ADD_CUSTOMER_NAME 		= 14;
	public static final int ADD_PRODUCT_CATEGORY 	= 15;

	public static final int ADD_BILL_AMOUNT 		= 16;			//	JUMLAH DI TAGIHAN
	public static final int ADD_PENALTY 			= 17;			//	DENDA ATAU DUMMY
	public static final int ADD_STAMP_DUTY 			= 18;			//	MATERAI ATAU DUMMY
	public static final int ADD_PPN 				= 19;			//	PPN ATAU DUMMY
	public static final int ADD_ADMIN_CHARGE 		= 20;
	
	/*payment*/
	public static final int ADD_CLAIM_AMOUNT 		= 21;
	public static final int ADD_BILLER_REF_NUMBER 	= 22;
	public static final int ADD_PT_NAME 			= 23;			//	FAPER, FASIMBA, UNITLINK, Y LINK
	public static final int ADD_LAST_PAID_PERIODE 	= 24;
	public static final int ADD_LAST_PAID_DUE_DATE 	= 25;
	public static final int ADD_BILLER_ADMIN_FEE	= 26;

	public static final int ADD_MISC_FEE 			= 27;			//	PAJAK
	public static final int ADD_MISC_NUMBER 		= 28;			//	NPWP
	public static final int ADD_POLICY_NUMBER 		= 29;
	
	/*BPE*/
	public static final int ADD_CUSTOMER_PHONE_NUMBER 	= 30;
	public static final int ADD_CUSTOMER_ADDRESS 		= 31;
	public static final int ADD_CUSTOMER_GENDER 		= 32;
	public static final int ADD_CUSTOMER_JOB 			= 33;
	public static final int ADD_BENEFICIARY_NAME 		= 34;
	public static final int ADD_BENEFICIARY_PHONE_NUMBER= 35;
	public static final int ADD_BENEFICIARY_ADDRESS 	= 36;
	public static final int ADD_BENEFICIARY_RELATION 	= 37;
	public static final int ADD_REGISTRATION_DATE 		= 38;
	public static final int ADD_START_DATE 				= 39;
	public static final int ADD_END_DATE 				= 40;
	
	public static final int ADD_INFO_TEKS 				= 41;
	
	
	/**
	 * Product code values for the constructor's product_code argument, stored under the
	 * "product_code" includes key.
	 */
	public static final String GRPBTG = "GRPBTG";
	public static final String ASREQJLN = "ASREQJLN";
	public static final String ASRJWS = "ASRJWS";
	public static final String ASRTOKIO = "ASRTOKIO";
	public static final String ASRBPJSKS = "ASRBPJSKS";
	public static final String ASRBPJSTK = "ASRBPJSTK";
	
	public static final String GRPKS = "GRPKS";
	public static final String GRPJLN = "GRPJLN";
	public static final String ASRBINT1 = "ASRBINT1";

	public static final String GRPTK = "GRPTK";
	public static final String ASRBINT2 = "ASRBINT2";
	public static final String ASRTOKIOS = "ASRTOKIOS";
	
	/**
	 * A marker annotation with no members. It only tags product_code parameters and is not checked
	 * in the code shown.
	 */
	public @interface ProductCode {}

	public AsuransiMessage(BaseMessage src) {
		super(src);
	}
	
	/**
	 * Calls setIsPayment first, so every new message already has a processing code. Calling
	 * setIsPayment again later switches the same message between inquiry and payment.
	 */
	public AsuransiMessage(String outlet_id, String pin,  @ProductCode String product_code, boolean isPayment) {
		setMsg_type("TRX");
		setIsPayment(isPayment);
		setIncludesValue("product_code", product_code);
		setOutlet_id(outlet_id);
		setPin(pin);
	}
	
	/**
	 * true gives "PAY" and false gives "INQ". No other processing code is produced here.
	 */
	public void setIsPayment(boolean isPayment) {
		if(isPayment)
			setProcessing_code("PAY");
		else
			setProcessing_code("INQ");
	}

	@Override
	public int getAdditionalDataCapacity() {
		// 42 is the highest index, ADD_INFO_TEKS = 41, plus one. A new slot at 42 needs this value
		// raised as well.
		return 42;
	}
}
