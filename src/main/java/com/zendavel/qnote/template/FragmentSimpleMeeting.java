package com.zendavel.qnote.template;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qnote.R;

/**
 * The simple meeting form as a pager page of TemplateActivity2, which builds it by class name.
 * TemplateSimpleMeeting.getXML reads the form's fields from this fragment's view.
 */
public class FragmentSimpleMeeting extends Fragment {
	
	public FragmentSimpleMeeting() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.template_simple_meeting, container, false);
	}
}
