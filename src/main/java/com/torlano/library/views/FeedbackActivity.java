/*
 * Collects an optional email and a feedback message and sends them through
 * model.send_feedback_api. A successful send shows a toast and closes the screen. A failure shows
 * an error alert and keeps what was typed. On tablets the panel is narrowed to 400 units times
 * density, and closing fades out.
 */
package com.torlano.library.views;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlano.library.R;
import com.torlano.library.model.Model;

public final class FeedbackActivity extends ParentActivity {
    private EditText email;
    private EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        if (onTablet) {
            FrameLayout rounded_view = (FrameLayout) findViewById(R.id.rounded_view);
            rounded_view.getLayoutParams().width = (int)(400*getScreenDensity());
        }
        email = (EditText)findViewById(R.id.feedback_email);
        message = (EditText)findViewById(R.id.feedback_message);
        ((TextView)findViewById(R.id.feedback_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackActivity.this.finish();
            }
        });
        ((TextView)findViewById(R.id.feedback_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The email field may be empty; only the message must be non-empty.
            if (message.length() > 0) {
                // With an empty message the tap does nothing and shows no prompt.
                model.send_feedback_api(email.getText().toString(), message.getText().toString(), new Model.Generic_Callback() {
                    public void onCompleted(boolean success) {
                        // The callback can arrive after the user has left, so it is ignored once
                        // the activity is finishing or destroyed.
                        if (!isFinishing() && !isDestroyedCompat()) {
                            if (success) {
                                Toast.makeText(FeedbackActivity.this, R.string.feedback_toast_message, Toast.LENGTH_SHORT).show();
                                FeedbackActivity.this.finish();
                                // Returning here keeps the error alert from showing after a
                                // successful send.
                                return;
                            }
                            dialogAlert(R.string.feedback_error_title, R.string.feedback_error_message);
                        }
                    }
                });
                }
            }});
        // Focus starts on the email field, not the message.
        email.requestFocus();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

}
