/*
 * An Application subclass that starts ACRA crash reporting when the app starts. Reports hold only
 * the listed fields, carry the site_code and app_name string resources as custom data, and go to
 * AcraSender.
 */
package debug;

import android.app.Application;

import com.belvatix.doznut.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * 앱 Application: ACRA 로 오류 보고 (AcraSender 가 set_error.cm 으로 보낸다)
 */
@ReportsCrashes(formKey = "", customReportContent = {
        ReportField.PACKAGE_NAME, ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
        ReportField.PRODUCT, ReportField.USER_CRASH_DATE, ReportField.USER_COMMENT, ReportField.STACK_TRACE})
public class Acra extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Custom data and the sender are set after init, on the reporter that init creates.
        ACRA.init(this);
        ACRA.getErrorReporter().putCustomData("site_code", getString(R.string.site_code));
        ACRA.getErrorReporter().putCustomData("app_name", getString(R.string.app_name));
        ACRA.getErrorReporter().setReportSender(new AcraSender(this));
    }
}
