/*
 * Bundles a navigation request in public fields. The constructors take three shapes: a type alone;
 * a type with a screen string id and a context; and a type with an id, a container, animations, a
 * back-stack flag and optional arguments. Fields a constructor does not take stay at their
 * defaults: null references, container 0 and back stack false.
 */
package com.peldafen.passenger.events;

import android.content.Context;
import android.os.Bundle;

import com.peldafen.passenger.data.NavigationType;

import java.util.ArrayList;

/**
 * A navigation request for the NavigationManager. mStringId is the R.string.nav_* id of the screen,
 * mContainerId the view the fragment goes in, mAnimList 2 or 4 animation ids.
 */
public class NavigationEvent {
    public NavigationType mType;
    /**
     * Boxed, so an event made from a type alone has a null id rather than 0.
     */
    public Integer mStringId;
    public ArrayList<Integer> mStringIds;
    public Context mContext;
    public int mContainerId;
    public ArrayList<Integer> mAnimList;
    public boolean mAddBackstack;
    public Bundle mArgs;

    public NavigationEvent(NavigationType type) {
        mType = type;
    }

    public NavigationEvent(NavigationType type, int stringId, Context context) {
        mType = type;
        mStringId = stringId;
        mContext = context;
    }

    public NavigationEvent(NavigationType type, int stringId, int containerId, ArrayList<Integer> animList,
                           boolean addBackstack) {
        // Chains with null arguments, so the six-argument constructor always assigns every field
        // it covers.
        this(type, stringId, containerId, animList, addBackstack, null);
    }

    public NavigationEvent(NavigationType type, int stringId, int containerId, ArrayList<Integer> animList,
                           boolean addBackstack, Bundle args) {
        mType = type;
        mStringId = stringId;
        mContainerId = containerId;
        mAnimList = animList;
        mAddBackstack = addBackstack;
        mArgs = args;
    }
}
