/*
 * Reads a whole input stream into a UTF-8 string through an 8 KB buffer.
 */
package com.norvilia.pocketpond;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class FilesUtil {
    static String text(InputStream input) throws IOException {
        // Naming input in the try header closes the caller's stream as well, even when reading
        // fails.
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            for (int count; (count = input.read(data)) != -1; ) output.write(data, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
