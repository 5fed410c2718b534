/*
 * Abstract fragment base whose subclasses must report readiness through isReady.
 */
package com.syvolin.fly360.fragments;

import android.support.v4.app.Fragment;

public abstract class BaseFlyFragment extends Fragment {

    public abstract boolean isReady();
}
