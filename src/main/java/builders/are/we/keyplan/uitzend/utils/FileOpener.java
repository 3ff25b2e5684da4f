package builders.are.we.keyplan.uitzend.utils;

import android.content.Context;

public class FileOpener {

    public static String openFile(String url, Context context) {
        String mimeType;
        if (url.endsWith("doc") || url.endsWith("docx")) {
            mimeType = "application/msword";
        } else if (url.endsWith("pdf")) {
            mimeType = "application/pdf";
        } else if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png")) {
            mimeType = "image/jpeg";
        } else {
            mimeType = "*/*";
        }
        return mimeType;
    }
}
