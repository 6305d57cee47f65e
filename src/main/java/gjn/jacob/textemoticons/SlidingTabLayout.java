package gjn.jacob.textemoticons;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.emoticon.SlidingTabStrip;

/**
 * Tab indicator for a ViewPager that follows the pager's scroll position.
 * <p>
 * Add it to the view hierarchy, then call {@link #setViewPager(ViewPager)} with the
 * ViewPager this layout is used for.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	

    /**
     * Custom colorizer for the tab strip.
     */
    public interface TabColorizer {


    }
    
    
    /**
     * Set on every tab view; selects the ViewPager page of the clicked tab.
     */
    public class TabClickListener implements OnClickListener {
        /**
         * Finds the clicked tab by identity. A view not in the strip selects nothing.
         */
        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }
    
    
    /**
     * Moves the strip indicator and scroll from pager events and forwards each event to
     * pageChangeListener when one is set.
     */
    public class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
    	public int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        	final int tabStripChildCount = tabStrip.getChildCount();
            // Out-of-range positions are ignored, for example before the strip is populated.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.selectedPosition = position;
            tabStrip.positionOffset = positionOffset;
            tabStrip.invalidate();

            View selectedTitle = tabStrip.getChildAt(position);
            // Example: offset 0.5 on a 135 px tab scrolls 67 px further.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);
            
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
        	// During a drag or settle onPageScrolled already moves the indicator, so only a change
        	// while idle needs it set here. Tab text styling is updated in every case.
        	if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.selectedPosition = position;
                tabStrip.positionOffset = 0f;
                tabStrip.invalidate();
                scrollToTab(position, 0);
            }
            
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
            
            setTabItem(position);
        }

    }
    
    public int titleOffset;

    public int tabViewLayoutId;
    public int tabViewTextViewId;

    public ViewPager viewPager;
    public ViewPager.OnPageChangeListener pageChangeListener;

    public final SlidingTabStrip tabStrip;
    
    // Style flag, default is actionbar style type
    public int tabStyle = 0;
    
    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // 24 dp, for example 72 px at density 3, keeps part of the previous tab visible after
        // scrolling.
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * Sets the colors to be used for indicating the selected tab and drops any custom colorizer.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.colorizer = null;
        tabStrip.defaultColorizer.setSelectedIndicatorColors(colors);
        tabStrip.invalidate();
    }
    
    /**
     * Set the custom {@link TabColorizer} to be used.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }
    

    /**
     * Sets a listener that receives the page change callbacks forwarded from the
     * {@link ViewPager} that this {@link SlidingTabLayout} is monitoring.
     *
     * @param listener listener to set
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }
    
    /**
     * Create the default view used for a tab when no custom tab layout is set.
     */
    public TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        textView.setTypeface(Typeface.DEFAULT);
        
        final float scale = getResources().getDisplayMetrics().density;
        int padding = (int) (8 * scale);        
      
        textView.setPadding(0, padding, 0, padding);

        return textView;
    }
    
    /**
     * Allows you to provide the color of the divider between the tabs; drops any custom colorizer.
     */
    public void setDividerColors(int... colors) {
        tabStrip.colorizer = null;
        tabStrip.defaultColorizer.setDividerColors(colors);
        tabStrip.invalidate();
    }

    /**
     * Set the thickness of the selected tab indicator, in dp.
     */
    public void setSelectedIndicatorThickness(int value) {
        // Converts dp to px. For example, 4 dp at density 2.5 gives 10 px.
        tabStrip.indicatorThickness = (int) (value * tabStrip.getResources().getDisplayMetrics().density);
    }

    /**
     * Set the {@link ViewPager} to be reacted to when changing tabs
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first so repeated calls do not duplicate them. A null pager leaves
        // the strip empty.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            // Replaces any listener set on the pager the same way. Callers should register through
            // setOnPageChangeListener of this class instead.
            viewPager.setOnPageChangeListener(new InternalPageChangeListener());
            populateTabStrip();
        }
    }

    /**
     * Scroll to the tab in tabStrip at tabIndex and add an offset
     * @param tabIndex
     * @param positionOffset
     */
    public final void scrollToTab(int tabIndex, int positionOffset){
    	final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example: tab left 270 and titleOffset 72 give scrollX 198. The first tab at rest
            // scrolls to 0.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= titleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }
    
    /**
     * Populate the {@link SlidingTabStrip} with one tab per page of the ViewPager's adapter.
     */
    private void populateTabStrip() {
    	// Requires the pager to have an adapter. setTabItem casts every strip child to TextView,
    	// so each tab view must be a TextView.
    	final PagerAdapter adapter = viewPager.getAdapter();
    	final OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;
            
            if (tabViewLayoutId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
        
            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);
        }
        // Needs at least one page, since setTabItem reads child 0.
        setTabItem(0);
    }
    
    /**
     * Style 0 gives every tab the normal not-selected look and makes the selected one bold, using
     * the normal style of the first tab's typeface. Other styles change only colours. position
     * must be a valid tab index.
     */
    public void setTabItem(int position){
    	if (tabStyle == 0) {
    	    Typeface normalFont = Typeface.create(((TextView) tabStrip.getChildAt(0)).getTypeface(), Typeface.NORMAL);
    	
	    	for (int i = 0; i < tabStrip.getChildCount(); i++) {
	    		((TextView) tabStrip.getChildAt(i)).setTextColor(getResources().getColor(R.color.text_actionbar_not_selected));
	    		((TextView) tabStrip.getChildAt(i)).setTypeface(normalFont, Typeface.NORMAL);    		
	        }
	
	    	((TextView) tabStrip.getChildAt(position)).setTextColor(getResources().getColor(R.color.text_actionbar_selected));
	    	((TextView) tabStrip.getChildAt(position)).setTypeface(normalFont, Typeface.BOLD);
    	}
    	else {
    		for (int i = 0; i < tabStrip.getChildCount(); i++) {
	    		((TextView) tabStrip.getChildAt(i)).setTextColor(getResources().getColor(R.color.text_emoticon_popup_not_selected));		
	        }
    		((TextView) tabStrip.getChildAt(position)).setTextColor(getResources().getColor(R.color.text_emoticon_popup_selected));
    	}
	}

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Re-aligns the scroll with the current page once attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }
    
    public void setFlag(int flag){
    	// Set before setViewPager so the first styling uses it.
    	tabStyle = flag;
    }
    
    public SlidingTabStrip getTabStrip(){
    	return tabStrip;
    }
    
}
