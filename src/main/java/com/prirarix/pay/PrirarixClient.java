/*
 * Entry point for callers. initialize loads the configuration through BocompaySetting, opens the
 * log file and checks that BocompayNetSignServer reports its properties set, then marks the API
 * initialized in a static flag shared by all instances. AttachedSign and AttachedVerify each
 * create a BocompayNetSignServer and use the static DN values, so both expect initialize to have
 * succeeded first; only AttachedVerify checks this. Failures return -1 or null and leave a message
 * for getLastErr.
 */
package com.prirarix.pay;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrirarixClient{
	private String lastErr;
	/**
	 * 初始化API组件，读取配置文件，设置类变量
	 * @param xmlConfigFile
	 * @return
	 */
	public int initialize(String xmlConfigFile)
	{
		return initialize(xmlConfigFile, false);
	}
	
	/**
	 * 初始化API组件，读取配置文件，设置类变量
	 * @param xmlConfigFile
	 * @param reload true表示重新读配置文件
	 * @return
	 */
	public int initialize(String xmlConfigFile, boolean reload)
	{
		//如果已经初始化过,不再进行初始化，除非特殊声明
		if(!reload && BocompaySetting.isAPIInitialize){
			// Because the flag is static, one successful initialize makes later calls in the
			// process return 0 at once, even with another config file, unless reload is true.
			return 0;
		}
		
		//解析配置文件
		BocompaySetting setting =new BocompaySetting();
		int ret = setting.parseXML(xmlConfigFile);
		if(ret != 0){
			lastErr = setting.GetLastErr();
			return ret;
		}
		
		//如果需要记录日志,初始化日志记录组件
		if(BocompaySetting.EnableLog)
		{
			// Opened in append mode, so earlier entries are kept; the writer is static and stays
			// open for later log calls.
			String logFileName = BocompaySetting.LogPath + "//PRIRARIXLog.log";
			try{
				BocompaySetting.logWriter = new FileWriter(logFileName, true);
			}catch(Exception e){
				e.printStackTrace();
				BocompaySetting.logWriter = null;
				return -1;
			}
		}
		
		//记录日志
		this.log("API Initialize", "解析配置文件", "初始化成功");
		try{
			// Constructor exceptions are only printed; the static isAPIPropertySetted check that
			// follows decides whether initialization succeeds.
			new BocompayNetSignServer();
		}catch(Exception xcp){
			xcp.printStackTrace();
		}
		//下面初始化网银签名控件
		if(!BocompayNetSignServer.isAPIPropertySetted) 
		{
			lastErr = "签名控件初始化失败";
			return -1;
		}			
		
		//设置API已经初始化，防止重复初始化
		BocompaySetting.isAPIInitialize = true;
		return 0;
	}
	/**
	 * 获得明文的签名数据，商户端先进行签名
	 * @param MerCertID
	 * @param sendData
	 * @return
	 */
	public String AttachedSign(String MerCertID, String sendData)
	{
		BocompayNetSignServer signServer = new BocompayNetSignServer();
		String signDataMsg="";		
		try {
			signServer.NSSetPlainText(sendData.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The DN is looked up in the static dnmap by merchant certificate ID; an unknown ID gives
		// null, which is passed on to NSAttachedSign.
		String DN = (String)BocompaySetting.dnmap.get(MerCertID);
		byte[] signData = signServer.NSAttachedSign(DN);
		// Failure is read from the signer's error number, not from the returned bytes.
		if(signServer.getLastErrnum() < 0)
		{
			lastErr = "商户端签名失败";
			return null;
		}
		
		try {
			signDataMsg = new String(signData,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return signDataMsg;
	}
	/**
	 * 验证签名数据
	 * @param signData
	 * @return
	 */
	public String AttachedVerify(String signData)
	{
		String srcData = null;
		try{
			//如果现在还未初始化API，则报错
			if(!BocompaySetting.isAPIInitialize)
			{
				this.lastErr = "Bocomm API组件未初始化或初始化失败，请重新初始化";
				return null;
			}
			
			signData.replace('\r', ' ');
			signData.replace('\n', ' ');
			//验证签名
			BocompayNetSignServer signServer = new BocompayNetSignServer();
			signServer.NSAttachedVerify(signData.getBytes(),false);
			// The signer certificate DN must equal the BankDN chosen by Setting, test or
			// production. This check runs before the error-number check, so a mismatch reports a
			// data-source error even when verification itself failed.
			String bankDN = signServer.NSGetSignerCertInfo(1);
			if(!BocompaySetting.BankDN.equals(bankDN))
			{
				lastErr = "验证银行签名失败：数据源异常！";
				return srcData;
			}
			if(signServer.getLastErrnum() < 0)
			{
				// The response is escaped with &lt; and &gt; here; log turns these back into
				// brackets when it writes.
				lastErr = "验证银行签名失败；" + signServer.getLastErrnum()+"；"  + "response xml:"
					+ replace(replace(signData ,"<","&lt;"),">","&gt;");
	
				return srcData;
			}
			else
			{
				srcData = new String(signServer.NSGetPlainText(),"UTF-8");
				
			}
		}catch(Exception e){
			
			// Exceptions, such as those from a null signData or BankDN, are only printed, and
			// srcData is returned, which is still null unless the plain text was already decoded.
			e.printStackTrace();
			
		}
		return srcData;
	}
	/**
	 * 写日志
	 * @param dealName
	 * @param action
	 * @param msg
	 */
	private void log(String dealName,String action,String msg)
	{
		//如果日志记录对象不存在，则不做写日志操作，直接返回
		try{
			// Nothing is written when logging is off or the log file could not be opened.
			if(BocompaySetting.logWriter == null)return;
			
			long timeStamp = System.currentTimeMillis();
			Date curDate = new Date(timeStamp);
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timeStampStr = fmt.format(curDate);
			// Each entry is one line: the timestamp, dealName and bracketed action, separated by
			// tabs, then msg. The line ends with \r\n and is flushed at once.
			String logMsg  = timeStampStr + "\t" + dealName + "\t[" + action + "]\t";
			BocompaySetting.logWriter.write(logMsg);
			if(msg != null && msg.trim().length() !=0)
			{
				//只替换msg中的&lt;、&gt;，不能写出&amp;、&quot;、&apos;
				msg = replace(msg,"&lt;", "<");
				msg = replace(msg,"&gt;", ">");
					BocompaySetting.logWriter.write(msg);
			}				
			BocompaySetting.logWriter.write("\r\n");
			BocompaySetting.logWriter.flush();
		}catch(IOException e){
			this.lastErr = "记录日志文件错误:" + e.toString();
		}
	}
	
	/**
	 * 替换字符串
	 * @param strSource
	 * @param strFrom
	 * @param strTo
	 * @return
	 */
	public static String replace(String strSource, String strFrom, String strTo) {
		// Scans left to right and resumes after each match, so matches never overlap and strTo is
		// never scanned again: replace("a<b<c", "<", "&lt;") yields "a&lt;b&lt;c". strFrom must
		// not be empty, because indexOf of an empty string returns 0 on every pass and the loop
		// would never end.
		String strDest = "";
		// 要替换的字符串长度
		int intFromLen = strFrom.length();
		int intPos;
		while ((intPos = strSource.indexOf(strFrom)) != -1) {
			strDest = strDest + strSource.substring(0, intPos);
			strDest = strDest + strTo;
			strSource = strSource.substring(intPos + intFromLen);
		}
		strDest = strDest + strSource;
		return strDest;
	}
	/**
	 * 获取最后一次报错信息
	 * @return
	 */
	public String getLastErr()
	{
		return this.lastErr;
	}
}
