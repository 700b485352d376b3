package com.soltato.magicmrs;

import android.content.Context;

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
		// By default the native nRv and the server message are reported. The checks below override
		// both for the known errorCode values.
		int code = MagicMRS.mMagicMRSV2.getnRv();
		String message = MagicMRS.mMagicMRSV2.getServerErrorMsg();
		
		if(errorCode == 2001 )
		{
			code = 2001;
			message = "MAGICMRS NETWORK ERROR";
		}
		if(errorCode == 1004)
		{
			code = 1004;
			message = "MAGICMRS EXPORT SESSION TIMEOUT";
		}
		// Native 41 is reported as 1006 with a localized message looked up from resources. That
		// lookup needs a non-null context.
		if(errorCode == 41)
		{
			code = 1006;
			message = context.getResources().getString(ResourceLookup.findString(context,"str_alert_error_message_1008"));
		}
		// For these codes only the number is remapped, and the message stays the server message.
		if(errorCode == 44)
		{
			code = 1007;
		}
		if(errorCode == 45)
		{
			code = 3001;
		}
		if(errorCode == 91)
		{
			code = 1008;
		}
		if(errorCode == 93)
		{
			code = 1011;
			message = "MAGICMRS CRYPTO FAIL";
		}
		if(errorCode == 92)
		{
			code = 1009;
		}
		if(errorCode == 0)
		{
			code = 0;
			message = "MAGICMRS RESULT SUCCESS";
		}
		if(errorCode == 2002)//MRS URL 설정 에러
		{
			code = 2002;
			message = "MAGICMRS URL INIT FAIL";
		}
		
		if(errorCode == 43)
		{
			code = 1010;	
		}
		
		if(errorCode == 1015)
		{
			code = 1015;	
			message = "MAGICMRS SCAN EXPIRED QRCODE";
		}
		if(errorCode == 999)
		{
			code = 999;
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
