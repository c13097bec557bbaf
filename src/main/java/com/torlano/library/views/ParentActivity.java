/*
 * Base activity that the app's screens extend, sharing the model, the tablet and right-to-left
 * flags, analytics and a few screen helpers. Each lifecycle step is reported to the model, and the
 * Flurry and Facebook analytics sessions are opened and closed alongside it. onCreate must run
 * first, because it sets the model and the flags that the other methods and subclasses read. It
 * also adds helpers for converting between density-independent points and pixels, for the soft
 * keyboard, for safe activity launches and for simple alert dialogs.
 */
package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import android.util.DisplayMetrics;
import android.util.LayoutDirection;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.torlano.library.R;
import com.torlano.library.model.Model;

import java.util.Locale;

public class ParentActivity extends FragmentActivity {
	
	/**
	 * Set in onCreate from Model.getInstance; null before that, so subclasses must call
	 * super.onCreate before using it.
	 */
	protected Model model;
	/**
	 * True when the sw600dp boolean resource is set; phones (false) are locked to portrait in
	 * onCreate.
	 */
	protected boolean onTablet = false;
	/**
	 * True between onStart and onStop; set only after the analytics session has started.
	 */
	protected boolean isStarted = false;
	/**
	 * True only on API 17+, when the app supports right-to-left layout and the current language
	 * string is "ar".
	 */
	protected boolean isRTL = false;
	
    /**
     * Set at the start of onDestroy; isDestroyedCompat uses it as the fallback on platforms
     * without isDestroyed().
     */
    private boolean isDestroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		model = Model.getInstance(this);
		model.onCreateActivity(this);
		// Read before the orientation lock below, which applies only when this is false.
		onTablet = getResources().getBoolean(R.bool.sw600dp);
		if (Build.VERSION.SDK_INT>=17) {
			// Arabic with RTL support gives right-to-left; Arabic without RTL support is switched
			// to English below; any other language keeps a left-to-right direction.
			isRTL = model.app.isSupportingRTL() && "ar".equals(getString(R.string.current_language));
			Configuration configuration = getResources().getConfiguration();
			if (!model.app.isSupportingRTL() && "ar".equals(getString(R.string.current_language))) {
				// Replacing the locale also resets the layout direction, so the Arabic strings are
				// replaced and the layout stays left-to-right.
				configuration.setLocale(new Locale("en"));
			} else {
				configuration.setLayoutDirection(new Locale(isRTL?"ar":"en"));
			}
			// Applies the changed configuration to this activity's resources so that later
			// inflation and string lookups use it.
			getResources().updateConfiguration(configuration, null);
		}
		if (!onTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A session resumed within 120000 ms (two minutes) counts as the same Flurry session.
		FlurryAgent.setContinueSessionMillis(120000);
		// Flurry gets location only when the app manages location.
		FlurryAgent.setReportLocation(model.app.isManagingLocation());
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.setLogEnabled(false);
        // opaque status bar with the header color
        if (Build.VERSION.SDK_INT>=21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.header_separator_color));
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		model.onStartActivity(this);
		try {
			// Analytics failures are swallowed so that they never block the activity from
			// starting.
			FlurryAgent.onStartSession(this, model.app.getFlurryId());
			FlurryAgent.onPageView();
		} catch (Exception e) {
		}
		isStarted = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		model.onStopActivity(this);
		try {
			FlurryAgent.onEndSession(this);
		} catch (Exception e) {
		}
        isStarted = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			AppEventsLogger.deactivateApp(this);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			AppEventsLogger.activateApp(this);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onDestroy() {
        // Set before super.onDestroy so that any code running during teardown already sees the
        // activity as destroyed.
        isDestroyed = true;
		super.onDestroy();
		model.onDestroyActivity(this);
	}

