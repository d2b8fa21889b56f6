/*
 * Sends a message with one HTTP GET to a configured gateway, passing credentials, recipients and
 * text as query parameters. The constructor loads url, userId and password from a properties file.
 * sendMessage builds the request URL and reads the whole response body, which it returns as the
 * OutResult text. It wraps any failure in a RuntimeException and closes the streams in the finally
 * block either way.
 */
package com.melrivex.third.sms.sample;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.sms.OutMessage;
import com.melrivex.common.advanced.sms.OutResult;
import com.melrivex.common.advanced.sms.SmsProvider;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.PropertiesUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleHttpSmsProvider implements SmsProvider {

    private static final Logger logger = LoggerFactory.getLogger(SampleHttpSmsProvider.class);
    private String url;

    private String userId;

    private String password;

    public SampleHttpSmsProvider(String configFileName) {
        try {
            Properties props = PropertiesUtil.load(configFileName);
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
        BufferedReader reader = null;
        try {
            StringBuilder requestUrl = new StringBuilder();
            requestUrl.append(this.url).append("/send-api-path");
            // Every value is UTF-8 URL-encoded so spaces, commas and ampersands in it cannot break
            // the query, e.g. "a b&c" becomes "a+b%26c".
            requestUrl.append("?userId=").append(URLEncoder.encode(userId, "UTF-8"));
            requestUrl.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
            requestUrl.append("&pszMobis=").append(URLEncoder.encode(message.getMobile(), "UTF-8"));
            requestUrl.append("&pszMsg=").append(URLEncoder.encode(message.getContent(), "UTF-8"));
            // Counts comma-separated numbers: "1381,1392" gives 2; split drops trailing empty
            // parts, so "1381," gives 1.
            requestUrl.append("&iMobiCount=").append(message.getMobile().split(",").length);
            requestUrl.append("&pszSubPort=*");
            in = new URL(requestUrl.toString()).openStream();
            // InputStreamReader without a charset decodes the reply with the platform default
            // charset.
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line is rejoined with "\n" and CRLF replies
                // come back with LF only.
                sb.append(line).append("\n");
            }
            String xml = sb.toString();
            logger.debug("short message sent by Montnets. result:{}", xml);
            return new OutResult(1, xml);
        } catch (Exception e) {
            // Encoding and I/O errors alike reach the caller unchecked, with the original as the
            // cause.
            throw new RuntimeException(e);
        } finally {
            // Either stream may still be null here when the failure happened before it was opened.
            Closer.close(in, reader);
        }
    }
}
