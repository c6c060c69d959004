/*
 * Adapter for a short list of back-navigation labels in which each row's icon depends on its
 * position: book, session or note. The text view is found the same way ArrayAdapter finds it, with
 * a resource ID of 0 meaning the whole row is the TextView.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qnote.R;

import java.util.List;

public class BackButtonAdapter  extends ArrayAdapter<String>{
    Context m_context = null;
    int resource = -1;
    int field = 0;
    /**
     * Same list given to the superclass; getView reads labels from it by position.
     */
    List<String> list = null;  

    public BackButtonAdapter(Context context, int resource, int textViewResourceId,
            List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        m_context = context;
        this.resource = resource;
        this.list = objects;
        this.field = textViewResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        TextView text = null;
        // Recycled rows are reused as they are, so every field set below must be set again each
        // time.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(m_context);
            view = inflater.inflate(resource, parent, false);
        } else view = convertView;

        ImageView icon = (ImageView)view.findViewById(R.id.back_icon);
        if(icon != null){
            // Only positions 0 to 2 get an icon, and the background is cleared first; a row at
            // another position keeps whatever image its view already had.
            switch(position){
            case 0:
                icon.setBackgroundResource(0);
                icon.setImageResource(R.drawable.buck_book);
                break;
            case 1:
                icon.setBackgroundResource(0);
                icon.setImageResource(R.drawable.buck_session);
                break;
            case 2:
                icon.setBackgroundResource(0);
                icon.setImageResource(R.drawable.buck_note);
                break;
            }
            
        }

        try {
            if (field == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(field);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            e.printStackTrace();
        }

        String item = list.get(position);
        if (text != null) {
            text.setText(item);
        }  
        return view;
    }
}
