// Stand-in for HoloEverywhere's LayoutInflater (library not served): an Android LayoutInflater that resolves framework widgets as the phone inflater does, and adds inflate(int).
package com.WazaBe.HoloEverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LayoutInflater extends android.view.LayoutInflater {
	private static final String[] PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

	public LayoutInflater(android.view.LayoutInflater original, Context newContext) {
		super(original, newContext);
	}

	public static LayoutInflater from(Context context) {
		android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
		if (inflater instanceof LayoutInflater) {
			return (LayoutInflater) inflater;
		}
		return new LayoutInflater(inflater, context);
	}

	public View inflate(int resource) {
		return inflate(resource, null);
	}

	@Override
	public android.view.LayoutInflater cloneInContext(Context newContext) {
		return new LayoutInflater(this, newContext);
	}

	@Override
	protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
		// Only framework packages are tried, so a short tag such as a plain widget name always
		// becomes the platform widget here, not the HoloEverywhere replacement that the library's
		// inflater would give.
		for (String prefix : PREFIXES) {
			try {
				return createView(name, prefix, attrs);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return super.onCreateView(name, attrs);
	}
}
