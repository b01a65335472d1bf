/*
 * Exercises the client end to end with sample certificate files: initialization and logging,
 * signing by the merchant or bank certificate ID, and verification that refuses merchant-signed
 * data, altered content, a different root and an uninitialized API. The write and body helpers
 * build configuration files that the settings test reuses.
 */
package com.prirarix.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class PrirarixClientTest
{
	static final String MERCHANT = "301310063009501";
	static final String BANK = "PrirarixNetPay";
	private PrirarixClient client = new PrirarixClient();

	static String write(String root, String body) throws IOException
	{
		// The target directory must already exist; each call gets a unique file, so tests never
		// share a configuration.
		File file = File.createTempFile("config", ".xml", new File("target"));
		Files.write(file.toPath(), ("<" + root + ">" + body + "</" + root + ">").getBytes("UTF-8"));
		return file.getPath();
	}

	static String body(String setting, String rootCertFile)
	{
		// Both the merchant and bank stores are listed so that either certificate ID can sign.
		return "<LogPath>target/log</LogPath><Setting>" + setting + "</Setting><RootCert><RootCertFile>" + rootCertFile + "</RootCertFile></RootCert><MerCerts>"
			+ "<CertInf><MerchantCertFile>example/merchant.p12</MerchantCertFile><MerchantCertPassword>merchant123</MerchantCertPassword></CertInf>"
			+ "<CertInf><MerchantCertFile>example/bank.p12</MerchantCertFile><MerchantCertPassword>bank123</MerchantCertPassword></CertInf></MerCerts>";
	}

	private void initialize(String rootCertFile) throws IOException
	{
		assertEquals(0, client.initialize(write("PRIRARIX", body("T", rootCertFile)), true));
	}

	@Test
	void initializeLoadsCertificatesAndLogs() throws IOException
	{
		File log = new File("target/log/PRIRARIXLog.log");
		// The log is deleted first so the assertion proves this initialization wrote it.
		log.delete();
		initialize("example/root.cer");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("API Initialize"));
		assertEquals("C=CN,O=BOCTest,OU=Merchants,CN=" + MERCHANT, BocompaySetting.dnmap.get(MERCHANT));
		assertEquals(BocompayConstant.TEST_BANKDN, BocompaySetting.dnmap.get(BANK));

		// A wrong merchant password makes the key store load fail, which the client reports as -1.
		assertEquals(-1, client.initialize(write("PRIRARIX", body("T", "example/root.cer").replace("merchant123", "wrong")), true));
		assertEquals("签名控件初始化失败", client.getLastErr());
	}

	@Test
	void bankReplyVerifies() throws IOException
	{
		initialize("example/root.cer");
		String signed = client.AttachedSign(BANK, "<reply>paid</reply>");
		// Inserting CRLF after 64 characters shows that verification accepts line-wrapped Base64.
		assertEquals("<reply>paid</reply>", client.AttachedVerify(signed.substring(0, 64) + "\r\n" + signed.substring(64)));

		//一次失败不影响同一控件之后的验签和签名
		BocompayNetSignServer signServer = new BocompayNetSignServer();
		signServer.NSAttachedVerify("not signed".getBytes(), false);
		signServer.NSAttachedVerify(signed.getBytes(), false);
		assertEquals(0, signServer.getLastErrnum());
		signServer.NSAttachedSign("CN=unknown");
		// TEST_BANKDN equals the bank certificate's subject DN, as the logging test asserts, so it
		// is a key the server can sign with.
		signServer.NSAttachedSign(BocompayConstant.TEST_BANKDN);
		assertEquals(0, signServer.getLastErrnum());
	}

	@Test
	void verifyRefuses() throws IOException
	{
		initialize("example/root.cer");
		// A correctly signed merchant message is still refused, with a message that carries no
		// error number.
		assertNull(client.AttachedVerify(client.AttachedSign(MERCHANT, "<order/>")));
		assertEquals("验证银行签名失败：数据源异常！", client.getLastErr());

		String signed = client.AttachedSign(BANK, "<reply>paid</reply>");
		// ISO-8859-1 maps every byte to one character and back, so the replacement edits the
		// embedded content in the DER bytes without changing their length, and the signature check
		// then fails with -3.
		String altered = new String(Base64.getDecoder().decode(signed), "ISO-8859-1").replace("paid", "void");
		assertNull(client.AttachedVerify(Base64.getEncoder().encodeToString(altered.getBytes("ISO-8859-1"))));
		assertTrue(client.getLastErr().startsWith("验证银行签名失败；-3；"));

		// With a different root, the signature still checks out but the issuer check fails, giving
		// -4.
		initialize("src/test/resources/other-root.cer");
		assertNull(client.AttachedVerify(signed));
		assertTrue(client.getLastErr().startsWith("验证银行签名失败；-4；"));

		// Clearing the static flag makes the client refuse verification as if initialization had
		// never succeeded.
		BocompaySetting.isAPIInitialize = false;
		assertNull(client.AttachedVerify(signed));
		assertEquals("Bocomm API组件未初始化或初始化失败，请重新初始化", client.getLastErr());
	}

	@Test
	void signRefusesUnknownCertificateID() throws IOException
	{
		initialize("example/root.cer");
		// An ID missing from dnmap makes signing return null with an error message.
		assertNull(client.AttachedSign("000000000000000", "<order/>"));
		assertEquals("商户端签名失败", client.getLastErr());
	}
}