    public boolean isDestroyedCompat() {
        // Uses the platform isDestroyed() from API 17 and the local flag below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        } else {
            return isDestroyed;
        }
    }
	
	/* conversions */
	
	public int pointsToPixels(int points) {
		// Truncates toward zero: at density 2.0, 24 points gives 48 pixels; at density 1.5, 7
		// points gives 10 (10.5 truncated).
		return (int)(points * getScreenDensity());
	}
	public int pixelsToPoints(int pixels) {
		// At density 2.0, 45 pixels gives 22 points (22.5 truncated).
		return (int)(pixels / getScreenDensity());
	}
	
	public DisplayMetrics getDisplayMetrics() {
		// Uses the application context's metrics rather than this activity's resources.
		return getApplicationContext().getResources().getDisplayMetrics();
	}
	public float getScreenDensity() {
		return getDisplayMetrics().density;
	}
	
	public int getScreenWidthInPixels() {
		return getDisplayMetrics().widthPixels;
	}
	public int getScreenHeightInPixels() {
		return getDisplayMetrics().heightPixels;
	}
	public int getSmallestWidthInPixels() {
		DisplayMetrics displayMetrics = getDisplayMetrics();
		return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}
	public int getScreenWidthInPoints() {
		DisplayMetrics displayMetrics = getDisplayMetrics();
		return (int)(displayMetrics.widthPixels / displayMetrics.density);
	}
	public int getScreenHeightInPoints() {
		DisplayMetrics displayMetrics = getDisplayMetrics();
		return (int)(displayMetrics.heightPixels / displayMetrics.density);
	}
	public int getSmallestWidthInPoints() {
		DisplayMetrics displayMetrics = getDisplayMetrics();
		return (int)(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / displayMetrics.density);
	}
	
	/* keyboard */
	
	public void showKeyboard() {
	    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	    // This is a toggle, so if the keyboard is already showing the call hides it instead.
	    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	    
	}
	public void hideKeyboard() {
	    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);  
	    // Uses the decor view's window token, so it works without a focused view.
	    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
	}
	public void showKeyboard(EditText editText) {
	    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
	public void hideKeyboard(EditText editText) {
	    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);  
	    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Starts the activity of the intent.
	 * @return false when no activity handles the intent.
	 */
	protected boolean myStartActivity(Intent aIntent) {
		try {
			// Only ActivityNotFoundException is caught; any other exception from startActivity
			// still propagates to the caller.
			startActivity(aIntent);
			return true;
		}
		catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/* dialogs */
	
	public void dialogAlert(String title, String texte) {
		// Nothing is shown once the activity is finishing.
		if (!isFinishing()){
			Context context;
			// API 11+ wraps the context in the Holo light dialog theme; older platforms use the
			// plain light theme without a title bar.
			if (Build.VERSION.SDK_INT>=11) {
				context =
						new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			} else {
				context =
						new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle    (title );
			builder.setMessage  (texte );
			builder.setCancelable  (true );
			// A null listener means the OK button just dismisses the dialog.
			builder.setPositiveButton(R.string.ok, null);
			
			builder.create().show();
		}
	}
	public void dialogAlert(int title, int texte) {
		dialogAlert(getString(title),getString(texte));
	}
	
	/* configuration */
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs on API 17+ when the new configuration is right-to-left but the app should not be,
		// meaning RTL is unsupported or the language is not "ar".
		if (Build.VERSION.SDK_INT>=17 && newConfig.getLayoutDirection()==LayoutDirection.RTL && (!model.app.isSupportingRTL() || !"ar".equals(getString(R.string.current_language)))) {
			// Forces the English locale back onto the resources after a 100 ms delay on this
			// thread's looper, so the reset happens after the current configuration change has
			// been handled.
			new Handler().postDelayed(new Runnable() {
				@Override
				@SuppressLint("NewApi")
				public void run() {
					Configuration configuration = getResources().getConfiguration();
					configuration.setLocale(new Locale("en"));
					getResources().updateConfiguration(configuration, null);
				}
			}, 100);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
	    // Puts a fixed entry into the bundle before the superclass saves its state, so the bundle
	    // always holds at least this one key.
	    outstate.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outstate);
	}
}
