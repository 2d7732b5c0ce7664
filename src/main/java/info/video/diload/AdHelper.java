/*
 * Loads Google Mobile Ads banner and interstitial ads, and every request registers the same test
 * device. The banner's visibility is left alone until an ad arrives, and then the listener makes
 * it visible. The interstitial is created once with the unit ID from resources. It is reloaded on
 * each call, and the caller keeps the instance that comes back.
 */
package info.video.diload;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {

    public static void loadBanner(AdView adView){
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if(adView==null){
                    return;
                }
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
        // A visible banner has already received an ad through the listener above, so no new
        // request is sent. The listener is still replaced before this check.
        if(adView.getVisibility()==View.VISIBLE){
            return;
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("10B79A8A6B474D6692BD9D108DF832B3")
                .build();
        adView.loadAd(adRequest);
    }

    public static InterstitialAd loadInterstitial(Context context, InterstitialAd interstitialAd){
        // A null argument creates the ad with R.string.main_full_id. A non-null one keeps its
        // existing unit ID and only gets a fresh load request.
        if(interstitialAd==null){
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getResources().getString(R.string.main_full_id));
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("10B79A8A6B474D6692BD9D108DF832B3")
                .build();
        interstitialAd.loadAd(adRequest);
        // Callers must store this return value, because a new InterstitialAd is built whenever
        // null is passed.
        return interstitialAd;
    }
}
