package com.soltato.magicmrs;

import android.graphics.Bitmap;

/**
 *<ul>
 <li>인증서 내보내기 과정 : 
 	<ul>
 	<li>휴대폰의 전용 인증서를 다른 기기에도 사용할 수 있도록 전용 인증서를 내보낸다
 	<li>내보낸 인증서를 가져와서 사용하는 기기에서는 앱으로 등록하여 전용 인증서를 사용할 수 있다.
 	</ul>
 </ul>
 */
public class MRSDisplayInfo
{
	/**
	 * 이동전산 실행시 표시되는 시간
	 */
	private int sessionTime = 0;
	/**
	 * 이동전산 실행시 표시되는 인증번호
	 */
	private String authCode = null;
	/**
	 * 이동전산 실행시 표시되는 QRCode
	 */
	private String qrCode = null;
	/**
	 * 이동전산 실행시 표시되는 QRImg
	 */
	private Bitmap qrImage = null;
	
	
	//Get Function
	/**
	 * 이동전산 실행시 표시되는 QRImg
	 * @return 비트맵 형태의 QR 코드로 리턴된다.
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 */
	public Bitmap getQRImage()
	{
		// Returns whatever the native parse or the caller set; this may be null when only the text
		// QR code or the auth code was filled in.
		return qrImage;
	}
	/**
	 * 이동전산 실행시 API실행후 표시되는 남은 시간.
	 * @return 이동전산의 남은시간
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithAuthCode(boolean)
	 */
	public int getSessionTime()
	{
		// This is the remaining time shown to the user. The class does no range check, so zero or
		// negative values pass through unchanged.
		return sessionTime;
	}
	/**
	 * 이동전산 실행시 표시되는 인증번호
	 * @return 이동전산 실행시 표시되는 인증번호
	 * @see MagicMRS#importCertificateWithAuthCode(boolean)
	 */
	public String getAuthCode()
	{
		return authCode;
	}
	/**
	 * 이동전산 실행시 표시되는 QRCode
	 * @return 문자열 형태의 QR 코드로 리턴된다.
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 */
	public String getQRCode()
	{
		return qrCode;
	}
	
	
	
	//Set Function
	/**
	 * 이동전산 실행시 표시되는 시간. 남은시간
	 * @param sessionTime : 이동전산 실행시 표시되는 시간. 남은시간
	 * @return 없음
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithAuthCode(boolean)
	 */
	public void setSessionTime(int sessionTime)
	{
		// Stored as given. Any countdown logic lives with the caller that sets this value.
		this.sessionTime = sessionTime;
	}
	/**
	 * 이동전산 실행시 표시되는 인증번호
	 * @param authCode : 이동전산 실행시 표시되는 인증번호
	 * @return 없음
	 * @see MagicMRS#importCertificateWithAuthCode(boolean)
	 */
	public void setAuthCode(String authCode)
	{
		this.authCode = authCode;
	}
	/**
	 * 이동전산 실행시 표시되는 문자열 QRCode
	 * @param qrCode : 이동전산 실행시 표시되는 문자열 QRCode
	 * @return 없음
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 */
	public void setQRCode(String qrCode)
	{
		this.qrCode = qrCode;
	}
	/**
	 * 이동전산 실행시 표시되는 비트맵 QRCode
	 * @param qrImage : 이동전산 실행시 표시되는 비트맵 QRCode
	 * @return 없음
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 */
	public void setQRImage(Bitmap qrImage)
	{
		// The Bitmap is stored by reference and not copied.
		this.qrImage = qrImage;
	}
}
