/*
 * Backs a drag-sortable list of books from a database cursor. Each row shows the book's name, a
 * note count queried for that row, and a sharing badge chosen from the book's authority bits. Rows
 * that are not the system book also get a settings button, which opens a popup menu of the actions
 * that authority allows. The adapter remembers the cursor position of the last system-type row in
 * systemPos. It finds it by scanning backward at construction, and scans again before each drop or
 * remove. A drag or swipe that touches that row is undone with reset() and a toast instead of
 * being passed to BookUtility.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.ServerParameter;

import java.util.ArrayList;
import java.util.List;

public class BookAdapter extends SimpleDragSortCursorAdapter{

    /**
     * Popup from the latest settings click; one field for all rows, so the item click handler
     * dismisses whichever popup was created last.
     */
    PopupWindow pw = null;
    GlobalSettingsApplication loginInfo = null;
    /**
     * When true, bindView hides the settings controls on every row; only the seven-argument
     * constructor sets it.
     */
    boolean isForMove = false;
    /**
     * Cursor position of the system book; starts at -1 and keeps its last value when a scan finds
     * no system row.
     */
    int systemPos = -1;
    /**
     * Cursor given to the constructor; refreshSystemPos scans this reference rather than
     * getCursor().
     */
    private Cursor mCursor = null;
    
	public BookAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		// The context must be an Activity whose application is a GlobalSettingsApplication, or
		// these casts throw ClassCastException.
		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
		
		mCursor = c;
		// The scan below moves the caller's cursor, so its position is saved here and restored
		// after the loop.
		int curPos = c.getPosition();
		// Scanning from the last row means the last system row wins; with rows 0 to 4 and the
		// system book at 4, the first check sets systemPos to 4 and stops.
		c.moveToLast();
		// 60001 marks the system book
		while(!c.isBeforeFirst()){
			if(c.getInt(c.getColumnIndex("book_type")) == ServerParameter.BOOK_TYPE_SYSTEM){
				systemPos = c.getPosition();
				Log.d("BookAdapter", "init:"+systemPos);
				break;
			}
			
			c.moveToPrevious();
		}
		
		// Puts the cursor back where it was before the scan, so the constructor leaves it as it
		// found it.
		c.moveToPosition(curPos);
	}

	public BookAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int flags, boolean isForMove) {
		super(context, layout, c, from, to, flags);
		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
		
		// Same setup as the other constructor plus the move flag; the system-row scan is repeated
		// here without logging.
		this.isForMove = isForMove;
		
		mCursor = c;
		int curPos = c.getPosition();
		c.moveToLast();
		while(!c.isBeforeFirst()){
			if(c.getInt(c.getColumnIndex("book_type")) == ServerParameter.BOOK_TYPE_SYSTEM){
				systemPos = c.getPosition();
				break;
			}
			
			c.moveToPrevious();
		}
		
		c.moveToPosition(curPos);
	}
    @Override
    protected void onContentChanged() {
    	super.onContentChanged();
    }

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
        
    	String[] projection = null;
        final BookViewHolder holder;
        // An untagged view has not been bound before; the holder is stored with setTag at the end,
        // so later binds skip the findViewById calls.
        if(view.getTag() == null)
        {
        	holder = new BookViewHolder();
        	holder.btnBookSetting = (Button)view.findViewById(R.id.btn_book_setting);
        	holder.settingLayout = (RelativeLayout)view.findViewById(R.id.book_setting_layout);
        	holder.textBookName = (TextView)view.findViewById(R.id.bk_name);
        	holder.textNoteCount = (TextView)view.findViewById(R.id.bk_note_count);
        	holder.shareBlock = (LinearLayout)view.findViewById(R.id.share_block);
        	holder.shareIcon = (ImageView)view.findViewById(R.id.share_icon);
        	holder.shareAuthor = (TextView)view.findViewById(R.id.share_author);
        	holder.systemIcon = (ImageView)view.findViewById(R.id.system_icon);
        	holder.bookIcon = (ImageView)view.findViewById(R.id.drag_handle);
        }
        else
        {
        	holder = (BookViewHolder)view.getTag();
        }
        
        // bookID is kept in the holder, so the popup's item listener reads the id most recently
        // bound to this view at click time.
        holder.bookID = cursor.getInt(cursor.getColumnIndex("cb_id"));
        final String bkName = cursor.getString(cursor.getColumnIndex("book_name"));
		final String author = cursor.getString(cursor.getColumnIndex("book_creator"));
		final int type = cursor.getInt(cursor.getColumnIndex("book_type"));
		final int auth = cursor.getInt(cursor.getColumnIndex("book_authority"));
		final int isDefault = cursor.getInt(cursor.getColumnIndex("book_is_default"));
		final Authority.AuthSetting setting = Authority.getAuthSetting(auth);
		boolean isShared = false;
		// A book the user doesn't own always shows the badge: a share right picks user_1,
		// otherwise an edit right picks user_3, otherwise user_2.
		if(!setting.bOwner){
			
			holder.shareBlock.setVisibility(View.VISIBLE);
			if(setting.bShare){
				holder.shareIcon.setBackgroundResource(R.drawable.user_1);
			}else if(setting.bEdit){
				holder.shareIcon.setBackgroundResource(R.drawable.user_3);
			}else{
				holder.shareIcon.setBackgroundResource(R.drawable.user_2);
			}
			
			holder.shareAuthor.setText(author);
		}else{
			// An owned book shows the badge only when at least one co-author row exists. isShared
			// then makes the menu offer book_share_modify instead of book_share.
			Cursor cur = DBUtilityAP.queryCoAuthorByBookCID(context, holder.bookID);
			if(cur.getCount() > 0){
				isShared = true;
				holder.shareBlock.setVisibility(View.VISIBLE);
				holder.shareIcon.setBackgroundResource(R.drawable.user);
				holder.shareAuthor.setText(author);
				
			}else{
				holder.shareBlock.setVisibility(View.GONE);
			}
			cur.close();
		}
		
		projection = new String[1];
		projection[0] = "cn_id";
		// Only cn_id is projected because just the row count is used.
		Cursor noteCur = DBUtilityAP.queryNotesCursorByBookID(context ,cursor.getInt(cursor.getColumnIndex("cb_id")), projection);
		final int bkNoteCount = noteCur.getCount();
		noteCur.close();
		holder.textBookName.setText(bkName);
		holder.textNoteCount.setText(String.valueOf(bkNoteCount));
		
		// The system row hides the count and settings controls and shows a fixed string resource
		// instead of the stored name.
		if(type == ServerParameter.BOOK_TYPE_SYSTEM)
		{
			view.setBackgroundResource(R.color.system_book_bk);
			holder.bookIcon.setBackgroundResource(R.drawable.system);
			
			holder.systemIcon.setVisibility(View.GONE); 
			holder.textNoteCount.setVisibility(View.GONE);
			holder.settingLayout.setVisibility(View.GONE);
			holder.btnBookSetting.setVisibility(View.GONE);
			
			
			holder.textBookName.setText(R.string.system_book);
			
		}else
		{
			// Every visibility and background is set in both branches because a recycled view may
			// still carry the other branch's state.
			view.setBackgroundResource(R.drawable.book_item);
			holder.bookIcon.setBackgroundResource(R.drawable.book_icon);
			
			holder.systemIcon.setVisibility(View.GONE);
			holder.textNoteCount.setVisibility(View.VISIBLE);
			holder.settingLayout.setVisibility(View.VISIBLE);
			holder.btnBookSetting.setVisibility(View.VISIBLE);
			
	        final boolean bookShareStatus = isShared;
			
	        final BookViewHolder holderTmp = holder;
	        // The menu list is built on each click from the values this bind captured as finals.
	        View.OnClickListener ocl = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
	            	
	            	ListView menu = (ListView)LayoutInflater.from(context).inflate(R.layout.custom_menu, null);
	            	List<Integer> list = new ArrayList<Integer>();
	        		// Edit right adds add_note; edit plus owner adds rename, and adds delete only
	        		// when book_is_default is zero or less. Non-owners get unlink. A share right
	        		// on a non-trial login adds share for an unshared owned book and share-modify
	        		// otherwise. Example: an owner with edit and share rights, a default book and
	        		// no co-authors sees add_note, rename and book_share.
	        		if(setting.bEdit){
	        			list.add(R.string.add_note);
	        			if(setting.bOwner){
	        				list.add(R.string.rename);
	        				if(isDefault<=0)
	        					list.add(R.string.book_delete);
	        			}
	        		}
	        		if(!setting.bOwner){
	        			list.add(R.string.unlink);
	        		}
	        		if(setting.bShare && loginInfo != null && !loginInfo.getIsTrialVersion()){
                		if(setting.bOwner && !bookShareStatus){
                			list.add(R.string.book_share);
                		}else{
                			list.add(R.string.book_share_modify);
                		}
                	}
	        		MenuAdapter adapter = new MenuAdapter(context ,R.layout.custom_menu_item,R.id.item_text, list);
	        		menu.setAdapter(adapter);
	        		menu.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
							// pw is the field that this click's own popup assigned just before
							// showing.
							pw.dismiss();
							
							int bookID = holderTmp.bookID; 
			
							// The clicked item's tag must hold the string resource id; the switch
							// uses that id as the action.
							int action = (Integer)arg1.getTag();
							
							switch(action){
							case R.string.add_note:
								// The book is shown first, then the note is added to it.
								BookActivity.showNote(bookID);
								NoteUtility.addNote(context, bookID);
								
								break;
								
							case R.string.rename:
								BookUtility.renameBook(context, bookID, bkName);
								
								break;
							
							case R.string.book_delete:
								BookUtility.deleteBook(context, bookID);
								
								break;
								
		        			case R.string.unlink:
								BookUtility.unlinkBook(context, bookID);
		        				break;
		        			
		        			case R.string.book_share:
	        				case R.string.book_share_modify:
								if(setting.bShare == false)
									Authority.showNoAuthDialog(context);
								else
									ShareUtility.shareBook(context, bookID);
								break;
								
							}
						}});
	        		
	        		// Width is 60 percent of the window width, so a 1080-pixel window gives 648;
	        		// the last argument makes the popup focusable.
	        		pw = new PopupWindow(menu, (int)((BookActivity.getWindowWidth()* 0.6)), ViewGroup.LayoutParams.WRAP_CONTENT, true); 

					// The background drawable, together with outside-touchable, lets a touch
					// outside the popup dismiss it.
					pw.setBackgroundDrawable(new BitmapDrawable());
					pw.setOutsideTouchable(true);
	                
	                // Dismissing restores the normal row background, which is replaced by the
	                // selection color just below while the menu is open.
	                pw.setOnDismissListener(new PopupWindow.OnDismissListener(){

						@Override
						public void onDismiss() {
							view.setBackgroundResource(R.drawable.book_item);
						}});
	                
					view.setBackgroundResource(R.color.listview_select);
	                pw.showAsDropDown(holderTmp.btnBookSetting);
								
				}
	        };
	        
	        // On each touch, clickability follows BookActivity's delete mode: the controls are
	        // disabled while it shows and enabled otherwise. Returning false lets the event
	        // continue to the click listener.
	        View.OnTouchListener otl = new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (BookActivity.isBookDeleteShow() && (holderTmp.settingLayout.isClickable() || holderTmp.btnBookSetting.isClickable())) {
						holderTmp.settingLayout.setClickable(false);
						holderTmp.btnBookSetting.setClickable(false);
					} else if (!BookActivity.isBookDeleteShow() && (!holderTmp.settingLayout.isClickable() || !holderTmp.btnBookSetting.isClickable())) {
						holderTmp.settingLayout.setClickable(true);
						holderTmp.btnBookSetting.setClickable(true);
					}					
					return false;
				}
	        	
	        };

			// The layout and the button share one touch listener and one click listener.
			holder.settingLayout.setOnTouchListener(otl);
			holder.btnBookSetting.setOnTouchListener(otl);
			holder.settingLayout.setOnClickListener(ocl);
			holder.btnBookSetting.setOnClickListener(ocl);

        }
		
		// Move mode hides the settings controls even after the non-system branch made them
		// visible.
		if(isForMove){
			holder.settingLayout.setVisibility(View.GONE);
			holder.btnBookSetting.setVisibility(View.GONE);
		}
		
		view.setTag(holder);
	}

	/**
	 * Only inflates the row; bindView fills its content and attaches the holder.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// when the view will be created for first time,
		// we need to tell the adapters, how each item will look
		LayoutInflater inflater = LayoutInflater.from(context);
		View retView = inflater.inflate(R.layout.book_list_item, parent, false);
		return retView;
	}
	
	@Override
    public void drop(int from, int to) {
        // The superclass records the move first; systemPos is then scanned again before the
        // positions are compared.
        super.drop(from, to);
        
        refreshSystemPos();
        
        if(from != to){
        	// If either end of the move is the system row, reset() discards the order change and
        	// nothing is stored; otherwise BookUtility.sortBook stores it. Example: dragging row 2
        	// onto a system row at 5 only shows the toast.
        	if(from == systemPos || to == systemPos){
        		//don't swap systembook
        		reset(); 
                notifyDataSetChanged();
                Toast.makeText(mContext, R.string.system_book_sort, Toast.LENGTH_SHORT).show();        		
        	}
            else BookUtility.sortBook(from , to , mContext);
		}
    }

    @Override
    public void remove(final int which) {
    	// The superclass hides the row before the user confirms; the system check and the Cancel
    	// button both bring it back with reset().
    	super.remove(which);	
    	refreshSystemPos();
    	
    	if(which == systemPos){
    		reset(); 
            notifyDataSetChanged();
            Toast.makeText(mContext, R.string.system_book_delete, Toast.LENGTH_SHORT).show();        		
    	}else{
			AlertDialog.Builder deleteBookDialog = new AlertDialog.Builder(mContext);
			deleteBookDialog.setTitle(mContext.getResources().getString(R.string.book_delete));
			deleteBookDialog.setMessage(mContext.getResources().getString(R.string.book_delete_message));
			// Not cancelable, so the dialog ends only through OK or Cancel.
			deleteBookDialog.setCancelable(false);
			deleteBookDialog.setPositiveButton(mContext.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					Cursor cur = getCursor();
					// Reads cb_id at cursor position which, then puts the cursor back where it
					// was.
					int curPos = cur.getPosition();
					cur.moveToPosition(which);
					int bookID = cur.getInt(cur.getColumnIndex("cb_id"));
					cur.moveToPosition(curPos);
					BookUtility.instantDeleteBook(mContext, bookID);
				}});
			deleteBookDialog.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface thisDialog, int which) {
					reset(); 
                    notifyDataSetChanged();
				}});
			deleteBookDialog.show();
    	}

    }
    
    /**
     * Runs the constructor's backward scan on mCursor but doesn't restore the position. The cursor
     * is left on the found row, or before the first row when none matches; in that case systemPos
     * keeps its old value.
     */
    private void refreshSystemPos(){
    	mCursor.moveToLast();
		while(!mCursor.isBeforeFirst()){
			if(mCursor.getInt(mCursor.getColumnIndex("book_type")) == ServerParameter.BOOK_TYPE_SYSTEM){
				systemPos = mCursor.getPosition();
				break;
			}
			
			mCursor.moveToPrevious();
		}
    }
    
    @Override
    public void drag(int from, int to) {
        // Only logs after the superclass handles the drag.
        super.drag(from, to);
        Log.d("BookAdapter", "drag");
    }
}
