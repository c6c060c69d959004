/*
 * Shows the available page templates in a swipeable pager and opens the editor with the chosen
 * one. onCreate binds the views, builds one Template per layout and name pair into the pager, and
 * reads the target book and note ids from the launching intent. It then installs the sliding side
 * menu and the click listeners. The commit button passes the current template's XML and those ids
 * to QNoteEditorActivity and closes this screen. syncStatusChanged switches the status area
 * between the upload animation, a progress bar, a network-error button and nothing.
 */
package com.zendavel.qnote.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.slidemenu.SlideMenuView;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.utility.ReloginUtility;

import java.util.ArrayList;
import java.util.List;

public class TemplateActivity extends QSlidingFragmentActivity {
	private Context m_context = this;
	private SlideMenuView slideMenuView = null;
	private View slideMenuLayout = null;
	
	private LinearLayout slide_btn = null;
	private ImageView uploadImg = null;
	private ImageButton networkAbnormalImg = null;
	private ProgressBar progress = null;
	
	private ViewPager viewPager = null;
	private TemplatePagerAdapter pagerAdapter = null;
	
	private TextView templateNameText = null;
	private Button commitBtn = null;
	
	/**
	 * Both stay -1 when the intent has no extras or lacks the key, and are forwarded to the editor
	 * unchanged.
	 */
	private int bookID = -1;
	private int noteID = -1;
	
	/**
	 * Entries pair by index with templateName. Only the first min(lengths) pairs are built, so an
	 * entry without a partner is dropped.
	 */
	int [] templateLayout = {R.layout.template_simple_meeting,
			                 R.layout.template_complete_meeting};
	
	int [] templateName = {R.string.template_simple_meeting_title,
			               R.string.template_complete_meeting_title};
	
	@Override
	protected void onPause() {
		super.onPause();
		// This balances the registration in onResume, so the side menu's sync receiver is active
		// only while the screen is in front.
		if (slideMenuView != null)
			slideMenuView.unregisterSyncReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (slideMenuView != null) {
			slideMenuView.registerSyncReceiver();
			slideMenuView.handleDefaultSettings();
			slideMenuView.setLanguage();
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.template_activity);
		
		// setView must run before init, which uses viewPager, templateNameText and commitBtn. The
		// ids read afterwards are only used when the commit button is clicked.
		setView();
		
		init();
		
		Bundle data = getIntent().getExtras();
	    if( data != null ){
	    	bookID = data.getInt("bookID", -1);
	    	noteID = data.getInt("noteID", -1);
	    }
		
		slideMenuView = new SlideMenuView(this);
    	slideMenuLayout = slideMenuView.getView();
        
        setBehindContentView(slideMenuLayout);
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(2);
        
        setListener();
	}
	
	@Override
	public void syncStatusChanged() {
		super.syncStatusChanged();
		// Checks go in priority order: an upload wins over relogin, and relogin wins over a
		// working connection. The network-error button is shown only when none of these holds.
		// Every branch except the first stops the animation before hiding the image.
		if( SyncService2.isUpload() ){
			uploadImg.setVisibility(View.VISIBLE);
			networkAbnormalImg.setVisibility(View.GONE);
			// The cast relies on setView having set R.anim.upload as the background.
			AnimationDrawable frameAnimation = (AnimationDrawable)uploadImg.getBackground();
			frameAnimation.start();
			progress.setVisibility(View.GONE);
		}else if( SyncService2.isRelogin() ){
			AnimationDrawable frameAnimation = (AnimationDrawable)uploadImg.getBackground();
			frameAnimation.stop();
			uploadImg.setVisibility(View.GONE);
			networkAbnormalImg.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}else if( Connectivity.isConnected(m_context) && SyncService2.isNetworkAvailable() ){
			AnimationDrawable frameAnimation = (AnimationDrawable)uploadImg.getBackground();
			frameAnimation.stop();
			uploadImg.setVisibility(View.GONE);
			networkAbnormalImg.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
		}else{
			AnimationDrawable frameAnimation = (AnimationDrawable)uploadImg.getBackground();
			frameAnimation.stop();
			uploadImg.setVisibility(View.GONE);
			networkAbnormalImg.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}
	
	private void setView() {
		slide_btn = (LinearLayout) findViewById(R.id.template_list_slide_btn);
		
		viewPager = (ViewPager) findViewById(R.id.template_viewpager);
		templateNameText = (TextView) findViewById(R.id.template_name);
		commitBtn = (Button) findViewById(R.id.template_commit_button);
		
		uploadImg = (ImageView) findViewById(R.id.template_upload);
		uploadImg.setBackgroundResource(R.anim.upload);
		networkAbnormalImg = (ImageButton) findViewById(R.id.template_network_abnormal);
		progress = (ProgressBar) findViewById(R.id.template_progress);
	}

	private void init() {
		final List<Template> list = new ArrayList<Template>();
		// With two layouts and two names, min is 2 and both templates are built.
		int min = Math.min(templateLayout.length, templateName.length);
		
		for (int i=0;i<min;i++) {
			Template v = new Template(m_context, templateLayout[i]);
			
			TemplateTag tag = new TemplateTag();
			tag.TemplateName = getResources().getString(templateName[i]);
			v.setTag(tag);
			
			list.add(v);
		}
		
		pagerAdapter = new TemplatePagerAdapter(list);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// The title is taken from the pager's current item, not from the argument,
				// whenever the scroll state changes. It therefore follows the page that ends up
				// shown.
				templateNameText.setText(((TemplateTag)list.get(viewPager.getCurrentItem()).getTag()).TemplateName);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
			}
		});
		
		// The listener does not fire on first display, so the first page's title is set here.
		templateNameText.setText(((TemplateTag)list.get(0).getTag()).TemplateName);
		commitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Template tmp = list.get(viewPager.getCurrentItem());
				
				Intent intent = new Intent(m_context, QNoteEditorActivity.class);
				Bundle pageEditorBundle = new Bundle();
				intent.putExtra("pageEditorBundle", pageEditorBundle);
	    		
				pageEditorBundle.putInt("pageType", 5);
				pageEditorBundle.putString("templateXML", tmp.getTemplateXML());
				pageEditorBundle.putInt("noteID", noteID);
		    	pageEditorBundle.putInt("bookID", bookID);
		    	// putExtras also copies every key of this bundle into the intent's top-level
		    	// extras, so the editor can read them either way.
		    	intent.putExtras(pageEditorBundle);
	    		// This screen is finished right after the start call, so pressing Back in the
	    		// editor does not return to the picker.
	    		m_context.startActivity(intent);
	    		
	    		((Activity)m_context).finish();
			}
		});
	}
	
	private void setListener() {
		slide_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden using the pager's window token before the side menu is
				// toggled.
				imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
				toggle();
			}
	    });
		
		networkAbnormalImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the network-error button starts a relogin attempt.
				ReloginUtility.tryRelogin(m_context);
			}
		});
	}
	
	private class TemplateTag {
		/**
		 * Holds the display name that the title text reads back through each view's tag.
		 */
		String TemplateName;
		String TemplateHtmlContent;
	}
}
