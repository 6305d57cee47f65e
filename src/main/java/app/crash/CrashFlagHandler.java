/*
 * Marks in shared preferences that the app has crashed, then passes the exception on to the
 * handler it wraps, so the normal crash handling still runs afterwards.
 */
package app.crash;

import android.content.Context;
import android.content.SharedPreferences;

public class CrashFlagHandler implements Thread.UncaughtExceptionHandler {
    public Thread.UncaughtExceptionHandler defaultHandler;
    public SharedPreferences prefs;
    public CrashFlagHandler(Thread.UncaughtExceptionHandler defaultHandler, Context context) {
        prefs = context.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // commit() writes synchronously, unlike apply(), so the flag reaches disk before the
        // wrapped handler ends the process.
        prefs.edit().putBoolean("pref_app_has_crashed", true).commit();
        defaultHandler.uncaughtException(thread, throwable);
    }
}
