/*
 * Carries a fragment and its tag from the poster to whichever handler pushes it; both fields are
 * final and set once in the constructor.
 */
package com.alsadex.common.busevents.fragmentoperations;

import android.support.v4.app.Fragment;

/** Asks the main activity to push a screen. */
public class OnAddNewFragmentEvent {

    private final Fragment mFragment;
    private final String mTag;

    public OnAddNewFragmentEvent(Fragment fragment, String tag) {
        mFragment = fragment;
        mTag = tag;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public String getTag() {
        return mTag;
    }
}
