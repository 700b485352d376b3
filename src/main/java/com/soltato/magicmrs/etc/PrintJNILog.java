package com.soltato.magicmrs.etc;

/**
 * JNI library에서 호출하는 log 출력함수를 정의한 클래스
 * 
 */

public class PrintJNILog {
    /**
     * JNI library에서 수행 중인 상태정보를 전달받는 함수
     * (메시지를 구성만 하고 실제로 출력하거나 저장하지는 않는다)
     * @param	value - 전달받은 로그 정보
     */
	public static int printLog(String value) {
		// The prefixed text is assigned only to the local parameter and then dropped; the result
		// is always 0.
		value = "jni ServerCert : " + value;
		return 0;
	}
}
