/*
 * A walkthrough page whose layout is picked by one character. newInstance stores a string built
 * from that character, and onCreateView inflates one of four layouts chosen by the string's first
 * character. The string is written to the instance-state bundle and read back in onCreate, so a
 * recreated fragment shows the same page.
 */
package com.talnoria.android.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnoria.android.R;

public final class WalkthroughFragment extends Fragment {
    /**
     * Bundle key under which mContent outlives recreation. onSaveInstanceState writes it and
     * onCreate reads it back.
     */
    private static final String KEY_CONTENT = "TestFragment:Content";
    /**
     * charAt(0) in onCreateView needs this string to be non-empty. The default and every string
     * newInstance builds have at least one character.
     */
    private String mContent = "???";

    /**
     * Stores the character 20 times with spaces between. For example, '3' gives a 39-character
     * string; only its first character picks the layout.
     */
    public static WalkthroughFragment newInstance(char content) {
        WalkthroughFragment fragment = new WalkthroughFragment();

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            builder.append(content).append(" ");
        }
        // Removes the trailing space left by the loop.
        builder.deleteCharAt(builder.length() - 1);
        fragment.mContent = builder.toString();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the content after recreation; without it, the default "???" would show
        // walkthrough1.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view;
    	switch(mContent.charAt(0)){
	    	case '1':
	    		// attachToRoot is false because the pager adds the returned view to the container
	    		// itself.
	    		view = inflater.inflate(R.layout.walkthrough1, container, false);
	    		break;
	    	case '2':
	    		view = inflater.inflate(R.layout.walkthrough2, container, false);
	    		break;
	    	case '3':
	    		view = inflater.inflate(R.layout.walkthrough3, container, false);
	    		break;
	    	case '4':
	    		view = inflater.inflate(R.layout.walkthrough4, container, false);
	    		break;
	    	// Any character other than 1 to 4, including the '?' of the default, falls back to
	    	// walkthrough1.
	    	default:
	    		view = inflater.inflate(R.layout.walkthrough1, container, false);
	    		break;
    	}
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }
}
