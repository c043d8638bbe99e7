package com.velterio.skynav.data.userimport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A simple subclass of BufferedReader that lets the caller gain access to the next line in a file via peekLine().
 *
 */
class LookaheadLineReader extends BufferedReader {
    public LookaheadLineReader(Reader reader) {
        super(reader);
    }

    /**
     * Counts lines handed out by readLine, peeks excluded, so it is the number of the last
     * consumed line.
     */
    private int lineNumber = 0;
    private String peekedLine = null;

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Repeated peeks return the same line until readLine consumes it; null means end of stream.
     */
    public String peekLine() throws IOException {
        if(peekedLine == null) {
            peekedLine = super.readLine();
        }

        return peekedLine;
    }

    @Override
    public String readLine() throws IOException {
        String line;
        if(peekedLine != null) {
            line = peekedLine;

            // Flag for the next readLine() that no line is in the buffer
            peekedLine = null;
        } else {
            line = super.readLine();
        }

        // Advance the line count
        lineNumber++;

        return line;
    }
}
