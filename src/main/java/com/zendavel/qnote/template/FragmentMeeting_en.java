package com.zendavel.qnote.template;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qnote.R;

/**
 * The English meeting form as a pager page of TemplateActivity2, which builds it by class name.
 * TemplateMeeting_en.getXML reads the form's fields from this fragment's view.
 */
public class FragmentMeeting_en extends Fragment {
	
	public FragmentMeeting_en() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_meeting_en, container, false);
	}
}
