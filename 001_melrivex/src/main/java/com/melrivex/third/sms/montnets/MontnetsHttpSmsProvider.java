/*
 * Sends a short message through an HTTP GET to a configured SMS gateway. The constructor loads the
 * base url, user id and password from a properties file. It strips one trailing slash from the url
 * so the endpoint path can be appended cleanly. sendMessage builds a URL-encoded query from these
 * credentials and the message, reads the whole response body, and returns it inside the result.
 * Any failure while sending is rethrown as an unchecked exception.
 */
package com.melrivex.third.sms.montnets;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.sms.OutMessage;
import com.melrivex.common.advanced.sms.OutResult;
import com.melrivex.common.advanced.sms.SmsProvider;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.PropertiesUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 该提供器通过蒙网短信平台实现发送
 * 
 *
 */
public class MontnetsHttpSmsProvider implements SmsProvider {
	private static final Logger logger = LoggerFactory.getLogger(MontnetsHttpSmsProvider.class);

	private String url;
	private String userId;
	private String password;

	public MontnetsHttpSmsProvider(String configFileName) {
		try {
			Properties props = PropertiesUtil.load(configFileName);

			// If the url key is missing, replaceAll throws NullPointerException, and the catch
			// turns it into SMS_INIT_FAILED.
			url = props.getProperty("url").replaceAll("/$", "");
			userId = props.getProperty("userId");
			password = props.getProperty("password");
		} catch (Exception e) {
			throw new SystemException(AdvancedExceptionCode.SMS_INIT_FAILED, e);
		}
	}

	@Override
	public OutResult sendMessage(OutMessage message) {
		InputStream in = null;
		try {
			StringBuilder url = new StringBuilder();
			url.append(this.url).append("/MongateCsSpSendSmsNew");
			url.append("?userId=").append(URLEncoder.encode(userId, "UTF-8"));
			url.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
			url.append("&pszMobis=").append(URLEncoder.encode(message.getMobile(), "UTF-8"));
			url.append("&pszMsg=").append(URLEncoder.encode(message.getContent(), "UTF-8"));
			// The count is the number of comma-separated numbers in the mobile field, so "a,b,c"
			// gives 3.
			url.append("&iMobiCount=").append(message.getMobile().split(",").length);
			url.append("&pszSubPort=*");

			in = new URL(url.toString()).openStream();
			// InputStreamReader decodes the response with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				// Each line gets a newline appended, so the logged and returned text keeps its
				// line breaks.
				sb.append(line).append("\n");
			}
			String xml = sb.toString();
			logger.debug("short message sent by Montnets. result:{}", xml);

			return new OutResult(1, xml);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				// Errors from close are swallowed, so they cannot replace the returned result or
				// the exception already being thrown.
				in.close();
			} catch (Exception e) {
			}
		}
	}

}
