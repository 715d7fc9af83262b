/*
 * A Volley request that sends its params as form fields and parses the response body into a
 * JSONObject. The constructor copies the caller's map, turning null values into empty strings.
 * Volley calls getParams to build the body, then parseNetworkResponse, and then deliverResponse,
 * which hands the parsed object to the listener.
 */
package volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 파라미터를 form 으로 보내고 JSON 으로 응답을 받는 요청
 */
public class DnVolleyRequest extends Request<JSONObject> {
    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public DnVolleyRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        // Because of the copy, later changes to the caller's map don't reach the request; a null
        // map throws here.
        this.params = new HashMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Example: {"id": null} is sent as id= with an empty value.
            this.params.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and falls back to UTF-8 when the
            // header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The cache entry is built from the response headers, so Volley's cache can serve this
            // result.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // An unknown charset or a body that is not a JSON object, such as a JSON array,
            // becomes a ParseError for the error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
