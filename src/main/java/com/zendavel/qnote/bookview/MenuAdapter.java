/*
 * Builds popup menu rows from string resource IDs; NoteAdapter's note settings popup uses it. Each
 * row shows the resolved string and is tagged with its resource ID, and the menu's click handler
 * reads that tag to pick an action. When no network is available, the page_restore entry is shown
 * in gray.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.sync.NetworkDetector;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<Integer> {

	Context m_context = null;
	int resource = -1;
	int field = 0;
	List<Integer> list = null;
	
	public MenuAdapter(Context context, int resource, int textViewResourceId, List<Integer> objects) {
		super(context, resource, textViewResourceId, objects);
		m_context = context;
		this.resource = resource;
		this.list = objects;
		field = textViewResourceId;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		TextView text = null;
		
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(m_context);
			view = inflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}
			
		try {
			if (field == 0) {
				//  If no custom field is assigned, assume the whole resource is a TextView
				text = (TextView) view;
			} else {
				//  Otherwise, find the TextView field within the layout
				text = (TextView) view.findViewById(field);
			}
		} catch (ClassCastException e) {
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			e.printStackTrace();
		}
			
		int textId = getItem(position);
		String item = m_context.getResources().getString(textId);
		
		if (text != null) {
			text.setText(item);
			
			// Network availability is checked on every bind, so colours follow the connection
			// state each time the list redraws.
			if(!NetworkDetector.isNetworkAvailable(m_context)){
				if(item.equals(m_context.getResources().getString(R.string.page_restore))){
					text.setTextColor(Color.GRAY);
				}
				else{
					// Every other path sets black explicitly, so a reused row never keeps the gray
					// used for page_restore.
					text.setTextColor(Color.BLACK);
				}
			}
			else{
				text.setTextColor(Color.BLACK);
			}
		}
		
		// NoteAdapter's menu listener casts this tag to Integer and switches on it as the chosen
		// action.
		view.setTag(textId);
		
		return view;
	}

}
