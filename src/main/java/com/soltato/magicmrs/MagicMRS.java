package com.soltato.magicmrs;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.soltato.magicmrs.activity.MagicMRSExportCertActivity;
import com.soltato.magicmrs.activity.MagicMRSImportAuthCodeActivity;
import com.soltato.magicmrs.activity.MagicMRSImportQRCodeActivity;
import com.soltato.magicmrs.etc.MagicMRSConfig;
import com.soltato.magicmrs.etc.MagicMRSReleaseVersion;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * APK에서 이동전산을 Control하는 Class
 * 
 */
public class MagicMRS
{
	/**
	 * The static native wrapper is shared by every MagicMRS instance and read directly by
	 * CallbackDispatcher. It is null until initializeMagicMRS runs and again after
	 * finalizeMagicMRS.
	 */
	public static MagicMRSv2 mMagicMRSV2 = null;
	public static MRSDisplayInfo mrsDisplayInfo = null;
	private MagicMRSCallback callback = null;
	private Context context = null;
	private String outData = null; //APK내의 앱과 통신시 데이터를 저장
	/**
	 * This static bridge forwards results to the callback of the instance that first initialized
	 * it. Later instances keep the earlier callback until finalizeMagicMRS clears it.
	 */
	public static MagicMRSCallback mThirdCallback = null;
	private String title = null;
	private String contents = null;
	private String authTitle = null;
	private String authContents = null;
	private MagicMRSResult result = null; 	//결과값 처리하는 Class 변수	
	private String qrCodeScanData = null;
	private boolean notQrCodeScanFlag = false;
	/**
	 * An import flow is reused across calls while flowType matches the requested operation; each
	 * export gets a new one. Here 1 means export, 2 means QR import and 3 means auth-code import.
	 */
	private MagicMRSProcess flow = null;
	private int flowType = 0;
	/**
	 * 이동전산을 외부 APK와 연동하기 위해 Default로 설정해야 하는 Class
	 * @param context
	 * @param callback
	 */
	public MagicMRS(Context context, MagicMRSCallback callback)
	{
		this.context = context;
		this.callback = callback;
	}
	/**
	 * 이동전산의 Version을 출력한다. 
	 * @return 이동전산 Version 문자열
	 */
	public static String getVersion()
	{
		return MagicMRSReleaseVersion.version;
	}
	/**
	 *  이동전산을 초기화하고 사용하기 위해서 가장 먼저 호출하여 실행하여야하는 함수
	 */
	public void initializeMagicMRS()
	{
		// The init is guarded so that repeated calls keep a single native handle instead of
		// creating a new one each time.
		if(mMagicMRSV2 == null)
		{
			mMagicMRSV2 = new MagicMRSv2();
			mMagicMRSV2.init();
		}
		if(mThirdCallback == null)
		{
			mThirdCallback = new MagicMRSCallback()
			{
				@Override
				public void MRSCallbackResult(int flag, MagicMRSResult result, MRSCertificate mrsCertificate)
				{
					// This captures the callback of this instance. Error paths that go through
					// mThirdCallback reach this callback.
					callback.MRSCallbackResult(flag, result, mrsCertificate);
				}
			};
		}
	}
	/**
	 * 초기화된  이동전산 메모리를 해제한다.
	 * 
	 */
	public void finalizeMagicMRS()
	{
		if(mMagicMRSV2!=null)
		{
			// The native handle is released before the reference is dropped, so the native context
			// is freed exactly once per init.
			mMagicMRSV2.finish();
			mMagicMRSV2 = null;
		}
		if(mThirdCallback!=null)
		{
			mThirdCallback=null;
		}
	}
	
	/**
	 * MagicMRS 접속할 서버의 URL를 설정한다.
	 * @param addr URL주소로 http로 시작해야 한다.(예  http://203.0.113.10)
	 * @param port URL Port정보 (예  80)
	 */
	public void setURL(String addr, String port)
	{
		// The invalid flag is reset first. If parsing throws, mURL is cleared and the check below
		// sets the flag.
		MagicMRSConfig.bInvalidURL = false;
		
		try {
			URL url = new URL(addr);
			String host = url.getHost();
			String path = url.getPath();
			String protocol = url.getProtocol();
			MagicMRSConfig.mURL = protocol+"://"+host+":"+port+path;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			MagicMRSConfig.mURL = null;
		}
		
		// Export and import check bInvalidURL first and report 2002 when it is set, without
		// contacting the native layer.
		if( MagicMRSConfig.mURL == null || MagicMRSConfig.mURL.equals("")|| !MagicMRSConfig.mURL.substring(0, 4).equals("http"))
		{
			MagicMRSConfig.bInvalidURL = true;
		}
	}
	
