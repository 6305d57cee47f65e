// Stand-in for the ad network's initialization status (no ad network here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
