/*
 * Shows a welcome screen whose title, body and button label come from string resource ids passed
 * as int extras under the keys below. Closing through finish() always reports RESULT_OK and plays
 * a scale-back animation.
 */
package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlano.library.R;

public final class WelcomeActivity extends ParentActivity
{
    public static final String EXTRA_BUTTON = "button";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_TITLE = "title";

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Tablets get a box of 500 by 500 density-scaled units, as the setup screen does.
        if (onTablet)
        {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    (int) (500 * getScreenDensity()), (int) (500 * getScreenDensity()));
            View view = getLayoutInflater().inflate(R.layout.activity_welcome, null);
            setContentView(view, params);
        }
        else
        {
            setContentView(R.layout.activity_welcome);
        }

        TextView tv = (TextView) findViewById(R.id.welcome_title);
        // Each extra is read as an int resource id and passed to setText, not as literal text.
        tv.setText(getIntent().getIntExtra(EXTRA_TITLE, 0));

        tv = (TextView) findViewById(R.id.welcome_text);
        tv.setText(getIntent().getIntExtra(EXTRA_TEXT, 0));

        tv = (TextView) findViewById(R.id.welcome_button);
        tv.setText(getIntent().getIntExtra(EXTRA_BUTTON, 0));
    }

    public void closeActivity(View v)
    {
        finish();
    }

    @Override
    public void finish()
    {
        // Set before super.finish() so every exit through finish reports RESULT_OK to the caller.
        setResult(Activity.RESULT_OK);
        super.finish();
        overridePendingTransition(R.anim.activity_scale_back_in, R.anim.activity_scale_back_out);
    }
}
