package com.soltato.magicmrs;

/**
 * 네이티브 라이브러리가 매 호출 후 설정하는 에러 정보 (MagicMRSv2.setError()가 읽는다)
 * 
 */
public class MagicMRSErrorCode
{
	/**
	 * MagicMRS 에러코드 (0: 성공)
	 */
	private int nRv = 0;
	/**
	 * 암호 모듈 에러코드
	 */
	private int nDSRv = 0;
	/**
	 * 중계 서버 에러코드
	 */
	private int nServerRv = 0;
	/**
	 * 중계 서버 에러 메시지
	 */
	private String serverErrorMsg = null;

	public int getnRv()
	{
		return nRv;
	}

	public int getnDSRv()
	{
		return nDSRv;
	}

	public int getnServerRv()
	{
		return nServerRv;
	}

	public String getserverErrorMsg()
	{
		return serverErrorMsg;
	}
}
