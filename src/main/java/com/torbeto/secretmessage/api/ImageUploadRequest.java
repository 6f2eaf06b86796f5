/*
 * Builds a Volley POST whose body is put together in memory from the image file.
 * getBodyContentType announces the boundary, and getBody writes one form part around the file's
 * bytes using that same boundary. parseNetworkResponse turns the reply into a JSONObject, which
 * deliverResponse hands to the listener.
 */
package com.torbeto.secretmessage.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.torbeto.secretmessage.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs one image file as multipart/form-data, in a single part named "file" that carries the
 * given filename, and parses the server's answer as a JSON object.
 */
public class ImageUploadRequest extends Request<JSONObject>
{
    private static final String FILE_PART_NAME = "file";
    private static final String LINE_END = "\r\n";

    private final Response.Listener<JSONObject> listener;
    private final File image;
    private final String filename;
    /**
     * The boundary is fixed once per request, so the Content-Type header and the body built later
     * carry the same value. The creation time makes it vary from one request to the next.
     */
    private final String boundary = "SecretMessageBoundary" + System.currentTimeMillis();

    public ImageUploadRequest(String url, File image, String filename, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
    {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.image = image;
        this.filename = filename;
    }

    @Override
    public String getBodyContentType()
    {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * The body is one part: boundary line, part headers, a blank line, the file's bytes, then the
     * closing boundary. A file that cannot be read is logged and gives no body.
     */
    @Override
    public byte[] getBody() throws AuthFailureError
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write(("--" + boundary + LINE_END).getBytes("UTF-8"));
            // For a filename of photo.jpg this writes Content-Disposition: form-data; name="file";
            // filename="photo.jpg" and then CRLF.
            body.write(("Content-Disposition: form-data; name=\"" + FILE_PART_NAME + "\"; filename=\"" + filename + "\"" + LINE_END).getBytes("UTF-8"));
            // The part is always labelled JPEG, whatever the file actually holds.
            body.write(("Content-Type: image/jpeg" + LINE_END).getBytes("UTF-8"));
            // The empty line ends the part headers, and the raw file bytes follow directly.
            body.write(LINE_END.getBytes("UTF-8"));

            FileInputStream in = new FileInputStream(image);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    body.write(buffer, 0, len);
                }
            } finally {
                // Closing in finally releases the file even when a read throws, and that
                // IOException then reaches the catch below.
                in.close();
            }

            // The leading CRLF ends the file data, and the boundary with two trailing dashes marks
            // this as the last part.
            body.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
        } catch (IOException e) {
            Util.log("Error reading the image to upload", e);
            return null;
        }
        return body.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        try {
            // The charset is taken from the response's Content-Type header through
            // HttpHeaderParser.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // parseCacheHeaders builds Volley's cache entry from the response headers.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failures become a ParseError, which Volley passes to the error listener instead
            // of the listener.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response)
    {
        // Volley calls this with the JSONObject from a successful parseNetworkResponse.
        listener.onResponse(response);
    }
}
