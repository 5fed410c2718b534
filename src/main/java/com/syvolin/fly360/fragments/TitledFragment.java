/*
 * Fragment base whose pages expose a category id, read by ParentFragment.getCurrentCategoryId.
 */
package com.syvolin.fly360.fragments;

import android.support.v4.app.Fragment;

abstract public class TitledFragment extends Fragment {
	public abstract String getCategoryId();
}
