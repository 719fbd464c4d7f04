/*
 * Reads a whole byte stream, decoded with a named charset, or a whole Reader into one String.
 */
package com.dalnonex.android.touchtest.taskhandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public final class IOUtils {
    private IOUtils() {
    }

    public static String toString(InputStream stream, String encoding) throws IOException {
        // An encoding name the platform does not support makes this constructor throw, which this
        // method passes on to its caller.
        Reader r = new InputStreamReader(stream, encoding);
        return toString(r);
    }

    public static String toString(Reader r) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        int numRead = 0;
        // Reads in blocks of up to 8192 chars until read returns -1; an empty stream yields an
        // empty String.
        while (-1 != (numRead = r.read(buffer))) {
            writer.write(buffer, 0, numRead);
        }
        return writer.toString();
    }
}
