package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

/**
 * Account-management message. Slots 0 through 39 hold owner, merchant, bank and validation fields.
 * The product code chooses which operation runs.
 */
public class DetailMessage extends MPMessage {
	public static final int ADD_NAMA_PEMILIK			= 0;			//	NAMA PEMILIK
	public static final int ADD_ALAMAT_PEMILIK			= 1;			//	ALAMAT PEMILIK
	public static final int ADD_KODEPOS					= 2;			//	KODE POS ALAMAT PEMILIK
	public static final int ADD_KOTA					= 3;			//	KOTA ALAMAT PEMILIK
	public static final int ADD_PROPINSI				= 4;			//	PROPINSI ALAMAT PEMILIK
	public static final int ADD_NOTELP					= 5;			//	NOMOR TELEPON ALAMAT PEMILIK
	public static final int ADD_TANGGAL_REGISTRASI		= 6;			//	TANGGAL REGISTRASI
	public static final int ADD_NAMA_MERCHANT			= 7;			//	NAMA MERCHANT
	public static final int ADD_ALAMAT_MERCHANT			= 8;			//	ALAMAT MERCHANT
	public static final int ADD_NOTELP_MERCHANT			= 9;			//	NOMOR TELEPON ALAMAT MERCHANT
	public static final int ADD_LAST_ACTIVE				= 10;			//	TANGGAL TERAKHIR AKTIF
	public static final int ADD_EMAIL					= 11;			//	ALAMAT EMAIL PEMILIK
	public static final int ADD_TANGGAL_LAHIR			= 12;			//	TANGGAL LAHIR PEMILIK
	public static final int ADD_NO_KTP					= 13;			//	NO KTPPEMILIK
	public static final int ADD_NAMA_IBU_KANDUNG		= 14;			//	NAMA GADIS IBU KANDUNG PEMILIK
	public static final int ADD_VIRTUAL_ACCOUNT_NUMBER	= 15;			//	REKENING VIRTUAL
	public static final int ADD_LEVEL_MERCHANT			= 16;			//	LEVEL MERCHANT
	public static final int ADD_NAME_LEVEL_MERCHANT		= 17;			//	NAMA LEVEL MERCHANT
	public static final int ADD_ID_YM					= 18;			//	ALAMAT YM MERCHANT
	public static final int ADD_ID_GTALK				= 19;			//	ALAMAT GTALK MERCHANT
	public static final int ADD_DOCUMENTS				= 20;			//	DOCUMENTS
	public static final int ADD_DOCUMENTS_UPLOAD		= 21;			//	DOCUMENTS
	public static final int ADD_ID_WHATSAPP				= 22;			//	ID WHATSAPP
	public static final int ADD_KODE_BANK				= 23;			//	KODEBANK

	public static final int ADD_NOREK_BANK				= 24;			//	NOREK
	public static final int ADD_AN_BANK					= 25;			//	ATAS NAMA
	public static final int ADD_NAMA_BANK				= 26;			//	NAMA BANK
	public static final int ADD_CABANG_BANK				= 27;			//	CABANG BANK

	public static final int ADD_NOREK_VALID				= 28;			//	NOREK valid
	public static final int ADD_NOTELP_VALID			= 29;			//	NOTELP valid
	public static final int ADD_EMAIL_VALID				= 30;			//	EMAIL valid

	public static final int ADD_DATA_VALID				= 31;			//	data valid
	public static final int ADD_JENIS_STRUK				= 32;			//	jenis struk
	public static final int ADD_ADD_DATA				= 33;			//	ADD DATA
	public static final int ADD_ID_BBM					= 34;			//	ADD ID BBM
	public static final int ADD_GENDER					= 35;			//	ADD DATA GENDER
	public static final int ADD_GROUP					= 36;			//	ADD DATA GROUP
	public static final int ADD_ID_TELEGRAM				= 37;			//	ADD ID TELEGRAM
	public static final int ADD_ID_JENIS_USAHA			= 38;			//	jenis usaha
	public static final int ADD_ID_PEKERJAAN			= 39;			//	pekerjaan

	public static final String INC_PRODUCT_CODE_ACCOUNT = "GDETAILACC";

	public static final String INC_PRODUCT_CODE_BANK = "GDETILBANK";

	public static final String INC_PRODUCT_CODE_ACCOUNT_ONLY = "ODETAILACC";
	public static final String INC_PRODUCT_CODE_UPDATE_ACCOUNT= "UDETAILACC";
	public static final String INC_PRODUCT_CODE_UPLOAD= "UPLDOCACC";
	public static final String INC_PRODUCT_CODE_ADD_BANK= "ADDBANK";

	/**
	 * This must stay one more than the highest index, ADD_ID_PEKERJAAN (39). Because the constant
	 * is public and static, it can be read without an instance.
	 */
	public static final int ADDITIONAL_DATA_CAPACITY = 40;

	/**
	 * This is a marker for parameters that expect an INC_PRODUCT_CODE_ value. It has no members,
	 * so any string is still accepted.
	 */
	public @interface ProductCode {}

	public DetailMessage(BaseMessage src) {
		super(src);
	}

	/**
	 * The processing code is always ACCMNGMT. The product code defaults to GDETAILACC; call
	 * setProductCode to pick another operation.
	 */
	public DetailMessage(String outlet_id, String pin) {
		setMsg_type("TRX");
		setProcessing_code("ACCMNGMT");
		setOutlet_id(outlet_id);
		setPin(pin);
		setProductCode(INC_PRODUCT_CODE_ACCOUNT);
	}

	/**
	 * This replaces the product_code set earlier, including the constructor's default.
	 */
	public void setProductCode(@ProductCode String product_code) {
		setIncludesValue("product_code", product_code);
	}

	@Override
	public int getAdditionalDataCapacity() {
		// Returns the shared constant, so instances and static users of the capacity always agree.
		return ADDITIONAL_DATA_CAPACITY;
	}
}
