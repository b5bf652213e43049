/*
 * Defines a Volley request that decodes the raw response body into a string and returns it
 * together with the response headers. The parsed result goes to the listener given in the
 * constructor.
 */
package za.co.solrovel.ofm.Media;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

class CustomStringRequest extends Request<CustomStringRequest.ResponseM> {
    private Response.Listener<ResponseM> mListener;

    public CustomStringRequest(int method, String url,
                               Response.Listener<ResponseM> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }


    @Override
    protected void deliverResponse(ResponseM response) {
        mListener.onResponse(response);
    }


    @Override
    protected Response<ResponseM> parseNetworkResponse(
            NetworkResponse response) {
        String parsed;
        try {
            // Decodes the body with the charset named in the response headers.
            parsed = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // If that charset is unsupported, falls back to the platform default charset.
            parsed = new String(response.data);
        }


        ResponseM responseM = new ResponseM();
        responseM.headers = response.headers;
        responseM.response = parsed;


        // Cache metadata is taken from the same response headers, so Volley caches according to
        // them.
        return Response.success(
                responseM, HttpHeaderParser.parseCacheHeaders(response));
    }


    /**
     * Carries the decoded body together with the response headers; its fields are package-private.
     */
    public static class ResponseM {
        Map<String, String> headers;
        String response;
    }
}
