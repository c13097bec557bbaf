/*
 * Shows an About screen with the app version label and a hidden build row, opens external pages
 * from link handlers, and closes with an exit animation. It relies on state from ParentActivity:
 * onTablet picks the layout size, model supplies the version, and isRTL picks the exit animation.
 */
package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlano.library.R;

public final class AboutActivity extends ParentActivity{

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On tablets the screen is shown as a fixed 500dp square window
        if (onTablet) {
            // Converts 500dp to pixels, so a density of 2.0 gives 1000 by 1000 pixels; the int
            // cast drops any fraction.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams
                    ((int) (500 * getScreenDensity()), (int) (500 * getScreenDensity()));
            // Inflated with no parent so the explicit params passed to setContentView decide the
            // size.
            View view = getLayoutInflater().inflate(R.layout.activity_about, null);
            setContentView(view, params);
        } else {
            setContentView(R.layout.activity_about);
        }

        TextView version = (TextView) findViewById(R.id.version);
        // Text is the label resource, one space, then the version from the model.
        version.setText(getString(R.string.about_version) + " " + model.getAppVersion());

        TextView build = (TextView) findViewById(R.id.build);
        build.setVisibility(View.GONE);
    }

    public void onClickWeb(View v) {
        // Each link handler opens a string-resource URI with ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_web)));
        startActivity(intent);
    }

    public void onClickEmail(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_email)));
        startActivity(intent);
    }

    public void onClickFacebook(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_facebook)));
        startActivity(intent);
    }

    public void onClickTwitter(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_twitter)));
        startActivity(intent);
    }

    public void onClickGoogle(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_google)));
        startActivity(intent);
    }

    public void closeActivity(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero means no enter animation; the exit animation mirrors for right-to-left layouts.
        overridePendingTransition(0, isRTL ? R.anim.activity_top_right_close:R.anim.activity_top_left_close);
    }
}
