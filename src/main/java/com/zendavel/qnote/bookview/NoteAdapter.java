/*
 * Drag-sort cursor adapter for the notes of one book. The constructor and the two-argument
 * changeCursor load the book's authority into setting and remember the book ID in cbid. bindView
 * uses setting to decide whether a note row offers its settings popup, and drop uses cbid when
 * saving a new order. Each bound row is tagged with its cn_id, and listeners read that tag at
 * click time. drag sets bStartDrag, so drop saves an order only after a real drag to a different
 * position. remove hides the row at once and asks for confirmation; cancelling restores the list.
 */
package com.zendavel.qnote.bookview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.R;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.ServerParameter;

import java.util.ArrayList;
import java.util.List;

public class NoteAdapter extends SimpleDragSortCursorAdapter {

	/**
	 * A single popup field is shared by all rows and replaced each time a settings menu opens; the
	 * menu's item listener dismisses whichever popup is current.
	 */
	PopupWindow pw = null;
	/**
	 * A null setting, like one without bEdit, hides the settings controls on every non-conflict
	 * row.
	 */
	Authority.AuthSetting setting = null;
	
	/**
	 * Set by drag and cleared at the end of each drop, so it marks whether the current gesture
	 * actually moved a row.
	 */
	boolean bStartDrag = false;
	int cbid = -1;
	
