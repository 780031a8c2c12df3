/*
 * Sends HTTPS requests and returns the response body as one string. The JSON post, CSV post and
 * get helpers only choose the method and content type and then call restRequest. That method
 * writes a UTF-8 body when one is given and reads the reply only on HTTP 200. Any other status
 * yields an empty string instead of an exception, and connection or I/O failures surface as
 * IOException.
 */
package com.lorrotec.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RestClient {
    private static final String POST = "POST";
    private static final String GET = "GET";
    private static final String HTTPS = "https";
    private static final String TLS = "TLS";

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_TYPE_TEXT_CSV = "text/csv";
    public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    public static final String CHARSET = "charset";
    public static final String UTF_8 = "utf-8";
    public static final String CONTENT_LENGTH = "Content-Length";

    public static String postRequest(String urlString, String postData) throws IOException  {
        String requestType = POST;
        String requestContentType = CONTENT_TYPE_APPLICATION_JSON;

        return restRequest(urlString, requestType, requestContentType, postData);
    }

    public static String postCSVRequest(String urlString, String postData) throws IOException  {
        String requestType = POST;
        String requestContentType = CONTENT_TYPE_TEXT_CSV;

        return restRequest(urlString, requestType, requestContentType, postData);
    }

    public static String getRequest(String urlString) throws IOException  {
        String requestType = GET;
        String requestContentType = CONTENT_TYPE_APPLICATION_JSON;
        String postData = null;

        return restRequest(urlString, requestType, requestContentType, postData);
    }

    /**
     * The URL must be https, because casting a plain http connection to HttpsURLConnection throws
     * ClassCastException. The read timeout is 10 s and the connect timeout 15 s.
     */
    public static String restRequest(String urlString, String requestType, String requestContentType, String postData) throws IOException  {

        URL url = new URL(urlString);

        String responseData = "";

        HttpsURLConnection client = (HttpsURLConnection)url.openConnection();

        client.setReadTimeout(10000 /* milliseconds */);
        client.setConnectTimeout(15000 /* milliseconds */);
        client.setRequestMethod(requestType);
        client.setDoInput(true);
        // Output only with a body: a connection with output enabled sends GET as POST.
        client.setDoOutput(postData != null);

        client.setRequestProperty(CONTENT_TYPE, requestContentType);
        client.setRequestProperty(CHARSET, UTF_8);
        client.setUseCaches(false);

        // Send request body, if any
        if (postData != null) {
            // Content-Length counts UTF-8 bytes, not characters, so "é" adds 2; this matches the
            // UTF-8 writer below.
            client.setRequestProperty(CONTENT_LENGTH, Integer.toString(postData.getBytes(UTF_8).length));

            OutputStream outputStream = client.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(postData);
            writer.flush();

            writer.close();
            outputStream.close();
        }

        int responseCode = client.getResponseCode();
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String line = "";

            // readLine drops line breaks, so a multi-line body is joined with nothing between
            // lines.
            while ((line = reader.readLine()) != null) {
                responseData += line;
            }
        }

        client.disconnect();

        return responseData;
    }

    /**
     * Unlike restRequest, this keeps a '\n' after every line and closes the stream. On a read
     * error it prints the stack trace and returns the text read so far.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
