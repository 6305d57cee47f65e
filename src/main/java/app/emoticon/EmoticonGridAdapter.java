/*
 * Binds a list of emoticon strings to a grid with one TextView per cell, and hands the tapped
 * string to the listener given at construction. The list is kept by reference, so the count and
 * the items follow later changes to it, and positions double as item ids.
 */
package app.emoticon;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gjn.jacob.textemoticons.R;

import java.util.ArrayList;

public class EmoticonGridAdapter extends BaseAdapter {

    // Emoticon GridView
    public Context context;
    public ArrayList<String> emoticons;
    public OnEmoticonClickListener clickListener;
    @Override
    public Object getItem(int arg0) {
        return emoticons.get(arg0);
    }

    public EmoticonGridAdapter(Context context, ArrayList<String> emoticons, OnEmoticonClickListener clickListener) {
        this.context = context;
        this.emoticons = emoticons;
        this.clickListener = clickListener;
    }
    @Override
    public int getCount() {
        return emoticons.size();
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View convertView, ViewGroup arg2) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView tv;
        String emoticon;

        // A recycled view is cast straight to TextView, so the root of the inflated layout must be
        // a TextView.
        tv = (TextView) convertView;
        if(tv == null)
            tv = (TextView) inflater.inflate(R.layout.emoticons_popup_gridview_content, arg2, false);

        emoticon = emoticons.get(arg0);

        tv.setText(emoticon);
        // Color is set on every bind, recycled cells included.
        tv.setTextColor(Color.BLACK);

        // A new listener is attached on every bind and captures this position's string, so a
        // recycled cell reports its current emoticon, not the one it showed before.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // send out the clicked emoticons
                clickListener.onEmoticonClick(emoticon);
            }
        });

        return tv;
    }

    public interface OnEmoticonClickListener {
        void onEmoticonClick(String emoticon);
    }
}
