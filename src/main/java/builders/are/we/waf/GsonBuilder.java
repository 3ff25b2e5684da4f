package builders.are.we.waf;

import com.google.gson.Gson;

/**
 * The one Gson the app reads and writes its JSON with: fields by their @SerializedName, dates in
 * the ISO form the API uses both ways, and null fields written out, so a value the app clears
 * (an employee, a deadline) reaches the server.
 */
public class GsonBuilder {

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static Gson sGson;

    public static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new com.google.gson.GsonBuilder()
                    .setDateFormat(DATE_FORMAT)
                    .serializeNulls()
                    .create();
        }
        return sGson;
    }
}
