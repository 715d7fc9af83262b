/*
 * Turns an ACRA crash report into a JSON error record and hands it to ClsDnApi.setError. send
 * calls createCrashLog, which stores the record in the logJsonObj field, and then passes that
 * field on. Any exception along the way is logged and rethrown as ReportSenderException, so ACRA
 * treats the send as failed.
 */
package debug;

import android.os.Build;
import android.util.Log;

import com.galritro.doznut.ClsDnApi;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;
import org.json.JSONObject;

class AcraSender implements ReportSender{
    /**
     * Created once per sender from the Acra object given to the constructor, and reused for every
     * report this sender handles.
     */
    private ClsDnApi dnApi;
    /**
     * Holds the record from the latest createCrashLog call. send reads it straight afterwards, so
     * createCrashLog must run first.
     */
    private JSONObject logJsonObj = null;

    AcraSender(Acra acra){
        dnApi = new ClsDnApi(acra);
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        try {
            createCrashLog(report);
            dnApi.setError(logJsonObj);
        } catch (Exception e) {
            Log.e("SendMail", e.getMessage(), e);
            throw new ReportSenderException(e.getMessage(), e);
        }
    }

    private void createCrashLog(CrashReportData report) {

        StringBuilder body = new StringBuilder();

        String siteCode = ACRA.getErrorReporter().getCustomData("site_code");
        String appName = ACRA.getErrorReporter().getCustomData("app_name");

        String packageName = report.get(ReportField.PACKAGE_NAME);
        String appVersionCode = report.get(ReportField.APP_VERSION_CODE);

        String aVersion = report.get(ReportField.ANDROID_VERSION);
        String brand = Build.MANUFACTURER;
        String model = report.get(ReportField.PHONE_MODEL);
        String product = report.get(ReportField.PRODUCT);

        String crashAt = report.get(ReportField.USER_CRASH_DATE);
        // Keeps characters 0-9 and 11-15 of the crash date, so a value shaped like
        // "yyyy-MM-ddTHH:mm:ss..." becomes "yyyy-MM-dd HH:mm". A value shorter than 16 characters
        // throws here, and send turns that into a ReportSenderException.
        crashAt = crashAt.substring(0, 10) + " " + crashAt.substring(11, 16);
        String useComment = report.get(ReportField.USER_COMMENT);
        String errorMsg = report.get(ReportField.STACK_TRACE);

        body.append("================ 앱 정보 ================\n")
                .append("앱 이름: " + appName + "\n")
                .append("사이트 번호: " + siteCode + "\n")
                .append("패키지 명 : " + packageName + "\n")
                .append("앱 버전코드 : " + appVersionCode + "\n\n")
                .append("================ 단말기 정보 ==================\n")
                .append("OS버전 : " + aVersion + "\n")
                .append("제조사 : " + brand + "\n")
                .append("모델명 : " + model + "\n")
                .append("통신사 : " + product + "\n")
                .append("\n\n")
                .append("================ 에러로그 =================\n")
                .append("에러 발생시간 : " + crashAt + "\n")
                .append("사용자 메시지 : " + "\n" + useComment + "\n\n")
                .append("에러로그" + "\n" + errorMsg);

        try{
            // A fresh object replaces the previous record on every call. If a put fails, the
            // exception is only printed, and logJsonObj keeps whichever keys were added before the
            // failure.
            logJsonObj = new JSONObject();
            logJsonObj.put("type", "app_finish");
            logJsonObj.put("use_commnet", useComment);
            logJsonObj.put("error_log", errorMsg);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
}
