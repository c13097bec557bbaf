/*
 * Settings screen for push notifications, their sound, and the content languages the model keeps
 * selected. onCreate reads the two push switches from the default SharedPreferences and builds one
 * row for each language the app manages, with a subtitle counting that language's channels and
 * editors. onResume checks Google Play services again and shows the push rows, an install row or
 * an unsupported row. The click handlers write preferences or change the model's language
 * selection at once, and finish() broadcasts "languages_updated" if any language changed and calls
 * the model's token update when Play services were found.
 */
package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.torlano.library.R;

import java.text.NumberFormat;

public class SetupActivity extends ParentActivity
{
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private SharedPreferences preferences;
    /**
     * Result of the latest checkPlayServices call, made on each onResume; finish() reads it.
     */
    private boolean playServiceAvailable;
    private boolean languagesModified = false;
    /**
     * Last user-recoverable Play services status, which installPlayServices passes to its dialog.
     */
    private int lastResultCode;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!model.isLoaded()) model.waitUntilLoaded();

        // On tablets the layout is shown in a fixed square of 500 density-scaled units; density
        // 2.0 gives 1000 by 1000 pixels.
        if (onTablet)
        {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    (int) (500 * getScreenDensity()),
                    (int) (500 * getScreenDensity()));
            View view = getLayoutInflater().inflate(R.layout.activity_setup, null);
            setContentView(view, params);
        }
        else
        {
            setContentView(R.layout.activity_setup);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both switches default to on when no value has been saved.
        boolean push = preferences.getBoolean("pushControl", true);
        boolean sound = preferences.getBoolean("soundControl", true);

        CheckBox pushBox = (CheckBox) findViewById(R.id.pushControl);
        pushBox.setChecked(push);

        CheckBox soundBox = (CheckBox) findViewById(R.id.soundControl);
        soundBox.setChecked(sound);

        // With push off, the sound switch starts disabled, the same state onClickPush produces
        // when push is unchecked.
        if (!push) deactivateSound();

        // For left-to-right layouts the intro texts and switch labels are forced to left
        // alignment.
        if (!isRTL) {
            TextView pushIntro = (TextView) findViewById(R.id.push_intro);
            pushIntro.setGravity(Gravity.LEFT);
            TextView langIntro = (TextView) findViewById(R.id.languages_intro);
            langIntro.setGravity(Gravity.LEFT);
            TextView pushParamText1 = (TextView) findViewById(R.id.pushParamText1);
            pushParamText1.setGravity(Gravity.LEFT);
            TextView pushParamText2 = (TextView) findViewById(R.id.pushParamText2);
            pushParamText2.setGravity(Gravity.LEFT);
            TextView soundParamText1 = (TextView) findViewById(R.id.soundParamText1);
            soundParamText1.setGravity(Gravity.LEFT);
            TextView soundParamText2 = (TextView) findViewById(R.id.soundParamText2);
            soundParamText2.setGravity(Gravity.LEFT);
        }

        // Each language row shows only when the app's managed-language string contains that
        // language's code, and its checkbox is checked when the model's selected-language string
        // contains it. These are substring tests, so a managed string of "fr,en" shows the French
        // and English rows and hides the Arabic one.
        if (model.app.isManagingLanguages()) {
            String managedLanguages = model.app.getLanguages();
            String selectedLanguages = model.getSelectedLanguages();

            if (managedLanguages.contains("fr")) {
                TextView lngText = (TextView) findViewById(R.id.name_fr);
                CheckBox checkBox = (CheckBox) findViewById(R.id.frControl);
                TextView textView = (TextView) findViewById(R.id.frText);
                checkBox.setChecked(selectedLanguages.contains("fr"));
                textView.setText(subtitleForLanguage("fr"));

                if (!isRTL) {
                    lngText.setGravity(Gravity.LEFT);
                    textView.setGravity(Gravity.LEFT);
                }
            } else {
                View cell = findViewById(R.id.frCell);
                cell.setVisibility(View.GONE);
            }

            if (managedLanguages.contains("ar")) {
                TextView lngText = (TextView) findViewById(R.id.name_ar);
                CheckBox checkBox = (CheckBox) findViewById(R.id.arControl);
                TextView textView = (TextView) findViewById(R.id.arText);
                checkBox.setChecked(selectedLanguages.contains("ar"));
                textView.setText(subtitleForLanguage("ar"));

                if (!isRTL) {
                    lngText.setGravity(Gravity.LEFT);
                    textView.setGravity(Gravity.LEFT);
                }
            } else {
                View cell = findViewById(R.id.arCell);
                cell.setVisibility(View.GONE);
            }

            if (managedLanguages.contains("en")) {
                TextView lngText = (TextView) findViewById(R.id.name_en);
                CheckBox checkBox = (CheckBox) findViewById(R.id.enControl);
                TextView textView = (TextView) findViewById(R.id.enText);
                checkBox.setChecked(selectedLanguages.contains("en"));
                textView.setText(subtitleForLanguage("en"));

                if (!isRTL) {
                    lngText.setGravity(Gravity.LEFT);
                    textView.setGravity(Gravity.LEFT);
                }
            } else {
                View cell = findViewById(R.id.enCell);
                cell.setVisibility(View.GONE);
            }
        } else {
            // Without language management the languages intro and all three language rows are
            // hidden.
            findViewById(R.id.languages_intro).setVisibility(View.GONE);
            findViewById(R.id.frCell).setVisibility(View.GONE);
            findViewById(R.id.arCell).setVisibility(View.GONE);
            findViewById(R.id.enCell).setVisibility(View.GONE);
        }
    }

    /**
     * Localized digits are used only in right-to-left mode with the Arabic-numbers option on;
     * otherwise digits are plain, e.g. 7 gives "7".
     */
    private String number2string(int number) {
        return isRTL && model.app.isUsingArabicNumbers() ? NumberFormat.getInstance().format(number) : ""+number;
    }

    /**
     * Builds "channels - editors" from the model's counts for lang. Counts of 0, 1 and 2 each have
     * a whole-phrase string; 3 to 10 put the number before the _10 string, and anything else
     * (above 10) puts it before the _11 string. Example: 5 channels and 12 editors give the number
     * with setup_channel_10, " - ", then the number with setup_editor_11.
     */
    private String subtitleForLanguage(String lang) {
        int nbChannels = model.getNbChannelWithLanguage(lang);
        int nbEditors = model.getNbEditorWithLanguage(lang);

        String strChannels;
        if (nbChannels == 0) {
            strChannels = getString(R.string.setup_channel_0);
        } else if (nbChannels == 1) {
            strChannels = getString(R.string.setup_channel_1);
        } else if (nbChannels == 2) {
            strChannels = getString(R.string.setup_channel_2);
        } else if (nbChannels >= 3 && nbChannels <= 10) {
            strChannels = number2string(nbChannels) + " " + getString(R.string.setup_channel_10);
        } else {
            strChannels = number2string(nbChannels) + " " + getString(R.string.setup_channel_11);
        }

        String strEditors;
        if (nbEditors == 0) {
            strEditors = getString(R.string.setup_editor_0);
        } else if (nbEditors == 1) {
            strEditors = getString(R.string.setup_editor_1);
        } else if (nbEditors == 2) {
            strEditors = getString(R.string.setup_editor_2);
        } else if (nbEditors >= 3 && nbEditors <= 10) {
            strEditors = number2string(nbEditors) + " " + getString(R.string.setup_editor_10);
        } else {
            strEditors = number2string(nbEditors) + " " + getString(R.string.setup_editor_11);
        }
        return strChannels + " - " + strEditors;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume so the rows update after the user returns from installing or
        // updating Play services.
        playServiceAvailable = checkPlayServices();
    }

    /**
     * After the check exactly one set of rows is visible: push and sound on success, otherwise the
     * install row for a user-recoverable status or the unsupported row for any other status.
     */
    private boolean checkPlayServices()
    {
        boolean ret = false;
        LinearLayout pushLayout = (LinearLayout) findViewById(R.id.pushParamCell);
        LinearLayout soundLayout = (LinearLayout) findViewById(R.id.soundParamCell);
        LinearLayout installLayout = (LinearLayout) findViewById(R.id.gcmParamCell);
        LinearLayout unsupportedLayout = (LinearLayout) findViewById(R.id.gcmParamCell2);


        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            pushLayout.setVisibility(View.VISIBLE);
            soundLayout.setVisibility(View.VISIBLE);
            installLayout.setVisibility(View.GONE);
            unsupportedLayout.setVisibility(View.GONE);
            ret = true;
        } else {
            pushLayout.setVisibility(View.GONE);
            soundLayout.setVisibility(View.GONE);

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Kept for the dialog that the install button opens.
                lastResultCode = resultCode;
                installLayout.setVisibility(View.VISIBLE);
                unsupportedLayout.setVisibility(View.GONE);
            } else {
                installLayout.setVisibility(View.GONE);
                unsupportedLayout.setVisibility(View.VISIBLE);
            }
        }

        return ret;
    }

    public void installPlayServices(View v) {
        // getErrorDialog can return null, and then the tap does nothing.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(lastResultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST);
        if (dialog != null) {
            dialog.show();
        }
    }

    public void onClickPush(View v)
    {
        CheckBox pushBox = (CheckBox) v;
        boolean on = pushBox.isChecked();
        // Saved at once with apply(), and the sound switch's enabled state then follows the new
        // value.
        preferences.edit().putBoolean("pushControl", on).apply();

        if( on ) activateSound();
        else deactivateSound();
    }

    private void activateSound()
    {
        CheckBox soundBox = (CheckBox) findViewById(R.id.soundControl);
        TextView paramText1 = (TextView) findViewById(R.id.soundParamText1);
        TextView paramText2 = (TextView) findViewById(R.id.soundParamText2);

        soundBox.setEnabled(true);
        // The enabled state uses two text colors, while deactivateSound sets both texts to one
        // shared color.
        paramText1.setTextColor(0xff000000);
        paramText2.setTextColor(0xff666666);
    }

    private void deactivateSound()
    {
        CheckBox soundBox = (CheckBox) findViewById(R.id.soundControl);
        TextView paramText1 = (TextView) findViewById(R.id.soundParamText1);
        TextView paramText2 = (TextView) findViewById(R.id.soundParamText2);

        soundBox.setEnabled(false);
        paramText1.setTextColor(0xffcccccc);
        paramText2.setTextColor(0xffcccccc);
    }

    public void onClickSound(View v)
    {
        CheckBox soundBox = (CheckBox) v;
        boolean on = soundBox.isChecked();
        // Saved independently of push, so the stored sound value is kept while push is off.
        preferences.edit().putBoolean("soundControl", on).apply();
    }

    public void onClickFR(View v) {
        CheckBox box = (CheckBox) v;
        if (box.isChecked()) {
            model.selectLanguage("fr");
            languagesModified = true;
        } else {
            // Unchecking is refused when the selected-language string is two characters or
            // shorter, as with a lone code such as "fr"; the box is checked again and an alert is
            // shown. Selecting a language has no such check, and every accepted change sets
            // languagesModified.
            if (model.getSelectedLanguages().length() > 2) {
                model.deselectLanguage("fr");
                languagesModified = true;
            } else {
                box.setChecked(true);
                dialogAlert(R.string.desole, R.string.msg_lng_restrict);
            }
        }
    }

    public void onClickAR(View v) {
        CheckBox box = (CheckBox) v;
        if (box.isChecked()) {
            model.selectLanguage("ar");
            languagesModified = true;
        } else {
            // Same rule as in onClickFR, applied to the Arabic code.
            if (model.getSelectedLanguages().length() > 2) {
                model.deselectLanguage("ar");
                languagesModified = true;
            } else {
                box.setChecked(true);
                dialogAlert(R.string.desole, R.string.msg_lng_restrict);
            }
        }
    }

    public void onClickEN(View v) {
        CheckBox box = (CheckBox) v;
        if (box.isChecked()) {
            model.selectLanguage("en");
            languagesModified = true;
        } else {
            // Same rule as in onClickFR, applied to the English code.
            if (model.getSelectedLanguages().length() > 2) {
                model.deselectLanguage("en");
                languagesModified = true;
            } else {
                box.setChecked(true);
                dialogAlert(R.string.desole, R.string.msg_lng_restrict);
            }
        }
    }

    public void onClickClose(View view) {
        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void finish()
    {
        // Listeners of "languages_updated" are told once, on close, rather than on each checkbox
        // tap.
        if (languagesModified) {
            Intent intent = new Intent();
            intent.setAction("languages_updated");
            sendBroadcast(intent);
        }

        // The model's token update runs only when the latest resume found Play services available.
        if(playServiceAvailable) {
            model.update_token_api();
        }

        super.finish();
        // Only an exit animation is set, mirrored for right-to-left layouts.
        overridePendingTransition(0, isRTL?R.anim.activity_top_right_close:R.anim.activity_top_left_close);
    }

}