	/**
	 * 인증서를 내보내는 API
	 * @param mrsCertificate : 내보내기 위한 인증서
	 * @param mrsPin: 인증서를 내보내기 위한 pin 번호
	 * @param screenFlag : 구동 화면을 나타내며 true면 Default UI를 ,false일시는 UI를 표출하지 않고 실행되는 API이다.
	 */
	public void exportCertificate(MRSCertificate  mrsCertificate, byte[] mrsPin, boolean screenFlag)
	{
		// initExportCertificate reports its own errors through the callbacks. The activity starts
		// only if outData was produced.
		initExportCertificate(mrsCertificate, mrsPin);
		if(outData != null)
		{
			Intent intent = new Intent(context, MagicMRSExportCertActivity.class);
			intent.putExtra("outData", outData);
			intent.putExtra("screenFlag", screenFlag);
			if(title != null)
				intent.putExtra("title", title);
			if(contents != null)
				intent.putExtra("contents", contents);
			context.startActivity(intent);
		}
		// The custom texts apply to a single call and are cleared even when the export failed.
		title= null;
		contents = null;
	}
	/**
	 * exportCertificate 실행시 초기화면의 텍스트를 설정하는 함수로 exportCertificate전에 실행되어야 한다.
	 * @param title : 초기화면의 프래그먼트의 제목.
	 * @param contents : 초기화면의 프래그먼트의 메시지 표시창.
	 */
	public void setTextExportCertificate(String title, String contents)
	{
		if(title!=null)
			this.title = title;
		if(contents!=null)
			this.contents = contents;
	}
	
	/**
	 * importCertificateWithQRCode 실행시 초기화면의 텍스트를 설정하는 함수로 importCertificateWithQRCode전에 실행되어야 한다.
	 * @param title : 초기화면의 프래그먼트의 제목.
	 * @param contents : 초기화면의 프래그먼트의 메시지 표시창.
	 */
	public void setTextImportCertificateWithQRCode(String title, String contents)
	{
		if(title!=null)
			this.title = title;
		if(contents!=null)
			this.contents = contents;
	}
	/**
	 * importCertificateWithAuthCode 실행시 초기화면의 텍스트를 설정하는 함수로 importCertificateWithAuthCode전에 실행되어야 한다.
	 * @param title_auth : 초기화면의 프래그먼트의 제목
	 * @param contents_auth : 초기화면의 프래그먼트의 메시지 표시창.
	 */
	public void setTextImportCertificateWithAuthCode(String title_auth, String contents_auth)
	{
		if(title_auth!=null)
			this.authTitle = title_auth;
		if(contents_auth!=null)
			this.authContents = contents_auth;
	}
	/**
	 * MagicMRS 내보내기 작업 중단 유무를 설정하는 함수
	 */
	public void cancelMagicMRS()
	{
		if(flow != null)
			flow.cancel();
	}
	
	/**
	 * APK간의 연동시 초기화 과정중 1단계로 인터페이스로 받은 인증서(인증서,개인키) 를 설정한다.
	 * @param mrsCertificate : 내보내기 위한 인증서
	 * @param mrsPin : 인증서를 내보내기 위한 pin 번호
	 */
	public void initExportCertificate(MRSCertificate  mrsCertificate, byte[] mrsPin)
	{
		outData = null;
		if(result==null){
			result = new MagicMRSResult();
		}
		
		if(MagicMRSConfig.bInvalidURL)
		{
			result.setErrorCode(MagicMRSConfig.MAGICMRS_URL_INIT_FAIL);
			result.setErrorDescription("MAGICMRS URL INIT FAIL");
			callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_EXPORT, result, null);
			return;
		}
		
