/*
 * Scans a range of a string for tags and sorts each match by its matcher's type: captures are
 * handed to the caller one by one, removes are dropped and retains are copied through. Each find
 * call advances a shared index and fills a buffer with the text before the next capture. When no
 * capture is left, find appends the rest of the range and returns false. Call setText or reset
 * before scanning again; matchers persist across setText.
 */
package com.melrivex.common.basic.text;

import java.util.ArrayList;
import java.util.List;

/**
 * tool to iterate texts.
 */
public class TextIterator
{
    private String text;

    private int begin;

    private int end;

    /**
     * At each position matchers are tried in insertion order, so when two begin tags start at the
     * same index the earlier-added one wins.
     */
    private List<Matcher> matchers = new ArrayList<>();

    private int index;

    private Matcher currentMatcher;

    private MatcherType currentMatcherType;

    private StringBuilder buffer = new StringBuilder();

    private int outerBegin;

    private int outerEnd;

    private int innerBegin;

    private int innerEnd;

    /**
     * Leaves begin and end at 0, so find returns false until setText is called.
     */
    public TextIterator()
    {
    }

    public TextIterator(String text)
    {
        setText(text, 0, text.length());
    }

    public TextIterator(String text, int begin, int end)
    {
        setText(text, begin, end);
    }

    public TextIterator setText(String text)
    {
        return setText(text, 0, text.length());
    }

    public TextIterator setText(String text, int begin, int end)
    {
        this.text = text;
        this.begin = begin;
        this.end = end;
        return reset();
    }

    public TextIterator addCapture(Matcher capture)
    {
        return addMatcher(capture, MatcherType.CAPTURE);
    }

    public TextIterator addCapture(String beginText, String... endTexts)
    {
        return addMatcher(new Matcher(beginText, endTexts), MatcherType.CAPTURE);
    }

    public TextIterator addRemove(Matcher remove)
    {
        return addMatcher(remove, MatcherType.REMOVE);
    }

    public TextIterator addRemove(String beginText, String... endTexts)
    {
        return addMatcher(new Matcher(beginText, endTexts), MatcherType.REMOVE);
    }

    public TextIterator addRetain(Matcher retain)
    {
        return addMatcher(retain, MatcherType.RETAIN);
    }

    public TextIterator addRetain(String beginText, String... endTexts)
    {
        return addMatcher(new Matcher(beginText, endTexts), MatcherType.RETAIN);
    }

    public TextIterator addMatcher(Matcher matcher, MatcherType type)
    {
        // The type is stored on the Matcher itself, so adding one instance under two types leaves
        // both entries with the last type.
        matcher.type = type;
        matchers.add(matcher);
        return this;
    }

    public TextIterator reset()
    {
        index = begin;
        buffer.setLength(0);
        return this;
    }

    /**
     * Example: with capture "<b>" to "</b>" on "a<b>c</b>d", the first call returns true with
     * buffer "a" and inner "c"; the second returns false with buffer "d". With remove "<!--" to
     * "-->" on "x<!--y-->z", one call returns false with buffer "xz".
     */
    public boolean find()
    {
        buffer.setLength(0);
        if (index >= end)
        {
            return false;
        }
        while (findNextMatch())
        {
            buffer.append(text, index, outerBegin);
            index = outerEnd;
            if (currentMatcherType == MatcherType.CAPTURE)
            {
                return true;
            }
            else if (currentMatcherType == MatcherType.RETAIN)
            {
                buffer.append(text, outerBegin, outerEnd);
            }

        }
        // After a false result, the buffer holds the tail of the range plus any retained matches.
        buffer.append(text, index, end);
        return false;
    }

    public Matcher getMatcher()
    {
        return currentMatcher;
    }

    public String getMatchOuter()
    {
        return text.substring(outerBegin, outerEnd);
    }

    public String getMatchInner()
    {
        // Null when the matcher had no end texts (both bounds stay -1) or the inner part is empty,
        // as in "<b></b>".
        return (innerEnd > innerBegin) ? text.substring(innerBegin, innerEnd) : null;
    }

    /**
     * Returns the live builder, which the next find or reset clears.
     */
    public StringBuilder getBuffer()
    {
        return buffer;
    }

    private boolean findNextMatch()
    {
        outerBegin = -1;
        outerEnd = -1;
        innerBegin = -1;
        innerEnd = -1;
        currentMatcher = null;
        currentMatcherType = null;
        // Positions are scanned left to right, so the earliest begin tag in the text wins whatever
        // the matcher order.
        for (int i = index; i < end; i++)
        {
            for (Matcher matcher : matchers)
            {
                // A begin tag must end within the range, as the full text may go on past end.
                if (text.startsWith(matcher.beginText, i) && i + matcher.beginText.length() <= end)
                {
                    currentMatcher = matcher;
                    currentMatcherType = matcher.type;
                    outerBegin = i;

                    // in case of matcher with only begin tag
                    if (matcher.endTexts.length == 0)
                    {
                        outerEnd = outerBegin + matcher.beginText.length();
                    }
                    // in case of matcher with begin and end tag
                    else
                    {
                        innerBegin = i + matcher.beginText.length();
                        if (!findMatchEnd(matcher))
                        {
                            // An unclosed pair already runs to end, so treating it as retained
                            // copies the begin tag and the rest of the range into the buffer
                            // unchanged.
                            currentMatcherType = MatcherType.RETAIN;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private boolean findMatchEnd(Matcher matcher)
    {
        for (int i = innerBegin; i < end;)
        {
            // skip the escaped end tag
            boolean escaped = false;
            // Escapes are tested before end tags. A hit skips the escape text plus forward more
            // characters; for example, a backslash escape with forward 1 stops an escaped quote
            // from closing a quote-delimited match.
            for (Escape escape : matcher.escapes)
            {
                if (text.startsWith(escape.text, i))
                {
                    i += escape.text.length() + escape.forward;
                    escaped = true;
                    break;
                }
            }
            if (escaped)
            {
                continue;
            }

            // search end tag
            for (String endText : matcher.endTexts)
            {
                // A null entry is skipped here; it instead lets the end of the range close the
                // match.
                if (endText != null && text.startsWith(endText, i) && i + endText.length() <= end)
                {
                    innerEnd = i;
                    outerEnd = i + endText.length();
                    return true;
                }
            }
            i++;
        }
        innerEnd = outerEnd = end;
        return matcher.isEofAsEnd();
    }

    public static class Escape
    {
        private String text;

        private int forward;

        public Escape(String text, int forward)
        {
            this.text = text;
            this.forward = forward;
        }
    }

    public static class Matcher
    {
        private MatcherType type;

        private String beginText;

        private String[] endTexts;

        private List<Escape> escapes = new ArrayList<>();

        public Matcher(String beginText, String... endTexts)
        {
            this.beginText = beginText;
            this.endTexts = endTexts;
        }

        public Matcher addEscape(String text, int forward)
        {
            escapes.add(new Escape(text, forward));
            return this;
        }

        /**
         * A null among the end texts lets a pair still open at the end of the range count as
         * closed. For example, new Matcher("//", "\n", null) captures a final comment that has no
         * newline.
         */
        public boolean isEofAsEnd()
        {
            for (String endText : endTexts)
            {
                if (endText == null)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * captured texts are retrieved, removed texts are omitted and remaining texts are retained;
     */
    private static enum MatcherType
    {
        CAPTURE, REMOVE, RETAIN
    }
}
