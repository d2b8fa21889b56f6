/*
 * Sends an outgoing message by inserting one row into a database send table instead of calling a
 * remote service. The constructor reads the table suffix and data source id from a properties
 * file. sendMessage maps the message fields to columns and runs the insert through the Executor
 * for that data source. It returns OutResult(1) once the insert returns.
 */
package com.melrivex.third.sms.sample;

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

public class SampleDbSmsProvider implements SmsProvider {

    /**
     * Built as "prefix_" plus interface.code, e.g. code "42" gives "prefix_42"; a missing code
     * gives "prefix_null".
     */
    private String sendTable;

    private String dataSourceId;

    public SampleDbSmsProvider(String configFileName) {
        try {
            Properties props = PropertiesUtil.load(configFileName);
            String code = props.getProperty("interface.code");
            sendTable = new StringBuilder("prefix_").append(code).toString();
            dataSourceId = props.getProperty("datasource.id");
        } catch (Exception e) {
            // Any load or property failure surfaces as SMS_INIT_FAILED, so a provider is never
            // built half-configured.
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
        // A null push URL is stored as an empty string; the other fields go in exactly as the
        // message returns them.
        builder.setField("URL", message.getWapPushUrl() == null ? "" : message.getWapPushUrl());
        builder.setField("SEND_TIME", message.getSendTime());
        builder.setField("MSG_FMT", message.getFormat());
        builder.setField("SM_TYPE", message.getType());
        // Runs in the caller's thread; a database error propagates, so the result is only returned
        // after a successful insert.
        Executor.getInstance(dataSourceId).execute(builder);
        return new OutResult(1);
    }

    // Packs the GBK bytes of the text into an ISO-8859-1 string
    private String encode(String s) {
        try {
            return new String(s.getBytes("GBK"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new PlainSystemException("unsupported charcater encoding", e);
        }
    }
}
