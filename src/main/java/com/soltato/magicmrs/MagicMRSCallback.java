package com.soltato.magicmrs;

/**
 * MagicMRS Callback interface
 *
 * 1.) params[0]
 * 
 * 		a. MagicMRSCallback.MRSCertificate : 이동전산 종료후 인증서 관련 정보를 반환
 * 
 * 2.) params[1]
 * 
 *      a. MagicMRSResult.getErrorCode(); : 이동전산 Callback이 MRSCertificate일때 Default에서 사용하지 않는다.
 *      
 *      b. MagicMRSResult.getErrorDescription(); : 이동전산 Callback일때 에러 메세지를 리턴
 *      
 *      c. MagicMRSResult>>MRSDisplayInfo.getSessionTime(); : 이동전산 Callback이 MRSDisplayInfo일때 이동전산 실행시 API가 실행후 표시되는 남은 시간을 정의한다.
 *      
 *      d. MagicMRSResult>>MRSDisplayInfo.getAuthCode(); : 이동전산 Callback이 MRSDisplayInfo일때 이동전산 실행시 표시되는 인증번호를 반환한다.
 *      
 *      e. MagicMRSResult>>MRSDisplayInfo.getQRCode(); : 이동전산 Callback이 MRSDisplayInfo일때 이동전산 실행시 표시되는 QRCODE를 문자열로 반환한다.
 * 
 */
public interface MagicMRSCallback
{
	/**
	 * flag tells which operation reported: 1 for export, 2 for QR import, 3 for auth-code import.
	 * mrsCertificate is null on every error path.
	 */
	public void MRSCallbackResult(int flag, MagicMRSResult result, MRSCertificate mrsCertificate);
}
