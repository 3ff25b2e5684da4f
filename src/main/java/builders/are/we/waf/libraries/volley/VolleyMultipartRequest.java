/*
 * Builds the multipart body by hand, and each entry of getByteData() becomes one part. The
 * boundary in the Content-Type header and the boundary in the body come from the same field, so
 * the two always match for a request. Subclasses supply the files by overriding getByteData.
 */
package builders.are.we.waf.libraries.volley;

import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A JSendRequest that POSTs the files of getByteData() as multipart/form-data.
 */
public class VolleyMultipartRequest extends JSendRequest {

    private static final String LINE_END = "\r\n";
    /**
     * Fixed when the request object is made, so repeated getBody calls use the same boundary.
     */
    private final String mBoundary = "multipart-" + System.currentTimeMillis();

    public VolleyMultipartRequest(String url, Response.Listener<JSendResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, null, listener, errorListener);
    }

    /**
     * The files to send, keyed by their form field name.
     */
    protected Map<String, DataPart> getByteData() {
        // With the default null, the body is only the closing delimiter.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    // For key photo and file a.jpg, the part starts with --boundary, then a
                    // Content-Disposition line with name="photo" and filename="a.jpg", then the
                    // octet-stream type and an empty line.
                    writeText(body, "--" + mBoundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + entry.getValue().getFileName() + "\"" + LINE_END
                            + "Content-Type: application/octet-stream" + LINE_END + LINE_END);
                    body.write(entry.getValue().getContent());
                    // The line end after the bytes separates them from the next boundary line.
                    writeText(body, LINE_END);
                }
            }
            // The closing delimiter has two extra dashes after the boundary.
            writeText(body, "--" + mBoundary + "--" + LINE_END);
        } catch (IOException e) {
            // If a write fails, the bytes written so far are still returned.
            e.printStackTrace();
        }
        return body.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream stream, String text) throws IOException {
        stream.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One file of the form: its name and its bytes.
     */
    public static class DataPart {
        private final String mFileName;
        private final byte[] mContent;

        public DataPart(String fileName, byte[] content) {
            mFileName = fileName;
            // The array is kept by reference, not copied.
            mContent = content;
        }

        public String getFileName() {
            return mFileName;
        }

        public byte[] getContent() {
            return mContent;
        }
    }
}