	public NoteAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int bookID) {
		super(context, layout, c, from, to, flags);
		
		// The book is looked up only to read book_authority, and its cursor is closed right after.
		Cursor bkCur = DBUtilityAP.queryBookByBookCID(mContext, bookID);
		int auth = DBUtilityAP.getFieldID(bkCur, "book_authority");
		setting = Authority.getAuthSetting(auth);
		bkCur.close();
		
		cbid = bookID;
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		TextView textNoteName = (TextView) view.findViewById(R.id.note_name);
		TextView textPageCount = (TextView) view.findViewById(R.id.note_page_count);
		RelativeLayout colorArea = (RelativeLayout) view.findViewById(R.id.color_area);
		
		ImageView recycleImg = (ImageView) view.findViewById(R.id.note_recycle);
		ImageView confilctImg = (ImageView) view.findViewById(R.id.note_confict);
		
		RelativeLayout settingLayout = (RelativeLayout) view.findViewById(R.id.note_setting_layout);
		final Button btnNoteSetting = (Button) view.findViewById(R.id.btn_note_setting);
		
		final RelativeLayout noteItem = (RelativeLayout) view.findViewById(R.id.note_list_item);
		
		// These values are final so the click listeners created below can capture them.
		final String ntName = cursor.getString(cursor.getColumnIndex("note_name"));
		final int bookID = cursor.getInt(cursor.getColumnIndex("n_bookid"));
		final int noteType = cursor.getInt(cursor.getColumnIndex("note_type"));
		final int isDefault = cursor.getInt(cursor.getColumnIndex("note_is_default"));
		
		//Get note pages count
        Cursor pageCur = DBUtilityAP.queryPageCursorByNoteID(mContext, cursor.getInt(cursor.getColumnIndex("cn_id")));
        final int bkNoteCount = pageCur.getCount();
        pageCur.close();
		
		//Update note name and page count
		textNoteName.setText(ntName);
		textPageCount.setText(String.valueOf(bkNoteCount));
		
		//Conflicted note
		if(noteType == ServerParameter.NOTE_TYPE_COLLISION){
			
			recycleImg.setVisibility(View.GONE);
			confilctImg.setVisibility(View.VISIBLE);
			colorArea.setVisibility(View.GONE);
			settingLayout.setVisibility(View.GONE);
			btnNoteSetting.setVisibility(View.GONE);
			
			textNoteName.setText(R.string.conflicted_note);
		}
		else{
			
			//Trash note
			if(noteType == ServerParameter.NOTE_TYPE_TRASH){
				
				recycleImg.setVisibility(View.VISIBLE);
				confilctImg.setVisibility(View.GONE);
				colorArea.setVisibility(View.GONE);
				
				textNoteName.setText(R.string.trash_note);
			}
			else{
				recycleImg.setVisibility(View.GONE);
				confilctImg.setVisibility(View.GONE);
				colorArea.setVisibility(View.VISIBLE);
			}
			
			// Settings controls are made visible here for both trash and normal notes; the
			// permission check below may hide them again.
			settingLayout.setVisibility(View.VISIBLE);
			btnNoteSetting.setVisibility(View.VISIBLE);
	        
	        //Set note color area
	        final String color = cursor.getString(cursor.getColumnIndex("note_color"));
	        // The stored colour is trimmed before parsing; Color.parseColor throws
	        // IllegalArgumentException on a string it cannot read.
	        colorArea.setBackgroundColor(Color.parseColor(color.trim()));
	        colorArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row tag is read at click time rather than captured, so a recycled view
					// acts on the note it currently shows.
					NoteUtility.setNoteColor(mContext, (Integer) view.getTag(), color);
				}
			});
			
	        //Setting click listener
	        if(setting != null && setting.bEdit){
	
		        View.OnClickListener ocl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ListView menu = (ListView) LayoutInflater.from(context).inflate(R.layout.custom_menu, null);
						List<Integer> list = new ArrayList<Integer>();
						
						if(noteType == ServerParameter.NOTE_TYPE_TRASH){
							list.add(R.string.trash_clear);
							list.add(R.string.all_page_restore);
						}
						else{
							list.add(R.string.add_page);
							list.add(R.string.rename);
							
							// A default note (isDefault greater than 0) gets no delete entry.
							if(isDefault <= 0){
								list.add(R.string.note_delete);
							}
							
							list.add(R.string.move_to);
						}
						
						MenuAdapter adapter = new MenuAdapter(context, R.layout.custom_menu_item, R.id.item_text, list);
					    
						menu.setAdapter(adapter);
					    menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
								// pw is assigned below before the popup is shown, so it is
								// non-null by the time a menu item can be clicked.
								pw.dismiss();
								
								// MenuAdapter tags each menu row with its string resource ID,
								// which serves as the action code here.
								int action = (Integer) arg1.getTag();
								
								switch(action){
									case R.string.add_page:
									{
									    Intent intent = new Intent(mContext, QNoteEditorActivity.class);
									    Bundle bundle = new Bundle();
									    intent.putExtra("pageEditorBundle", bundle);
									    bundle.putInt("noteID", (Integer) view.getTag());
									    bundle.putInt("bookID", bookID);
									    intent.putExtras(bundle);
									    mContext.startActivity(intent);
										break;
									}
									case R.string.rename:
									{
										NoteUtility.renameNote(mContext, (Integer) view.getTag(), ntName);
										break;
									}
									case R.string.move_to:
									{
										NoteUtility.moveNote(mContext, (Integer) view.getTag());
										break;
									}
									case R.string.note_delete:
									{
										NoteUtility.deleteNote(mContext, (Integer) view.getTag());
										break;
									}
									case R.string.trash_clear:
									{
										NoteUtility.clearTrashNote(mContext);
										break;
									}
									case R.string.all_page_restore:
									{
										NoteUtility.restoreAllPages(mContext, bookID);
										break;
									}
								}
							}
						});
					    
					    // The popup is 60% of the window width and focusable, so it takes input
					    // until dismissed.
					    pw = new PopupWindow(menu, (int) (BookActivity.getWindowWidth() * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT, true);
				        // A background drawable is set because, on some platform versions, outside
				        // touches dismiss a popup only when it has one.
				        pw.setBackgroundDrawable(new BitmapDrawable());
				        pw.setOutsideTouchable(true);
				        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				            @Override
				            public void onDismiss() {
				            	noteItem.setBackgroundResource(R.drawable.note_item);
				            }
				        });
						
						// The row stays highlighted while its popup is open; the dismiss listener
						// restores the normal background.
						noteItem.setBackgroundResource(R.drawable.bg_note_s);
				        pw.showAsDropDown(btnNoteSetting);
					}
				};
				
				settingLayout.setClickable(true);
				settingLayout.setVisibility(View.VISIBLE);
				btnNoteSetting.setVisibility(View.VISIBLE);
				settingLayout.setOnClickListener(ocl);
				btnNoteSetting.setOnClickListener(ocl);
	        }
	        else{
	        	settingLayout.setVisibility(View.GONE);
				btnNoteSetting.setVisibility(View.GONE);
	        }
		}
        
        // The tag is set after every branch, including conflict rows, so listeners and the colour
        // click can always read cn_id.
        view.setTag(cursor.getInt(cursor.getColumnIndex("cn_id")));
        
	}
	
	/**
	 * Use this overload when switching books; the inherited changeCursor(Cursor) alone would keep
	 * the old book's authority and cbid.
	 */
	public void changeCursor(Cursor cursor, int bookID){
		super.changeCursor(cursor);
		
		Cursor bkCur = DBUtilityAP.queryBookByBookCID(mContext, bookID);
		int auth = DBUtilityAP.getFieldID(bkCur, "book_authority");
		setting = Authority.getAuthSetting(auth);
		bkCur.close();
		
		cbid = bookID;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.note_list_item, parent, false);
	}

    @Override
    public void drop(int from, int to) {
    	// The superclass reorders its position mapping first; the database order is updated only
    	// when a drag really moved the row.
    	super.drop(from, to);
    	
    	if(bStartDrag){
	    	if(from != to){
		        NoteUtility.sortNote(from, to, cbid, mContext);
	    	}
    	}
    	else{
    		if(from == to){
    			Cursor cur = getCursor();
	        	int curPos = cur.getPosition();
	        	cur.moveToPosition(from);
	        	int cnid = cur.getInt(cur.getColumnIndex("cn_id"));
	        	String noteColor = cur.getString(cur.getColumnIndex("note_color"));
	        	cur.moveToPosition(curPos);
    		}
    	}
        
        // Cleared on every drop so the next gesture starts as not dragged.
        bStartDrag = false;
    }

    @Override
    public void remove(final int which) {
        // The superclass removes the row from view immediately; the note is deleted from storage
        // only if the user confirms.
        super.remove(which);
        
        AlertDialog.Builder deleteNoteDialog = new AlertDialog.Builder(mContext);
    	deleteNoteDialog.setTitle(mContext.getResources().getString(R.string.note_delete));
    	deleteNoteDialog.setMessage(mContext.getResources().getString(R.string.note_delete_message));
    	deleteNoteDialog.setCancelable(false);
    	deleteNoteDialog.setPositiveButton(mContext.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				
				Cursor cur = getCursor();
	        	// The shared cursor's position is saved and restored so that reading cn_id does
	        	// not disturb where the cursor points.
	        	int curPos = cur.getPosition();
	        	cur.moveToPosition(which);
	        	final int cnid = cur.getInt(cur.getColumnIndex("cn_id"));
	        	cur.moveToPosition(curPos);
				
				NoteUtility.instantDeleteNote(mContext, cnid);
			}
		});
    	deleteNoteDialog.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling resets the drag-sort mapping so the hidden row reappears, then
				// redraws the list.
				reset();
				notifyDataSetChanged();
			}
		});		
    	deleteNoteDialog.show();
    }

    @Override
    public void drag(int from, int to) {
        super.drag(from, to);
        
        // Any drag callback marks the gesture as a real drag for the drop that follows.
        bStartDrag = true;
    }

}
