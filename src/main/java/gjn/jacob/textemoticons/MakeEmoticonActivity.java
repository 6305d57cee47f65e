/*
 * Runs the screen for composing a text emoticon and saving it to the local SQLite database.
 * onCreate opens the database and builds seven emoticon lists. It feeds them to a tabbed ViewPager
 * inside a PopupWindow and wires the button, menu, text and delete listeners. Text typed in
 * editText is mirrored into the preview tv, and the save button inserts the preview text.
 * keyboardHeight is shared state: it sizes both footerLayout and the popup, and only values above
 * 100 px are accepted. The popup and database are released in onDestroy.
 */
package gjn.jacob.textemoticons;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.emoticon.EmoticonDatabase;
import app.emoticon.EmoticonGridAdapter;
import app.emoticon.EmoticonPagerAdapter;
import app.emoticon.PopupDismissListener;
import app.emoticon.KeyboardHeightListener;

import java.io.IOException;
import java.util.ArrayList;

public class MakeEmoticonActivity extends Activity implements EmoticonGridAdapter.OnEmoticonClickListener{
	
	/**
	 * Built when the activity is instantiated, so it relies on MyApplication.context having been
	 * set by MyApplication.onCreate, which Android runs before any activity is created.
	 */
	public EmoticonDatabase emoticonDb = new EmoticonDatabase(MyApplication.context);
	public SQLiteDatabase database;
	
	public int keyboardHeight;
	/**
	 * Read on each emoticon-button click: when true the footer is hidden, otherwise the soft
	 * keyboard is toggled before the popup is shown.
	 */
	public boolean emoticonsInFooter;
	public EmoticonPagerAdapter emoticonAdapter;
	public LinearLayout footerLayout;
	public LinearLayout parentLayout;
	public EditText editText;
	public ImageButton emoticonButton;
	public ViewPager emoticonPager;
	public SlidingTabLayout tabs;
	public View emoticonPopupView;
	public PopupWindow emoticonPopup;
	public ImageView deleteButton;
    /**
     * Page the emoticon pager starts on; with 0 the first tab is shown.
     */
    public int selectedIndex = 0;
	
	/**
	 * Returns the difference between the real and usable display sizes along the axis that
	 * differs. For example, usable 1080x1920 and real 1080x2040 give (1080, 120). Before
	 * JELLY_BEAN_MR1 the real size stays (0, 0), so neither test passes and (0, 0) is returned.
	 */
	public final Point getNavigationBarSize(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);

