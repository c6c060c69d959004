/*
 * Handles the note actions of the book view: add, rename, recolor, delete, move, reorder and clear
 * trash. Each public method shows an AlertDialog where input or confirmation is needed, then
 * starts one of the nested AsyncTask classes. Each task shows a non-cancelable spinner on the UI
 * thread, changes the local database through DBUtilityAP in the background, and queues a matching
 * action with QNoteSyncMachine2. Afterwards move, delete, add and clear trash call both static
 * refresh methods of BookActivity; rename and recolor call only handleSlideDefaultSetting, and
 * sort calls neither. A negative note or book id makes the guarded methods return without showing
 * anything.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.utility.NoteInfoData;

import java.util.Date;

public class NoteUtility {
	/**
	 * Shows a name prompt and, on confirm, inserts a note into the book whose client id is
	 * curSelectBookCID. A negative id does nothing. The method returns as soon as the dialog is
	 * shown, and the insert runs later on AddNoteMachine, so callers see the new note only after
	 * that task's refresh.
	 */
	public static void addNote(final Context context, final int curSelectBookCID){
		if(curSelectBookCID >= 0){
			AlertDialog.Builder addNoteDialog = new AlertDialog.Builder(context);
			final EditText edittext = new EditText(context);
			edittext.setHint(R.string.add_note_message);
			addNoteDialog.setTitle(context.getResources().getString(R.string.add_note_title));
			addNoteDialog.setView(edittext); 
			addNoteDialog.setPositiveButton(context.getResources().getString(R.string.add_note_confirm), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					String noteName;
					// Blank or whitespace-only input gets the unnamed-note string. Otherwise the
					// text is kept as typed, including any leading or trailing spaces, because
					// only the check trims.
					if(edittext.getText().toString().trim().equals("")){
						noteName = context.getResources().getString(R.string.unnamed_note);
					}else{
						noteName = edittext.getText().toString();
					}
					
					// The context must be an Activity, because the task's constructor casts it to
					// reach the application settings.
					new AddNoteMachine(context, noteName, curSelectBookCID).execute();
				}
			});
			addNoteDialog.setNegativeButton(context.getResources().getString(R.string.add_note_cancel), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					
				}
			});
			addNoteDialog.show();
		}
	}
	
	/**
	 * Same flow as addNote, but it uses an inflated layout whose field is prefilled with the
	 * current name. The context must be an Activity, since its layout inflater is taken through a
	 * cast.
	 */
	public static void renameNote(final Context context, final int noteID, String noteName){
		if(noteID >= 0){
			AlertDialog.Builder renameNoteDialog = new AlertDialog.Builder(context);
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			final View dialoglayout = inflater.inflate(R.layout.rename_dialog_layout, null);
			final EditText edittext = (EditText) dialoglayout.findViewById(R.id.rename_edittext);
			edittext.setText(noteName);
			edittext.setHint(R.string.add_note_message);
			TextView message = (TextView) dialoglayout.findViewById(R.id.rename_message);
			message.setText(context.getResources().getString(R.string.note_rename_message));
			renameNoteDialog.setTitle(context.getResources().getString(R.string.rename));
			renameNoteDialog.setView(dialoglayout); 
			renameNoteDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						String newNoteName;
						if(edittext.getText().toString().trim().equals("")){
							newNoteName = context.getResources().getString(R.string.unnamed_note);
						}else{
							newNoteName = edittext.getText().toString();
						}
						
						new RenameNoteMachine(context, newNoteName, noteID).execute();
					}
				});
			renameNoteDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						
					}
				});
			renameNoteDialog.show();
			// Focus is requested after show so the prefilled field is the active input.
			edittext.requestFocus();
		}
	}
	/**
	 * Held in static fields so each listener can reattach the other after clearing its row. Every
	 * setNoteColor call replaces both, so they refer to the rows of the most recent dialog.
	 */
	static RadioGroup.OnCheckedChangeListener listener1 = null; 
    static RadioGroup.OnCheckedChangeListener listener2=null;
	public static void setNoteColor(final Context context, final int noteID, String curColor){
		if(noteID >= 0){
			LayoutInflater inflater = LayoutInflater.from(context);
			RelativeLayout clorGroup = (RelativeLayout) inflater.inflate(R.layout.color_dialog, null);  
			final RadioGroup colorRow1=(RadioGroup)clorGroup.findViewById(R.id.color_row1);
			final RadioGroup colorRow2=(RadioGroup)clorGroup.findViewById(R.id.color_row2);
			  
		    // The colors are split over two RadioGroups, and a RadioGroup keeps only one check
		    // within itself. Checking a button in row one clears row two. The other listener is
		    // detached during clearCheck so the clear does not call back into it, then reattached.
		    // A clear reports -1, which both listeners ignore.
		    listener1 = new RadioGroup.OnCheckedChangeListener() {  
		        public void onCheckedChanged(RadioGroup group, int checkedId) {
		            if(checkedId != -1) {
		                colorRow2.setOnCheckedChangeListener(null);
		                colorRow2.clearCheck();
		                colorRow2.setOnCheckedChangeListener(listener2);
		            }
		        }  
		    };
		    listener2 = new RadioGroup.OnCheckedChangeListener() {  
		        public void onCheckedChanged(RadioGroup group, int checkedId) {
		            if(checkedId != -1) {
		                colorRow1.setOnCheckedChangeListener(null);
		                colorRow1.clearCheck();
		                colorRow1.setOnCheckedChangeListener(listener1);
		            }
		        }  
		    };
		    
		    // Preselects the current color before the listeners are attached, so this first check
		    // clears nothing.
		    setDefaultColor(clorGroup, curColor);
		    colorRow1.setOnCheckedChangeListener(listener1);
		    colorRow2.setOnCheckedChangeListener(listener2);
		    
			AlertDialog.Builder addNoteDialog = new AlertDialog.Builder(context);
			addNoteDialog.setTitle(context.getResources().getString(R.string.color_title));
			addNoteDialog.setView(clorGroup); 
			addNoteDialog.setPositiveButton(context.getResources().getString(R.string.add_note_confirm), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					int checkBtnID;
					// The listeners leave at most one row checked. A row with no check reports -1,
					// so row two is read next; if that is also -1, the check below skips the
					// update.
					if(colorRow1.getCheckedRadioButtonId()==-1) {
					  checkBtnID=colorRow2.getCheckedRadioButtonId();
					} else {
					  checkBtnID=colorRow1.getCheckedRadioButtonId();
					}
					if(checkBtnID > 0) {
						// getColorString returns null for an id outside its switch, and in that
						// case nothing is saved.
						String color = getColorString(checkBtnID);
						if(color != null)
							new SetNoteColorMachine(context, color, noteID).execute();
					}
				}
			});
			addNoteDialog.setNegativeButton(context.getResources().getString(R.string.add_note_cancel), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			addNoteDialog.show();
		}
	}
	/**
	 * Maps a stored color string back to its radio button; an unknown string checks nothing, so
	 * the dialog opens with no selection. The strings here must match those in getColorString
	 * exactly, or a saved color will not be preselected. curColor must not be null, since equals
	 * is called on it.
	 */
	private static void setDefaultColor(RelativeLayout clorGroup, String curColor) {
		if(curColor.equals("#e25253")) {
			RadioButton btn=(RadioButton)clorGroup.findViewById(R.id.color_red);
			btn.setChecked(true);
		} else if(curColor.equals("#efa449")) {
			RadioButton btn=(RadioButton)clorGroup.findViewById(R.id.color_orange);
			btn.setChecked(true);
		} else if(curColor.equals("#76af52")) {
			RadioButton btn=(RadioButton)clorGroup.findViewById(R.id.color_green);
			btn.setChecked(true);
		} else if(curColor.equals("#3ea1a7")) {
			RadioButton btn=(RadioButton)clorGroup.findViewById(R.id.color_lightseagreen);
			btn.setChecked(true);
		} else if(curColor.equals("#018ec4")) {
			RadioButton btn=(RadioButton)clorGroup.findViewById(R.id.color_steelblue);
			btn.setChecked(true);
		} else if(curColor.equals("#7c7db6")) {
			RadioButton btn=(RadioButton)clorGroup.findViewById(R.id.color_mediumslateblue);
			btn.setChecked(true);
		} else if(curColor.equals("#a07daf")) {
			RadioButton btn=(RadioButton)clorGroup.findViewById(R.id.color_mediumpurple);
			btn.setChecked(true);
		} else if(curColor.equals("#9b9b9b")) {
			RadioButton btn=(RadioButton)clorGroup.findViewById(R.id.color_gray);
			btn.setChecked(true);
		}
	}
	/**
	 * The inverse of setDefaultColor: it turns a button id into the color string saved on the
	 * note. Any other id returns null.
	 */
	private static String getColorString(int id) {
		String color=null;
		switch(id) {
			case R.id.color_red:
				color="#e25253";
				break;
			case R.id.color_orange:
				color="#efa449";
				break;
			case R.id.color_green:
				color="#76af52";
				break;
			case R.id.color_lightseagreen:
				color="#3ea1a7";
				break;
			case R.id.color_steelblue:
				color="#018ec4";
				break;
			case R.id.color_mediumslateblue:
				color="#7c7db6";
				break;
			case R.id.color_mediumpurple:
				color="#a07daf";
				break;
			case R.id.color_gray:
				color="#9b9b9b";
				break;				
		}
		return color;
	}
	/**
	 * Asks for confirmation, then DeleteNoteMachine removes the note and its pages and may queue a
	 * server removal.
	 */
	public static void deleteNote(final Context context, final int noteID){
		if(noteID >= 0){
			AlertDialog.Builder deleteNoteDialog = new AlertDialog.Builder(context);
			deleteNoteDialog.setTitle(context.getResources().getString(R.string.note_delete));
			deleteNoteDialog.setMessage(context.getResources().getString(R.string.note_delete_message));
			deleteNoteDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					new DeleteNoteMachine(context, noteID).execute();
					
				}
			});
			deleteNoteDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			deleteNoteDialog.show();
		}
	}
	
	/**
	 * Runs the same deletion with no confirmation dialog, for callers that have already confirmed.
	 */
	public static void instantDeleteNote(final Context context, final int noteID){
		if(noteID >= 0){
			new DeleteNoteMachine(context, noteID).execute();
		}
	}
	
	/**
	 * Takes no id, because ClearTrashMachine finds the trash by the current setting id. The
	 * context must be an Activity.
	 */
	public static void clearTrashNote(final Context context){
		AlertDialog.Builder deleteNoteDialog = new AlertDialog.Builder(context);
		deleteNoteDialog.setTitle(context.getResources().getString(R.string.trash_clear_title));
		deleteNoteDialog.setMessage(context.getResources().getString(R.string.trash_clear_msg));
		deleteNoteDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				new ClearTrashMachine(context).execute();
			}
		});
		deleteNoteDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		deleteNoteDialog.show();
	}

	/**
	 * Only asks for confirmation; PageUtility.restoreAllPage does the restore for book cbid.
	 */
	public static void restoreAllPages(final Context context, final int cbid){

		AlertDialog.Builder restoreAllDialog = new AlertDialog.Builder(context);
		restoreAllDialog.setTitle(context.getResources().getString(R.string.all_page_restore));
		restoreAllDialog.setMessage(context.getResources().getString(R.string.all_page_restore_msg));
		restoreAllDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				PageUtility.restoreAllPage(context, cbid);
			}
		});
		restoreAllDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		restoreAllDialog.show();
	
	}
	
	/**
	 * from and to are passed unchanged to DBUtilityAP.updateNoteSort for book cbid, and no range
	 * check is made here.
	 */
	public static void sortNote(int from, int to, int cbid, final Context context){
		new SortNoteMachine(from, to, cbid, context).execute();
	}
	
	/**
	 * The value is used as the id of the note to move. StartMoveMachine stores it as moveNoteID
	 * and passes it as the note id to MoveNoteMachine.
	 */
	public static void moveNote(final Context context, final int curSelectBookCID){
		new StartMoveMachine(context, curSelectBookCID).execute();		
	}
	
	/**
	 * Moves note selNoteID into book selBookID, both local client ids, and places it after the
	 * last note in that book.
	 */
	private static class MoveNoteMachine extends AsyncTask<Object, Object, Object>{
		

		Context m_context = null;
		int selNoteID = -1;
		int selBookID = -1;
		public MoveNoteMachine(Context context, int selNoteID, int selBookID){
			m_context = context;
			this.selBookID = selBookID;
			this.selNoteID = selNoteID;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			BookActivity.handleSlideDefaultSetting();
			BookActivity.noteModify();
		}

		/**
		 * Created in onPreExecute, which AsyncTask runs before onPostExecute, so it is set by the
		 * time it is dismissed.
		 */
		ProgressDialog mDialog = null;
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);   
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();		
		}		
		@Override
		protected Object doInBackground(Object... params) {
			// Stays -1 when the target book row is not found, and that -1 is then passed to the
			// sync queue as the book's server id.
			int sbid = -1;
			Cursor cur = DBUtilityAP.queryNoteByNoteCID(m_context, selNoteID);
			NoteInfoData ntInfo = new NoteInfoData(cur);
			cur.close();

			String[] projection = {"sb_id"};
			Cursor bookCur = DBUtilityAP.queryBookByBookCID(m_context, selBookID, projection);
			// The count check keeps a field from being read off an empty cursor.
			if(bookCur.getCount() > 0){
				sbid = DBUtilityAP.getFieldID(bookCur, "sb_id");
			}

			bookCur.close();
			ntInfo.setBookID(selBookID);
			// Places the note last: if the target book's largest sort value is 4, the moved note
			// gets 5.
			ntInfo.setNoteSort(DBUtilityAP.getMaxNoteSort(m_context, selBookID)+1);
			DBUtilityAP.updateNoteByCID(m_context, ntInfo, true);
			// Only a note with a positive server id is queued. The move action carries the note's
			// server id and the target book's server id, sbid.
			if(ntInfo.getNoteSID() > 0)
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(ntInfo.getNoteSID()), "-1", SyncParameter.SYNC_ACTION_MOVE_NOTE, sbid, -1);
			return null;
		}
	}
	
	/**
	 * Builds the book picker for a move. The background step does no work; all querying runs in
	 * onPostExecute on the UI thread, between the spinner shown in onPreExecute and its dismissal
	 * at the end.
	 */
	private static class StartMoveMachine extends AsyncTask<Object, Object, Object>{
		

		Context m_context = null;
		int moveNoteID = -1;
		/**
		 * Created in onPreExecute and filled in onPostExecute.
		 */
		ListView listView = null;
		/**
		 * Assigned by create() before the dialog is shown. The item click listener can only run
		 * after show, so it finds this field set.
		 */
		AlertDialog dialog = null;
		public StartMoveMachine(Context context, int selNoteID){
			m_context = context;
			moveNoteID = selNoteID;
		}
		
		@Override
		protected Object doInBackground(Object... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)((Activity) m_context).getApplication();
			// The adapter reads from this cursor for as long as the dialog is open, so the cursor
			// is closed in the dismiss listener rather than here.
			final Cursor cur = DBUtilityAP.queryAllBooksCursorForMove(m_context, loginInfo.getSettingID());
			String[] cols = new String[] {"book_name"};
			int[] ids = new int[]{R.id.bk_name};   //for display bk name 
			final BookAdapter adapter = new BookAdapter(m_context, R.layout.book_list_item, cur, cols, ids, 0, true);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					dialog.dismiss();
					// Each row view's tag must be a BookViewHolder, and its bookID becomes the
					// move target. Dismissing first closes the cursor before the move task starts.
					new MoveNoteMachine(m_context, moveNoteID, ((BookViewHolder)v.getTag()).bookID).execute();
				}
			});
			AlertDialog.Builder moveNoteDialog = new AlertDialog.Builder(m_context);
			moveNoteDialog.setTitle(m_context.getResources().getString(R.string.select_notebook));
			moveNoteDialog.setView(listView); 
			moveNoteDialog.setNegativeButton(m_context.getResources().getString(R.string.add_note_cancel), null);
			dialog = moveNoteDialog.create();
			// Both picking a book and pressing cancel dismiss the dialog, so the cursor is closed
			// on either path.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
					cur.close();
				}
			});
			dialog.show();
			mDialog.dismiss();
		}

		ProgressDialog mDialog = null;
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);   
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();		
			listView = new ListView(m_context);
		}
		
	}
	
	/**
	 * Reorders notes within book cbid. onPostExecute only removes the spinner and does not refresh
	 * the book view.
	 */
	private static class SortNoteMachine extends AsyncTask<Object, Object, Object>{
		

		Context m_context = null;
		int from = -1;
		int to = -1;
		int cbid = -1;
		public SortNoteMachine(int from, int to, int cbid, Context context) {
			this.from = from;
			this.to = to;
			this.cbid = cbid;
			m_context = context;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
		}

		ProgressDialog mDialog = null;
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);   
			mDialog.setMessage(m_context.getResources().getString(R.string.sort_loading));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();		
		}

		@Override
		protected Object doInBackground(Object... params) {
			DBUtilityAP.updateNoteSort(m_context, from, to, cbid, true);
			// The sort action carries the book's client id and no note id. It is queued without
			// checking the result of the update.
			QNoteSyncMachine2.addSyncAction(m_context, "-1", String.valueOf(cbid), SyncParameter.SYNC_ACTION_SORT_NOTE, -1, -1);
			return null;
		}
	}
	
	/**
	 * Reads the setting id in the constructor, on the thread that builds the task, because that
	 * needs the Activity's application. The context must be an Activity.
	 */
	private static class ClearTrashMachine extends AsyncTask<Object, Object, Object>{
		

		Context m_context = null;
		int settingID = -1;
		public ClearTrashMachine(Context context) {
			m_context = context;
			GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)((Activity) context).getApplication();
			settingID = loginInfo.getSettingID();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Pages are removed by the note client id read from this cursor. The clear-trash
			// action is then queued with both the server and client note ids, before the cursor is
			// closed.
			Cursor cur = DBUtilityAP.queryTrashNote(m_context, settingID);
			int noteSID = DBUtilityAP.getFieldID(cur, "sn_id");
			int noteCID = DBUtilityAP.getFieldID(cur, "cn_id");
			DBUtilityAP.deletePageByNoteCID(m_context, noteCID);
			QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(noteSID), String.valueOf(noteCID), SyncParameter.SYNC_ACTION_CLEAR_TRASH, -1, -1);		
			cur.close();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			BookActivity.handleSlideDefaultSetting();
			BookActivity.noteModify();
		}

		ProgressDialog mDialog = null;
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);   
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();		
		}
		
	}
	
	/**
	 * Deletes one note by client id; deleteNote and instantDeleteNote both start this task.
	 */
	private static class DeleteNoteMachine extends AsyncTask<Object, Object, Object>{
		int mNoteID;
		Context m_context;
		
		public DeleteNoteMachine(Context context, int cid) {
			mNoteID = cid;
			m_context = context;
		}

		@Override
		protected Object doInBackground(Object... params) {
			Cursor cur = DBUtilityAP.queryNoteByNoteCID(m_context, mNoteID);
			// The server id is read before the rows are deleted, so it is still available for the
			// sync action. Pages are removed before the note row.
			int noteSID = DBUtilityAP.getFieldID(cur, "sn_id");
			DBUtilityAP.deletePageByNoteCID(m_context, mNoteID);
			DBUtilityAP.deleteNoteByNoteCID(m_context, mNoteID);
			// Only a note with a positive server id is queued for removal on the server.
			if(noteSID > 0)
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(noteSID), "-1", SyncParameter.SYNC_ACTION_REMOVE_NOTE, -1, -1);		
			cur.close();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			BookActivity.handleSlideDefaultSetting();
			BookActivity.noteModify();
		}

		ProgressDialog mDialog = null;
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);   
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();		
		}
		
	}
	
	private static class AddNoteMachine extends AsyncTask<Object, Object, Object>{
		int bookID = -1;
		Context m_context = null;
		String mNoteName = null;
		int settingID = -1;
		
		/**
		 * Reads the setting id here, on the thread that builds the task, because that needs the
		 * Activity's application. The context must be an Activity.
		 */
		public AddNoteMachine(Context context, String noteName, int id){
			mNoteName = noteName;
			bookID = id;
			m_context = context;
			GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)((Activity) context).getApplication();
			settingID = loginInfo.getSettingID();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			NoteInfoData noteInfo = new NoteInfoData();
			// One timestamp, in milliseconds since the epoch and stored as a decimal string, fills
			// both creation and update time, so a new note starts with equal values.
			Long   date = (new Date()).getTime();
			noteInfo.setNoteName(mNoteName);
			noteInfo.setBookID(bookID);
			noteInfo.setNoteCreateTime(String.valueOf(date));
			noteInfo.setNoteUpdateTime(String.valueOf(date));
			// Places the note after the book's largest sort value: with a maximum of 2, the new
			// note gets 3.
			noteInfo.setNoteSort(DBUtilityAP.getMaxNoteSort(m_context, bookID)+1);
			noteInfo.setSettingID(settingID);
			
			// The long row id returned by the insert is narrowed to int. Only a positive id queues
			// an add action, which carries this local id, with -1 as the server id.
			int noteID = (int)DBUtilityAP.insertNoteTable(m_context, noteInfo, true);
			if(noteID > 0)
				QNoteSyncMachine2.addSyncAction(m_context, "-1", String.valueOf(noteID), SyncParameter.SYNC_ACTION_ADD_NOTE, -1, -1);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			BookActivity.handleSlideDefaultSetting();
			BookActivity.noteModify();
		}

		ProgressDialog mDialog = null;
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);   
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();		
		}
		
	}
	
	/**
	 * Loads the note, replaces its color, stamps the update time, clears its sync-done flag, then
	 * writes the whole record back. RenameNoteMachine follows the same read-modify-write steps for
	 * the name.
	 */
	private static class SetNoteColorMachine extends AsyncTask<Object, Object, Object>{
		int cnId;
		Context m_context = null;
		String mColor = null;
		
		public SetNoteColorMachine(Context context, String name, int id){
			mColor = name;
			cnId = id;
			m_context = context;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			Cursor ntCur = DBUtilityAP.queryNoteByNoteCID(m_context, cnId);
			NoteInfoData noteInfo = new NoteInfoData(ntCur);
			ntCur.close();
			Long   date = (new Date()).getTime();
			noteInfo.setColor(mColor);
			noteInfo.setNoteUpdateTime(String.valueOf(date));
			noteInfo.setSyncDone(false);
			DBUtilityAP.updateNoteByCID(m_context, noteInfo, true);
			// Only a note with a positive server id queues an edit action; for any other note, the
			// change and the cleared flag stay local.
			if(noteInfo.getNoteSID() > 0)
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(noteInfo.getNoteSID()), "-1", SyncParameter.SYNC_ACTION_EDIT_NOTE, -1, -1);
			return null;
		}

		/**
		 * Unlike add, delete and move, this calls only handleSlideDefaultSetting and not
		 * noteModify.
		 */
		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			BookActivity.handleSlideDefaultSetting();
		}

		ProgressDialog mDialog = null;
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);   
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();		
		}
		
	}
	
	/**
	 * Renames a note by client id with the same steps as SetNoteColorMachine. renameNote has
	 * already replaced a blank name with the unnamed-note string.
	 */
	private static class RenameNoteMachine extends AsyncTask<Object, Object, Object>{
		int cnId;
		Context m_context = null;
		String mNoteName = null;
		
		public RenameNoteMachine(Context context, String name, int id){
			mNoteName = name;
			cnId = id;
			m_context = context;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			Cursor ntCur = DBUtilityAP.queryNoteByNoteCID(m_context, cnId);
			NoteInfoData noteInfo = new NoteInfoData(ntCur);
			ntCur.close();
			Long   date = (new Date()).getTime();
			noteInfo.setNoteName(mNoteName);
			noteInfo.setNoteUpdateTime(String.valueOf(date));
			// Clearing the sync-done flag marks the edited record as changed, which applies even
			// when no sync action is queued below.
			noteInfo.setSyncDone(false);
			DBUtilityAP.updateNoteByCID(m_context, noteInfo, true);
			if(noteInfo.getNoteSID() > 0)
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(noteInfo.getNoteSID()), "-1", SyncParameter.SYNC_ACTION_EDIT_NOTE, -1, -1);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			BookActivity.handleSlideDefaultSetting();
		}

		ProgressDialog mDialog = null;
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);   
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();		
		}
		
	}
}
