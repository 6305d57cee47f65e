package gjn.jacob.textemoticons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

public class AutoTextView extends TextView {

	public final float density = getResources().getDisplayMetrics().density;
	public final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

	public boolean     paddingApplied    = false;
	public boolean     autoAdjustTextSize = false;
    public int availableWidth;

	public AutoTextView(Context context) {
		super(context);
		// Field initializers run after super(), so density is ready by this point.
		if (!paddingApplied) applyPaddingAndWidth();
	}

	public AutoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (!paddingApplied) applyPaddingAndWidth();
	}

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!paddingApplied) applyPaddingAndWidth();
	}

	/**
	 * Applies the padding and works out the width available to the text; called from the constructors.
	 */
	public final void applyPaddingAndWidth() {
		paddingApplied = true;
		setPaddingRelative((int)(7 * density), (int)(5 * density),
				(int)(13 * density), (int)(5 * density));
        /* work out the max desired width of the text in px using 2/3 of the 
        screen width (pixels) and gap between the text view and screen side in dp */
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager)MyApplication.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		final int screenWidthInPixels = displayMetrics.widthPixels;
		// Width 1080 px at density 3: 2*(1080-12)/3 = 712, then minus 15, 21, 39 and 30 px gives
		// 607.
		availableWidth = 2 * (screenWidthInPixels - (int)(4 * density)) / 3;
		availableWidth = availableWidth - (int)(5 * density);
		availableWidth = availableWidth - (int)(7 * density);
		availableWidth = availableWidth - (int)(13 * density);
		availableWidth = availableWidth - (int)(10 * density);
	}

    public float getOptimalTextSize() {
        // 16 sp in pixels; scaledDensity follows the user's font scale.
        final float DEFAULT_SIZE_IN_SP = 16 * scaledDensity;
        final CharSequence text = getText();
        /* count the lines of the string */
        int numOfLineInString = 1;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') numOfLineInString++;
        }
        /* reduce the size 10% at a time until the text takes no more lines than it has */
        float tmpTextSizeInPx = DEFAULT_SIZE_IN_SP;
        // Empty or single-line text measures one line, so the loop does not run. Each pass shrinks
        // the size by 10%: 48, 43.2, 38.88 px.
        while (getLineCountForSize(tmpTextSizeInPx) > numOfLineInString) {
            tmpTextSizeInPx *= 0.9f;
        }
        return tmpTextSizeInPx;
    }
    
    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    	super.onTextChanged(text, start, lengthBefore, lengthAfter);
    	// Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel size returned.
    	if (autoAdjustTextSize) setTextSize(0, getOptimalTextSize());
    }

    /**
     * Number of lines the text takes at the given size within the available width.
     *
     * @param textSizeInPx text size to measure with
     * @return the line count of the text
     */
    public final int getLineCountForSize(float textSizeInPx) {
        // A copy of the view's paint, so measuring leaves the view's own size for setTextSize to
        // change.
        final TextPaint textPaintClone = new TextPaint(getPaint());
        textPaintClone.setTextSize(textSizeInPx);
        final StaticLayout layout = new StaticLayout(getText(), textPaintClone, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, true);
        return layout.getLineCount();
    }

	/** Create a bitmap containing the view as it is drawn. */
	public Bitmap getBitmap() {
		// The view must be laid out; a zero width or height makes createBitmap throw.
		final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		final android.graphics.Canvas c = new android.graphics.Canvas(bitmap);
		draw(c);
		return bitmap;
	}

	@Override
	public void setBackgroundColor(int color) {
		// A new background resets the padding to the drawable's padding, so it is applied again.
		super.setBackgroundColor(color);
		setPaddingRelative((int)(7 * density), (int)(5 * density), (int)(13 * density), (int)(5 * density));
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		setPaddingRelative((int)(7 * density), (int)(5 * density), (int)(13 * density), (int)(5 * density));
	}

	/** Set whether the AutoTextView resizes the text to fit whenever the text changes. Off by default.
     * 
     * @param flag true to make the text view resize the text or false to do the opposite
     */
    public void setFlagAutoAdjustTextSize(boolean flag) {
    	autoAdjustTextSize = flag;
    }

}
