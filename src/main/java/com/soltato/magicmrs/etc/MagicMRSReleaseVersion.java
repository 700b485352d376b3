package com.soltato.magicmrs.etc;

/**
 * MagicMRS SDK의 버전정보를 정의한 클래스
 * 
 */

public class MagicMRSReleaseVersion {
	/**
	 * Not final, so code holding this value at run time may see a changed value.
	 */
	public static String  version = "1.1.7";
}
