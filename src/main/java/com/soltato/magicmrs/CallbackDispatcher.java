/*
 * Builds a MagicMRSResult from a result code and passes it, with the certificate, to the shared
 * static MagicMRS.mThirdCallback. The code and message start from the last native error state held
 * by MagicMRS.mMagicMRSV2, so that object must be initialized before dispatching. Each recognised
 * errorCode then overrides the code, and in some cases the message as well.
 */
package com.soltato.magicmrs;

import android.content.Context;

import com.soltato.magicmrs.etc.MagicMRSConfig;
import com.soltato.magicmrs.etc.ResourceLookup;

/**
 * 처리 결과를 MagicMRSResult로 만들어 MRS Callback으로 전달한다.
 * 
 * 
 */

public final class CallbackDispatcher {
	
	private Context context = null;
	private int mrsType;
	
	public CallbackDispatcher(Context context, int mrsType) {
		this.context = context;
		this.mrsType = mrsType;
	}
	
	public final void dispatchResult(int errorCode, MRSCertificate mrsCertificate)
	{
		// These are the defaults. An errorCode with no matching branch keeps the native nRv and
		// the server message. For example, 44 replaces only the code, so the server message is
		// kept.
		int code = MagicMRS.mMagicMRSV2.getnRv();
		String message = MagicMRS.mMagicMRSV2.getServerErrorMsg();
		
		if(errorCode == MagicMRSConfig.MAGICMRS_NETWORK_ERROR )
		{
			code = MagicMRSConfig.MAGICMRS_NETWORK_ERROR;
			message = "MAGICMRS NETWORK ERROR";
		}
		if(errorCode == MagicMRSConfig.MAGICMRS_EXPORT_SESSION_TIMEOUT)
		{
			code = MagicMRSConfig.MAGICMRS_EXPORT_SESSION_TIMEOUT;
			message = "MAGICMRS EXPORT SESSION TIMEOUT";
		}
		// The raw numbers 41, 43 to 45 and 91 to 93 are mapped to named config codes. The checks
		// are separate ifs, so if two constants were equal the later branch would win.
		if(errorCode == 41)
		{
			code = MagicMRSConfig.MAGICMRS_INVALID_CERTIFICATE;
			// The message is looked up as a string resource by name, so context must not be null
			// here.
			message = context.getResources().getString(ResourceLookup.findString(context,"str_alert_error_message_1008"));
		}
		if(errorCode == 44)
		{
			code = MagicMRSConfig.MAGICMRS_RETRYOVER_AUTHCODE;
		}
		if(errorCode == 45)
		{
			code = MagicMRSConfig.MAGICMRS_SERVER_ERROR;
		}
		if(errorCode == 91)
		{
			code = MagicMRSConfig.MAGICMRS_WRONG_PASSWORD;
		}
		if(errorCode == 93)
		{
			code = MagicMRSConfig.MAGICMRS_CRYPTO_FAIL;
			message = "MAGICMRS CRYPTO FAIL";
		}
		if(errorCode == 92)
		{
			code = MagicMRSConfig.MAGICMRS_NOT_MATCHED_KEY_PAIR;
		}
		if(errorCode == MagicMRSConfig.MAGICMRS_RESULT_SUCCESS)
		{
			code = MagicMRSConfig.MAGICMRS_RESULT_SUCCESS;
			message = "MAGICMRS RESULT SUCCESS";
		}
		if(errorCode == MagicMRSConfig.MAGICMRS_URL_INIT_FAIL)//MRS URL 설정 에러
		{
			code = MagicMRSConfig.MAGICMRS_URL_INIT_FAIL;
			message = "MAGICMRS URL INIT FAIL";
		}
		
		if(errorCode == 43)
		{
			code = MagicMRSConfig.MAGICMRS_AUTHCODE_NOT_MATCH;	
		}
		
		if(errorCode == MagicMRSConfig.MAGICMRS_SCAN_EXPIRED_QRCODE)
		{
			code = MagicMRSConfig.MAGICMRS_SCAN_EXPIRED_QRCODE;	
			message = "MAGICMRS SCAN EXPIRED QRCODE";
		}
		if(errorCode == MagicMRSConfig.MAGICMRS_USER_CANCEL)
		{
			code = MagicMRSConfig.MAGICMRS_USER_CANCEL;
			message = "MAGICMRS USER CANCEL";
		}
		MagicMRSResult result = new MagicMRSResult();
		result.setErrorCode(code);
		result.setErrorDescription(message);
		
		
		// The constructor's mrsType is passed on as the callback's flag argument. This call
		// needs mThirdCallback to be set.
		MagicMRS.mThirdCallback.MRSCallbackResult(mrsType, result, mrsCertificate);
	}
}
