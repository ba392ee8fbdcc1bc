/*
 * Extends the base camera screen so that settings setup also loads a banner ad, and so the result
 * intent opens this package's ResultImageView.
 */
package pelmero.actionsnap.free;

import android.content.Intent;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import pelmero.actionsnap.base.CameraViewBase;
import pelmero.steply.R;

public class CameraView extends CameraViewBase {
    @Override
    protected void initSettings() {
        super.initSettings();
        initAds();
    }

    private void initAds() {
        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        adView.loadAd(new AdRequest());
    }

    @Override
    protected Intent resultImageViewIntent() {
        // The explicit intent names the free package's result class, so the ad-bearing result
        // screen is the one opened.
        return new Intent(getBaseContext(), ResultImageView.class);
    }
}