		if(mMagicMRSV2 != null && result != null)
		{
			// 인증서와 pin을 확인한 뒤 설정하고, 사용한 pin은 0으로 지운다.
			if(mrsCertificate == null || mrsCertificate.getKeyUsage() == 0)
			{
				result.setErrorCode(MagicMRSConfig.MAGICMRS_EXPORT_CERT_NOT_EXITST);
				result.setErrorDescription("MAGICMRS EXPORT CERT NOT EXITST");
				callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_EXPORT, result, null);
				return;
			}
			else if( mrsPin == null || new String(mrsPin).equals(""))
			{
				result.setErrorCode(MagicMRSConfig.MAGICMRS_CERT_PWD_NULL);
				result.setErrorDescription("");
				callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_EXPORT, result, null);
				return;
			}
			
			int setExportCert = mMagicMRSV2.setExportCert(mrsCertificate, mrsPin);
			
			// The caller's PIN array is cleared on this path, after setExportCert has already
			// cleared it internally.
			for(int i=0;i<mrsPin.length;i++)
				mrsPin[i] =0;
			
			if(setExportCert == 0)//0:Success, Non-0:Error
			{
				// os 정보를 설정하는 부분
				outData = mMagicMRSV2.makeInitExportCert(MagicMRSConfig.mURL,"Android "+Build.VERSION.RELEASE);
				if(outData == null || outData.equals(""))
				{
					result.setErrorCode(1);
					result.setErrorDescription("nrv is : "+"["+mMagicMRSV2.getnRv()+"]");
					outData = null;
					callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_EXPORT, result, null);
					return;
				}
			}
			else
			{
				// Native code 91 is mapped to public code 1008. The same mapping appears in
				// CallbackDispatcher.
				if(setExportCert == 91)
				{
					result.setErrorCode(MagicMRSConfig.MAGICMRS_WRONG_PASSWORD);
					result.setErrorDescription("");	
					callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_EXPORT, result, null);
				}
				else
				{
					result.setErrorCode(setExportCert);
					result.setErrorDescription("");
					callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_EXPORT, result, null);
				}
				return;
			}
		}
		else
		{
			result.setErrorCode(MagicMRSConfig.MAGICMRS_INIT_FAIL);
			result.setErrorDescription("MAGICMRS INITIALIZE FAIL");
			callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_EXPORT, result, null);
			return;
		}
	}
	
	/**
	 * UI가 없는 인증서 내보내기 API
	 * @param mrsCertificate : 내보내기 위한 인증서
	 * @param mrsPin : 인증서를 내보내기 위한 pin 번호
	 * @param mrsCallback : exportCertificateWithoutUI() 실행 완료후 결과값을 받아오는 콜백
	 * @param qrWidth : QR 코드 이미지의 너비
	 * @param qrHeight : QR 코드 이미지의 높이
	 */
	public void exportCertificateWithoutUI(MRSCertificate  mrsCertificate, byte[] mrsPin, MagicMRSExportCallback mrsCallback, int qrWidth, int qrHeight)
	{
		if(result==null){
			result = new MagicMRSResult();
		}
		
		if(mrsCallback == null)
		{
			result.setErrorCode(MagicMRSConfig.MAGICMRS_NOT_SET_EX_INFO_CB_TARGET);
			result.setErrorDescription("MAGICMRS EXPORT CALLBACK IS NULL");
			callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_EXPORT, result, null);
			return;
		}
		// Every export call inits with its own certificate and PIN and gets a new flow. A failed init
		// has reported its error and keeps the flow as it was.
		initExportCertificate(mrsCertificate, mrsPin);
		if(outData == null)
			return;
		flow = new MagicMRSProcess(context, MagicMRSConfig.MAGICMRS_TYPE_EXPORT, outData, true);
		
		flow.resultCallback = mrsCallback;
		flow.qrWidth = qrWidth;
		flow.qrHeight = qrHeight;
		
		flow.start();
		flowType = MagicMRSConfig.MAGICMRS_TYPE_EXPORT;
	}
	
	/**
	 * 인증서 가져오기 초기화 과정으로 가져오기 요청정보를 생성한다.
	 */
	public void initImpotQRCode()
	{
		// Unlike the other paths, this always creates a new result object.
		result = new MagicMRSResult();
		outData = null;
		if(MagicMRSConfig.bInvalidURL)
		{
			result.setErrorCode(MagicMRSConfig.MAGICMRS_URL_INIT_FAIL);
			result.setErrorDescription("MAGICMRS URL INIT FAIL");
			callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE, result, null);
			return;
		}
		else if(mMagicMRSV2 != null && result != null)
		{
			// os 정보를 설정하는 부분
			outData = mMagicMRSV2.makeInitImportCert("Android "+Build.VERSION.RELEASE);
			if(outData == null || outData.equals(""))
			{
				result.setErrorCode(2);
				result.setErrorDescription("nrv is : "+"["+mMagicMRSV2.getnRv()+"]");
				outData = null;
				callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE, result, null);
				return;
			}
		}
		else
		{
			result.setErrorCode(MagicMRSConfig.MAGICMRS_INIT_FAIL);
			result.setErrorDescription("MAGICMRS INITIALIZE FAIL");
			callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE, result, null);
			return;
		}
	}
	
	/**
	 * 인증서 가져오기 API
	 * [인증서 가져오기] 설정에서 전용 인증서를 QR코드를 이용하여 가져온다.
	 * @param screenFlag : 구동 화면을 나타내며 true면 Default UI를 ,false일시는 UI를 표출하지 않고 실행되는 API이다.
	 */
	public void importCertificateWithQRCode(boolean screenFlag)
	{
		initImpotQRCode();
		
		if(outData != null)
		{
			Intent intent = new Intent(context, MagicMRSImportQRCodeActivity.class);
			intent.putExtra("outData", outData);
			intent.putExtra("screenFlag", screenFlag);
			// The scan data is passed on only when notQrCodeScanFlag is set. Nothing in the SDK
			// sets it, so it stays false.
			if(notQrCodeScanFlag)
			{
				intent.putExtra("notQrcodeScanFlag", notQrCodeScanFlag);
				intent.putExtra("qrcodeScanData", qrCodeScanData);
			}
			if(title != null)
				intent.putExtra("title", title);
			if(contents != null)
				intent.putExtra("contents", contents);
			if(authTitle != null)
				intent.putExtra("title_auth", authTitle);
			if(authContents != null)
				intent.putExtra("contents_auth", authContents);
			
			context.startActivity(intent);
		}
		title = null;
		contents = null;
		authTitle = null;
		authContents = null;
	}
	
	/**
	 * UI가 없는 인증서 가져오기 API로 QR Code 스캔 데이터를 이용하여 가져온다.
	 * @param qrCodeScanData : 인증서를 가져오기 위한 인증번호 QR Code 스캔 데이터
	 */
	public void importCertificateWithQRCodeWithoutUI(String qrCodeScanData)
	{
		if(qrCodeScanData == null || qrCodeScanData.equals(""))
		{
			if(result == null)
				result = new MagicMRSResult();
			result.setErrorCode(MagicMRSConfig.MAGICMRS_NOT_INSERTED_QRCODE_DATA);
			result.setErrorDescription("MAGICMRS QRCODE SCANDATA IS NULL");
			callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE, result, null);
			return;
		}
		// A flow is created unless a QR-import flow already exists.
		if(flow == null || flowType != MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE){
			initImpotQRCode();
			if(outData == null)
				return;
			flow = new MagicMRSProcess(context, MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE, outData, true);
		}
		
		// The scan data travels in the authCode field, the same field used by the auth-code
		// import.
		flow.authCode = qrCodeScanData;
		flow.start();
		
		flowType = MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE;
		
	}
	
	/**
	 * 인증서 가져오기 API
	 * [인증서 가져오기] 설정에서 전용 인증서를 인증번호를 직접 이용하여 가져온다.
	 * @param screenFlag : 구동 화면을 나타내며 true면 Default UI를 ,false일시는 UI를 표출하지 않고 실행되는 API이다.
	 */
	public void importCertificateWithAuthCode(boolean screenFlag)
	{
		prepareImportCert();
		
		if(outData != null)
		{
			Intent intent = new Intent(context, MagicMRSImportAuthCodeActivity.class);
			intent.putExtra("outData", outData);
			intent.putExtra("screenFlag", screenFlag);
			if(authTitle != null)
				intent.putExtra("title_auth", authTitle);
			if(authContents != null)
				intent.putExtra("contents_auth", authContents); 

			context.startActivity(intent);
		}
		authTitle = null;
		authContents = null;
	}
	/** 
	 * UI가 없는 인증서 가져오기 API
	 * [인증서 가져오기] 설정에서 전용 인증서를 인증번호를 직접 이용하여 가져온다.
	 * @param authCode : 인증번호 입니다.
	 */
	public void importCertificateWithAuthCodeWithoutUI(String authCode)
	{
		if(authCode == null || authCode.equals(""))
		{
			if(result == null)
				result = new MagicMRSResult();
			result.setErrorCode(MagicMRSConfig.MAGICMRS_NOT_INSERTED_AUTH_CODE);
			result.setErrorDescription("MAGICMRS AUTHCODE IS NULL");
			callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE, result, null);
			return;
		}
		
		
		if(flow == null || flowType != MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE){
			prepareImportCert();
			if(outData == null)
				return;
			flow = new MagicMRSProcess(context, MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE, outData, true);
		}

		flow.authCode = authCode;
		flow.start();
		flowType = MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE;
		
	}
	
	/**
	 * Unlike initImpotQRCode, a failed request does not return early here. It leaves outData null,
	 * which the callers check.
	 */
	private void prepareImportCert()
	{
		outData = null;
		if(result==null){
			result = new MagicMRSResult();
		}	
		
		if(MagicMRSConfig.bInvalidURL)
		{
			result.setErrorCode(MagicMRSConfig.MAGICMRS_URL_INIT_FAIL);
			result.setErrorDescription("MAGICMRS URL INIT FAIL");
			callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE, result, null);
			return;
		}
		
		if(mMagicMRSV2 != null && result != null)
		{
			// os 정보를 설정하는 부분
			outData = mMagicMRSV2.makeInitImportCert("Android "+Build.VERSION.RELEASE);
			if(outData == null || outData.equals(""))
			{
				result.setErrorCode(3);
				result.setErrorDescription("nrv is : "+"["+mMagicMRSV2.getnRv()+"]");
				outData = null;
				callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE, result, null);
			}
		}
		else
		{
			result.setErrorCode(MagicMRSConfig.MAGICMRS_INIT_FAIL);
			result.setErrorDescription("MAGICMRS INITIALIZE FAIL");
			callback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE, result, null);
			return;
		}
	}
}
