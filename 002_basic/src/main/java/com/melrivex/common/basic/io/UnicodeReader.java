/*
 * Picks the decoder lazily. The first read calls init, which looks at up to four bytes, matches
 * them against the marks and pushes back every byte after the mark, so the InputStreamReader
 * starts at the text. Later reads go straight to that reader.
 */
package com.melrivex.common.basic.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text from a stream whose charset is told by its byte order mark (UTF-8, UTF-16 BE/LE,
 * UTF-32 BE/LE); the mark is skipped. Without a mark the text is read as UTF-8.
 */
public class UnicodeReader extends Reader {
    /**
     * Both the pushback buffer size and the longest mark, so every byte that was looked at can be
     * unread.
     */
    private static final int BOM_SIZE = 4;

    private final PushbackInputStream in;
    private InputStreamReader reader = null;

    public UnicodeReader(InputStream in) {
        this.in = new PushbackInputStream(in, BOM_SIZE);
    }

    private void init() throws IOException {
        if (reader != null) {
            return;
        }
        byte[] bom = new byte[BOM_SIZE];
        int n = 0;
        // Loops because a read may return fewer bytes than asked for. At end of stream it stops
        // with n below four, which the length checks below allow for.
        while (n < BOM_SIZE) {
            int count = in.read(bom, n, BOM_SIZE - n);
            if (count < 0) {
                break;
            }
            n += count;
        }
        String encoding;
        int bomLength;
        // The four-byte checks must come first: the UTF-32LE mark begins with the same FF FE as
        // the UTF-16LE one, so testing UTF-16LE first would misread it.
        if (n >= 4 && bom[0] == 0 && bom[1] == 0 && (bom[2] & 0xFF) == 0xFE && (bom[3] & 0xFF) == 0xFF) {
            encoding = "UTF-32BE";
            bomLength = 4;
        } else if (n >= 4 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE && bom[2] == 0 && bom[3] == 0) {
            encoding = "UTF-32LE";
            bomLength = 4;
        } else if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
            encoding = "UTF-8";
            bomLength = 3;
        } else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
            encoding = "UTF-16BE";
            bomLength = 2;
        } else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
            encoding = "UTF-16LE";
            bomLength = 2;
        } else {
            encoding = "UTF-8";
            bomLength = 0;
        }
        // For example, a UTF-8 mark with four bytes read unreads one byte; with no mark all n
        // bytes go back.
        if (n > bomLength) {
            in.unread(bom, bomLength, n - bomLength);
        }
        reader = new InputStreamReader(in, encoding);
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        init();
        return reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        // Before the first read there is no reader yet, so the pushback stream is closed directly.
        if (reader != null) {
            reader.close();
        } else {
            in.close();
        }
    }
}
