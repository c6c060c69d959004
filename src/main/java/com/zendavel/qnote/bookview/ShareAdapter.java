/*
 * Lists share members, each row showing a name and a spinner of four permission levels: none,
 * read-only, edit and share. The spinner position is kept in the member's newPos. getView applies
 * it when a row is bound, and the selection listener updates it when the user picks a level, so
 * the chosen levels live in the ShareMember list, not in the views.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavel.qnote.R;

import java.util.List;

public class ShareAdapter extends ArrayAdapter<ShareMember>  
{
	
	Context m_context = null;
	String item[] = null;
	
	public ShareAdapter(Context context, int textViewResourceId, List<ShareMember> objects) 
	{		
        super(context, textViewResourceId, objects);          
        m_context = context;
        // Order matters: a member's newPos is an index into this array, so 0 is none and 3 is
        // share.
        item =  new String[] { m_context.getResources().getString(R.string.share_book_none), 
						m_context.getResources().getString(R.string.share_book_read_only),
						m_context.getResources().getString(R.string.share_book_edit),
						m_context.getResources().getString(R.string.share_book_share)
					};
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{       
        final ShareMember member = getItem(position);
        
        View view = ( convertView == null ) ? LayoutInflater.from(m_context).inflate(R.layout.share_list_item, parent, false) : convertView;
        
        TextView ShareMemberText = (TextView) view.findViewById(R.id.share_member_name);
        Spinner sp = (Spinner) view.findViewById(R.id.share_spinner);			        
        // Each bind gives the spinner a new CustomizedAdapter tied to that spinner, so its
        // drop-down can highlight that spinner's own selection.
        sp.setAdapter(new CustomizedAdapter(sp));
        ShareMemberText.setText(member.memberName);
        sp.setSelection(member.newPos);
        sp.setTag("spinner");
        sp.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id)
				{
					// selectedView can be null; when present, its background is cleared to
					// transparent (color 0).
					if (selectedView != null)
					{
						selectedView.setBackgroundColor(0);
					}
					member.newPos = position;
				}
				@Override
				public void onNothingSelected(AdapterView<?> parentView)
				{
				}	
			}
		);
        return view;
	}
	
	/**
	 * Serves the fixed item array to one spinner, ignoring convertView and building a new row on
	 * every call. The closed view ellipsizes long text and the drop-down rows do not.
	 */
	private class CustomizedAdapter extends BaseAdapter 
	{			
		
		private Spinner m_spinner = null;
		
		public CustomizedAdapter(Spinner s)
		{
			m_spinner = s;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{				
			LinearLayout ll = new LinearLayout(m_context);
			ll.setTag("tagLinearLayout");
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.CENTER_VERTICAL);
			
			TextView tv = new TextView(m_context);            
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setText(item[position]);
			tv.setTextSize(14);
			ll.addView(tv);
			
			return ll;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) 
		{
			LinearLayout ll = new LinearLayout(m_context);
			ll.setTag("tagLinearLayout");
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.CENTER_VERTICAL);
			
			TextView tv = new TextView(m_context);            
			tv.setSingleLine();
			tv.setText(item[position]);
			tv.setTextSize(14);
			// The row matching the spinner's current selection is shaded gray in the drop-down.
			if (position == m_spinner.getSelectedItemPosition())
			{
				ll.setBackgroundColor(Color.parseColor("#C0C0C0"));
			}
			ll.addView(tv);
			
			return ll;
		}
		
		@Override
		public int getCount() 
		{
			return item.length;
		}
		
		@Override
		public Object getItem(int position) 
		{
			return item[position];
		}
		
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
	}
}
