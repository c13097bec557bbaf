/*
 * Points the user to another app whose package is named by the config's redirect_play. The screen
 * shows localized text, an icon, and a button labelled Open when that app is installed or Install
 * when it is not. When redirect_force is set the screen cannot be dismissed: the background is
 * red, Cancel is hidden, and back sends the user to the home screen. Otherwise the background is
 * orange and the screen can be closed.
 */
package com.torlano.library.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.tools.ImageLoader;

public class RedirectActivity extends ParentActivity {

    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redirect);
        if (onTablet) {
            findViewById(R.id.redirectCenter).getLayoutParams().width = (int)(320.0*getScreenDensity());
        }
        TextView redirectText = (TextView) findViewById(R.id.redirectText);
        String current_language = getString(R.string.current_language);
        // The language comes from the current_language string resource. Arabic or French text is
        // used only when non-empty; for example, "fr" with an empty redirect_text_fr falls back to
        // the English text.
        if ("ar".equals(current_language) && model.getConfig().redirect_text_ar != null && model.getConfig().redirect_text_ar.length() > 0) {
            redirectText.setText(model.getConfig().redirect_text_ar);
        } else if ("fr".equals(current_language) && model.getConfig().redirect_text_fr != null && model.getConfig().redirect_text_fr.length() > 0) {
            redirectText.setText(model.getConfig().redirect_text_fr);
        } else {
            redirectText.setText(model.getConfig().redirect_text_en);
        }
        final ImageView imageView = (ImageView)findViewById(R.id.redirectImage);
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this);
        }
        // The icon is fetched from the config URL. A null bitmap in the completion means loading
        // failed, and the launcher icon is shown instead.
        imageLoader.DisplayImage(model.getConfig().redirect_icon, imageView, false, new ImageLoader.Completion() {
            @Override
            public void onComplete(Bitmap bitmap) {
                if (bitmap == null) {
                    imageView.setImageResource(R.mipmap.ic_launcher);
                }
            }
        });
        findViewById(R.id.redirectBackground).setBackgroundColor(model.getConfig().redirect_force ? 0xFFFF0000 : 0xFFFF8000);
        TextView redirectButton = (TextView)findViewById(R.id.redirectButton);
        // getLaunchIntentForPackage returns null when the package is not installed, which decides
        // both the button label and the click action.
        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(model.getConfig().redirect_play);
        redirectButton.setText(launchIntent == null ? R.string.install : R.string.open);
        redirectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (launchIntent != null) {
                    myStartActivity(launchIntent);
                } else {
                    // Try the Play Store app first, then the web store
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + model.getConfig().redirect_play));
                    // The web store intent is tried only when myStartActivity reports it could not
                    // open the store app.
                    if (!myStartActivity(intent)) {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + model.getConfig().redirect_play));
                        myStartActivity(intent2);
                    }
                }
            }
        });
        TextView redirectCancel = (TextView)findViewById(R.id.redirectCancel);
        redirectCancel.setVisibility(model.getConfig().redirect_force ? View.GONE : View.VISIBLE);
        redirectCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RedirectActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A forced redirect never closes on back: the home screen is launched instead, so the
        // redirect stays on top of this task.
        if (model.getConfig().redirect_force) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.activity_out_down);
    }
}
