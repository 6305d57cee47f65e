/*
 * Hosts a three-page ViewPager linked to a SlidingTabLayout. onCreateView inflates the layout.
 * onViewCreated then attaches the adapter, connects the tab layout, colors it and gives every tab
 * title an equal share of the screen width. The width loop reads the tab strip's children after
 * setViewPager has run.
 */
package app.emoticon;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import gjn.jacob.textemoticons.MyApplication;
import gjn.jacob.textemoticons.R;
import gjn.jacob.textemoticons.SlidingTabLayout;

public class TabsFragment extends Fragment {

	public ViewPager viewPager;

	public TabsFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		viewPager = (ViewPager)view.findViewById(R.id.viewpager);
		viewPager.setAdapter(new TabPagerAdapter(getActivity().getSupportFragmentManager()));
		// With three pages, a limit of two keeps every page alive whichever page is shown.
		viewPager.setOffscreenPageLimit(2);

		SlidingTabLayout slidingTabLayout = (SlidingTabLayout)view.findViewById(R.id.sliding_tabs);
		slidingTabLayout.setViewPager(viewPager);

		/* Colorise the tab strip */
		final int actionbarBackgroundColor = getResources().getColor(R.color.actionbar_background);
		final int tabSelectedIndicatorColor = getResources().getColor(R.color.tab_selected_indicator_main);
		slidingTabLayout.setBackgroundColor(actionbarBackgroundColor);
		// A divider color of 0 is fully transparent, so the dividers are not visible.
		slidingTabLayout.setDividerColors(0);
		slidingTabLayout.setSelectedIndicatorColors(tabSelectedIndicatorColor);
		slidingTabLayout.setSelectedIndicatorThickness(4);
		slidingTabLayout.setFlag(0);

		/* Force an equal width over the tabs */
		final int tabCount;
		tabCount = slidingTabLayout.getTabStrip().getChildCount();

		final DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager)MyApplication.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		final int screenWidthInPixels = displayMetrics.widthPixels;


		// Each tab gets the screen width divided by the tab count, e.g. 1080 px over 3 tabs gives
		// 360 px. One LayoutParams instance is shared by all tabs.
		final LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(screenWidthInPixels / tabCount, ViewGroup.LayoutParams.MATCH_PARENT);
		for (int i = 0; i < tabCount; ++i) {
			final TextView v = (TextView)slidingTabLayout.getTabStrip().getChildAt(i);
			v.setLayoutParams(tabLayoutParams);
			v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			v.setBackgroundColor(Color.TRANSPARENT);
			final float scale = getResources().getDisplayMetrics().density;
			final int padding = (int)(12 * scale);
			// Top padding is half the bottom padding: 6 dp above and 12 dp below, e.g. 12 px and
			// 24 px at density 2.
			v.setPadding(0, padding / 2, 0, padding);
		}
	}

	public class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Must match the cases in getItem and the number of consecutive title strings.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// titles are consecutive string resources starting at the first tab's title
			return TabsFragment.this.getString(position + R.string.tab_title_1);
		}

		@Override
		public Fragment getItem(int position) {
			// In title order: emoticon groups, favourites, my emoticons.
			switch (position) {
				case 0: return EmoticonListFragment.newInstance();
				case 1: return new FavoriteListFragment();
				default: return new EmoticonFragment();
			}
		}

	}

}
