/*
 * Backs a drag-sortable page list for one note. Each cursor row becomes a view with title, update
 * time, summary and a thumbnail picked by encryption state and cached cover image, plus a settings
 * button that opens a popup menu of page actions. The constructor resolves the book type, note
 * type and server version once, and bindView uses them to decide which actions appear. Per-row
 * authority and trial flags come from fresh database queries on every bind. Reordering and swipe
 * removal are saved through PageUtility, and the public-link action fetches the link from the
 * server in a background task before handing it on.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.sync.NetworkDetector;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.ImageDownloader;
import com.zendavel.qnote.utility.MD5Enc;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.ServerParameter;
import com.zendavel.qnote.utility.VersionUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PageAdapter extends SimpleDragSortCursorAdapter {
	/**
	 * Holds the most recently opened action popup; the menu's item handler dismisses it before
	 * running the chosen action.
	 */
	PopupWindow pw = null;
	/**
	 * Width and height in pixels passed to ImageDownloader; both get the same value, so thumbnails
	 * are requested square.
	 */
	float[] size = new float[2];
	/**
	 * Stays -1 when the constructor's ID is negative or no matching row exists, so comparisons
	 * with book and note type constants then fail.
	 */
	int bookType = -1;
	int noteType = -1;
	/**
	 * ID of the note whose pages are listed; drop passes it to PageUtility.sortBook.
	 */
	int cnid = -1;
    Authority.AuthSetting setting;
    File filePath;
    String noteStationVer = "";
    /**
     * Result of comparing the server version with "2.0.0". Menu items gated on the server version
     * appear only when it is 1, 0 or 3, and it stays -2 until the constructor calls
     * getNoteStationVer.
     */
    int verCompare = -2;

	public PageAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int bookID, int noteID) {
		super(context, layout, c, from, to, flags);

		// Must run before any bindView, which builds thumbnail cache paths from filePath.
		init();
		size[0] = PageListActivity.getThumbPixel();
		size[1] = PageListActivity.getThumbPixel();
		
		if(bookID >= 0) {
			// Only the first matching row's type is read, and the cursor is closed whether or not
			// a row was found.
			Cursor bkCur = DBUtilityAP.queryBookByBookCID(context, bookID);
			if(bkCur.getCount() > 0)
				bookType = DBUtilityAP.getFieldID(bkCur, "book_type");
			bkCur.close();
		}

		if(noteID >= 0) {
			Cursor ntCur = DBUtilityAP.queryNoteByNoteCID(context, noteID);
			if(ntCur.getCount() > 0) 
				noteType = DBUtilityAP.getFieldID(ntCur, "note_type");
			ntCur.close();
		}
		cnid = noteID;

        getNoteStationVer(context);
	}
	
    /**
     * Points filePath at Qnotes/thumb under external storage and creates the directory tree if it
     * is missing; cached thumbnails there are named by local page ID.
     */
    public void init() {
		File SDCard = Environment.getExternalStorageDirectory();
		filePath = new File(SDCard.getParent() + "/" + SDCard.getName() + "/Qnotes/thumb");
		if(!filePath.exists())
			filePath.mkdirs();
	}

    @Override
    protected void onContentChanged() {
    	super.onContentChanged();
    }
    
	private void getNoteStationVer(Context context) {
		GlobalSettingsApplication loginInfo;
		// The context may be an Activity or a Service: the Activity cast is tried first, and a
		// ClassCastException falls back to the Service cast. Any other context type makes the
		// second cast throw.
		try{
			loginInfo = (GlobalSettingsApplication)((Activity)context).getApplication();
		}catch(ClassCastException e){
			loginInfo = (GlobalSettingsApplication)((Service)context).getApplication();
		}
    	if(loginInfo != null){
    		int settingID = loginInfo.getSettingID();
			Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);
	    	noteStationVer = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
	    	settingCur.close();
    	}

    	// If no application object was found, noteStationVer is still the empty string and is
    	// compared as is.
    	verCompare = VersionUtility.versionCompare(noteStationVer, "2.0.0");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
		final PageListViewHolder viewHolder;
        final boolean isTrialVersion;

		// A holder is created only for a fresh view. It is stored as the view's tag at the end of
		// bindView, so a recycled view keeps its looked-up views and the page ID and version it
		// last showed.
		if(view.getTag() == null) {			
    		viewHolder			= new PageListViewHolder();
    		viewHolder.pageItem = (RelativeLayout) view.findViewById(R.id.page_list_item);
    		viewHolder.thumbImg	= (ImageView)view.findViewById(R.id.drag_handle);
    		viewHolder.pageTitle= (TextView)view.findViewById(R.id.page_title);
    		viewHolder.pageDate	= (TextView)view.findViewById(R.id.page_time);	
    		viewHolder.pageContent	= (TextView)view.findViewById(R.id.page_content);
    		viewHolder.settingLayout = (RelativeLayout)view.findViewById(R.id.page_setting_layout);
    		viewHolder.settingBtn  = (Button)view.findViewById(R.id.btn_page_setting);

		} else
			viewHolder = (PageListViewHolder) view.getTag();		

    	// get data from cursor
		final int ver = cursor.getInt(cursor.getColumnIndex("p_ver"));
		final int pageType = cursor.getInt(cursor.getColumnIndex("p_type"));
		final int pageID = cursor.getInt(cursor.getColumnIndex("cp_id"));
		cursor.getInt(cursor.getColumnIndex("sp_id"));
		final String publicLink = cursor.getString(cursor.getColumnIndex("p_public_link"));

        // set page title
		final String pgTitle = cursor.getString(cursor.getColumnIndex("page_name"));
		viewHolder.pageTitle.setText(pgTitle);
		
		// set page date
		Date date = new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex("p_update_time"))));
		// p_update_time, parsed just above, holds epoch milliseconds as text, and null or
		// non-numeric text makes Long.valueOf throw. The pattern puts two spaces between date and
		// time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
		String pgTime = format.format(date);
		viewHolder.pageDate.setText(pgTime);
        
		// set encryption and summary
		final int encrypt_type = cursor.getInt(cursor.getColumnIndex("p_encrypt"));
		String originalContent = cursor.getString(cursor.getColumnIndex("p_summary"));
		final String pageContent = cursor.getString(cursor.getColumnIndex("p_content"));
		viewHolder.pageContentText = pageContent;
		final String encrypt_code_MD5 = cursor.getString(cursor.getColumnIndex("p_encrypt_code_md5"));
		viewHolder.encrypt_code_md5 = encrypt_code_MD5;
    	// The summary is shown only for unencrypted pages; encrypted pages and missing summaries
    	// both get empty text.
    	if(originalContent != null && encrypt_type == Parameter.TYPE_NOT_ENCRYPTED_PAGE)
    		viewHolder.pageContent.setText(originalContent);
    	else
	    	viewHolder.pageContent.setText("");
	    
	    // check last page ID & last version to decide set up thumbnail or new
		if(pageID != viewHolder.pageID || ver != viewHolder.ver) { 
			// This block runs only when the view last showed a different page ID or version. For
			// example, rebinding page 42 at version 3 onto a view that already showed 42 at
			// version 3 skips the thumbnail reload.
			String coverUrl = cursor.getString(cursor.getColumnIndex("p_cover_url"));
	        // Encrypted pages never use the cover image: decrypted content gives the unlocked
	        // icon, otherwise the locked icon. setImageDrawable(null) clears any earlier bitmap so
	        // the background resource shows.
	        if(encrypt_type == Parameter.TYPE_ENCRYPTED_PAGE){
	        	if(pageContent != null){
	    			viewHolder.thumbImg.setImageDrawable(null);
					viewHolder.thumbImg.setBackgroundResource(R.drawable.unlocked_notes);
	        	}
	        	else{
	    			viewHolder.thumbImg.setImageDrawable(null);
					viewHolder.thumbImg.setBackgroundResource(R.drawable.encrypted_notes);
	        	}
	        }
			else if(coverUrl != null && (coverUrl.startsWith("http") || coverUrl.startsWith("/")) ) {
				
				// Only covers starting with "http" or "/" are loaded, and others fall to the
				// default page thumbnail. A cached file named after the local page ID is used
				// before the remote URL.
				File file = new File(filePath.getPath() + "/" + pageID + ".jpg");
				if(file.exists()) {
					viewHolder.thumbImg.setTag(null);
					new ImageDownloader().download(context, file.getPath(), viewHolder.thumbImg, size, -1);
				} else {
					// On the download branch the view's tag carries the cache file path, while the
					// cached-file branch clears the tag.
					viewHolder.thumbImg.setTag(file.getPath());
					new ImageDownloader().download(context, coverUrl, viewHolder.thumbImg, size, -1);
				}
			} else {
				viewHolder.thumbImg.setImageDrawable(null);
				viewHolder.thumbImg.setBackgroundResource(R.drawable.page_thumb);
			}
		}
		
		// if page has been unlock, change to unlocked page thumbnail
		final String encrypt_code = cursor.getString(cursor.getColumnIndex("p_encrypt_code"));
		// Runs on every bind, even when the thumbnail block was skipped, so an encrypted page's
		// icon follows the current unlock state. The page counts as unlocked only when content
		// exists and the MD5 of the stored code equals the stored MD5; a code whose digest differs
		// keeps the locked icon.
		if(encrypt_type == Parameter.TYPE_ENCRYPTED_PAGE){
			if(pageContent != null && encrypt_code != null && encrypt_code_MD5 != null && 
				MD5Enc.getMD5Digest(encrypt_code).equals(encrypt_code_MD5)){
	    		viewHolder.thumbImg.setImageDrawable(null);
				viewHolder.thumbImg.setBackgroundResource(R.drawable.unlocked_notes);
			}else{
	    		viewHolder.thumbImg.setImageDrawable(null);
				viewHolder.thumbImg.setBackgroundResource(R.drawable.encrypted_notes);
			}
		}
		
		// if authority is not editable, hide the setting layout
		int bookID = cursor.getInt(cursor.getColumnIndex("p_bookid"));
		Cursor bkCur = DBUtilityAP.queryBookByBookCID(context, bookID);
		int settingID = DBUtilityAP.getFieldID(bkCur, "book_setingID");
		Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);
		if(DBUtilityAP.getFieldID(settingCur, "Settings_TrialVersion") > 0)
			isTrialVersion = true;
		else
			isTrialVersion = false;
		settingCur.close();
		Authority.AuthSetting setting = Authority.getAuthSetting(DBUtilityAP.getFieldID(bkCur, "book_authority"));
		bkCur.close();
		
		final int encrypt = cursor.getInt(cursor.getColumnIndex("p_encrypt"));
		viewHolder.encryptType = encrypt;
		final String content = cursor.getString(cursor.getColumnIndex("p_content"));

		// Without edit authority the settings area is hidden and no listener is attached. With it,
		// one listener serves both the layout and the button.
		if(setting.bEdit) {
	        View.OnClickListener ocl = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ListView menu = (ListView) LayoutInflater.from(context).inflate(R.layout.custom_menu, null);
					List<Integer> list = new ArrayList<Integer>();
					// Items are added in menu order: rename, delete, public link, image quality,
					// encryption actions, then move or restore.
					if(bookType != ServerParameter.BOOK_TYPE_SYSTEM)
						list.add(R.string.rename);
					if(pageType != ServerParameter.PAGE_TYPE_APPLICATION)
						list.add(R.string.page_delete);
					// Public-link, image-quality and encryption entries are skipped for book type
					// 60001 and for trial settings, and the server-version check is repeated for
					// each gated entry.
					if(bookType != 60001 && !isTrialVersion) {
						// A non-blank public link means the page is already public, so the share
						// item replaces make-public; both start the same task.
						if(publicLink != null && !publicLink.trim().equals(""))
							list.add(R.string.page_share_public);
						else
							list.add(R.string.page_make_public);
						if (verCompare == 1 || verCompare == 0 || verCompare == 3) {
							list.add(R.string.img_quality);
						}
                        // Encrypted pages offer change-password and decrypt, and unencrypted pages
                        // offer encrypt.
                        if(encrypt == Parameter.TYPE_ENCRYPTED_PAGE){
							if (verCompare == 1 || verCompare == 0 || verCompare == 3) {
								list.add(R.string.change_pwd);
								list.add(R.string.decrypt);
							}
                        }else{
							if (verCompare == 1 || verCompare == 0 || verCompare == 3) {
								list.add(R.string.encrypt_page);
							}
                        }
					}
					// Pages in system books cannot be moved; they offer restore only inside the
					// trash note.
					if(bookType != ServerParameter.BOOK_TYPE_SYSTEM)
						list.add(R.string.move_to);
					else if(noteType == ServerParameter.NOTE_TYPE_TRASH && (verCompare == 1 || verCompare == 0 || verCompare == 3) )
						list.add(R.string.page_restore);
                    // An encrypted page with no decrypted content or no stored code loses every
                    // item that needs its content. Integer.valueOf makes remove drop the matching
                    // value instead of treating the resource ID as an index, and items absent from
                    // the list are ignored.
                    if((content == null || encrypt_code == null) && (encrypt == Parameter.TYPE_ENCRYPTED_PAGE)) {
                        list.remove(Integer.valueOf(R.string.rename));
                        list.remove(Integer.valueOf(R.string.img_quality));
                        list.remove(Integer.valueOf(R.string.page_share_public));
                        list.remove(Integer.valueOf(R.string.page_make_public));
                        list.remove(Integer.valueOf(R.string.move_to));
                    }
					MenuAdapter adapter = new MenuAdapter(context, 
							R.layout.custom_menu_item, R.id.item_text, list);
					menu.setAdapter(adapter);
					menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							pw.dismiss();
							// The tapped row's tag is read as the string resource ID added above,
							// so the switch keys on the same IDs the list was built from.
							int action = (Integer) view.getTag();
							switch(action) {
							case R.string.page_delete:
								PageUtility.deletePage(context, pageID);
								break;
							case R.string.rename:
								PageUtility.renamePage(context, pageID, viewHolder.pageTitle.getText().toString());
								break;
							case R.string.img_quality:
								PageUtility.adjustQualityPage(context, pageID);
								break;
							case R.string.move_to:
								PageUtility.movePage(mContext, pageID);
								break;
							case R.string.page_make_public:
							case R.string.page_share_public:
								// Both public-link items first fetch the link and pass code from
								// the server before publishing.
								new ReadPublicAsyncTask(context, pageID).execute();
								break;
							case R.string.encrypt_page:
								PageUtility.encryptPage(mContext, pageID);
								break;
							case R.string.decrypt:
								PageUtility.decryptPage(mContext, pageID);
								break;
							case R.string.change_pwd:
								PageUtility.changePagePassword(mContext, pageID);
								break;
							case R.string.page_restore:
								// Restoring needs the server, so an offline tap only shows a
								// toast.
								if(! NetworkDetector.isNetworkAvailable(context))
									Toast.makeText(context, R.string.recovery_offline, Toast.LENGTH_SHORT).show();
								else
									PageUtility.restorePage(mContext, pageID);
								break;
							}
						}
					});

					// The popup is 60% of the window width, e.g. 648 px for a 1080 px window, and
					// focusable so it takes touches.
					pw = new PopupWindow(menu, (int)(PageListActivity.getWindowWidth() * 0.6), 
							ViewGroup.LayoutParams.WRAP_CONTENT, true);
					// A non-null background lets touches outside the popup dismiss it.
					pw.setBackgroundDrawable(new BitmapDrawable());
					pw.setOutsideTouchable(true);
					pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							viewHolder.pageItem.setBackgroundResource(R.drawable.note_item);
						}
					});

					// The row stays highlighted while the popup is open, and the dismiss listener
					// above restores the normal background.
					viewHolder.pageItem.setBackgroundResource(R.drawable.bg_note_s);
					pw.showAsDropDown(viewHolder.settingBtn);
				}
			};
			viewHolder.settingLayout.setVisibility(View.VISIBLE);
			viewHolder.settingBtn.setVisibility(View.VISIBLE);
			
			viewHolder.settingLayout.setOnClickListener(ocl);
			viewHolder.settingBtn.setOnClickListener(ocl);

		} else {
			viewHolder.settingLayout.setVisibility(View.GONE);
			viewHolder.settingBtn.setVisibility(View.GONE);
		}

		// Recording what was bound lets the next bind of this view skip an unchanged thumbnail.
		viewHolder.pageID = pageID;
		viewHolder.ver  = ver;		
		view.setTag(viewHolder);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent supplies layout parameters only; the view is not attached here because the
        // list adds it itself.
        View v = LayoutInflater.from(context).inflate(R.layout.page_list_item2, parent, false);
        return v;
	}

	@Override
	public void drop(int from, int to) {
		// super.drop changes only the displayed order, and the stored order is updated only when
		// the item actually moved.
		super.drop(from, to);
		if (from != to) {
			PageUtility.sortBook(from, to, cnid, mContext);
		}
	}

	@Override
	public void remove(final int which) {
		// super.remove hides the row before the user confirms. Confirming deletes the page, while
		// cancelling calls reset and notifyDataSetChanged to restore the original order so the row
		// reappears.
		super.remove(which);
		
        AlertDialog.Builder deletePageDialog = new AlertDialog.Builder(mContext);
        deletePageDialog.setTitle(mContext.getResources().getString(R.string.book_delete));
        deletePageDialog.setMessage(mContext.getResources().getString(R.string.book_delete_message));
        deletePageDialog.setCancelable(false);
        deletePageDialog.setPositiveButton(mContext.getResources().getString(R.string.str_ok),
				new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	
                    	Cursor cur = getCursor();
                    	// The cursor is shared with binding, so its position is saved and restored
                    	// around reading the page ID at position which.
                    	int curPos = cur.getPosition();
                    	cur.moveToPosition(which);
                    	int pageID = cur.getInt(cur.getColumnIndex("cp_id"));
                    	cur.moveToPosition(curPos);

                        PageUtility.instantDeletePage(mContext, pageID);
                    }
                });
        deletePageDialog.setNegativeButton(mContext.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	reset();
                    	notifyDataSetChanged();
                    }
                });
        deletePageDialog.show();
	}

    /**
     * Fetches a page's public link and pass code from the server, then passes them to
     * PageUtility.publicPage on the UI thread. A spinner dialog with a cancel button covers the
     * screen while the request runs.
     */
    private class ReadPublicAsyncTask extends AsyncTask<Object, Object, Object>{
    	
        private ProgressDialog mDialog = null;
    	private GlobalSettingsApplication loginInfo;
    	private boolean success = false;
    	private int pageID, mServerPageID;
    	private Context context;
    	private String public_link = null;
    	private String pass_code = null;
    	
    	
    	public ReadPublicAsyncTask(Context context, int pageID){
    		// The context must be an Activity; the cast throws for any other context.
    		loginInfo = (GlobalSettingsApplication)((Activity) context).getApplication();
    		this.pageID = pageID;
    		this.context = context;
    	}
    	
    	@Override
		protected Object doInBackground(Object... params) {
    		
    		// The server page ID and stored encryption code come from the local page row, and the
    		// code is sent with the read request.
    		Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, pageID);
    		mServerPageID= DBUtilityAP.getFieldID(pgCur, "sp_id");
    		String encrypt_code = DBUtilityAP.getFieldText(pgCur, "p_encrypt_code");
    		pgCur.close();
    		
    		// Without a logged-in user the request is skipped, success stays false and nothing is
    		// published.
    		if(loginInfo != null && loginInfo.getUser_2() != null){
            	PageApi pageApi = new PageApi(loginInfo.getHost());

        		ReturnMessage<ReadPageOutput> response = pageApi.readWithEncryptCode(loginInfo.getUser_2().getSid(), mServerPageID, encrypt_code);
        		if(response.getStatus() == ServerParameter.STATUS_OK){
            		success = true;
            		public_link = response.getData().getPublic_link();
                    pass_code = response.getData().getPass_code();
            	}
    		}
			
    		return null;
		}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	
    		mDialog = new ProgressDialog(context);
       		mDialog.setMessage(context.getResources().getString(R.string.processing));
    		mDialog.setCancelable(false);
    		mDialog.setButton(context.getResources().getString(R.string.cancel), cancelButtonListener);
    		mDialog.setCanceledOnTouchOutside(false);
    		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mDialog.show();
    	}
    	
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// The dialog is closed on every result, but publicPage runs only after a STATUS_OK
			// response set success.
			if (mDialog != null)
				mDialog.dismiss();
			
			if(success)
				PageUtility.publicPage(context, pageID,public_link,pass_code);
		}

    	/**
    	 * cancel(true) stops the task; AsyncTask then skips onPostExecute, so a cancelled fetch
    	 * never publishes.
    	 */
    	private DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface dialog, int which){
    	    	  cancel(true);

    	    	  if (mDialog != null) {
    	    		  mDialog.dismiss();
    	    	  }
    	      }
    	};
    }
}
