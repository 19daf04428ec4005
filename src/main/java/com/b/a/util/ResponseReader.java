/*
 * Turns an HTTP response entity into one string by reading it line by line until the stream ends.
 * It returns null instead of throwing when the read fails, so callers must check for null.
 */
package com.b.a.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

/**
 * Read bodies from API call responses
 */
public final class ResponseReader {

    /**
     * Read the entire body from the given response. This operation is
     * synchronous.
     * 
     * @param r an HTTP response from an API call
     * @return the entire body of the given response, or null if it could not
     *         be read
     */
    public static String readBody(final HttpResponse r) {
        String responseBody = null;
        try {
            InputStream bodyStream = r.getEntity().getContent();
            BufferedReader bodyReader = new BufferedReader(new InputStreamReader(bodyStream));
            StringBuilder body = new StringBuilder();
            String nextLine = null;
            while ((nextLine = bodyReader.readLine()) != null) {
                // readLine drops the line terminator, so a newline is put back after every line: a
                // body "a\r\nb" comes out as "a\nb\n", always ending in a newline.
                body.append(nextLine + "\n");
            }
            bodyStream.close();
            responseBody = body.toString();
        } catch (IOException e) {
            // do nothing
        }
        return responseBody;
    }

}
