/*
 * Loads a root certificate and the merchant PKCS#12 key stores named in the static settings, then
 * makes and checks CMS (PKCS#7) signatures that carry their content. The constructor fills keys,
 * mapping each subject DN string to its private key entry, and publishes each CN-to-DN pair in the
 * settings' dnmap so callers can sign by certificate ID. NSSetPlainText supplies the content for
 * NSAttachedSign, while NSAttachedVerify overwrites that same content and the signer certificate,
 * which NSGetPlainText and NSGetSignerCertInfo then return. Each sign or verify resets lastErrnum
 * to 0 and sets -2, -3 or -4 on failure; a failed constructor leaves -1.
 */
package com.prirarix.pay;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * 网银签名控件：加载根证书和商户证书，做PKCS#7(CMS)带原文签名和验签
 */
public class BocompayNetSignServer {
	//根证书和所有商户证书是否已加载成功
	public static boolean isAPIPropertySetted = false;
	//根证书
	private X509Certificate rootCert;
	//商户私钥及证书:Hashtable<DN,KeyStore.PrivateKeyEntry>
	private Hashtable keys = new Hashtable();
	//明文
	private byte[] plainText;
	//签名者证书
	private X509CertificateHolder signerCert;
	//最后一次错误号：0成功，<0失败
	private int lastErrnum = 0;

	/**
	 * 按BocompaySetting加载根证书和商户证书，并填写BocompaySetting.dnmap
	 */
	public BocompayNetSignServer()
	{
		// The flag is static, so it reflects the most recently constructed instance; it is cleared
		// first and set only after every store has loaded.
		isAPIPropertySetted = false;
		try(InputStream in = new FileInputStream(BocompaySetting.RootCertFile)){
			// This certificate is the only issuer that NSAttachedVerify accepts for a signer.
			rootCert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
			Enumeration files = BocompaySetting.CertInf.keys();
			while(files.hasMoreElements())
			{
				String file = (String)files.nextElement();
				// CertInf maps a store path to its password, and the same password also unlocks
				// each key entry.
				char[] password = ((String)BocompaySetting.CertInf.get(file)).toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try(InputStream p12 = new FileInputStream(file)){
					ks.load(p12, password);
				}
				Enumeration aliases = ks.aliases();
				while(aliases.hasMoreElements())
				{
					String alias = (String)aliases.nextElement();
					// Trusted-certificate entries hold no private key and cannot sign, so they are
					// skipped.
					if(!ks.isKeyEntry(alias))continue;
					KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)ks.getEntry(alias, new KeyStore.PasswordProtection(password));
					X500Name dn = new JcaX509CertificateHolder((X509Certificate)entry.getCertificate()).getSubject();
					// The key is the DN as rendered by BouncyCastle, for example
					// "C=CN,O=BOCTest,OU=Merchants,CN=301310063009501", and NSAttachedSign must
					// receive exactly this string; a DN repeated across stores keeps the entry
					// loaded last.
					keys.put(dn.toString(), entry);
					//证书ID为证书主题的CN
					BocompaySetting.dnmap.put(IETFUtils.valueToString(dn.getRDNs(BCStyle.CN)[0].getFirst().getValue()), dn.toString());
				}
			}
			isAPIPropertySetted = true;
		}catch(Exception e){
			// Any failure, including an unreadable file, a wrong password or a subject without a
			// CN, ends up here; the flag stays false, and entries loaded before the failure remain
			// in keys.
			System.out.println(e.toString());
			lastErrnum = -1;
		}
	}

	public void NSSetPlainText(byte[] plainText)
	{
		this.plainText = plainText;
	}

	/**
	 * 用DN对应的商户证书对明文做带原文签名
	 * @param dn
	 * @return Base64编码的签名数据，失败返回null
	 */
	public byte[] NSAttachedSign(String dn)
	{
		// Resetting at the start keeps an earlier failure from being reported for this call.
		lastErrnum = 0;
		if(dn == null || !keys.containsKey(dn))
		{
			lastErrnum = -2;
			return null;
		}
		try{
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)keys.get(dn);
			X509Certificate cert = (X509Certificate)entry.getCertificate();
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(entry.getPrivateKey()), cert));
			gen.addCertificate(new JcaX509CertificateHolder(cert));
			// Passing true embeds the content in the signed data, and the signer's certificate is
			// added so a verifier can find it without a separate store; the Base64 output has no
			// line breaks.
			return Base64.getEncoder().encode(gen.generate(new CMSProcessableByteArray(plainText), true).getEncoded());
		}catch(Exception e){
			lastErrnum = -2;
			return null;
		}
	}

	/**
	 * 验证带原文的签名数据：签名正确，签名者证书由根证书签发且在有效期内
	 * @param signedMsg 签名数据
	 * @param flag true表示signedMsg为DER编码，false表示为Base64编码
	 */
	public void NSAttachedVerify(byte[] signedMsg, boolean flag)
	{
		lastErrnum = 0;
		try{
			// With flag false, the MIME decoder skips line breaks, so Base64 wrapped at 64
			// characters still decodes.
			CMSSignedData signed = new CMSSignedData(flag ? signedMsg : Base64.getMimeDecoder().decode(signedMsg));
			// Only the first signer is checked; a message with no signers throws and ends as -3.
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			// The signer certificate comes from the message itself, so trust depends only on the
			// root check below.
			signerCert = (X509CertificateHolder)signed.getCertificates().getMatches(signer.getSID()).iterator().next();
			// The content and certificate are stored before any check, so they are readable even
			// after a failed verification and only lastErrnum tells the outcome; content missing
			// from the message throws and gives -3.
			plainText = (byte[])signed.getSignedContent().getContent();
			if(!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCert)))
			{
				lastErrnum = -3;
			}
			else if(!signerCert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(rootCert)) || !signerCert.isValidOn(new Date()))
			{
				// The signature is sound, but the certificate is not signed directly by the root
				// certificate or is outside its validity period at this moment.
				lastErrnum = -4;
			}
		}catch(Exception e){
			// Decoding or parsing errors report the same -3 as a bad signature.
			lastErrnum = -3;
		}
	}

	/**
	 * @param type 1：签名者证书主题DN
	 * @return
	 */
	public String NSGetSignerCertInfo(int type)
	{
		// Only type 1 is supported; other types, or a call before any verification, return null.
		return type == 1 && signerCert != null ? signerCert.getSubject().toString() : null;
	}

	public byte[] NSGetPlainText()
	{
		return plainText;
	}

	public int getLastErrnum()
	{
		return lastErrnum;
	}
}
