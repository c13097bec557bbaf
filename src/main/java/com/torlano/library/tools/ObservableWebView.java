package com.torlano.library.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView qui signale ses défilements à un callback.
 */
public class ObservableWebView extends WebView {

	/**
	 * Receives each scroll change of the web view.
	 */
	public interface OnScrollChangedCallback {
		void onScroll(int l, int t, int oldl, int oldt);
	}

	private OnScrollChangedCallback onScrollChangedCallback;

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedCallback != null) {
			onScrollChangedCallback.onScroll(l, t, oldl, oldt);
		}
	}

	/**
	 * @param callback The callback, or null to stop receiving scrolls.
	 */
	public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
		this.onScrollChangedCallback = callback;
	}
}
