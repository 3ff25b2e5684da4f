package builders.are.we.waf.libraries.volley;

import org.json.JSONException;

/**
 * Exception thrown when response cannot be parsed as JSend.
 */
public class JSendException extends JSONException
{
    /**
     * Construct an JSendException with message.
     */
    public JSendException(String message)
    {
        // Extends JSONException so that callers catching JSON failures also catch JSend parse
        // failures.
        super(message);
    }
}
