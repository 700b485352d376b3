/*
 * Shared SDK state and constants: a mutable endpoint URL with a validity flag, a log level,
 * operation type codes, result codes and certificate usage values. Result codes group by range: 0
 * is success, 999 is user cancel, 1001–1015 are local failures, 2001–2003 are network or SSL
 * failures, and 3001 is a server error.
 */
package com.soltato.magicmrs.etc;

/**
 * MagicMRS SDK에서 사용하는 공용 데이터를 정의한 클래스
 * 
 */
public class MagicMRSConfig {
	/**
	 * Static and mutable, so every caller shares one value; it stays null until assigned, and no
	 * synchronization guards it.
	 */
	public static String mURL = null;
	public static boolean bInvalidURL = false;

	public static final int LOG_LEVEL = 7;
	
	public static final int MAGICMRS_TYPE_EXPORT = 1;
	public static final int MAGICMRS_TYPE_IMPORT_QRCODE = 2;
	public static final int MAGICMRS_TYPE_IMPORT_AUTHCODE = 3;

	public static final int MAGICMRS_RESULT_SUCCESS = 0;
	public static final int MAGICMRS_USER_CANCEL = 999;
	public static final int MAGICMRS_INIT_FAIL = 1001;
	public static final int MAGICMRS_CERT_PWD_NULL = 1002;
	public static final int MAGICMRS_QRCODE_READ_FAIL = 1003;
	public static final int MAGICMRS_EXPORT_SESSION_TIMEOUT = 1004;
	public static final int MAGICMRS_EXPORT_CERT_NOT_EXITST = 1005;
	public static final int MAGICMRS_INVALID_CERTIFICATE = 1006;
	public static final int MAGICMRS_RETRYOVER_AUTHCODE = 1007;
	public static final int MAGICMRS_WRONG_PASSWORD = 1008;
	public static final int MAGICMRS_NOT_MATCHED_KEY_PAIR = 1009;
	public static final int MAGICMRS_AUTHCODE_NOT_MATCH = 1010;
	public static final int MAGICMRS_CRYPTO_FAIL = 1011;
	public static final int MAGICMRS_NOT_INSERTED_QRCODE_DATA = 1012;
	public static final int MAGICMRS_NOT_INSERTED_AUTH_CODE = 1013;
	public static final int MAGICMRS_NOT_SET_EX_INFO_CB_TARGET = 1014;
	public static final int MAGICMRS_SCAN_EXPIRED_QRCODE = 1015;
	
	public static final int MAGICMRS_NETWORK_ERROR = 2001;
	public static final int MAGICMRS_URL_INIT_FAIL = 2002;
	public static final int MAGICMRS_SSL_CERT_VERIFY_FAIL = 2003;
	public static final int MAGICMRS_SERVER_ERROR = 3001;

	public static final int MAGICMRS_CERT_USAGE_SIGN = 1;
	public static final int MAGICMRS_CERT_USAGE_KM = 2;
	/**
	 * Numerically equals SIGN plus KM (1 + 2 = 3).
	 */
	public static final int MAGICMRS_CERT_USAGE_ALL = 3;

	
	
}
