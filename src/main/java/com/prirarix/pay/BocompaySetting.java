/*
 * Reads the XML configuration into static fields that PrirarixClient and the signing code read
 * later. parseXML checks the file and finds the PRIRARIX root element. It then walks the root's
 * direct child elements in any order, filling the log, root certificate, Setting and merchant
 * certificate values, and checks the required ones only after the loop. Every failure returns -1
 * and leaves a message for GetLastErr; static fields already filled before the failure keep their
 * new values. The presence flags for the current parse are instance fields, so they start false on
 * each new object, and PrirarixClient.initialize creates one object per parse.
 */
package com.prirarix.pay;

import com.ibm.xml.parsers.DOMParser;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BocompaySetting {
	/***********************初始化方面的一些常量***********************/
	//调试模式
	public static boolean DebugMode = false;
	//常见的URL地址
	public static String CombineURL;
	//是否记录日志
	public static boolean EnableLog = false;
	//日志文件保存的路径
	public static String LogPath;	
	//银行签名证书DN
	public static String BankDN;
	//错误信息
	private String lastErr;
	//商户证书密码
	public static String MerchantCertPassword;
	//根证书文件路径
	public static String RootCertFile;
	//保存证书与密码的映射关系：Hashtable<证书文件名称，证书密码>
	public static Hashtable CertInf = new Hashtable();
	//证书信息节点是否存在
	private boolean CertInf_node_exsist;
	//保存证书DN:Hashtable<证书ID,DN>
	public static Hashtable dnmap = new Hashtable();
	//API是否已经初始化过
	public static boolean isAPIInitialize = false;
	//根证书节点是否存在
	private  boolean RootCertFile_node_exsist;
	//BOCOM报文是否存在
	public static boolean BOCOMB2C_node_exsist;
	//Setting节点是否存在
	private  boolean Setting_node_exsist;
	//配置文件所在目录的上级目录
	public static String Path;
	//设置参数
	public static String Setting;
	//日志记录操作写对象，注意磁盘空间
	public static OutputStreamWriter logWriter;
	/**
	 * 解析xml文档，xml文档格式:
	 * <?xml version="1.0" encoding="GBK"?>
	 *<PRIRARIX>
	 *<EnableLog>false</EnableLog>
	 *<LogPath>/tuxLog</LogPath>
	 *<Setting>T</Setting>
	 *<RootCert>
	 *<RootCertFile>/path/to/root.cer</RootCertFile>
	 *</RootCert>
	 *<MerCerts>
	 *<CertInf>
	 *<MerchantCertFile>/path/to/merchant.p12</MerchantCertFile>
	 *<MerchantCertPassword>******</MerchantCertPassword>
	 *</CertInf>
	 *</MerCerts>
	 *</PRIRARIX>
	 * @param xmlFile xml文件全路径
	 * @return 
	 * 		0：	解析成功
	 * 		<0：解析失败（应终止接下来的所有操作）
	 */
	public int parseXML(String xmlFile)
	{
		DOMParser parser = null;
		try{
			// A null or empty path fails before the file system is touched; each -1 return below
			// likewise sets lastErr first.
			if(xmlFile == null || xmlFile.length()==0)
			{
				lastErr = "传送配置文件路径参数不能为空";
				return -1;
			}
			// isFile is false for directories as well as missing paths, so a directory path is
			// rejected here.
			if(!new File(xmlFile).isFile())
			{
				lastErr = xmlFile + "该配置文件不存在，请检查路径和文件名称是否正确";
				return -1;
			}
			parser = new DOMParser();			
			Document doc = null;					
			try{				
				// Any parse exception, such as malformed XML, ends here with -1 rather than
				// reaching the outer catch.
				parser.parse(xmlFile);
				doc = parser.getDocument();
			}catch(Exception xcp){
				lastErr = "配置文件" + xmlFile + "解析错误，请检查配置文件";
				return -1;
			}
			// Path is the grandparent directory of the config file: for /app/conf/pay.xml,
			// tempPath is /app/conf and Path becomes /app.
			String tempPath = new File(xmlFile).getParent();
			Path = new File(tempPath).getParent();
			if(doc == null)
			{
				lastErr = "配置文件" + xmlFile + "解析错误";
				return -1;
			}
			//读BOCOM根节点
			
			NodeList nodeList = doc.getChildNodes();
			Node node = null;
			// Reset before the search because the flag is static and may still be true from an
			// earlier parse; the break leaves node pointing at the PRIRARIX element used below.
			BOCOMB2C_node_exsist = false;
			for(int k=0; k<nodeList.getLength(); k++)
			{
				node = nodeList.item(k);
				if(node.getNodeType() == Node.ELEMENT_NODE){
					if("PRIRARIX".equals(node.getNodeName()))
					{
						BOCOMB2C_node_exsist = true;
						break;
					}
				}
			}
			if(!BOCOMB2C_node_exsist)
			{
				lastErr = "配置文件格式错，找不到节点BOCOM";
				return -1;
			}
			// Only direct children of the root are examined here; deeper elements are read inside
			// the RootCert and MerCerts branches.
			nodeList = node.getChildNodes();			
			
			
			//遍历所有子节点
			for(int i=0;i<nodeList.getLength();i++)
			{
				Node aNode = nodeList.item(i);
				
				// Skips the whitespace text and comment nodes between elements.
				if(aNode.getNodeType() != Node.ELEMENT_NODE)continue;
				
				if(aNode.getNodeName().equals("EnableLog"))
				{
					String value;
					// An element with no text has a null first child, so getNodeValue throws,
					// value becomes null and the error branch below is taken.
					Node cnode = aNode.getFirstChild();
					try{
						value = cnode.getNodeValue().trim();
					}catch(Exception e1){
						value = null;
					}
					// Matching is case-insensitive, so TRUE or False are accepted; anything else,
					// including an empty element, fails the whole parse.
					if(value != null && "true".equals(value.toLowerCase().trim()))
					{
						BocompaySetting.EnableLog = true;
					}
					else if(value != null && "false".equals(value.toLowerCase().trim()))
					{
						BocompaySetting.EnableLog = false;
					}
					else
					{
						lastErr = "配置文件中&lt;ConnectMethod&gt;&lt;/ConnectMethod&gt;设置错误，设置参数为true/false";
						return -1;
					}
				}
				else if(aNode.getNodeName().equals("LogPath"))
				{
					Node cnode = aNode.getFirstChild();
					try{
						// A missing LogPath is not an error here; it is checked after the loop,
						// once it is known whether logging is on.
						BocompaySetting.LogPath = cnode.getNodeValue().trim();
					}catch(Exception e1){
						BocompaySetting.LogPath = null;
					}
				}
				
				else if(aNode.getNodeName().equals("RootCert"))
				{
					
					// RootCert is not among the required elements checked after the loop, so a
					// file without it still parses.
					RootCertFile_node_exsist = true;
					NodeList list = aNode.getChildNodes();
					for(int j=0; j<list.getLength(); j++)
					{
						if("RootCertFile".equals(list.item(j).getNodeName()))
						{
							// If several RootCertFile children exist, the last one wins; an empty
							// element throws NullPointerException, which the outer catch reports
							// as a generic parse error.
							BocompaySetting.RootCertFile = list.item(j).getFirstChild().getNodeValue().trim();
						}
					}
					if(BocompaySetting.RootCertFile==null || BocompaySetting.RootCertFile.trim().length()==0)
					{
						lastErr = "配置文件中&lt;RootCertFile&gt;&lt;/RootCertFile&gt;设置错误，设置参数不能为空";
						return -1;
					}
					// A relative path here resolves against the process working directory.
					if(!new File(RootCertFile).isFile())
					{
						lastErr = "配置文件中&lt;RootCertFile&gt;&lt;/RootCertFile&gt;设置错误，请确定路径及文件名是否配置正确";
						return -1;
					}
				}
				else if(aNode.getNodeName().equals("Setting"))
				{
					Setting_node_exsist = true;
					String value;
					Node cnode = aNode.getFirstChild();
					try{
						value = cnode.getNodeValue().trim();
					}catch(Exception e1){
						value = null;
					}
					// Stored before validation; the P/T choice is checked after the loop.
					BocompaySetting.Setting = value;
					if(BocompaySetting.Setting == null || BocompaySetting.Setting.trim().length() == 0)
					{
						lastErr = "配置文件中&lt;Setting&gt;&lt;/Setting&gt;设置错误，设置参数不能为空";
						return -1;
					}
				}
				else if("MerCerts".equals(aNode.getNodeName()))
				{
					
					// MerCerts counts as present even with no CertInf inside, so the required-node
					// check passes with an empty certificate table.
					CertInf_node_exsist = true;
					NodeList list = aNode.getChildNodes();
					for(int j=0; j<list.getLength(); j++)
					{
						if("CertInf".equals(list.item(j).getNodeName()))
						{
							NodeList list2 = list.item(j).getChildNodes();
							String MerchantCertFile = null;
							String MerchantCertPassword = null;
							for(int k=0; k<list2.getLength(); k++)
							{
								if("MerchantCertFile".equals(list2.item(k).getNodeName()))
								{
									// The file path is trimmed, but the password below is not, so
									// spaces around it become part of the password.
									MerchantCertFile = list2.item(k).getFirstChild().getNodeValue().trim();
									
									if(MerchantCertFile==null || MerchantCertFile.trim().length()==0)
									{
										lastErr = "配置文件中&lt;MerchantCertFile&gt;&lt;/MerchantCertFile&gt;设置错误，设置参数不能为空";
										return -1;
									}
									if(!new File(MerchantCertFile).isFile())
									{
										lastErr = "配置文件中&lt;MerchantCertFile&gt;&lt;/MerchantCertFile&gt;设置错误，请确定路径及文件名是否配置正确";
										return -1;
									}
								}
								if("MerchantCertPassword".equals(list2.item(k).getNodeName()))
								{
									MerchantCertPassword = list2.item(k).getFirstChild().getNodeValue();
									if(MerchantCertPassword==null || MerchantCertPassword.trim().length()==0){
										lastErr = "配置文件中&lt;MerchantCertPassword&gt;&lt;/MerchantCertPassword&gt;设置错误，设置参数不能为空";
										return -1;
									}
								}
							}
							// Each CertInf adds one entry keyed by certificate file, and a
							// repeated file replaces the earlier password. The table is static, so
							// entries from earlier parses remain. Hashtable rejects null keys and
							// values, so a CertInf lacking either child throws
							// NullPointerException and the outer catch returns -1.
							CertInf.put(MerchantCertFile, MerchantCertPassword);
						}
					}
				}
				
			}
			
			// Checked after the loop so that Setting and MerCerts may appear in any order.
			if(!(Setting_node_exsist)||!(CertInf_node_exsist))
			{
				lastErr = "配置文件中缺少必需节点，请检查配置文件或者重新下载配置文件";
				return -1;
			}
						
			// Both P and T force EnableLog and DebugMode to true, overriding the EnableLog
			// element, so LogPath becomes mandatory in the check below.
			if(BocompaySetting.Setting.equals("P"))
			{
				BocompaySetting.EnableLog = true;
				BocompaySetting.DebugMode = true;
				BocompaySetting.BankDN = BocompayConstant.PRO_BANKDN;	//生产环境
			}
			else if(BocompaySetting.Setting.equals("T"))
			{
				BocompaySetting.EnableLog = true;
				BocompaySetting.DebugMode = true;
				BocompaySetting.BankDN = BocompayConstant.TEST_BANKDN;//测试环境
			}else{
				lastErr = "Setting参数错误，T为测试环境、P为生产环境，请重新填写。";
				return -1;
			}
			
			if(BocompaySetting.EnableLog)
			{
				if(BocompaySetting.LogPath == null || BocompaySetting.LogPath.trim().length()==0)
				{
					lastErr = "日志开关设置为true,配置文件中&lt;LogPath&gt;&lt;/LogPath&gt;设置参数不能为空";
					return -1;
				}	
				else
				{
					try{
						// mkdirs also creates missing parent directories; the path is then made
						// absolute so PrirarixClient can append the log file name to it.
						new File(BocompaySetting.LogPath).mkdirs();
						BocompaySetting.LogPath = new File(BocompaySetting.LogPath).getAbsolutePath();
					}catch(Exception xcp){
						lastErr = "配置文件中&lt;LogPath&gt;&lt;/LogPath&gt;设置错误，请确定路径是否配置正确";
						return -1;
					}
				}
			}
		}catch(Exception e){
			// Catches runtime failures such as missing text nodes; the exception text goes to
			// standard output, and the caller sees only the generic message.
			parser = null;
			System.out.println(e.toString());
			lastErr = "配置文件解析错误";
			return -1;
		}
		parser = null;
		return 0;
	}
	
	/**
	 * 读取错误信息
	 * @return 最后一次错误信息
	 */
	public String GetLastErr()
	{
		return this.lastErr;
	}
	
}
