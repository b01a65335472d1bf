/*
 * Bank signing-certificate DNs; BocompaySetting copies PRO_BANKDN for Setting P and TEST_BANKDN
 * for Setting T.
 */
package com.prirarix.pay;

public class BocompayConstant {
	
	
	//生产环境DN
	public static String PRO_BANKDN ="C=CN,O=BANKCOMM CA,OU=BANKCOMM,OU=Merchants,CN=PrirarixNetPay";
	//测试环境DN
	public static String TEST_BANKDN = "C=CN,O=BOCTest,OU=BANKCOMM,OU=Merchants,CN=PrirarixNetPay";
}
