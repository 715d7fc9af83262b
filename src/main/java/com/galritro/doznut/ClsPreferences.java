package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

class ClsPreferences {

    /***
     * 설정값을 가져오는 함수로서 메모리와 기본 값을 인자로 같이 보내면 해당 설정파일에서 내용을 리턴해 준다.
     * 값이 없으면 기본값을 먼저 저장한다.
     *
     * @param _context
     *            - 문서를 호출한 activity의 context 정보
     * @param _preName
     *            - 설정 파일명
     * @param _key
     *            - 해당 설정 값의 key값
     * @param _defValue
     *            - 해당 설정 값에 값이 없을때 기본값
     * @return - 해당 설정값의 value값
     */
    public String getPreferences(Context _context, String _preName, String _key, String _defValue) {
        SharedPreferences pref = _context.getSharedPreferences(_preName, Activity.MODE_PRIVATE);

        if(pref.contains(_key) == false) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(_key, _defValue);
            editor.apply();
        }

        return pref.getString(_key, _defValue);
    }

    /***
     * 설정값을 저장/수정 하는 함수로서 메모리와 설정값의 key값과 value값을 저장 또는 수정해 준다.
     *
     * @param _context
     *            - 문서를 호출한 activity의 context 정보
     * @param _preName
     *            - 설정 파일명
     * @param _key
     *            - 해당 설정 값의 key값
     * @param _value
     *            - 해당 설정 값으로 사용할 값
     */
    public void setPreferences(Context _context, String _preName, String _key, String _value) {
        SharedPreferences pref = _context.getSharedPreferences(_preName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(_key, _value);
        editor.apply();
    }

    /***
     * 설정값을 삭제하는 함수로서 메모리와 삭제할 설정값의 key값을 받아 설정값을 찾아서 삭제해 준다.
     *
     * @param _context
     *            - 문서를 호출한 activity의 context 정보
     * @param _preName
     *            - 설정 파일명
     * @param _key
     *            - 해당 설정 값의 key값
     */
    public void delPreferences(Context _context, String _preName, String _key) {
        SharedPreferences pref = _context.getSharedPreferences(_preName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(_key);
        editor.apply();
    }

}
