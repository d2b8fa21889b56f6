/*
 * Sends a short message by inserting it as a row into a database table instead of calling a remote
 * service. The constructor reads a data source id and an interface code from a properties file,
 * and builds the target table name from the code. sendMessage maps the message fields to columns,
 * re-encodes the content, and runs the insert through the Executor for that data source.
 */
package com.melrivex.third.sms.jasson;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.db.Executor;
import com.melrivex.common.advanced.db.builder.GeneralInsertBuilder;
import com.melrivex.common.advanced.sms.OutMessage;
import com.melrivex.common.advanced.sms.OutResult;
import com.melrivex.common.advanced.sms.SmsProvider;
import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.PropertiesUtil;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * 
 * 该提供器将短信发送到数据库从而实现发送
 * 
 *
 */
public class JassonDbSmsProvider implements SmsProvider {

	private String dataSourceId;
	private String sendTable;


	public JassonDbSmsProvider(String configFileName) {
		try {
			Properties props = PropertiesUtil.load(configFileName);

			String code = props.getProperty("interface.code");
			// For interface.code=10 the table is api_mt_10; a missing key gives api_mt_null,
			// because string concatenation turns null into "null".
			sendTable = "api_mt_" + code;
			dataSourceId = props.getProperty("datasource.id");
		} catch (Exception e) {
			// Any loading failure is wrapped with SMS_INIT_FAILED, so the provider cannot be
			// constructed half-configured.
			throw new SystemException(AdvancedExceptionCode.SMS_INIT_FAILED, e);
		}
	}

	@Override
	public OutResult sendMessage(OutMessage message) {
		GeneralInsertBuilder builder = new GeneralInsertBuilder(sendTable);
		builder.setField("SM_ID", message.getMessageId());
		builder.setField("SRC_ID", message.getSourceId());
		builder.setField("MOBILES", message.getMobile());
		builder.setField("CONTENT", encode(message.getContent()));
		builder.setField("IS_WAP", message.isWapPush());
		// A null push URL is stored as an empty string, while every other field is passed through
		// unchanged.
		builder.setField("URL", message.getWapPushUrl() == null ? "" : message.getWapPushUrl());
		builder.setField("SEND_TIME", message.getSendTime());
		builder.setField("MSG_FMT", message.getFormat());
		builder.setField("SM_TYPE", message.getType());

		// Success is inferred only from execute returning without an exception; the inserted row
		// is not read back.
		Executor.getInstance(dataSourceId).execute(builder);
		// 在这里执行操作无异常即视为已发送
		return new OutResult(1);
	}

	private String encode(String s) {
		try {
			// Each GBK byte becomes one ISO-8859-1 character, so a two-byte Chinese character
			// turns into two chars; a null s throws NullPointerException.
			return new String(s.getBytes("GBK"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new PlainSystemException("unsupported charcater encoding", e);
		}
	}
}
