package com.lorvitec.pillbox.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity with a TabHost whose tabs are android.app.Fragments shown in R.id.realtabcontent.
 * A tab's tag and its fragment's tag are both the tab's label, so findFragmentByTag(label) finds
 * it; tabs left are detached, not removed. The first tab added is shown at start.
 */
public abstract class FragmentTabActivity extends Activity {

	protected TabHost mTabHost;
	private List<TabInfo> mTabs = new ArrayList<TabInfo>();
	private TabInfo mLastTab;

	private static final class TabInfo {
		private final String tag;
		private final Class<? extends Fragment> clss;
		private Fragment fragment;

		TabInfo(String tag, Class<? extends Fragment> clss) {
			this.tag = tag;
			this.clss = clss;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOnContentView();
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				switchTab(tabId);
			}
		});
	}

	/**
	 * Sets the content view: a layout with the TabHost (@android:id/tabhost, tabs, tabcontent)
	 * and a R.id.realtabcontent container.
	 */
	protected abstract void setOnContentView();

	/**
	 * Called after each change of tab with the fragment shown and its tag.
	 */
	public void onTabChanged(String tabId, Fragment fragment, String tag) {
	}

	protected void addTab(int labelId, int indicatorLayoutId, Class<? extends Fragment> clss) {
		String tag = getString(labelId);
		View indicator = getLayoutInflater().inflate(indicatorLayoutId,
				mTabHost.getTabWidget(), false);
		TextView label = findTextView(indicator);
		if (label != null) {
			label.setText(labelId);
		}
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(indicator)
				.setContent(new TabHost.TabContentFactory() {

					@Override
					public View createTabContent(String tag) {
						View v = new View(FragmentTabActivity.this);
						v.setMinimumWidth(0);
						v.setMinimumHeight(0);
						return v;
					}
				});
		TabInfo info = new TabInfo(tag, clss);
		// A fragment restored from a saved state is reused, detached until its tab is shown.
		info.fragment = getFragmentManager().findFragmentByTag(tag);
		if (info.fragment != null && !info.fragment.isDetached()) {
			getFragmentManager().beginTransaction().detach(info.fragment)
					.commitAllowingStateLoss();
		}
		mTabs.add(info);
		mTabHost.addTab(spec);
		if (mLastTab == null) {
			switchTab(tag);
		}
	}

	private void switchTab(String tabId) {
		TabInfo newTab = null;
		for (TabInfo tab : mTabs) {
			if (tab.tag.equals(tabId)) {
				newTab = tab;
			}
		}
		if (newTab == null || newTab == mLastTab) {
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (mLastTab != null && mLastTab.fragment != null) {
			ft.detach(mLastTab.fragment);
		}
		if (newTab.fragment == null) {
			newTab.fragment = Fragment.instantiate(this, newTab.clss.getName());
			ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
		} else {
			ft.attach(newTab.fragment);
		}
		mLastTab = newTab;
		ft.commitAllowingStateLoss();
		getFragmentManager().executePendingTransactions();
		onTabChanged(tabId, newTab.fragment, newTab.tag);
	}

	private static TextView findTextView(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView tv = findTextView(group.getChildAt(i));
				if (tv != null) {
					return tv;
				}
			}
		}
		return null;
	}
}
