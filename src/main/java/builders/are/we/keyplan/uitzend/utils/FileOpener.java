/*
 * Maps a URL to a MIME type constant by the text it ends with, checking document, PDF and image
 * endings in turn; any other ending gets the wildcard type.
 */
package builders.are.we.keyplan.uitzend.utils;

import android.content.Context;

import builders.are.we.keyplan.uitzend.Constants;

public class FileOpener {

    public static String getMimeType(String url, Context context) {
        String mimeType;
        // The match has no dot, so "report.docx" and also "mydoc" take this branch.
        if (url.endsWith("doc") || url.endsWith("docx")) {
            mimeType = Constants.MIME_TYPES.APPLICATION_DOC;
        } else if (url.endsWith("pdf")) {
            mimeType = Constants.MIME_TYPES.APPLICATION_PDF;
        } else if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png")) {
            mimeType = Constants.MIME_TYPES.IMAGE_JPEG;
        } else {
            mimeType = "*/*";
        }
        return mimeType;
    }
}
