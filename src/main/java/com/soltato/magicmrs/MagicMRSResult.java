package com.soltato.magicmrs;

import com.soltato.magicmrs.etc.MagicMRSConfig;
import com.soltato.magicmrs.network.NetworkClient;

/**
 *인증서 내보내기/가져오기 결과 
 */
public class MagicMRSResult
{
	/**
	 * No default is set for the description, so it stays null until setErrorDescription is called.
	 */
	private String errorDescription;
	private int errorCode;
	
	//Get Function	
	/**
	 *  에러내용을 설명하는 문자열을 반환한다.
	 * @return 인증서 내보내기/가져오기 결과에 대한 문자열 정보
	 */
	public String getErrorDescription()
	{
		return errorDescription;
	}
	
	
	//Set Function	
	/**
	 *  에러내용을 설명하는 문자열을 설정한다.
	 * @param errorDescription : 인증서 내보내기, 가져오기 결과에 대한 문자열 정보
	 */
	public void setErrorDescription(String errorDescription)
	{
		this.errorDescription = errorDescription;
	}
	
	
	//Get Function
	/**
	 *  요청에 대한 결과 에러코드를 반환한다. 
	 * @return 인증서 내보내기/가져오기 결과
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
	
	
	//Set Function
	/**
	 *  요청에 대한 결과 에러코드를 설정한다. 성공 MAGICMRS_RESULT_SUCCESS(0)
	 * @param errorCode : 인증서 내보내기/가져오기 결과
	 */
	public void setErrorCode(int errorCode)
	{
		// 사용자 취소(999)
		if(errorCode == MagicMRSConfig.MAGICMRS_USER_CANCEL)
		{
			// Setting code 999 also sets the global cancel flag in NetworkClient, as a side effect
			// for every instance.
			NetworkClient.cancelled = true;
		}
		this.errorCode = errorCode;
	}
}
