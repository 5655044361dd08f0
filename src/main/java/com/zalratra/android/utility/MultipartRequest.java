/*
 * Sends files and text fields to the server as one multipart/form-data request through Volley and
 * returns the reply as a string. getBody writes every file part first, then every text field, then
 * the closing boundary. getBodyContentType advertises that same boundary, so both must come from
 * the one field. Each delivery, success or error, lowers RequestManager.pendingRequests once, and
 * errors are also passed to AuthResponseHandler.
 */
package com.zalratra.android.utility;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The request class which extends volley library to upload file in multipart request
 * into the server
 *
 */

public class MultipartRequest extends Request<String> {

    private final String tag = "MHCMultipartRequest";
    private final Response.Listener<String> listener;
    private static final String TWO_HYPHENS = "--";
    private static final String CRLF = "\r\n";
    /**
     * Built from the current time in milliseconds at construction. Every part and the closing line
     * of this instance reuse it.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();
    private final String contentType = "multipart/form-data;boundary=" + boundary;
    /**
     * Holds the last body that getBody built; getBody reassigns it on each call.
     */
    private byte[] body;
    private int method;
    private String url;

    private Map<String, String> headers;
    private Map<String, Object> files;
    private Map<String, String> params;

    /**
     * Constructor for multi part request.
     *
     * @param method        Request method to be used
     * @param url           The url to be send.
     * @param headers       The fields to be written as text parts of the request body.
     * @param files         The file to be added into the request body.
     * @param params        The headers of the request.
     * @param listener      Request event listener
     * @param errorListener request error listener.
     */
    public MultipartRequest(int method, String url, Map<String, String> headers,
                            Map<String, Object> files, Map<String, String> params,
                            final Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // files and headers must not be null, because getBody iterates both. headers holds the text form
        // fields written into the body, while params holds the HTTP headers returned by getHeaders.
        super(method, url, errorListener);
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.headers = headers;
        this.files = files;
        this.params = params;
        setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0F));
    }

    /**
     * Decodes the bytes with the charset named in the response headers, which Volley defaults to
     * ISO-8859-1. If that charset is unsupported, the platform default is used.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String jsonString;
        try {
            jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            jsonString = new String(response.data);
        }
        return Response.success(jsonString,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
        RequestManager.pendingRequests--;
    }

    @Override
    public void deliverError(VolleyError error) {
        // super.deliverError runs the caller's error listener first. The counter therefore drops,
        // and the auth broadcast fires, only after that listener returns.
        super.deliverError(error);
        RequestManager.pendingRequests--;

        AuthResponseHandler.handleResponseError(url, error);
    }

    @Override
    public byte[] getBody() {
        byte[] fileBytes = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Null values and values of any other type are skipped. An ArrayList writes one part
            // for each File it holds, all under the same field name, and its non-File items are
            // ignored.
            for (Map.Entry<String, Object> entry : files.entrySet()) {
                if (entry.getValue() != null) {
                    if (entry.getValue() instanceof File) {
                        fileBytes = readFileBytes((File) entry.getValue());
                        writeFilePart(dataOutputStream, entry.getKey(), fileBytes, getFileName((File) entry.getValue()));

                    } else if (entry.getValue() instanceof ArrayList) {
                        for (Object obj : (ArrayList) entry.getValue()) {

                            if (obj instanceof File) {
                                fileBytes = readFileBytes((File) obj);
                                writeFilePart(dataOutputStream, entry.getKey(), fileBytes, getFileName((File) obj));
                            }

                        }
                    }
                }
            }

            // Text fields follow all file parts, one text/plain part per entry; this map must not
            // be null.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                writeStringPart(dataOutputStream, entry.getKey(), entry.getValue());
            }

            // send multipart form data necesssary after file data...
            dataOutputStream.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + CRLF);

            // An IOException skips this assignment, so the method then returns whatever body held
            // before, which is null on the first call.
            body = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return body;
    }

    @Override
    public String getBodyContentType() {
        return contentType;
    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        // params carries the HTTP headers. When it is null, Volley's base implementation supplies
        // its empty default.
        return this.params == null ? super.getHeaders() : this.params;
    }

    /**
     * writeBytes keeps only the low eight bits of each char, so the name and fileName go out as
     * one byte per char. Text values instead are encoded as UTF-8 by writeStringPart.
     */
    private void writeFilePart(DataOutputStream dos, String name, byte[] fileBytes, String fileName) throws IOException {

        dos.writeBytes(TWO_HYPHENS + boundary + CRLF);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + name +
                "\"; filename=\"" + fileName + "\"" + CRLF);
        dos.writeBytes(CRLF);

        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(fileBytes);
        int bytesAvailable = fileInputStream.available();

        // Copies in chunks of at most 1 MB. Example: a 2621440-byte file is written as 1048576,
        // 1048576 and 524288 bytes. available() then gives 0, the next read asks for 0 bytes and
        // gets none, and the loop ends.
        int maxBufferSize = 1024 * 1024;
        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        while (bytesRead > 0) {
            dos.write(buffer, 0, bufferSize);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        dos.writeBytes(CRLF);
    }

    private void writeStringPart(DataOutputStream dos, String name, String data) throws IOException {
        dos.writeBytes(TWO_HYPHENS + boundary + CRLF);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
        dos.writeBytes("Content-Type: text/plain; charset=UTF-8" + CRLF);
        dos.writeBytes(CRLF);
        // Only the value is encoded as UTF-8, which matches the charset declared in the part
        // header.
        dos.write((data + CRLF).getBytes("UTF-8"));
    }

    /**
     * Reads the whole file into memory through a buffer sized to the file length cast to int.
     * Returns null when the file cannot be opened or read, and closes the stream in every case.
     */
    private byte[] readFileBytes(File file) {

        InputStream fileInputStream = null;
        try {
            ByteArrayOutputStream buffer = null;

            fileInputStream = new FileInputStream(file);
            buffer = new ByteArrayOutputStream();

            int len = 0;
            byte[] buf = new byte[(int) file.length()];
            // stop on end of stream, or at once for an empty file whose buffer has no room
            while ((len = fileInputStream.read(buf)) > 0) {
                buffer.write(buf, 0, len);
            }

            return buffer.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private String getFileName(File file) {
        // Keeps the text after the last slash, then removes backslash, slash, colon, asterisk,
        // question mark, double quote, angle brackets, pipe and equals. For example, a:b?.jpg
        // becomes ab.jpg.
        String formattedFileName = file.getPath().substring(file.getPath().lastIndexOf("/") + 1);
        formattedFileName = formattedFileName.replaceAll("[\\\\/:*?\"<>|=]","");
        // A cleaned name longer than 50 characters is replaced, keeping only the text from its
        // last dot. A 60-character name ending in .pdf becomes eclaim-attachment.pdf, and one with
        // no dot becomes eclaim-attachment.
        if (formattedFileName.length() > 50) {
            int dotIndex = formattedFileName.lastIndexOf(".");
            String extension = dotIndex >= 0 ? formattedFileName.substring(dotIndex) : "";
            formattedFileName = "eclaim-attachment"+extension;
        }
        return formattedFileName;
    }

}
