/*
 * Base fragment that mirrors ParentActivity, using the same model, tablet flag and right-to-left
 * rule so that its screens behave like their host activity. The keyboard and dialog helpers
 * forward to the host, cast to ParentActivity, so the host must extend that class. When the
 * fragment is detached they do nothing instead of throwing. The screen-size helpers read the host
 * activity's display metrics, so they need an attached fragment.
 */
package com.torlano.library.views;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;

import com.torlano.library.R;
import com.torlano.library.model.Model;

public class ParentFragment extends Fragment {
	
	protected Model model;
	protected boolean onTablet;
	/**
	 * True between onStart and onStop.
	 */
	protected boolean isStarted;
	protected boolean isRTL = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The model is obtained through the host activity, so this requires the fragment to be
		// attached when created.
		model = Model.getInstance(getActivity());
		onTablet = getResources().getBoolean(R.bool.sw600dp);
		if (Build.VERSION.SDK_INT>=17) {
			// Same rule as ParentActivity: true only on API 17+, with RTL support and the language
			// "ar".
			isRTL = model.app.isSupportingRTL() && "ar".equals(getString(R.string.current_language));
		}
	}
	
	
	/* conversions */
	
	public float getScreenDensity() {
		// Unlike ParentActivity, these helpers read the host activity's resources rather than the
		// application context's.
		return getActivity().getResources().getDisplayMetrics().density;
	}
	
	public DisplayMetrics getDisplayMetrics() {
		return getActivity().getResources().getDisplayMetrics();
	}
	
	public int getScreenWidthInPixels() {
		return getDisplayMetrics().widthPixels;
	}
	public int getScreenHeightInPixels() {
		return getDisplayMetrics().heightPixels;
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
		// The shorter side in points, whatever the orientation: 1080x1920 pixels at density 3.0
		// gives 360.
		return (int)(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / displayMetrics.density);
	}
	
	/* configuration */
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/* keyboard */
	
	public void showKeyboard() {
		ParentActivity parentActivity = (ParentActivity) getActivity();
		// getActivity() is null when the fragment is detached; the call is then skipped.
		if (parentActivity!=null)
			parentActivity.showKeyboard();
	}
	public void hideKeyboard() {
		ParentActivity parentActivity = (ParentActivity) getActivity();
		if (parentActivity!=null)
			parentActivity.hideKeyboard();
	}
	
	/* access */
	
	public ParentActivity getParentActivity() {
		return (ParentActivity)getActivity();
	}
	
	/* lifecycle */
	
	@Override
	public void onStart() {
		super.onStart();
		isStarted = true;
	}
	@Override
	public void onStop() {
		super.onStop();
        isStarted = false;
	}
	
	/* dialogs */
	
	public void dialogAlert(String title, String texte) {
		// isAdded guards against calls after the fragment has left its activity.
		if (isAdded()) {
			ParentActivity parentActivity = (ParentActivity) getActivity();
			if (parentActivity!=null)
				parentActivity.dialogAlert(title, texte);
		}
	}
	public void dialogAlert(int title, int texte) {
		// Checked before getString, because resolving strings needs an attached fragment.
		if (isAdded()) {
			dialogAlert(getString(title),getString(texte));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
	    outstate.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outstate);
	}
}
