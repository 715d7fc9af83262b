/*
 * Turns a Volley request failure into a JSON report and passes it to the api object's setError.
 * The report holds a fixed type tag and an error_log text built from the error, its stack frames,
 * and each suppressed throwable with its own frames.
 */
package volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galritro.doznut.ClsDnApi;

import org.json.JSONException;
import org.json.JSONObject;

public class DoVolleyErrorListener implements Response.ErrorListener {

    private ClsDnApi dnApi;

    public DoVolleyErrorListener(ClsDnApi dnApi){
        this.dnApi = dnApi;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        JSONObject errorObject = new JSONObject();

        try {
            errorObject.put("type", "app_volley");

            StackTraceElement[] stackList;
            String errorStr = "";

            // The log starts with the error's own text, then adds one newline-ended line per stack
            // frame.
            errorStr += error.toString() + "\n";
            stackList = error.getStackTrace();
            for(StackTraceElement aStackList : stackList){
                errorStr += aStackList.toString() + "\n";
            }
            Throwable[] stackListTh = error.getSuppressed();
            // Each suppressed throwable's text comes before its frames; causes are not read.
            for(Throwable suppressed : stackListTh){
                errorStr += suppressed.toString() + "\n";
                stackList = suppressed.getStackTrace();
                for(StackTraceElement aStackList2 : stackList){
                    errorStr += aStackList2.toString() + "\n";
                }
            }
            errorObject.put("error_log", errorStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This runs even after a JSONException, so the report may be missing keys.
        this.dnApi.setError(errorObject);
    }
}
