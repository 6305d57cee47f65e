/*
 * Supplies a ViewPager with pages, each a grid built from one inner list of emoticons, and passes
 * the shared click listener to every grid's adapter. instantiateItem inflates a page, adds it to
 * the pager and returns the view itself as the page key. That is why isViewFromObject compares
 * identity and destroyItem removes that same view.
 */
package app.emoticon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import gjn.jacob.textemoticons.R;

import java.util.ArrayList;

public class EmoticonPagerAdapter extends PagerAdapter {
    // Emoticon ViewPager (gridviews)
    public ArrayList<ArrayList<String>> pages;
    public EmoticonGridAdapter.OnEmoticonClickListener clickListener;

    public Activity activity;
    @Override
    public CharSequence getPageTitle(int position) {
        // The title is the page's first string, so every page must hold at least one entry.
        return pages.get(position).get(0);
    }
    public EmoticonPagerAdapter(Activity activity, ArrayList<ArrayList<String>> pages, EmoticonGridAdapter.OnEmoticonClickListener clickListener) {
        this.pages = pages;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    // Fixed number of emoticon pages
    @Override
    public int getCount() {
        // The count ignores pages.size(), so pages must contain at least seven lists or
        // instantiateItem will fail.
        return 7;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        LayoutInflater inflater = this.activity.getLayoutInflater();
        // Inflated without a parent because the view is added to the pager below.
        View view = inflater.inflate(R.layout.emoticons_popup_gridview, null);
        ArrayList<String> emoticons = pages.get(position);

        GridView gv = (GridView) view.findViewById(R.id.emoticons_popup_gridview);
        // Each page gets its own grid adapter built on the application context.
        EmoticonGridAdapter adapter = new EmoticonGridAdapter(this.activity.getApplicationContext(), emoticons, clickListener);
        gv.setAdapter(adapter);

        ((ViewPager) collection).addView(view);

        return view;
    }

    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {
        ((ViewPager) arg0).removeView((View) arg2);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }
}
