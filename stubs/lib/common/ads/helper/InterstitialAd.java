// Stand-in for the maker's interstitial ad helper: shows no ad and lets the caller continue at once.
package lib.common.ads.helper;

import android.app.Activity;

public class InterstitialAd {

    public interface AdCallback {
        void onContinue();
    }

    public InterstitialAd(String adUnitId, Activity activity, long interval) {
    }

    public void showAd(AdCallback callback, boolean show) {
        callback.onContinue();
    }
}
