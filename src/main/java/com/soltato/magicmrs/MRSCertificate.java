package com.soltato.magicmrs;

/**
 * 
mRSCertificate를  얻거나 설정한다.
mRSCertificate는 keyUsage, 서명 인증서, 서명 개인키, 키관리 인증서, 키관리 개인키로 구성된다. 
 */
public class MRSCertificate
{
	/**
	 * 이동전산 최종 저장 인증서 구분 값
	 */
	public final int MRS_CERT_USAGE_SIGN = 0x01;
	/**
	 * Bit flags: a value of 0x03 means both the signing pair and the key-management pair are
	 * present.
	 */
	public final int MRS_CERT_USAGE_KM = 0x02;
	/**
	 * MRS_CERT_USAGE_ALL is SIGN | KM, which is 0x01 | 0x02 = 0x03.
	 */
	public final int MRS_CERT_USAGE_ALL = (MRS_CERT_USAGE_SIGN | MRS_CERT_USAGE_KM);
	/**
	 * 각각의 인증서 저장 유무를 저장
	 */
	private int keyUsage = 0;
	/**
	 * 최종 저장 서명 인증서
	 */
    private byte[] signCert = null;
	/**
	 * 최종 저장 서명 개인키 
	 */
    private byte[] signPri = null;
	/**
	 * 최종 저장 키관리 인증서 
	 */
    private byte[] kmCert = null;
	/**
	 * 최종 저장 키관리 개인키
	 */
    private byte[] kmPri = null;
    
	
    //Set Function
    /**
	 * 각각의 인증서 저장 유무를 저장
	 * @param keyUsage : 각각의 인증서 저장 유무를 저장
	 * @return 없음
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithQRCodeWithoutUI(String)
	 */
	public void setKeyUsage(int keyUsage)
	{
		// Whatever is stored here is overwritten by getKeyUsage(), which recomputes the value from
		// the byte arrays. So a value passed in only lasts until the next read.
		this.keyUsage = keyUsage;
	}
	/**
	 * 곱전산 이용시 저장되는 서명 인증서
	 * @param signCert : 곱전산 이용시 저장되는 서명 인증서
	 * @return 없음
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithQRCodeWithoutUI(String)
	 */
	public void setSignCert(byte[] signCert)
	{
		this.signCert = signCert;
	}
	/**
	 * 곱전산 이용시 저장되는 서명 개인키
	 * @param signPri : 곱전산 이용시 저장되는 서명 개인키
	 * @return 없음
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithQRCodeWithoutUI(String)
	 */
	public void setSignPri(byte[] signPri)
	{
		this.signPri = signPri;
	}
	/**
	 * 곱전산 이용시 저장되는 키관리 인증서
	 * @param kmCert : 곱전산 이용시 저장되는 키관리 인증서
	 * @return 없음
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithQRCodeWithoutUI(String)
	 */
	public void setKmCert(byte[] kmCert)
	{
		this.kmCert = kmCert;
	}
	/**
	 * 곱전산 이용시 저장되는 키관리 개인키
	 * @param kmPri : 곱전산 이용시 저장되는 키관리 개인키
	 * @return 없음
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithQRCodeWithoutUI(String)
	 */
	public void setKmPri(byte[] kmPri)
	{
		this.kmPri = kmPri;
	}
	
	
	//Get Function
	/**
	 * 곱전산 이용시 저장되는 서명 인증서
	 * @return 곱전산 이용시 저장되는 서명 인증서
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithQRCodeWithoutUI(String)
	 */
	public byte[] getSignCert()
	{
		return this.signCert;
	}
	/**
	 * 곱전산 이용시 저장되는 서명 개인키
	 * @return 곱전산 이용시 저장되는 서명 개인키
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithQRCodeWithoutUI(String)
	 */
	public byte[] getSignPri()
	{
		return this.signPri;
	}
	/**
	 * 곱전산 이용시 저장되는 키관리 인증서
	 * @return 곱전산 이용시 저장되는 키관리 인증서
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithQRCodeWithoutUI(String)
	 */
	public byte[] getKmCert()
	{
		return this.kmCert;
	}
	/**
	 * 곱전산 이용시 저장되는 키관리 개인키
	 * @return 곱전산 이용시 저장되는 키관리 개인키
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithQRCodeWithoutUI(String)
	 */
	public byte[] getKmPri()
	{
		return this.kmPri;
	}
	/**
	 * 각각의 인증서 저장 유무를 저장 
	 * @return 각각의 인증서 저장 유무를 저장
	 * @see MagicMRS#exportCertificate(MRSCertificate ,byte[], boolean)
	 * @see MagicMRS#exportCertificateWithoutUI(MRSCertificate ,byte[],  MagicMRSExportCallback, int, int)
	 * @see MagicMRS#importCertificateWithQRCode(boolean)
	 * @see MagicMRS#importCertificateWithQRCodeWithoutUI(String)
	 */
	public int getKeyUsage()
	{
		// The value is rebuilt on every call rather than trusted from setKeyUsage. A pair counts
		// only when both its certificate and its private key are non-null and non-empty.
		keyUsage =0;
		if(signCert!=null && signPri!=null)
		{
			if(signCert.length >0 && signPri.length >0)
			{
				// Example: a non-empty signCert and signPri with a null kmCert give 0x01. Setting
				// only a certificate without its key leaves the bit clear.
				keyUsage |=MRS_CERT_USAGE_SIGN;
			}
		}
		if(kmCert!=null && kmPri!=null)
		{
			if(kmCert.length >0 && kmPri.length >0)
			{ 
				// With both pairs complete the result is 0x03. With neither it is 0, which
				// initExportCertificate reports as error 1005.
				keyUsage |=MRS_CERT_USAGE_KM;
			}
		}
		return keyUsage;
	}
}
