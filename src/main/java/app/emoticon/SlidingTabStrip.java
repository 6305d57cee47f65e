/*
 * Draws the tab indicator, bottom border and tab dividers on top of a horizontal LinearLayout
 * whose children are the tab titles. The constructor fixes the border, the divider height fraction
 * and the paints, and builds a default ColorScheme from the theme's foreground color. onDraw reads
 * selectedPosition, positionOffset and colorizer, which outside code sets before each redraw, and
 * uses the default scheme when colorizer is null. Indicator and divider colors are both picked
 * from ColorScheme arrays by index modulo the array length, so short arrays repeat.
 */
package app.emoticon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import gjn.jacob.textemoticons.SlidingTabLayout;

/**
 * Tab strip that draws the indicator under the selected tab, a border along the
 * bottom edge and the dividers between the tabs.
 */
public class SlidingTabStrip extends LinearLayout {

	// // STYLE ATTRIBUTES
	public final int   bottomBorderThickness;
	/**
	 * Paint for the full-width bottom border. It is given bottomBorderColor, and with the zero
	 * default thickness the border rectangle has no height.
	 */
	public final Paint bottomBorderPaint;
	public final int   bottomBorderColor;
	public final float heightFraction;
	// / END OF STYLE ATTRIBUTES


	private static final int      DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0;
	private static final byte     DEFAULT_BOTTOM_BORDER_COLOR_ALPHA    = 0x00;
	private static final float    DEFAULT_HEIGHT_FRACTION              = 0.5f;

	public final Paint            dividerPaint;
	public final Paint            indicatorPaint;

	public final ColorScheme defaultColorizer;

	public int                           indicatorThickness;
	public SlidingTabLayout.TabColorizer colorizer;
	public int                           selectedPosition;
	public float                         positionOffset;

	public SlidingTabStrip(Context context) {
		super(context, null);
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;
		final TypedValue outValue = new TypedValue();
		final int defaultIndicatorColorMostLikelyToBeDeleted = 0xFF33B5E5;
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
		final int themeForegroundColor = outValue.data;

		// An alpha of zero makes the border color fully transparent while keeping the theme
		// foreground's red, green and blue.
		bottomBorderColor = withAlpha(themeForegroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

		defaultColorizer = new ColorScheme();
		defaultColorizer.setSelectedIndicatorColors(defaultIndicatorColorMostLikelyToBeDeleted);
		defaultColorizer.setDividerColors(withAlpha(themeForegroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA));

		bottomBorderThickness = (int)(DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(bottomBorderColor);

		// Indicator height in pixels is 2 dp scaled by density, e.g. 4 px at density 2. onDraw
		// fills this band at the bottom of the strip.
		indicatorThickness = (int)(2 * density);
		indicatorPaint = new Paint();

		heightFraction = DEFAULT_HEIGHT_FRACTION;
		dividerPaint = new Paint();
		dividerPaint.setStrokeWidth((int)(1 * density));
	}

	@Override
	public void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int tabCount = getChildCount();
		// Clamps the fraction into 0..1 so the dividers never exceed the strip height. With 0.5
		// and a 48 px strip they are 24 px tall.
		float heightFractionInRestrictedRange = Math.max(0, heightFraction);
		heightFractionInRestrictedRange = Math.min(1, heightFractionInRestrictedRange);
		final int dividerHeightPixels = (int)(heightFractionInRestrictedRange * height);

		final SlidingTabLayout.TabColorizer colorizer = this.colorizer != null ? this.colorizer : defaultColorizer;

		// Thick colored underline below the current selection
		if (tabCount > 0) {
			final View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			final ColorScheme colorScheme = (ColorScheme)colorizer;
			final int[] indicatorColors = colorScheme.selectedIndicatorColors;
			int color = indicatorColors[selectedPosition % indicatorColors.length];

			// Applies only while a swipe is in progress toward a following tab, because the last
			// tab has no next child to move toward.
			if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				final int[] nextIndicatorColors = colorScheme.selectedIndicatorColors;
				final int nextColor = nextIndicatorColors[(selectedPosition + 1) % nextIndicatorColors.length];
				if (color != nextColor) {
					// Blend the next color into the current one by the page offset
					final float inverseRatio = 1f - positionOffset;
					// Blends each channel linearly. For example, red 200 moving to red 0 at offset
					// 0.25 gives 0*0.25 + 200*0.75 = 150.
					final float r = (Color.red(nextColor) * positionOffset) + (Color.red(color) * inverseRatio);
					final float g = (Color.green(nextColor) * positionOffset) + (Color.green(color) * inverseRatio);
					final float b = (Color.blue(nextColor) * positionOffset) + (Color.blue(color) * inverseRatio);
					color = Color.rgb((int)r, (int)g, (int)b);
				}

				// Draw the selection partway between the tabs
				final View nextTitle = getChildAt(selectedPosition + 1);
				// Interpolates the edges the same way: left 0 moving to a next left of 100 at
				// offset 0.25 gives 25.
				left = (int)(positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
				right = (int)(positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
			}

			indicatorPaint.setColor(color);

			// Draw indicator line
			canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
		}

		// Thin underline along the entire bottom edge
		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

		// Vertical separators between the titles
		final int separatorTop = (height - dividerHeightPixels) / 2;

		// Each divider is centered vertically from separatorTop (a 24 px divider in a 48 px strip
		// starts at 12) and drawn at the right edge of every tab except the last.
		for (int i = 0; i < (tabCount - 1); i++) {
			final View child = getChildAt(i);
			final int[] dividerColors = ((ColorScheme)colorizer).dividerColors;
			dividerPaint.setColor(dividerColors[i % dividerColors.length]);
			canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPixels, dividerPaint);
		}
	}

	/**
	 * Replaces the alpha of a packed color with the given byte, leaving red, green and blue
	 * unchanged.
	 */
	public static int withAlpha(int color, byte alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}
    
    /* SlidingTabLayout.TabColorizer holding the indicator and divider colors */
	public static class ColorScheme implements SlidingTabLayout.TabColorizer {
		public int[] selectedIndicatorColors;
		public int[] dividerColors;

		public void setDividerColors(int... colors) {
			dividerColors = colors;
		}

		public void setSelectedIndicatorColors(int... colors) {
			selectedIndicatorColors = colors;
		}
	}
    
}
