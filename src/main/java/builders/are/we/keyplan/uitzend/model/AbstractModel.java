/*
 * Base type for models that map to a content URI and a row of ContentValues, keyed by an Integer
 * primary key. It adds two static helpers: date formatting through the app-wide DateTimeFormatter
 * instance, and turning a model list into strings.
 */
package builders.are.we.keyplan.uitzend.model;

import android.content.ContentValues;
import android.net.Uri;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.utils.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Date;

public abstract class AbstractModel
{
    public abstract Integer getPrimaryKeyValue();
    public abstract Uri getUri();
    public abstract ContentValues getContentValues();

    protected static String formatDateToServerTimeZone(Date value, boolean withoutTimezoneOffset)
    {
        return DateTimeFormatter.getInstance(WabApplication.getContext()).formatDateToServerTimeZone(value, withoutTimezoneOffset);
    }

    /**
     * Each entry is the model's toString, in list order; an empty list gives an empty array.
     */
    public static <M extends AbstractModel> String[] modelToStringArray(ArrayList<M> models)
    {
        ArrayList<String> result = new ArrayList<String>();

        for (M model : models)
        {
            result.add(model.toString());
        }

        return result.toArray(new String[result.size()]);
    }
}
