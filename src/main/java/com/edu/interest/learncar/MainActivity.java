/*
 * Home screen: a FragmentTabHost with five tabs, each built from a fragment class, a label and a
 * selector icon.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends FragmentActivity {

	/**
	 * FRAGMENTS, TITLES and ICONS are parallel arrays: index i gives tab i's fragment, label and
	 * icon, so all three must keep the same length and order.
	 */
	private static final Class<?>[] FRAGMENTS = {SignUpFragment.class, MockFragment.class,
			PracticeFragment.class, CarMallFragment.class, PersonCenterFragment.class};
	private static final String[] TITLES = {"报名", "科目", "练车", "考友圈", "我的"};
	private static final int[] ICONS = {R.drawable.selector_signup, R.drawable.selector_mock,
			R.drawable.selector_practice, R.drawable.selector_call_mall, R.drawable.selector_person_center};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabs);
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		for (int i = 0; i < FRAGMENTS.length; i++) {
			View indicator = LayoutInflater.from(this).inflate(R.layout.tab_content, null);
			((ImageView) indicator.findViewById(R.id.iv_icon)).setImageResource(ICONS[i]);
			((TextView) indicator.findViewById(R.id.tv_title)).setText(TITLES[i]);
			// The title is also the tab's tag, so titles must be distinct.
			tabHost.addTab(tabHost.newTabSpec(TITLES[i]).setIndicator(indicator), FRAGMENTS[i], null);
		}
	}
}
