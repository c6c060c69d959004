/*
 * Shows a list of image-quality choices from string resource IDs. Each row's text is resolved from
 * its ID, and the ID is kept as the row's tag. The row at position currentQuality gets a gray
 * background. The row whose text matches img_quality is styled as a disabled header with blue bold
 * text, pixel margins and a thick blue divider. The row matching img_low gets a transparent
 * divider. That styling is changed in place and never undone, so isStyledRow uses the tag to
 * refuse reuse of such rows, and getView inflates a fresh layout instead.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.R;

import java.util.List;

public class ImgQualityAdapter extends ArrayAdapter<Integer> {

	Context m_context = null;
	int resource = -1;
	/**
	 * Zero means the whole inflated layout is the TextView; otherwise it is the ID of a TextView
	 * inside the layout.
	 */
	int field = 0;
	List<Integer> list = null;
	
	/**
	 * This is a list position, not a resource ID, because it is compared with position when
	 * choosing the gray highlight.
	 */
	int  currentQuality;
	
	public ImgQualityAdapter(Context context, int resource, int textViewResourceId, List<Integer> objects, int quality) {
		super(context, resource, textViewResourceId, objects);
		m_context = context;
		this.resource = resource;
		this.list = objects;
		field = textViewResourceId;
		currentQuality = quality;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		TextView text = null;
		
		// A styled header or img_low row is never handed back for reuse; a new layout is inflated
		// instead.
		if (convertView == null || isStyledRow(convertView)) {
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
			// On a bad cast, text stays null and the text is not set, but the row is still
			// returned.
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			e.printStackTrace();
		}
			
		int textId = getItem(position);
		String item = m_context.getResources().getString(textId);
		
		if (text != null) {
			text.setText(item);
		}
		
		// The resource ID tag is what isStyledRow inspects on a later reuse.
		view.setTag(textId);
		
		// The highlight check comes first, so a row at currentQuality is only grayed, even if its
		// text matches the header or img_low.
		if(position == currentQuality){
			view.setBackgroundColor(Color.parseColor("#C0C0C0"));
		}
		else if(item.equals(m_context.getResources().getString(R.string.img_quality))){
			
			text.setTextColor(Color.parseColor("#33b5e5"));
			text.setTextSize(16);
			text.setTypeface(null, Typeface.BOLD);
			view.setClickable(false);
			view.setEnabled(false);
			
			// The cast requires the TextView's parent to be a RelativeLayout in the row layout.
			RelativeLayout.LayoutParams textParams = 
			    (RelativeLayout.LayoutParams) text.getLayoutParams();
			
			int dpValueLeft = 30; // margin in dips
			int dpValueTop = 5; // margin in dips
			int dpValueRight = 20; // margin in dips
			int dpValueBottom = 5; // margin in dips
			
			float density = m_context.getResources().getDisplayMetrics().density;
			// Dips become pixels by multiplying by density and truncating. At density 1.5, 30, 5,
			// 20 and 5 dp give 45, 7, 30 and 7 px.
			int marginLeft = (int) (dpValueLeft * density); // margin in pixels
			int marginTop = (int) (dpValueTop * density); // margin in pixels
			int marginRight = (int) (dpValueRight * density); // margin in pixels
			int marginBottom = (int) (dpValueBottom * density); // margin in pixels
			
			textParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);			
			text.setLayoutParams(textParams);	
			text.requestLayout();
			
			TextView divider = (TextView) view.findViewById(R.id.item_divider);
			divider.setBackgroundColor(Color.parseColor("#33b5e5"));
			
			RelativeLayout.LayoutParams params = 
					(RelativeLayout.LayoutParams) divider.getLayoutParams();
			// This height is in raw pixels; unlike the margins, it is not scaled by density.
			params.height = 5;
			
			divider.setLayoutParams(params);
			
			view.setBackgroundColor(Color.WHITE);
		}
		else if(item.equals(m_context.getResources().getString(R.string.img_low))){
			
			TextView divider = (TextView) view.findViewById(R.id.item_divider);
			divider.setBackgroundColor(Color.TRANSPARENT);
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		else{
			// Plain rows are reset to transparent so a reused row does not keep an earlier gray
			// highlight.
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return view;
	}

	// Rows styled as the header or img_low keep that styling, so they are not reused for other rows.
	private boolean isStyledRow(View v) {
		// Freshly inflated rows have no Integer tag and so count as unstyled.
		Object tag = v.getTag();
		if (!(tag instanceof Integer)) {
			return false;
		}
		// The text resolved from the ID is compared, not the ID itself, so any ID whose string
		// equals one of the two matches.
		String s = m_context.getResources().getString((Integer) tag);
		return s.equals(m_context.getResources().getString(R.string.img_quality))
				|| s.equals(m_context.getResources().getString(R.string.img_low));
	}

}
