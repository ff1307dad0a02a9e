/*
 * Builds BPJS messages for inquiry, payment and registration, and reads their replies. Fields live
 * at fixed additional-data slots 8 to 55, and command names are kept as string constants. The
 * request constructor fixes the product code to ASRBPJSTK and optionally seeds the NIK.
 * getSuccessValue maps a requested slot to the slot actually read, through getSuccessIndex.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class BPJSMessage extends MPMessage{
	/**
	 * Indices run without gaps from 8 to ADD_INQ_MODE at 55. Request and response fields share one
	 * numbering, so each slot has exactly one meaning.
	 */
	public static final int ADD_CMD = 8;				//	command BPJS
	public static final int ADD_NIK = 9;				//	nik dari BPJS
	public static final int ADD_CUSTOMER_NAME = 10;		//	Nama Pelanggan
	public static final int ADD_TANGGAL_LAHIR = 11;		//	Tanggal Lahir YY/mm/dd
	public static final int ADD_KODE_BAYAR = 12;
	public static final int ADD_FTRXID = 13;
	public static final int ADD_DATA1 = 14;
	public static final int ADD_DATA2 = 15;
	public static final int ADD_DATA3 = 16;				//	CUSTOMER UNIQUE ID (FTRXID dari iget_new_mutuals)
	public static final int ADD_DATA4 = 17;
	//response
	public static final int ADD_TAGIHAN = 18;
	public static final int ADD_ADMIN = 19;
	
	/*pendaftaran*/
	public static final int ADD_KPJ = 20;				//Nomer KPJ BPJS
	public static final int ADD_PEKERJAAN = 21;			//pekerjaan
	public static final int ADD_JAM_AWAL = 22;
	public static final int ADD_JAM_AKHIR = 23;
	public static final int ADD_ALAMAT = 24;			
	public static final int ADD_ALAMAT_EMAIL = 25;
	public static final int ADD_LOKASI_KERJA = 26;
	public static final int ADD_UPAH = 27;
	public static final int ADD_KEC = 28;
	public static final int ADD_KEL = 29;
	public static final int ADD_KODEPOS = 30;
	public static final int ADD_HP = 31;
	public static final int ADD_OTP = 32;
	public static final int ADD_JHT = 33;
	public static final int ADD_RATE_JHT = 34;
	public static final int ADD_JKK = 35;
	public static final int ADD_RATE_JKK = 36;
	public static final int ADD_JKM = 37;
	public static final int ADD_RATE_JKM = 38;
	public static final int ADD_ISNEW = 39;
	public static final int ADD_STATUS_BAYAR = 40;
	public static final int ADD_BIAYA_REGISTRASI = 41;
	public static final int ADD_KODE_KANTOR_CABANG = 42;
	public static final int ADD_ALAMAT_KANTOR_CABANG = 43;
	public static final int ADD_KODE_KABUPATEN = 44;
	public static final int ADD_KODE_PROVINSI = 45;
	public static final int ADD_PROGRAM = 46;
	public static final int ADD_PERIODE = 47;
	public static final int ADD_STATUS_HITUNG_IURAN = 48;
	public static final int ADD_BLN_JKM = 49;
	public static final int ADD_BLN_JKK = 50;
	public static final int ADD_BLN_JHT = 51;
	
	public static final int ADD_KET1 = 52;
	public static final int ADD_KET2 = 53;
	public static final int ADD_KET3 = 54;
	
	public static final int ADD_INQ_MODE = 55;
	
	public static final String PREFIX = "tag-add-";
	
	
	/**
	 * Command name strings, kept together with the registration lookup commands below.
	 */
	public static final String CMD_BPJS_VER = "bpjs_ver";
	public static final String CMD_BPJS_INQ_BY_NIK = "bpjs_inq_by_nik";
	public static final String CMD_BPJS_INQ = "inq_bpjs";
	public static final String CMD_BPJS_PAY = "pay_bpjs";
	public static final String CMD_GET_KODE_BAYAR = "get_kode_bayar";
	
	
	public static final String CMD_BPJS_PROPINSI = "bpjs_provinsi";
	public static final String CMD_BPJS_KOTA = "bpjs_kabupaten";
	public static final String CMD_BPJS_KANCA = "bpjs_kantor_cabang";
	public static final String CMD_BPJS_DAFTAR = "bpjs_daftar";
	public static final String CMD_GET_DATA_IURAN = "hitung_iuran";

	public static final String CMD_GET_DATA_PESERTA = "get_data_peserta";
	
	/**
	 * Returns the index unchanged, so getSuccessIndex(ADD_TAGIHAN) is 18. It is the single place
	 * where success-reply slots could be remapped for getSuccessValue.
	 */
	public static int getSuccessIndex(int requested){
		return requested;
	}
	
	public BPJSMessage(BaseMessage src) {
		super(src);
	}
	
	public BPJSMessage(String outlet_id, String pin, String nik, boolean isPayment) {
		setMsg_type("TRX");
		setIncludesValue("product_code", "ASRBPJSTK");
		// A null nik skips all three writes. A non-null nik goes to the "customer_id_1" includes
		// key, to slot ADD_NIK (9) and to slot 0.
		if(nik != null) {
			setIncludesValue("customer_id_1", nik);
			setAdditional_dataValue(ADD_NIK, nik);
			setAdditional_dataValue(0, nik);
		}
		// Placed after the NIK writes and before the outlet and PIN, matching the other message
		// types. Every message built here gets INQ or PAY.
		setIsPayment(isPayment);
		setOutlet_id(outlet_id);
		setPin(pin);
	}
	
	public void setIsPayment(boolean isPayment) {
		if(isPayment)
			setProcessing_code("PAY");
		else
			setProcessing_code("INQ");
	}

	/**
	 * Reads the slot that getSuccessIndex gives. For example, requested = ADD_ADMIN (19) reads
	 * slot 19.
	 */
	public String getSuccessValue(int requested){
		
		return getValueFromAdditional_data(getSuccessIndex(requested));
	}

	@Override
	public int getAdditionalDataCapacity() {
		// 56 is ADD_INQ_MODE (55) plus one. Any slot added past 55 needs this raised.
		return 56;
	}
}
