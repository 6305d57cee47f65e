/*
 * Splash screen that counts launches, tries on some of them to load an interstitial ad, brings the
 * stored database version up to date and then opens MainActivity. The adLoadTimedOut flag is
 * shared by the ad listener, the 8-second timer, onPause and onResume. Once the flag is set, a
 * late ad is not shown on load, and onResume starts the main activity after a short delay. On
 * launches without an ad the flag starts set, so the first onResume replaces the long timer with
 * the 300 ms one.
 */
package gjn.jacob.textemoticons;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.emoticon.EmoticonDatabase;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {

	public Timer loadTimer;
	public InterstitialAd interstitialAd;
	/**
	 * Volatile because the timer thread writes it while the UI thread reads it.
	 */
	public volatile boolean adLoadTimedOut = false;
	
	public static void startMainActivity(LoadingActivity loadingActivity) {
		loadingActivity.finish();
		final Intent intent = new Intent(loadingActivity, MainActivity.class);
		loadingActivity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_loading);


		/* Count the app launches; an ad is loaded on some of them. */
		final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		final SharedPreferences.Editor edit = sharedPreferences.edit();
		
		final int appLoadCount;
		appLoadCount = sharedPreferences.getInt(getResources().getString(R.string.preference_app_launch_count), 0);
		final int newAppLoadCount = appLoadCount + 1;
		
		edit.putInt(getResources().getString(R.string.preference_app_launch_count), newAppLoadCount);
		
		// commit writes synchronously, so the new count is stored before the ad decision below.
		edit.commit();
		
    	// Ads are tried on launches 6, 9, 12 and so on. Launch 3 is a multiple of three but below
    	// the threshold.
    	if (newAppLoadCount >= 6 && newAppLoadCount % 3 == 0) {

    		// Set up ad
    		MobileAds.initialize(this, new OnInitializationCompleteListener() {

				@Override
				public void onInitializationComplete(InitializationStatus status) {
				}});
    		
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			interstitialAd.loadAd(new AdRequest.Builder().build());
	    	interstitialAd.setAdListener(new AdListener() {

				@Override
	    		public void onAdLoaded() {
					Log.d("MYDBG", "onAdLoaded()");
	    			if (adLoadTimedOut == false) {
	    				// Cancelling stops the timeout from also opening the main activity while
	    				// the ad is showing.
	    				loadTimer.cancel();
	    				LoadingActivity.this.interstitialAd.show();
	    			}
	    		}

	    		@Override
	    		public void onAdFailedToLoad(int errorCode) {
	    			Log.d("MYDBG", "onAdFailedToLoad: " + errorCode);
	    			// Once the timer has fired or the activity has paused, the timer or onResume
	    			// starts the main activity instead.
	    			if (adLoadTimedOut == false) {
	    				LoadingActivity.startMainActivity(LoadingActivity.this);
	    			}
	    		}

	    	});
    	} else {
    		adLoadTimedOut = true;
    	}

		final FrameLayout frameLayout = (FrameLayout)findViewById(R.id.activity_loading_layout);
		final ImageView imageView = (ImageView)findViewById(R.id.activity_loading_iv);
		frameLayout.setBackgroundColor(getResources().getColor(R.color.loading_background));
		// loading image
		imageView.setImageResource(R.drawable.loading_image);


		upgradeDatabaseIfNeeded();

		loadTimer = new Timer();
		// Fallback after 8 seconds if no ad result arrives. The flag is set first so that later ad
		// callbacks do nothing.
		loadTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				LoadingActivity.this.adLoadTimedOut = true;
				LoadingActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("MYDBG", "Ad loading timeout");
						LoadingActivity.startMainActivity(LoadingActivity.this);
					}

				});
			}

		}, 8000);
		super.onCreate(savedInstanceState);
	}

	public void upgradeDatabaseIfNeeded() {
		final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		// A value of -1 means no version was ever stored. In that case no migration runs and the
		// current version is only recorded.
		final int dbVersion = sharedPreferences.getInt(getResources().getString(R.string.preference_key_db_version), -1);
		final int newDbVersion = getResources().getInteger(R.integer.db_verion);

		/* Upgrade the database when its version has increased */
		if (dbVersion > 0 && (newDbVersion > dbVersion)) {
			final EmoticonDatabase emoticonDatabase = new EmoticonDatabase(MyApplication.context);
			try {
				emoticonDatabase.migrateDatabase(dbVersion, newDbVersion);
			} catch (IOException e) {
				// Returns before recording the new version, so the migration is tried again on the
				// next launch.
				return;
			}
		}

		final SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt(getResources().getString(R.string.preference_key_db_version), newDbVersion);
		edit.apply();
	}

	@Override
	public void onPause() {
		Log.d("MYDBG", "onPause()");
		// Stops the timeout or a pending start while in the background; the flag also blocks
		// showing an ad that loads meanwhile.
		loadTimer.cancel();
		adLoadTimedOut = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d("MYDBG", "onResume()");
		super.onResume();
		// An ad that finished loading while the activity was paused is shown here instead of on
		// load.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else if (adLoadTimedOut) {
			// Kept in loadTimer, so that onPause cancels a start that has not run yet.
			loadTimer.cancel();
			loadTimer = new Timer();
			loadTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					LoadingActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							LoadingActivity.startMainActivity(LoadingActivity.this);
						}
						
					});
				}
				
			}, 300);
		}
	}	
}
