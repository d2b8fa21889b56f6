/*
 * Checks TextIterator with its three kinds of matcher. A capture makes find stop, with the text
 * before it in the buffer. Removed spans are dropped, and retained spans are copied whole, so
 * their contents are not matched.
 */
package com.melrivex.common.basic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrivex.common.basic.text.TextIterator;

import org.junit.Test;

public class TextIteratorTest {

    @Test
    public void capturesRemovesAndRetains() {
        TextIterator it = new TextIterator("a ${x} b /*c*/ 'q ${y}' ${z")
                .addCapture("${", "}")
                .addRemove("/*", "*/")
                .addRetain(new TextIterator.Matcher("'", "'").addEscape("\\'", 0));
        assertTrue(it.find());
        // The buffer holds only the text before the match. The inner match excludes the
        // delimiters, and the outer match includes them.
        assertEquals("a ", it.getBuffer().toString());
        assertEquals("x", it.getMatchInner());
        assertEquals("${x}", it.getMatchOuter());
        // the comment is removed, the quoted text kept whole, and an unterminated ${ kept as text
        assertFalse(it.find());
        // The buffer now holds only the text after ${x}. The two spaces are the ones on either
        // side of the removed comment.
        assertEquals(" b  'q ${y}' ${z", it.getBuffer().toString());
        // reset starts the scan from the beginning again, so the same first capture comes back.
        it.reset();
        assertTrue(it.find());
        assertEquals("x", it.getMatchInner());
    }

    @Test
    public void endOfTextClosesWhenAllowed() {
        // A null end lets the capture run to the end of the text.
        TextIterator it = new TextIterator("k=v; -- comment").addCapture("--", (String) null);
        assertTrue(it.find());
        assertEquals("k=v; ", it.getBuffer().toString());
        assertEquals(" comment", it.getMatchInner());
    }

    @Test
    public void aRangeEndsMatchesAtItsEnd() {
        // the "--" that starts inside the range ends past it, so the range has no match
        TextIterator it = new TextIterator("a--b", 0, 2).addRemove("--");
        assertFalse(it.find());
        // The lone "-" inside the range stays in the buffer as plain text.
        assertEquals("a-", it.getBuffer().toString());
    }
}
