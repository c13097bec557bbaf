/*
 * Tracks the app's language and layout direction for the whole process and applies the saved theme
 * at startup. onCreate records the language from the locale-dependent current_language string and
 * the system layout direction. onConfigurationChanged compares against those stored values, so
 * only a real language change rebuilds the model's categories and notifies listeners through a
 * package-scoped broadcast.
 */
package com.torlano.library.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.torlano.library.R;
import com.torlano.library.model.Model;

public class PressApplication extends MultiDexApplication {

    private String appLanguage;
    private int systemLayoutDirection;

    @Override
    public void onCreate() {
        super.onCreate();

        appLanguage = getString(R.string.current_language);

        systemLayoutDirection = getApplicationContext().getResources().getConfiguration().getLayoutDirection();

        // The pref_theme choice is applied only on API 29 and above. Values 0, 1 and 2 map to
        // follow-system, light and dark; any other stored value leaves the default night mode
        // unchanged.
        if (Build.VERSION.SDK_INT>=29) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int theme = sp.getInt("pref_theme", 0);
            if (theme == 0) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else if (theme == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (theme == 2) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        /*
        On vérifie si la langue de l'appli a bien changé.
        si oui, on met à jour les catégories dans le modèle
         */
        String newLang = getString(R.string.current_language);
        // After a configuration change the resource is re-read in the new locale. If "en" was
        // stored and "fr" is now read, the update runs once and "fr" is stored, so later changes
        // that keep the language, such as a rotation, do nothing here.
        if (!newLang.equals(appLanguage)) {
            appLanguage = newLang;


            Model m = Model.getInstance(this);
            m.updateCategories();
            Intent intent = new Intent();
            intent.setAction("app_language_updated");
            // Restricting the broadcast to this package means only receivers inside the app get
            // "app_language_updated".
            intent.setPackage(getPackageName());

            sendBroadcast(intent);
        }


        int newDir = getApplicationContext().getResources().getConfiguration().getLayoutDirection();
        if (newDir != systemLayoutDirection) {

            systemLayoutDirection = newDir;

        }

    }

    public String getAppLanguage() {
        return appLanguage;
    }

    public int getSystemLayoutDirection () {
        return systemLayoutDirection;
    }
}
