/*
 * Hosts category browsing as child fragments in R.id.main_layout: a list page and, pushed on the
 * back stack, a detail page, each paired with a presenter built here from ServiceLocator's
 * repository. This fragment is the navigator for both presenters, so selecting a category swaps in
 * a detail page, a category error opens the media player, and a selected media item is shared as
 * text. On re-creation, onViewCreated checks which child the fragment manager restored and
 * rebuilds the matching presenter, using the category id kept by onSaveInstanceState for the
 * detail page. Back is handled through isReady, which pops the child back stack.
 */
package com.syvolin.fly360.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity;
import com.syvolin.fly360.data.NetMedia;
import com.syvolin.fly360.presenters.CategoryDetailPresenter;
import com.syvolin.fly360.presenters.CategoryListPresenter;
import com.syvolin.library360.utils.CameraProfileLoader;

import java.io.Serializable;

public class ParentFragment extends BaseFlyFragment
	implements CategoryContract.CategoryListener,
	NetMediaContract.NetMediaListener {
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.fragment_fly_parent, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		String categoryId = null;
		// After a configuration change the child manager has already restored the previous page,
		// but the presenters live only in this instance's fields, so they must be reattached to
		// whatever page is there.
		final Fragment current = getChildFragmentManager().findFragmentById(R.id.main_layout);
		if (current != null && current instanceof FlyCategoryDetailFragment) {
			FlyCategoryDetailFragment detail = (FlyCategoryDetailFragment) current;
			if (savedInstanceState != null) {
				// Without saved state categoryId stays null and the detail presenter is built with
				// no category.
				categoryId = savedInstanceState.getString("CATEGORY_ID");
			}
			
			categoryDetailPresenter = new CategoryDetailPresenter(
					categoryId, ServiceLocator.getRepository(), detail);
			categoryDetailPresenter.setNavigator(this);
			
			// The list page below in the back stack gets its presenter once Back creates its view
			// again, before its onResume starts the presenter.
			getChildFragmentManager().registerFragmentLifecycleCallbacks(
					new FragmentManager.FragmentLifecycleCallbacks() {
				@Override
				public void onFragmentViewCreated(FragmentManager fm, Fragment page, View v, Bundle state) {
					// The null check makes this run once: later view re-creations of the list page
					// keep the first presenter.
					if (categoriesPresenter == null && page instanceof FlyCategoriesFragment) {
						categoriesPresenter = new CategoryListPresenter(
								ServiceLocator.getRepository(), (FlyCategoriesFragment) page);
						categoriesPresenter.setNavigator(ParentFragment.this);
					}
				}
			}, false);
		} else {
			FlyCategoriesFragment categories;
			// Reuses a restored list page; otherwise, including an empty container on first
			// launch, a new one is committed.
			if (current != null && current instanceof FlyCategoriesFragment) {
				categories = (FlyCategoriesFragment) current;
			} else {
				categories = new FlyCategoriesFragment();
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.main_layout, categories);
				// commit is asynchronous, so the presenter below is bound to the page before the
				// page is attached.
				transaction.commit();
			}
			
			categoriesPresenter = new CategoryListPresenter(
					ServiceLocator.getRepository(), categories);
			categoriesPresenter.setNavigator(this);
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a detail presenter has a category id to keep; onViewCreated reads it back under
		// CATEGORY_ID.
		if (categoryDetailPresenter != null) {
			outState.putString(
					"CATEGORY_ID", categoryDetailPresenter.getCategoryId());
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean isReady() {
		// Returns true when a child page was popped and false when the child back stack is empty.
		return getChildFragmentManager().popBackStackImmediate();
	}
	
	public int getCurrentPageIndex() {
		final Fragment page = getChildFragmentManager().findFragmentById(R.id.main_layout);
		// Any page other than the list, including an empty container, counts as index 1.
		return page instanceof FlyCategoriesFragment ? 0 : 1;
	}
	
	public String getCurrentCategoryId() {
		final Fragment file = getChildFragmentManager().findFragmentById(R.id.main_layout);
		// Only pages extending TitledFragment report a category id; any other page, or none, gives
		// null.
		if (file != null && file instanceof TitledFragment) {
			return ((TitledFragment) file).getCategoryId();
		}
		
		return null;
	}
	
	@Override
	public void onCategorySelected(String catgoryId) {
		// Stage new page to be shown
		FlyCategoryDetailFragment pageToShow = FlyCategoryDetailFragment.newInstance();
		
		// Perform transition
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// Enter, exit, pop-enter and pop-exit animations; the last two play when Back pops this
		// transaction and the list returns.
		transaction.setCustomAnimations(R.anim.fly_slide_in_right,
				R.anim.fly_slide_out_left,
				R.anim.fly_slide_in_left,
				R.anim.fly_slide_out_right);
		transaction.replace(R.id.main_layout, pageToShow);
		// Recording the transaction is what lets isReady or Back pop it to bring the list page
		// back.
		transaction.addToBackStack(null);
		transaction.commit();
		
		// Ready presenter
		categoryDetailPresenter = new CategoryDetailPresenter(
				catgoryId, ServiceLocator.getRepository(), pageToShow);
		categoryDetailPresenter.setNavigator(this);
		
	}
	
	@Override
	public void onCategoryError(String cmdUrl) {
		Intent intent = new Intent(getActivity(), FlyMediaPlayerActivity.class);
		intent.putExtra("video_url", cmdUrl);
		intent.putExtra("video_src", "VIDEO_SRC_WEB");
		
		// Index 1 of the loaded projections is used, so that list must have at least two entries.
		intent.putExtra("proj_list", (Serializable) CameraProfileLoader.loadProjections(
				"FlyHomeFragment", getActivity()).get(1));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	public void onMediaSelected(NetMedia media) {
		// Shares the first asset's URL; media must have at least one asset or get(0) throws.
		String url = media.getAssets().get(0).getUrl();
		
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TITLE, media.getDescription());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, media.getTitle());
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		shareIntent.setType("text/plain");
		
		// ACTION_SEND is started directly, without a chooser, so the system resolves it among apps
		// that accept text/plain.
		getActivity().startActivity(shareIntent);
	}
	
	/**
	 * Set in onViewCreated or by the lifecycle callback; once set it is never cleared.
	 */
	private CategoryListPresenter categoriesPresenter;
	/**
	 * Replaced on every category selection and stays set after Back returns to the list.
	 */
	private CategoryDetailPresenter categoryDetailPresenter;
}
