package builders.are.we.keyplan.uitzend.utils;

import android.content.Context;

public class FileOpener {

    public static String openFile(String url, Context context) {
        String mimeType;
        if (url.contains("doc") || url.contains("docx")) {
            mimeType = "application/msword";
        } else if (url.contains("pdf")) {
            mimeType = "application/pdf";
        } else if (url.contains("jpg") || url.contains("jpeg") || url.contains("png")) {
            mimeType = "image/jpeg";
        } else {
            mimeType = "*/*";
        }
        return mimeType;
    }
}
