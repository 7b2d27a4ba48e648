/*
 * Stream helpers: copy drains an input into an output through an 8 KB buffer and then flushes, and
 * closeQuietly closes a stream while swallowing its IOException.
 */
package com.dranevo.simple.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流操作
 */
public class IOUtils {

    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream, and the last read often fills the buffer only
        // partly, so only count bytes are written.
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        output.flush();
    }

    /**
     * A null stream is skipped and a failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
