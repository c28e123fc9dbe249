package com.peldafen.passenger.data;

/**
 * What a NavigationEvent asks the NavigationManager to do.
 */
public enum NavigationType {
    /** start another activity (mStringId names it, mContext builds the Intent) */
    ACTIVITY,
    /** back press: the current fragment handles it, or the back stack is popped */
    BACK,
    /** top-level screen: clears the back stack, then shows the fragment */
    MENU,
    /** puts every fragment of mStringIds in one transaction */
    MULTIFRAGMENT,
    /** replaces the fragment in the container */
    REPLACEFRAGMENT
}