        Display display1 = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize1 = new Point();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display1.getRealSize(outSize1);
            Log.d("MYDBG", "Real height: " + outSize1.y);
            Log.d("MYDBG", "Usable height: " + outSize.y);
        }
        if(outSize.x < outSize1.x) {
            return new Point(outSize1.x - outSize.x, outSize.y);
        }
        if(outSize.y < outSize1.y) {
            return new Point(outSize.x, outSize1.y - outSize.y);
        }
        return new Point();
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_emoticon);
		
		//setup database
		try {
			emoticonDb.copyIfMissing();
			emoticonDb.openDatabase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		} catch (SQLException sqle) {
			throw sqle;
		}
		
		database = emoticonDb.database;
				
		ListView menuListView = (ListView) findViewById(R.id.activity_make_emoticon_list_menu);
		footerLayout = (LinearLayout) findViewById(R.id.activity_make_emoticon_footer_for_emoticons);
		parentLayout = (LinearLayout) findViewById(R.id.activity_make_emoticon_parent_layout);
		emoticonButton = (ImageButton) findViewById(R.id.activity_make_emoticon_bt_emoticon);
		Button saveButton = (Button) findViewById(R.id.activity_make_emoticon_bt_save);
		editText = (EditText) findViewById(R.id.activity_make_emoticon_et);
		final AutoTextView tv = (AutoTextView) findViewById(R.id.activity_make_emoticon_tv);
		tv.setFlagAutoAdjustTextSize(true);
		
		Intent intent = getIntent();
		String str = intent.getStringExtra("msg");
		if (str != null) {
			editText.setText(str);
			tv.setText(str);
			// Sets the editor to tv's pixel size so both views show the initial text at the same
			// size.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize());
		}
		
		//setup keyboard height
		int height = (int) getResources().getDimension(R.dimen.keyboard_height);
		
		// Ignores dimensions of 100 px or less, leaving keyboardHeight at 0 and the footer's
		// layout height unchanged; setKeyboardHeight applies the same rule.
		if (height > 100) {
			keyboardHeight = height; 
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
			footerLayout.setLayoutParams(params);
		}
		
		//set up emoticon lists, one per tab
		ArrayList<ArrayList<String>> emts = new ArrayList<ArrayList<String>>();
		// Builds seven pages: indexes 0–5 come from string resources and index 6 from the literal
		// below.
		for (int i = 0; i < 7; i++){
			ArrayList<String> emt = new ArrayList<String>();
			if (i<6){		
				// six consecutive string resources, one per emoticon category
				String str1 = getString(R.string.emoticon_page_1 + i);
				// Each char of the resource string becomes one entry.
				for (int j=0 ; j<str1.length() ; j++){
					emt.add(str1.substring(j,j+1));
					}
			}				
			else {			
				String temp = "\ud83d\ude00\ud83d\ude01\ud83d\ude02\ud83d\ude03\ud83d\ude04\ud83d\ude05\ud83d\ude06\ud83d\ude07\ud83d\ude08\ud83d\ude09\ud83d\ude0a\ud83d\ude0b\ud83d\ude0c\ud83d\ude0d\ud83d\ude0e\ud83d\ude0f\ud83d\ude10\ud83d\ude11\ud83d\ude12\ud83d\ude13\ud83d\ude14\ud83d\ude15\ud83d\ude16\ud83d\ude17\ud83d\ude18\ud83d\ude19\ud83d\ude1a\ud83d\ude1b\ud83d\ude1c\ud83d\ude1d\ud83d\ude1e\ud83d\ude1f\ud83d\ude20\ud83d\ude21\ud83d\ude22\ud83d\ude23\ud83d\ude24\ud83d\ude25\ud83d\ude26\ud83d\ude27\ud83d\ude28\ud83d\ude29\ud83d\ude2a\ud83d\ude2b\ud83d\ude2c\ud83d\ude2d\ud83d\ude2e\ud83d\ude2f\ud83d\ude30\ud83d\ude31\ud83d\ude32\ud83d\ude33\ud83d\ude34\ud83d\ude35\ud83d\ude36\ud83d\ude37\ud83d\ude45\ud83d\ude46\ud83d\ude47\ud83d\ude48\ud83d\ude49\ud83d\ude4a\ud83d\ude4b\ud83d\ude4c\ud83d\ude4d\ud83d\ude4e\ud83d\ude4f\ud83d\ude38\ud83d\ude39\ud83d\ude3a\ud83d\ude3b\ud83d\ude3c\ud83d\ude3d\ud83d\ude3e\ud83d\ude3f\ud83d\ude40\ud83d\udc00\ud83d\udc01\ud83d\udc02\ud83d\udc03\ud83d\udc04\ud83d\udc05\ud83d\udc06\ud83d\udc07\ud83d\udc08\ud83d\udc09\ud83d\udc0a\ud83d\udc0b\ud83d\udc0c\ud83d\udc0d\ud83d\udc0e\ud83d\udc0f\ud83d\udc10\ud83d\udc11\ud83d\udc12\ud83d\udc13\ud83d\udc14\ud83d\udc15\ud83d\udc16\ud83d\udc17\ud83d\udc18\ud83d\udc19\ud83d\udc1a\ud83d\udc1b\ud83d\udc1c\ud83d\udc1d\ud83d\udc1e\ud83d\udc1f\ud83d\udc20\ud83d\udc21\ud83d\udc22\ud83d\udc23\ud83d\udc24\ud83d\udc25\ud83d\udc26\ud83d\udc27\ud83d\udc28\ud83d\udc29\ud83d\udc2a\ud83d\udc2b\ud83d\udc2c\ud83d\udc2d\ud83d\udc2e\ud83d\udc2f\ud83d\udc30\ud83d\udc31\ud83d\udc32\ud83d\udc33\ud83d\udc34\ud83d\udc35\ud83d\udc36\ud83d\udc37\ud83d\udc38\ud83d\udc39\ud83d\udc3a\ud83d\udc3b\ud83d\udc3c\ud83d\udc3d";
				// each emoji is a surrogate pair of two chars
				for (int j = 0; j < 276; j = j + 2){
					// 276 chars taken two at a time give 138 entries on the last page.
					emt.add(temp.substring(j,j + 2));
				}									
			}
			emts.add(emt);		
		}
		
		//setup the Emoticon Popup
		emoticonPopupView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
		deleteButton = (ImageView)emoticonPopupView.findViewById(R.id.activity_make_emoticon_emoticon_menu_iv_delete);
		
		emoticonPager = (ViewPager)emoticonPopupView.findViewById(R.id.activity_make_emoticon_emoticons_pager);
		// A limit of 7 keeps the pages beside the current one created instead of rebuilding them
		// on swipe.
		emoticonPager.setOffscreenPageLimit(7);

		
		emoticonAdapter = new EmoticonPagerAdapter(this, emts, this);
		
		emoticonPager.setAdapter(emoticonAdapter);
		
		tabs = (SlidingTabLayout)emoticonPopupView.findViewById(R.id.activity_make_emoticon_emoticon_sliding_tabs);
		// Any non-zero flag makes SlidingTabLayout.setTabItem change only tab colours, not
		// typeface boldness.
		tabs.setFlag(1);
		tabs.setViewPager(emoticonPager);
		
		tabs.setSelectedIndicatorThickness(4);
		
		int childCount = tabs.getTabStrip().getChildCount();
        
		DisplayMetrics metrics = new DisplayMetrics();        	
        WindowManager wm = (WindowManager) MyApplication.context.getSystemService(Context.WINDOW_SERVICE);        
        Display d = wm.getDefaultDisplay();
        d.getMetrics(metrics);

		// Each tab gets an eighth of the screen width, e.g. 1080 / 8 = 135 px. The same params
		// object is shared by all tabs.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(metrics.widthPixels/8, LinearLayout.LayoutParams.MATCH_PARENT);
		for (int i = 0; i < childCount; i++){
			TextView v = (TextView) tabs.getTabStrip().getChildAt(i);
			
			v.setLayoutParams(params1);
			
			v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
	    	v.setTypeface(Typeface.DEFAULT);
	    	final float scale = getResources().getDisplayMetrics().density;
	        // 7 dp of vertical padding, e.g. 21 px at density 3.
	        int padding = (int) (7 * scale);        	            	
	        v.setPadding(0, padding, 0, padding);
		}
		
		
		// The final false makes the popup non-focusable, so key input stays with editText while
		// the popup is open.
		emoticonPopup = new PopupWindow(emoticonPopupView, LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);
		emoticonPopup.setOnDismissListener(new PopupDismissListener(this));
		
		ViewTreeObserver treeObserver = parentLayout.getViewTreeObserver();
		// Attached to parentLayout's layout passes, so it runs each time the layout changes,
		// including when the keyboard opens or closes.
		treeObserver.addOnGlobalLayoutListener(new KeyboardHeightListener(this, parentLayout));
		
		//open soft keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		editText.requestFocus();
		
		DisplayMetrics displayM = new DisplayMetrics();		
	    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayM);
	    // Caps the editor at a third of the screen height, e.g. 1920 / 3 = 640 px, so the emoticon
	    // button and popup stay reachable.
	    int mHeight = (int) ((float) displayM.heightPixels / 3);       
		editText.setMaxHeight(mHeight);		        
		
		//set up menu
		String[] menus = new String[3];
		menus[0] = getString(R.string.make_emoticon_menu_1);
		menus[1] = getString(R.string.make_emoticon_menu_2);
		menus[2] = getString(R.string.make_emoticon_menu_3);
		
		ArrayList<String> values = new ArrayList<String>();		
		for(int i = 0;i < menus.length; i++){
			values.add(menus[i]);
		}
	
		ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.list_menu_content, R.id.list_menu_content_tv, values){
		    // Reuses convertView when present. Background and colour are set before super.getView
		    // fills in the text, so recycled rows keep the same look.
		    public View getView(int position, View convertView, ViewGroup parent) {
		        LayoutInflater inflater = getLayoutInflater();
		        TextView rowView = (TextView) convertView;
		        if (rowView == null) {
		            rowView = (TextView) inflater.inflate(R.layout.list_menu_content, parent, false);
		        }
		        
		        rowView.setBackgroundResource(R.drawable.you_chat);
		        rowView.setTextColor(Color.BLACK);
		        
		        return super.getView(position, rowView, parent);
		    }
		    
		};
		
		menuListView.setAdapter(adapter);
		
		//set action for emoticon button
		emoticonButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (!emoticonPopup.isShowing()){					
					// Applies the latest keyboardHeight, which may have changed since the popup
					// was created.
					emoticonPopup.setHeight(keyboardHeight);
					
					if (emoticonsInFooter) {
						footerLayout.setVisibility(View.GONE);
					}
					
					else {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						// toggleSoftInputFromWindow flips the keyboard state; it is called only
						// while the popup is closed.
						imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
					}
					
					emoticonPopup.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
					// Updates the button image and background to match the popup state; the else
					// branch reverses it.
					setEmoticonButtonActive(true);
				}
				else{
					emoticonPopup.dismiss();
					setEmoticonButtonActive(false);
				}
				
			}});
		
		//save to database
		saveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Empty text skips the insert, but finish still runs below.
				if (tv.getText().length() != 0){
					
	    	        String content = tv.getText().toString();
	    	        
	    	        ContentValues cv = new ContentValues();
	    	        cv.put(getResources().getString(R.string.db_column_content), content);
	    	        cv.put(getResources().getString(R.string.db_column_creation_time), System.currentTimeMillis());
	    	        
	    	        long _id = database.insert(getResources().getString(R.string.db_table_emoticon_list_diy), null, cv);
	    	        // insert returns -1 on failure. The result and extra are set only on success,
	    	        // so a failed or empty save finishes with the default RESULT_CANCELED.
	    	        if (_id != -1) {
	    	        	Toast.makeText(MyApplication.context, getString(R.string.save_to_db), Toast.LENGTH_SHORT).show();
	    	        	
	    	        	Intent intent = new Intent();
					    intent.putExtra("isFromMakeEmoticonActivity", true);
					    setResult(RESULT_OK, intent);
	    	        }
				}
				finish();
			}});
		
		//setup EditText
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so the preview always holds the current editor text and
				// the editor follows the preview's text size.
				tv.setText(s);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize());
			}
		});
		
		emoticonPager.setCurrentItem(selectedIndex, true);
		
		//set up delete button emoticon popup window
		deleteButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				deleteBackward();
			}});
	}
	
	public void deleteBackward(){
		// Simulates a soft-keyboard DEL press, so editText removes the selection or the character
		// before the cursor as a backspace would. Only ACTION_DOWN is sent.
		KeyEvent d = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
				KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
		editText.dispatchKeyEvent(d);
	}
	
	public final void setKeyboardHeight(int height) {
		
		// Same threshold as onCreate: heights of 100 px or less are dropped, and keyboardHeight
		// keeps its previous value.
		if (height > 100) {
			keyboardHeight = height; 
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
			footerLayout.setLayoutParams(params);
		}
		
	}

	@Override
	public void onEmoticonClick(String emoticon) {
		EditText editText = this.editText;
		int cursorStart = this.editText.getSelectionStart();
		int cursorEnd = editText.getSelectionEnd();
		
		// A selection dragged backwards has start > end; swapping makes the delete and insert
		// ranges valid.
		if (cursorStart > cursorEnd) {
			int temp = cursorStart;
			cursorStart = cursorEnd;
			cursorEnd = temp;
		}
		
		// replace the selected text with the emoticon
		if (cursorStart != cursorEnd){
			// For selection 2..5, chars 2–4 are removed, the emoticon is inserted at 2, and the
			// cursor lands at 2 + its length. With no selection, start equals end and the emoticon
			// is only inserted.
			editText.getText().delete(cursorStart, cursorEnd);
		}
		
		
		editText.getText().insert(cursorStart, emoticon);
		editText.setSelection(cursorStart + emoticon.length());
		
	}
	
	public void setEmoticonButtonActive (boolean active) {
		if (active) {
			emoticonButton.setImageResource(R.drawable.btn_emoticon_focus);
			// Dark background marks the popup as open; light grey (238) marks it closed.
			emoticonButton.setBackgroundColor(Color.rgb(64, 64, 64));
		}
		else {
			emoticonButton.setImageResource(R.drawable.btn_emoticon);
			emoticonButton.setBackgroundColor(Color.rgb(238, 238, 238));
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the popup shows, any key press only closes it. super.onKeyDown is skipped, so that
		// press gets no default activity handling.
		if (emoticonPopup.isShowing()){
				emoticonPopup.dismiss();
				return false;
		}
		else return super.onKeyDown(keyCode, event);
	}
	
	//hide keyboard
	@Override
	public void onPause(){
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
		// The keyboard is hidden before super.onPause, while editText's window token is still
		// valid.
		super.onPause();
	}
	
	//close the popup, if still shown, and the database opened in onCreate
	@Override
	public void onDestroy(){
		// Dismissing before super.onDestroy removes the popup window while the activity window
		// still exists.
		emoticonPopup.dismiss();
		emoticonDb.close();
		super.onDestroy();
	}
	
}
