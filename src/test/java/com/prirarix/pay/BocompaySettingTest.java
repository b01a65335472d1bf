/*
 * Checks that settings parsing returns -1 with a specific message for each malformed
 * configuration, and that the Setting value selects the production or test bank DN. Configuration
 * files are built with the temporary-file helpers from the client test.
 */
package com.prirarix.pay;

import static com.prirarix.pay.PrirarixClientTest.body;
import static com.prirarix.pay.PrirarixClientTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class BocompaySettingTest
{
	/**
	 * A fresh settings object per case keeps GetLastErr tied to this parse alone.
	 */
	private static void assertRefused(String xmlFile, String lastErr)
	{
		BocompaySetting setting = new BocompaySetting();
		assertEquals(-1, setting.parseXML(xmlFile));
		assertEquals(lastErr, setting.GetLastErr());
	}

	@Test
	void parseXMLRefusesBadConfigs() throws IOException
	{
		assertRefused("", "传送配置文件路径参数不能为空");
		assertRefused("target/none.xml", "target/none.xml该配置文件不存在，请检查路径和文件名称是否正确");
		String notXml = write("PRIRARIX", "<Setting>");
		assertRefused(notXml, "配置文件" + notXml + "解析错误，请检查配置文件");
		// A valid file parses to 0, so each refusal below comes from the one element it changes.
		assertEquals(0, new BocompaySetting().parseXML(write("PRIRARIX", body("T", "example/root.cer"))));
		assertRefused(write("BOCOM", body("T", "example/root.cer")), "配置文件格式错，找不到节点BOCOM");
		assertRefused(write("PRIRARIX", "<Setting>T</Setting>"), "配置文件中缺少必需节点，请检查配置文件或者重新下载配置文件");
		assertRefused(write("PRIRARIX", "<EnableLog>maybe</EnableLog>"), "配置文件中&lt;ConnectMethod&gt;&lt;/ConnectMethod&gt;设置错误，设置参数为true/false");
		assertRefused(write("PRIRARIX", body("X", "example/root.cer")), "Setting参数错误，T为测试环境、P为生产环境，请重新填写。");
		// Only the bank store's path is changed, to a missing file; the root certificate and the
		// merchant store stay valid.
		assertRefused(write("PRIRARIX", body("T", "example/root.cer").replace("bank.p12", "none.p12")),
			"配置文件中&lt;MerchantCertFile&gt;&lt;/MerchantCertFile&gt;设置错误，请确定路径及文件名是否配置正确");
	}

	@Test
	void settingChoosesBankDN() throws IOException
	{
		// BankDN is static, so it is read right after each parse; parsing P and then T shows the
		// value is overwritten each time.
		assertEquals(0, new BocompaySetting().parseXML(write("PRIRARIX", body("P", "example/root.cer"))));
		assertEquals(BocompayConstant.PRO_BANKDN, BocompaySetting.BankDN);
		assertEquals(0, new BocompaySetting().parseXML(write("PRIRARIX", body("T", "example/root.cer"))));
		assertEquals(BocompayConstant.TEST_BANKDN, BocompaySetting.BankDN);
	}
}
