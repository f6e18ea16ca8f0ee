/*
 * Volley success-and-error listener whose integer type decides how a response string becomes a
 * value for the ResultCallback. A millisecond timestamp inside ([...]) becomes a Date, an
 * HTTP-style date string is parsed against several formats, and a quoted value is extracted from
 * ([\"...\"]). Every other type reports success with null. Errors go to onError, with a fixed text
 * for type 1 and the VolleyError-derived message for all other types.
 */
package app.token;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.drareza.mobiletoken.managers.RestClient;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

public final class TimeCallback implements Listener<String>, ErrorListener
{
    public final ResultCallback callback;
    public final int type;

    public TimeCallback(ResultCallback callback, int type)
    {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        // Only type 1 gets a fixed message; every other type forwards the message derived from the
        // VolleyError.
        switch (type)
        {
            case 1:
                callback.onError("Error al buscar la hora del server");
                break;
            case 2:
                callback.onError(RestClient.parseVolleyError(error));
                break;
            case 4:
                callback.onError(RestClient.parseVolleyError(error));
                break;
            case 5:
                callback.onError(RestClient.parseVolleyError(error));
                break;
            case 6:
                callback.onError(RestClient.parseVolleyError(error));
                break;
            case 7:
                callback.onError(RestClient.parseVolleyError(error));
                break;
            case 9:
                callback.onError(RestClient.parseVolleyError(error));
                break;
            default:
                callback.onError(RestClient.parseVolleyError(error));
                break;
        }
    }
    /**
     * Called when a response is received.
     *
     * @param response
     */
    @Override
    public void onResponse(String response)
    {
        // Types without a case of their own, including 1 and 2, land in default and get
        // onSuccess(null) whatever the response holds.
        switch (type)
        {
            case 0:
                // The first value between "([" and "])" is the time in milliseconds
                String responseString = response;

                // The + 2 skips the "(["; for "([1234,5])" the text is "1234,5". Without both
                // markers substring throws, and the catch below reports it through onError.
                int start = responseString.indexOf("([") + 2;
                // If "([" is absent, start becomes 1, so the text from the second character up to
                // the closer is parsed. If "])" is absent, end is -1 and substring throws
                // StringIndexOutOfBoundsException.
                int end = responseString.indexOf("])");

                try
                {
                    String dateString = responseString.substring(start, end);
                    String[] parts = dateString.split(",");
                    // Only the part before the first comma is read as epoch milliseconds. With no
                    // comma the whole text is used, and an empty text makes parseLong throw
                    // NumberFormatException.
                    callback.onSuccess(new Date(Long.parseLong(parts[0])));
                }catch (NumberFormatException | StringIndexOutOfBoundsException parseNFE)
                {
                    callback.onError(parseNFE.getMessage());
                }
                break;

            case 3:
                // The response is an HTTP date, tried against each known format
                String googleDate = "";
                String[] googleDatePatterns = new String[]{
                        "EEE, dd MMM yyyy HH:mm:ss zzz",
                        "EEEE, dd-MMM-yy HH:mm:ss zzz",
                        "EEE MMM d HH:mm:ss yyyy"
                };

                googleDate = response;
                // Strips one pair of enclosing single quotes. The length > 1 test stops a lone
                // quote, which both starts and ends the string, from reaching substring(1, 0),
                // which would throw.
                if(googleDate.length() > 1 && googleDate.startsWith("'") && googleDate.endsWith("'"))
                    googleDate = googleDate.substring(1, googleDate.length() - 1);

                Date test = null;
                for (String googleDatePattern : googleDatePatterns)
                {
                    // Locale.US lets English day and month names parse whatever the device locale.
                    // A fresh parser is made for each pattern, and the first pattern that parses
                    // wins.
                    SimpleDateFormat parser = new SimpleDateFormat(googleDatePattern, Locale.US);
                    try
                    {
                        test = parser.parse(googleDate);
                        break;
                    }
                    catch (ParseException e)
                    {
                        continue;
                    }
                }

                // test is still null only when every pattern threw ParseException.
                if (test != null)
                {
                    callback.onSuccess(test);
                }
                else
                {
                    callback.onError("Couldn't parse Google Date");
                }
                break;

            case 4:
                callback.onSuccess(null);
                break;

            case 5:
                callback.onSuccess(null);
                break;

            case 6:
                callback.onSuccess(null);
                break;
            case 7:
                callback.onSuccess(null);
                break;

            case 8:
                // The value is between "([\"" and "\"])", else the whole response is passed on
                responseString = response;

                // Same markers and checks as the coupon parsing. start > 2 means the opener was
                // found, and start < end means at least one character lies before the closer.
                start = responseString.indexOf("([\"") + 3;
                end = responseString.indexOf("\"])");

                if ((start > 2) && (start < end))
                {
                    callback.onSuccess(responseString.substring(start, end));
                }
                else
                {
                    // Unlike the coupon callback, this passes the raw response on unchanged when
                    // no value is enclosed.
                    callback.onSuccess(responseString);
                }
                break;

            case 9:
                callback.onSuccess(null);
                break;

            case 12:
                callback.onSuccess(null);
                break;

            default:
                callback.onSuccess(null);
                break;
        }
    }
}
