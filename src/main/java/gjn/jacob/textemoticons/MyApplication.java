/*
 * Stores the application context in a static field so other code can reach it without an activity.
 */
package gjn.jacob.textemoticons;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
	public static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
		
	}
}
