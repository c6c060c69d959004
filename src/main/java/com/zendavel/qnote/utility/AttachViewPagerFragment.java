/*
 * Full-screen pager over all attachments of one page, opened on the attachment whose URL was
 * passed in. onCreateView loads the attachment rows for the pageID argument from DBUtilityAP into
 * AttachItem objects, finds the start index by matching file_url, and hands the list to a
 * PageAttachAdapter shown by the ViewPager. Selecting a page prepares audio on it and pauses the
 * other audio pages. The download button opens downloadDialog for the current item except in trial
 * mode. The back button and onDestroy both destroy the adapter's fragments, and back also removes
 * this fragment through the activity's fragment manager.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.AttachDownloadMachine;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class AttachViewPagerFragment extends Fragment {
	/**
	 * Kept so the anonymous back listener can remove this fragment, since this inside the listener
	 * refers to the listener.
	 */
	private Fragment mFragment = this;
	Context context;
	int width;
	int height;
	int pageID;
	String attachURL;
	Button backBtn;
	ViewPager viewPager = null;

	/**
	 * One entry per database row for the page, in cursor order; pager positions index directly
	 * into this list.
	 */
	ArrayList<AttachItem> attachList;

	PageAttachAdapter adapter = null;
	RelativeLayout downloadBtn;
	GlobalSettingsApplication loginInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.attach_viewpager_fragment,
				container, false);
		Bundle bundle = this.getArguments();
		// width and height go straight to the adapter and default to 0; a missing pageID becomes
		// -1.
		width = bundle.getInt("image_widht", 0);
		height = bundle.getInt("image_height", 0);
		pageID = bundle.getInt("pageID", -1);
		attachURL = bundle.getString("attach_url", "");

		context = this.getActivity();
		// Here the Activity cast is tried first and Service is the fallback, the reverse of
		// AttachFragment's order; inside a fragment the Activity branch is the one that succeeds.
		try {
			loginInfo = (GlobalSettingsApplication) ((Activity) context)
					.getApplication();
		} catch (ClassCastException e) {
			loginInfo = (GlobalSettingsApplication) ((Service) context)
					.getApplication();
		}
		backBtn = (Button) view.findViewById(R.id.edit_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each page is destroyed through the adapter before the fragment is removed; an
				// exception from any slot is swallowed so the loop still reaches every index.
				for (int i = 0; i < adapter.getCount(); i++) {
					Fragment object;
					try {
						object = adapter.getFragment(i);
						if (object != null) {
							adapter.destroyItem(viewPager, i, object);
						}
					} catch (Exception e) {
					}
				}

				FragmentManager fm = ((FragmentActivity) context)
						.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(mFragment);
				ft.commit();
			}

		});

		attachList = new ArrayList<AttachItem>();
		Cursor cur = DBUtilityAP.queryAttachByPageCID(context, pageID);

		// The first row is read after moveToFirst and the rest by moveToNext, so rows enter
		// attachList in query order; a null or empty cursor leaves the list empty.
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			attachList.add(new AttachItem(cur));
			while (cur.moveToNext()) {
				attachList.add(new AttachItem(cur));
			}
		}
		if (cur != null) {
			cur.close();
		}
		// Stays -1 when no row's path equals attachURL, and that value is passed to both the
		// adapter and setCurrentItem.
		int startPosition = -1;
		for (int i = 0; i < attachList.size(); i++) {
			if (attachList.get(i).path.equals(attachURL)) {
				startPosition = i;
				break;
			}
		}

		viewPager = (ViewPager) view.findViewById(R.id.attach_viewpager);
		adapter = new PageAttachAdapter(
				((FragmentActivity) context).getSupportFragmentManager(),
				context, width, height, attachList, startPosition);
		viewPager.setAdapter(adapter);

		viewPager.setPageMargin(0);
		viewPager.setAdapter(adapter);
		viewPager.setClipChildren(false);

		// Keeps two pages on each side of the current one alive instead of the default one.
		viewPager.setOffscreenPageLimit(2);

		viewPager.setCurrentItem(startPosition);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {

			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			public void onPageSelected(int position) {
				// Prepare audio on the selected page and pause it on all others
				if (adapter.getAttachType(position) == Parameter.ATTACH_TYPE_AUDIO) {
					AudioFragment fragment = (AudioFragment) adapter
							.getFragment(position);
					fragment.prepareAudio();
				}
				for (int i = 0; i < adapter.getCount(); i++) {
					if (i != position) {

						if (adapter.getAttachType(i) == Parameter.ATTACH_TYPE_AUDIO) {
							AudioFragment fragment = (AudioFragment) adapter
									.getFragment(i);
							if (fragment != null)
								fragment.pauseAudio();
						}
					}
				}
			}
		});
		downloadBtn = (RelativeLayout) view.findViewById(R.id.download_layout);
		downloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pager index is used directly as the attachList index because the adapter was
				// built from that same list.
				int pos = viewPager.getCurrentItem();
				downloadDialog(attachList.get(pos));
			}

		});

		// In trial mode the download button is hidden entirely.
		if (loginInfo.getIsTrialVersion()) {
			downloadBtn.setVisibility(View.GONE);
		} else {
			downloadBtn.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Shows the attachment's name and a readable size in a dialog whose single button starts a
	 * download of the file.
	 */
	public void downloadDialog(final AttachItem attachItem) {
		final String fileName = attachItem.filename;
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context
				.getResources().getString(R.string.attach_function_title));

		LinearLayout attachInfoDialog = (LinearLayout) LayoutInflater.from(
				context).inflate(R.layout.attach_info_dialog, null);
		TextView fileNameTextView = (TextView) attachInfoDialog
				.findViewById(R.id.file_name);
		TextView fileSizeTextView = (TextView) attachInfoDialog
				.findViewById(R.id.file_size);

		dialog.setView(attachInfoDialog);
		fileNameTextView.setText(fileName);

		// Sizes below 1024 show whole bytes, sizes below 1024*1024 show kilobytes truncated to an
		// integer, and larger sizes show megabytes with two decimals: 1536 gives "1" KB and
		// 1572864 gives "1.50" MB. A size of 0 or less, such as the -1 default, shows "--" with an
		// empty unit.
		double size = attachItem.size;
		String sizeString = "--";
		String unit = "";
		if (size > 0) {
			if (size < 1024) {
				unit = context.getResources().getString(
						R.string.attach_function_file_Bytes);
				sizeString = String.valueOf((int) size);
			} else if (size < 1024 * 1024) {
				unit = context.getResources().getString(
						R.string.attach_function_file_KB);
				sizeString = String.valueOf((int) (size / 1024));

			} else {
				unit = context.getResources().getString(
						R.string.attach_function_file_MB);

				size = size / (1024 * 1024);
				DecimalFormat df = new DecimalFormat("#.00");
				sizeString = df.format(size);
			}
		}
		fileSizeTextView.setText(sizeString + " " + unit);

		dialog.setNegativeButton(
				context.getResources().getString(
						R.string.attach_function_download),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String path = attachItem.path;
						// Unlike AttachFragment, this appends the sid to any http path without
						// checking for an existing sid parameter.
						if (path.startsWith("http")) {
							path = path + "?sid="
									+ loginInfo.getUser_2().getSid();
						}
						// Built without a handler, unlike the download in AttachFragment, and
						// started with the path that may carry the sid.
						AttachDownloadMachine attachDownloadMachine = new AttachDownloadMachine(
								context, attachItem.size, attachItem.filename);
						attachDownloadMachine.execute(path);
					}

				});
		dialog.show();
	}

	@Override
	public void onDestroy() {
		Log.v("AudioFragment", "onDestroy:AttachViewPagerFragment");
		// Same teardown as the back button, but a failing slot is logged instead of silently
		// ignored.
		for (int i = 0; i < adapter.getCount(); i++) {
			Fragment object;
			try {
				object = adapter.getFragment(i);

				if (object != null) {
					adapter.destroyItem(viewPager, i, object);
				}
			} catch (Exception e) {
				Log.v("AudioFragment",
						"no more Fragment in FragmentPagerAdapter");
			}
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {

		super.onResume();
	}
	
	/**
	 * Serializable holder for one attachment's fields, filled from an AttachTag, from the current
	 * row of a database cursor, or with defaults.
	 */
	public class AttachItem implements Serializable{
		public int getCid() {
			return cid;
		}
	
		public String getSid() {
			return sid;
		}
	
		public String getPath() {
			return path;
		}
	
		public int getSize() {
			return size;
		}
	
		public String getExt() {
			return ext;
		}
	
		public String getMime() {
			return mime;
		}
	
		public long getTime() {
			return time;
		}
	
		public boolean isbAttached() {
			return bAttached;
		}
	
		public int getType() {
			return type;
		}
	
		public int getFrom() {
			return from;
		}
	
		public String getFilename() {
			return filename;
		}
		public String path;
		public int type;
		public String sid;
		public int cid;
		public boolean bAttached;
		public int size;
		public String ext;
		public String mime;
		public long time;
		public int from;
		public String filename;
		/**
		 * Defaults describe an empty item: -1 for ids, type, size and time, no path, and from set
		 * to 1.
		 */
		public AttachItem(){
			path = null;
			type = -1;
			sid = "";
			cid = -1;
			bAttached = false;
			size = -1;
			ext = null;
			mime = null;
			time = -1;
			from = 1;
			filename = "";
		}
		public AttachItem(Parameter.AttachTag attachTag){
			path = attachTag.getPath();
			type = attachTag.getType();
			sid = attachTag.getSid();
			cid = attachTag.getCid();
			size = attachTag.getSize();
			ext = attachTag.getExt();
			mime = attachTag.getMime();
			time = attachTag.getTime();
			bAttached = attachTag.isbAttached();
			from = attachTag.getFrom();
			filename = attachTag.getFilename();
		}
		/**
		 * Reads columns by name from the cursor's current row, so the caller must position the
		 * cursor first; from is fixed to 1 and bAttached to false, and file_time is read as an int
		 * and widened into the long field.
		 */
		public AttachItem(Cursor cur){
			path = cur.getString(cur.getColumnIndex("file_url"));
			type = cur.getInt(cur.getColumnIndex("type"));
			sid = cur.getString(cur.getColumnIndex("sa_id"));
			cid = cur.getInt(cur.getColumnIndex("ca_id"));
			size = cur.getInt(cur.getColumnIndex("file_size"));
			ext = cur.getString(cur.getColumnIndex("ext"));
			mime = cur.getString(cur.getColumnIndex("mime"));
			time = cur.getInt(cur.getColumnIndex("file_time"));
			from = 1;
			bAttached = false;
			filename = cur.getString(cur.getColumnIndex("file_name"));
			// Fall back to the last path segment when no file name is stored
			if(filename==null || filename.equals("")){
				// For example, a path ending in "files/report.pdf" splits on "/" and yields
				// "report.pdf".
				String[] temp = path.split("/");
				if(temp!=null && temp.length>0)
					filename = temp[temp.length-1];
			}
		}
	}

}
