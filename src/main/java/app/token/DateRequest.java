package app.token;

import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

public final class DateRequest extends StringRequest{


    public DateRequest(String url, TimeCallback listener, TimeCallback errorListener) {
        super(url, listener, errorListener);
    }


    /**
     * Returns the "Date" header of the response, together with the cache
     * entry built from the response headers.
     *
     * @param response Response from the network
     * @return The parsed response
     */
    @Override
    public final Response parseNetworkResponse(NetworkResponse response) {
       // The header value is passed on unparsed; a response without a Date header gives null as
       // the value.
       return Response.success(response.headers.get("Date"), HttpHeaderParser.parseCacheHeaders(response));
    }
}
