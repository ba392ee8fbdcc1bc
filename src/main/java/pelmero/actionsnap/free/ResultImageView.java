/*
 * Extends the base result screen to load a banner ad once the base onCreate has run. Twenty
 * seconds later it plays a shrink animation on the ad and leaves the ad in the animation's end
 * state.
 */
package pelmero.actionsnap.free;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import pelmero.actionsnap.base.ResultImageViewBase;
import pelmero.steply.R;

public class ResultImageView extends ResultImageViewBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initAds();
    }
    private void initAds() {
        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        adView.loadAd(new AdRequest());

        Animation hideAnim = AnimationUtils.loadAnimation(this, R.anim.shrink_from_bottomright_to_topleft);
        // Without fill-after, the ad would snap back to full size when the animation ends instead
        // of staying shrunk.
        hideAnim.setFillAfter(true);
        // The delay is in milliseconds, so 20000 is 20 seconds after the ad request is made.
        adView.postDelayed(new Runnable() {
            @Override
            public void run() {
                adView.startAnimation(hideAnim);
            }
        }, 20000);
    }
}
