/*
 * Shows a tabbed screen of note templates, where each page is a form and can be committed to the
 * editor. TabsAdapter keeps a ViewPager of template fragments and a TabHost in step by listening
 * to both and moving the other when one changes. onCreate looks up the views, builds the tabs that
 * match the device language, reads bookID and noteID from the launching intent and attaches a
 * sliding side menu. The commit button turns the current page's form into markup through
 * getCurrentContentXml and passes it, with the ids, to the editor activity. syncStatusChanged
 * shows the SyncService2 state in the header as an upload animation, a progress bar or a network
 * warning.
 */
package com.zendavel.qnote.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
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
import java.util.Locale;

public class TemplateActivity2 extends
        QSlidingFragmentActivity
{
    /**
     * Supplies fragments to the ViewPager and keeps the TabHost in step with it. Tab index and
     * page index match because each addTab appends to both mTabs and the TabHost in the same
     * order.
     */
    public static class TabsAdapter extends
            FragmentPagerAdapter implements
            TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        /**
         * One entry per tab, in the order added. An entry's index is both its page position and
         * its tab index.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        /**
         * Immutable record of one tab: the fragment class to create, its arguments, and the string
         * resource id that getCurrentContentXml switches on to pick a markup builder.
         */
        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            private final int id;

            TabInfo(
                    String _tag, Class<?> _class, Bundle _args,
                    int _id) {
                tag = _tag;
                clss = _class;
                args = _args;
                id = _id;
            }
        }

        /**
         * The pages themselves are shown by the ViewPager, so each TabSpec gets an empty view of
         * minimum size zero as content.
         */
        static class DummyTabFactory implements
                TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Registers itself as the pager's adapter and as the listener of both widgets. tabHost
         * must already have had setup() called; setView does this before init creates the adapter.
         */
        public TabsAdapter(FragmentActivity activity, TabHost tabHost,
                ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(
                TabHost.TabSpec tabSpec, Class<?> clss, Bundle args,
                int id) {
            // A TabSpec needs content before TabHost.addTab accepts it, so it gets the empty
            // factory.
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args, id);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            // Tells the pager that getCount has grown, so the new page becomes reachable.
            notifyDataSetChanged();
        }

        /**
         * Looks up the current page's tab and calls the getXML of the matching template, passing
         * the pager child at the same index as the form's root view. Returns null when the tab id
         * matches none of the three cases.
         */
        public String getCurrentContentXml() {
            String retVal = null;
            TabInfo info = mTabs.get(mViewPager.getCurrentItem());
            switch (info.id) {
                case R.string.template_simple_meeting_title:
                    retVal = TemplateSimpleMeeting.getXML(mContext,
                            mViewPager.getChildAt(mViewPager.getCurrentItem()));
                    break;
                case R.string.template_complete_meeting_title:
                    retVal = TemplateCompleteMeeting.getXML(mContext,
                            mViewPager.getChildAt(mViewPager.getCurrentItem()));
                    break;
                case R.string.template_meeting_title_en:
                    retVal = TemplateMeeting_en.getXML(mContext,
                            mViewPager.getChildAt(mViewPager.getCurrentItem()));
                    break;
            }
            return retVal;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment for the position. The
            // fragment is created by class name with the stored args.
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(),
                    info.args);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keep the tab widget from taking focus while the tab follows the page
            TabWidget widget = mTabHost.getTabWidget();
            // Saved so that the widget's own focus setting is restored after the tab switch.
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // Fires onTabChanged, which sets the pager to the position it already shows.
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Tapping a tab moves the pager to the page at the same index.
         */
        @Override
        public void onTabChanged(String tabId) {
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }
    }

    /**
     * Used inside the anonymous listeners, where this would refer to the listener instead of the
     * activity.
     */
    private Context m_context = this;

    private SlideMenuView slideMenuView = null;
    private View slideMenuLayout = null;
    private LinearLayout slide_btn = null;
    private ImageView uploadImg = null;
    private ImageButton networkAbnormalImg = null;
    private ProgressBar progress = null;
    TabHost mTabHost;
    ViewPager mViewPager;
    TabsAdapter mTabsAdapter;
    private Button commitBtn = null;
    /**
     * -1 means the launching intent gave no id. Either value is passed on unchanged to the editor.
     */
    private int bookID = -1;
    private int noteID = -1;
    /**
     * Language the tabs were built for in init, compared again in onDestroy.
     */
    private String curLan = null;
    private TextView templateSyncText = null;

    @Override
    protected void onPause()
    {
        super.onPause();
        // Undoes the receiver registration made in onResume, so the two calls stay paired.
        if (null != slideMenuView) {
            slideMenuView.cleanRecentView();
            slideMenuView.unregisterSyncReceiver();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (null != slideMenuView) {
            slideMenuView.registerSyncReceiver();
            slideMenuView.handleDefaultSettings();
            slideMenuView.setLanguage();
        }
    }

    @Override
    protected void onDestroy() {
        String currentLan = Locale.getDefault().getLanguage();
        // finish() is called when the device language differs from the one the tabs were built
        // with.
        if (!currentLan.equals(curLan))
        {
            finish();
        }

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before setView looks up views in it.
        setContentView(R.layout.template_activity2);

        // init uses mTabHost, mViewPager and commitBtn, which are looked up in setView, so setView
        // must run first.
        setView();
        init();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The click listener reads these fields at click time, so reading them after init
            // still reaches the editor.
            bookID = bundle.getInt("bookID", -1);
            noteID = bundle.getInt("noteID", -1);
        }

        slideMenuView = new SlideMenuView(this);
        slideMenuLayout = slideMenuView.getView();

        setBehindContentView(slideMenuLayout);
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);

        sm.setFadeDegree(0.35f);
        // Swipes on the content don't open the menu; only slide_btn's toggle in setListener does.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        setListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void syncStatusChanged()
    {
        // Every indicator is hidden first, then at most one group is shown, by priority:
        // uploading, then syncing or relogin, then a missing network.
        super.syncStatusChanged();
        // The background is the animation resource set in setView. It is stopped here so that it
        // runs only while an upload is in progress.
        AnimationDrawable animation = (AnimationDrawable) uploadImg.getBackground();
        animation.stop();

        uploadImg.setVisibility(View.GONE);
        networkAbnormalImg.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        templateSyncText.setVisibility(View.GONE);

        if (SyncService2.isUpload())
        {
            uploadImg.setVisibility(View.VISIBLE);

            if (!animation.isRunning())
            {
                animation.start();
            }
            // Newlines are removed so the status fits on a single text line.
            templateSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
            templateSyncText.setVisibility(View.VISIBLE);
        }
        else
        {
            if (SyncService2.isSyncing() || SyncService2.isRelogin())
            {
                progress.setVisibility(View.VISIBLE);
                templateSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
                templateSyncText.setVisibility(View.VISIBLE);
            }
            else
            {
                // The warning shows when either the device has no connection or the sync service
                // reports the network as unavailable.
                if ( !Connectivity.isConnected(m_context) ||
                        !SyncService2.isNetworkAvailable() )
                {
                    networkAbnormalImg.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setView()
    {
        slide_btn = (LinearLayout)findViewById(R.id.template_list_slide_btn);
        commitBtn = (Button) findViewById(R.id.template_commit_button);
        uploadImg = (ImageView) findViewById(R.id.template_upload);
        // syncStatusChanged later casts this background to AnimationDrawable.
        uploadImg.setBackgroundResource(R.anim.upload);
        networkAbnormalImg = (ImageButton) findViewById(R.id.template_network_abnormal);
        progress = (ProgressBar) findViewById(R.id.template_progress);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by id must be set up before tabs are added to it.
        mTabHost.setup();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        templateSyncText = (TextView) findViewById(R.id.template_sync_text);
    }

    private void init()
    {
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
        String currentLan = Locale.getDefault().getLanguage();
        curLan = currentLan;
        // Chinese gets the simple and complete meeting templates, other languages the English one
        if(currentLan.equalsIgnoreCase("zh"))
        {
            // The id passed is also the tab's title resource, and getCurrentContentXml switches on
            // it to find the template.
            mTabsAdapter.addTab(
                    mTabHost.newTabSpec("simple").setIndicator(
                            getResources().getString(R.string.template_simple_meeting_title)),
                    FragmentSimpleMeeting.class,
                    null, R.string.template_simple_meeting_title);
            mTabsAdapter.addTab(mTabHost.newTabSpec("complete").setIndicator(
                            getResources().getString(R.string.template_complete_meeting_title)),
                    FragmentCompleteMeeting.class,
                    null, R.string.template_complete_meeting_title);
        }
        else
        {
            mTabsAdapter.addTab(mTabHost.newTabSpec("meeting_en").setIndicator(
                            getResources().getString(R.string.template_meeting_title_en)),
                    FragmentMeeting_en.class, null,
                    R.string.template_meeting_title_en);
        }

        commitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // On commit, opens the editor with the current page's markup and the book and note
                // ids, then closes this screen.
                Intent intent = new Intent(m_context, QNoteEditorActivity.class);

                Bundle bundle = new Bundle();
                intent.putExtra("pageEditorBundle", bundle);
                bundle.putInt("pageType", 5);
                // Holds null if the current tab's id matched no template.
                bundle.putString("templateXML", mTabsAdapter.getCurrentContentXml());
                bundle.putInt("noteID", noteID);
                bundle.putInt("bookID", bookID);
                // Copies the keys in bundle into the intent's top-level extras as well.
                intent.putExtras(bundle);

                m_context.startActivity(intent);
                ((Activity)m_context).finish();
            }

        });
    }

    private void setListener()
    {
        slide_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before the side menu opens or closes.
                imm.hideSoftInputFromWindow(slide_btn.getWindowToken(), 0);
                toggle();
            }
        });

        networkAbnormalImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the network warning starts another login attempt.
                ReloginUtility.tryRelogin(m_context);
            }

        });
    }
}
