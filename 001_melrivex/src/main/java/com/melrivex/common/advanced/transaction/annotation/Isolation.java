/*
 * Integer codes for transaction isolation levels, plus two lookup maps between names and codes.
 * parse and toString throw SystemException with DB_INVALID_ISOLATION_TEXT for anything that is not
 * mapped. The values 1, 2, 4 and 8 match the TRANSACTION_* constants of java.sql.Connection.
 */
package com.melrivex.common.advanced.transaction.annotation;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.util.HashMap;
import java.util.Map;

/**
 * 事务隔离级别
 */
public class Isolation {
    /**
     * 使用默认隔离级别
     */
    public static final int DEFAULT = -1;

    /**
     * 读未提交
     */
    public static final int READ_UNCOMMITTED = 1;

    /**
     * 读已提交
     */
    public static final int READ_COMMITTED = 2;

    /**
     * 可重复读
     */
    public static final int REPEATABLE_READ = 4;

    /**
     * 可串行化
     */
    public static final int SERIALIZABLE = 8;

    /**
     * DEFAULT (-1) is in neither map, so parse("DEFAULT") and toString(-1) both throw.
     */
    public static Map<String, Integer> strToIntMap = new HashMap<>();

    public static Map<Integer, String> intToStrMap = new HashMap<>();

    static {
        strToIntMap.put("READ_UNCOMMITTED", READ_UNCOMMITTED);
        strToIntMap.put("READ_COMMITTED", READ_COMMITTED);
        strToIntMap.put("REPEATABLE_READ", REPEATABLE_READ);
        strToIntMap.put("SERIALIZABLE", SERIALIZABLE);

        intToStrMap.put(READ_UNCOMMITTED, "READ_UNCOMMITTED");
        intToStrMap.put(READ_COMMITTED, "READ_COMMITTED");
        intToStrMap.put(REPEATABLE_READ, "REPEATABLE_READ");
        intToStrMap.put(SERIALIZABLE, "SERIALIZABLE");
    }

    /**
     * 解析隔离级别字符串，获取整数值
     *
     * @param text 隔离级别字符串
     * @return 整数值
     */
    public static int parse(String text) {
        // The lookup is exact and case-sensitive, so "read_committed" or a null text throws
        // instead of returning a level.
        Integer level = strToIntMap.get(text);
        if (level == null) {
            throw new SystemException(AdvancedExceptionCode.DB_INVALID_ISOLATION_TEXT, text);
        }
        return level;
    }

    /**
     * 根据整数值获取隔离级别字符串
     *
     * @param level 整数值
     * @return 隔离级别字符串
     */
    public static String toString(int level) {
        // The codes are powers of two, not a range, so for example toString(3) throws even though
        // it lies between valid values.
        String text = intToStrMap.get(level);
        if (text == null) {
            throw new SystemException(AdvancedExceptionCode.DB_INVALID_ISOLATION_TEXT, level);
        }
        return text;
    }
}
