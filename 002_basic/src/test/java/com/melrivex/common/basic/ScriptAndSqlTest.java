/*
 * Checks parameterised scripts and SQL fragments: naming, evaluating and rejecting scripts,
 * joining SQL parts, rendering SQL as literal text and finding keywords. Each expected value is
 * traced from its inputs, so each assertion pins one rule of the parser or renderer.
 */
package com.melrivex.common.basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.type.ParamScript;
import com.melrivex.common.basic.type.ParamSql;
import com.melrivex.common.basic.util.SqlUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ScriptAndSqlTest {

    @Test
    public void scriptWithNamedParameters() {
        ParamScript script = new ParamScript("${a} * 2 + ${b}");
        // Names come back in the order they first appear in the text.
        assertArrayEquals(new String[] {"a", "b"}, script.getParameterNames());
        Map<String, Object> values = new HashMap<>();
        values.put("a", 3);
        values.put("b", 1);
        assertEquals(7, ((Number) script.eval(values)).intValue());
        // An array supplies values by position in that same order: 5 * 2 + 1 gives 11, just as the
        // map gave 3 * 2 + 1 = 7.
        assertEquals(11, ((Number) script.eval(new Object[] {5, 1})).intValue());
    }

    @Test
    public void helpersDefinedAtStart() {
        // The script can use contains and equalsIgnoreCase, and a null argument to
        // equalsIgnoreCase gives false rather than an error.
        assertEquals(Boolean.TRUE, new ParamScript("[1, 2, 3].contains(${x})").eval(new Object[] {2}));
        assertEquals(Boolean.TRUE, new ParamScript("equalsIgnoreCase(${a}, 'ABC')").eval(new Object[] {"abc"}));
        assertEquals(Boolean.FALSE, new ParamScript("equalsIgnoreCase(${a}, 'ABC')").eval(new Object[] {null}));
    }

    @Test
    public void syntaxErrorIsReported() {
        try {
            // The syntax error must be caught when the script is built, before any evaluation.
            new ParamScript("${a} +* (");
            fail();
        } catch (SystemException e) {
            assertEquals(BasicExceptionCode.SCRIPT_SYNTAX_ERROR, e.getCode());
        }
    }

    @Test
    public void sqlPartsJoinWithOrderedParameters() {
        // The empty middle part is dropped and the others are joined with and; the part holding or
        // is wrapped in brackets, and the parameters keep their order.
        ParamSql ps = SqlUtil.join(new ParamSql("a = ?", 1), new ParamSql(""), new ParamSql("b = ? or c = ?", "x", "y"));
        assertEquals("a = ? and (b = ? or c = ?)", ps.getSql());
        assertArrayEquals(new Object[] {1, "x", "y"}, ps.getParameterArray());
        assertEquals("(?,?,?)", SqlUtil.ask(3));
    }

    @Test
    public void textFormEscapesValues() {
        // Newlines, runs of spaces and the -- comment collapse. Each ? becomes its value: the
        // quote in O'Brien is doubled, null stays null and true becomes 1.
        assertEquals("select * from T where a = 'O''Brien' and b in (1, null) and c = 1",
                new ParamSql("select *\n  from T where a = ? -- name\n and b in ( ?, ? ) and c = ?", "O'Brien", 1, null, true).toText());
    }

    @Test
    public void keywordIsFoundOutsideQuotesAndSubqueriesAndAtTheEnd() {
        // The keyword inside quotes and inside the bracketed subquery does not count, so the
        // result is -1; matching ignores case, so ORDER is found at 16.
        assertEquals(-1, SqlUtil.getKeywordIndex("select 'order' from (select a from t order by a) x", "order"));
        assertEquals(16, SqlUtil.getKeywordIndex("select a from t ORDER by a", "order"));
        // A keyword at the very end of the text is still found, at its start, 22.
        assertEquals(22, SqlUtil.getKeywordIndex("select * from t where or", "or"));
        // Only the order by clause is removed; the limit and offset that follow it stay.
        assertEquals("select * from t limit 10 offset 5", SqlUtil.removeOrderClause("select * from t order by a limit 10 offset 5"));
    }
}
