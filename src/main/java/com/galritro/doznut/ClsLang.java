/*
 * Reads translated UI strings from language data that ClsSetting keeps as one JSON object string.
 * setLang stores a new object with its version, and getLang parses the stored string again on
 * every call.
 */
package com.galritro.doznut;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/*****************************************************************************************************************************
 * 기능
 *     - 다국어 관리 클래스 (서버에서 받은 언어 데이터)
 ****************************************************************************************************************************/
public class ClsLang {
    private ClsSetting setting = null;

    public ClsLang(Context _context) {
        setting = new ClsSetting(_context);
    }

    public String getLang(String key) {
        try {
            // A missing key or stored data that isn't valid JSON gives an empty string, which
            // callers replace with a built-in default.
            return new JSONObject(setting.getLangData()).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    public void setLang(String version, JSONObject data) {
        setting.setLangData(data.toString());
        setting.setLangVersion(version);
    }
}
