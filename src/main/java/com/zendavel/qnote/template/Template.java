/*
 * Wraps one inflated template layout in a RelativeLayout. getTemplateXML builds that template's
 * XML by dispatching on the layout resource id given to the constructor.
 */
package com.zendavel.qnote.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.zendavel.qnote.R;

public class Template extends RelativeLayout {
	int templateID = -1;
	Context m_context = null;
	public Template(Context context, int layoutResID) {
		super(context);
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because the inflate uses a null root, the layout_* attributes on the layout's own root
		// are not applied when it is added.
		View v = mInflater.inflate(layoutResID, null);
		
		addView(v);
		
		templateID = layoutResID;
		m_context = context;
	}
	
	public String getTemplateXML() {
		String output = "";
		// An id with no matching case leaves the result as the empty string.
		switch (templateID) {
		case R.layout.template_complete_meeting:
			output = TemplateCompleteMeeting.getXML(m_context, this);
			break;
		case R.layout.template_simple_meeting:
			output = TemplateSimpleMeeting.getXML(m_context, this);
			break;
		}
		
		return output;
	}
}
