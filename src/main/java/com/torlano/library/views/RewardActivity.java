/*
 * Offers a rewarded ad before returning a result to the caller. The ad is loaded with the AdMob ID
 * from the model, with a spinner shown until loading succeeds or fails. Tapping the button shows
 * the ad, and an earned reward saves it in the model, sets RESULT_OK and plays a sound; the screen
 * closes only when the ad is dismissed. With no ID, a failed load, or an ad that failed to show,
 * tapping sets RESULT_OK at once. Back sets RESULT_CANCELED.
 */
package com.torlano.library.views;

import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.torlano.library.R;

public final class RewardActivity extends ParentActivity {
    /**
     * Holds the loaded ad. It is null before loading, after a failed load, and after the ad is
     * dismissed or fails to show; null sends clicks to the immediate-result branch.
     */
    private RewardedAd mRewardedAd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        if (onTablet) {
            FrameLayout rounded_view = (FrameLayout) findViewById(R.id.rounded_view);
            rounded_view.getLayoutParams().width = (int)(500*getScreenDensity());
        }
        final TextView reward_button = (TextView)findViewById(R.id.reward_button);
        final ProgressBar loading_progress = (ProgressBar)findViewById(R.id.loading_progress);
        String rewardID = model.getAdmobRewardID();
        // Without an ID no ad is requested, so the button keeps its layout visibility and
        // mRewardedAd stays null.
        if (rewardID != null && rewardID.length() > 0) {
            reward_button.setVisibility(View.INVISIBLE);
            loading_progress.setVisibility(View.VISIBLE);
            RewardedAd.load(this, rewardID, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    reward_button.setVisibility(View.VISIBLE);
                    loading_progress.setVisibility(View.GONE);
                    mRewardedAd = null;
                }

                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    reward_button.setVisibility(View.VISIBLE);
                    loading_progress.setVisibility(View.GONE);
                    mRewardedAd = rewardedAd;
                }
            });
        }
    }

    /**
     * Click handler that does nothing, so a view using it consumes taps without any action.
     */
    public void doNothing(View view) {
    }

    public void onClickBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onClickButton(View view) {
        if (mRewardedAd != null) {
            // The callback is set before show. Clearing the ad on dismissal or show failure
            // matters because a later tap then takes the immediate-result branch.
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                public void onAdClicked() {
                }

                public void onAdDismissedFullScreenContent() {
                    RewardActivity.this.mRewardedAd = null;
                    finish();
                }

                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    RewardActivity.this.mRewardedAd = null;
                }

                public void onAdImpression() {
                }

                public void onAdShowedFullScreenContent() {
                }
            });
            mRewardedAd.show(RewardActivity.this, new OnUserEarnedRewardListener() {
                public void onUserEarnedReward(RewardItem rewardItem) {
                    rewardItem.getAmount();
                    rewardItem.getType();
                    // If the ad is dismissed without a reward, no result is set here, so the
                    // caller gets the default RESULT_CANCELED.
                    model.saveReward();
                    setResult(RESULT_OK);
                    playRewardSound();
                    boolean isFlurryAvailable = model.isFlurryAvailable;
                }
            });
        } else {
            // No ad available: grant the reward anyway
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    public void playRewardSound() {
        // Builds an android.resource URI for the bundled raw reward sound from the package name
        // and resource id.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.reward);
        if (uri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            if (ringtone != null) {
                // Played as a notification sound. Ringtone.setVolume exists only from API 28, so
                // earlier versions play at the stream's own volume.
                ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                if (Build.VERSION.SDK_INT >= 28) {
                    ringtone.setVolume(0.3f);
                }
                ringtone.play();
            }
        }
    }
}
