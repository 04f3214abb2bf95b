/*
 * Holds the fixed endpoint addresses the API classes build requests from: the upload methods use
 * UPLOAD_URL and UPLOAD_VOICE_URL, and the other requests use MAIN_API_URL.
 */
package com.melmenex.koreanclass.core.api;

public class URLList {
	public static final String MAIN_API_URL = "http://m.app.example";
	public static final String EPAY_URL = "http://m.app.example/pay.php";
	public static final String EPAY_SUCCESS_URL = "http://successpay.app.example";

	public static final String ALI_WAP_PAY_URL = "http://m.app.example?action=wapalipay";
	public static final String ALI_WAP_PAY_FAIL = "http://m.app.example/wapfail.php";
	/**
	 * Same string as EPAY_SUCCESS_URL.
	 */
	public static final String ALI_WAP_PAY_SUCCESS = "http://successpay.app.example";

	public static final String UPLOAD_URL = "http://up.app.example";
	public static final String UPLOAD_VOICE_URL = "http://m.app.example/uploadfile.php";
}
