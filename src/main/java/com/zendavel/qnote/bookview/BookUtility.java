/*
 * Shows dialogs to add, rename, delete or unlink a notebook, and runs each confirmed change, plus
 * book reordering, on an AsyncTask. Each task shows a non-cancelable spinner in onPreExecute,
 * writes the local database through DBUtilityAP in doInBackground, queues a matching action with
 * QNoteSyncMachine2, and dismisses the spinner in onPostExecute. The add, rename and delete tasks
 * then call BookActivity.handleSlideDefaultSetting. The Context passed in must be an Activity for
 * renaming, adding and sorting, because those paths cast it to reach the layout inflater or the
 * GlobalSettingsApplication.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.BookInfoData;

import java.util.Date;

public class BookUtility
{
	/**
	 * Asks for a name in a plain EditText and adds the book only when the positive button is
	 * tapped; cancel leaves the database untouched.
	 */
	public static void addBook(final Context context)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		final EditText edittext = new EditText(context);
		
		edittext.setHint(R.string.add_book_message);
		dialog.setTitle(context.getResources().getString(R.string.add_book_title));
		dialog.setView(edittext);
		dialog.setPositiveButton(context.getResources().getString(R.string.add_book_confirm), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String bookName = "";
				// Blank input is checked on the trimmed text, so "   " becomes the unnamed_book
				// string, but a real name is stored untrimmed: " Math " is saved with its spaces.
				if (edittext.getText().toString().trim().equals(""))
				{
					bookName = context.getResources().getString(R.string.unnamed_book);
				}
				else
				{
					bookName = edittext.getText().toString();
				}

				AddBookMachine addBMachine = new AddBookMachine(context, bookName);
				addBMachine.execute();
			}
		});
		dialog.setNegativeButton(context.getResources().getString(R.string.add_book_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Canceled.

			}
		});
		dialog.show();
	}

	/**
	 * Does nothing for a negative id. The dialog is prefilled with the current name so the user
	 * edits it rather than retyping it, and the same blank-name rule as addBook applies.
	 */
	public static void renameBook(final Context context, final int curSelectBookCID, String bookName)
	{
		if (curSelectBookCID >= 0)
		{
			AlertDialog.Builder renameBookDialog = new AlertDialog.Builder(context);
			// The cast to Activity is needed for getLayoutInflater, so a context that is not an
			// Activity fails here.
			View dialoglayout = ((Activity) context).getLayoutInflater().inflate(
					R.layout.rename_dialog_layout, null);
			final EditText edittext = (EditText) dialoglayout.findViewById(R.id.rename_edittext);
			edittext.setText(bookName);
			edittext.setHint(R.string.add_book_message);
			TextView message = (TextView) dialoglayout.findViewById(R.id.rename_message);
			message.setText(context.getResources().getString(R.string.book_rename_message));
			renameBookDialog.setTitle(context.getResources().getString(R.string.rename));
			renameBookDialog.setView(dialoglayout);
			renameBookDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String newBookName = "";
					if (edittext.getText().toString().trim().equals(""))
					{
						newBookName = context.getResources().getString(R.string.unnamed_book);
					}
					else
					{
						newBookName = edittext.getText().toString();
					}

					RenameBookMachine addBMachine = new RenameBookMachine(context, newBookName, curSelectBookCID);
					addBMachine.execute();
				}
			});
			renameBookDialog.setNegativeButton(context.getResources().getString(R.string.cancel),  new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Canceled.

				}
			});
			renameBookDialog.show();
			// Focus is requested after show so the prefilled field is the active input.
			edittext.requestFocus();
		}
	}

	/**
	 * Negative ids are ignored. The book is removed only after the user confirms, and the removal
	 * runs on DeleteBookMachine.
	 */
	public static void deleteBook(final Context context, final int bookID)
	{
		if (bookID >= 0)
		{
			AlertDialog.Builder deleteBookDialog = new AlertDialog.Builder(context);
			deleteBookDialog.setTitle(context.getResources().getString(R.string.book_delete));
			deleteBookDialog.setMessage(context.getResources().getString(R.string.book_delete_message));
			deleteBookDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					DeleteBookMachine deleteMachine = new DeleteBookMachine(context, bookID);
					deleteMachine.execute();
				}
			});
			deleteBookDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Do nothing

				}
			});
			deleteBookDialog.show();
		}
	}
	
	/**
	 * Same deletion as deleteBook but with no confirmation dialog, for callers that have already
	 * confirmed.
	 */
	public static void instantDeleteBook(final Context context, final int bookID){
		if (bookID >= 0){
			DeleteBookMachine deleteMachine = new DeleteBookMachine(context, bookID);
			deleteMachine.execute();
		}
	}
	
	/**
	 * Only the dialog texts differ from deleteBook; the confirmed action runs the same
	 * DeleteBookMachine, so pages, notes and the book row are all removed locally.
	 */
	public static void unlinkBook(final Context context, final int bookID){
		if (bookID >= 0)
		{
			AlertDialog.Builder deleteBookDialog = new AlertDialog.Builder(context);
			deleteBookDialog.setTitle(context.getResources().getString(R.string.book_unlink));
			deleteBookDialog.setMessage(context.getResources().getString(R.string.book_unlink_message));
			deleteBookDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					DeleteBookMachine deleteMachine = new DeleteBookMachine(context, bookID);
					deleteMachine.execute();
				}
			});
			deleteBookDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Do nothing

				}
			});
			deleteBookDialog.show();
		}
	}
	
	/**
	 * from and to are passed unchecked to DBUtilityAP.updateBookSort for the current setting ID.
	 */
	public static void sortBook(int from, int to, Context context){		
		SortBookMachine sortMachine = new SortBookMachine(from, to, context);
		sortMachine.execute();
	}
	
	/**
	 * Moves a book in the ordering and queues a sort-book sync action with -1 for both ids, so the
	 * queued action records only that the order changed, not which books moved.
	 */
	private static class SortBookMachine extends AsyncTask<Object, Object, Object>{
		ProgressDialog mDialog = null;
		Context m_context = null;
		int from = -1;
		int to = -1;
		
		public SortBookMachine(int from, int to, Context context){
			this.from = from;
			this.to = to;
			m_context = context;
		}
		
		@Override
		protected void onPostExecute (Object result){
			mDialog.dismiss();
		}
		
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.sort_loading));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		
		@Override
		protected Object doInBackground(Object... params)
		{
			// This cast runs on the background thread and needs m_context to be an Activity whose
			// application is a GlobalSettingsApplication.
			GlobalSettingsApplication loginInfo = ((GlobalSettingsApplication)((Activity) m_context).getApplication());
			int settingID = loginInfo.getSettingID();

			DBUtilityAP.updateBookSort(m_context, from, to, settingID, true);
			QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_SORT_BOOK, -1, -1);
			return null;
		}
		
	}
	
	/**
	 * Removes one book and everything under it from the local database, keyed by its client id.
	 */
	private static class DeleteBookMachine extends AsyncTask<Object, Object, Object>
	{
		ProgressDialog mDialog = null;
		Context m_context = null;
		int mBookID;

		public DeleteBookMachine(Context context, int cid)
		{
			mBookID = cid;
			m_context = context;
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// The server id must be read before the rows are deleted, because the query finds
			// nothing afterwards.
			Cursor cur = DBUtilityAP.queryBookByBookCID(m_context, mBookID);
			int bookSID = DBUtilityAP.getFieldID(cur, "sb_id");

			// Pages and notes are deleted first, then the book, so no page or note row is left
			// pointing at a book that is gone.
			DBUtilityAP.deletePageByBookCID(m_context, mBookID);
			DBUtilityAP.deleteNoteByBookCID(m_context, mBookID);
			DBUtilityAP.deleteBookByBookCID(m_context, mBookID);
			// A server id of 0 or less means no remove-book sync action is queued for this book.
			if (bookSID > 0){
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(bookSID), "-1", SyncParameter.SYNC_ACTION_REMOVE_BOOK, -1, -1);
			}
			// The cursor stays open across the deletes and is closed only at the end.
			cur.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{	
			mDialog.dismiss();
			
			BookActivity.handleSlideDefaultSetting();
		}
		
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}
	
	/**
	 * Inserts a new book for the current setting ID with full rights, then queues an add-book sync
	 * action using the new local id.
	 */
	private static class AddBookMachine extends AsyncTask<Object, Object, Object>
	{
		ProgressDialog mDialog = null;
		Context m_context = null;
		String mBookName = null;
		int settingID = -1;

		public AddBookMachine(Context context, String bookName)
		{
			// settingID is read in the constructor, on the calling UI thread, rather than in
			// doInBackground.
			GlobalSettingsApplication loginInfo = ((GlobalSettingsApplication)((Activity) context).getApplication());
			settingID = loginInfo.getSettingID();
			mBookName = bookName;
			m_context = context;
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			BookInfoData bookInfo = new BookInfoData();
			// One timestamp is used for both create and update time, so a new book starts with
			// equal values, stored as millisecond strings.
			Long date = new Date().getTime();
			bookInfo.setBookName(mBookName);
			bookInfo.setBookCreateTime(String.valueOf(date));
			bookInfo.setBookUpdateTime(String.valueOf(date));
			// settingID also scopes the sort lookup that follows: if the highest sort value for
			// this setting is 4, the new book gets 5 and lands after all the others.
			bookInfo.setSettingID(settingID);
			// default book sort
			bookInfo.setBookSort(DBUtilityAP.getMaxBookSort(m_context, settingID) + 1);
			
			// All four flags are set, so the creator gets owner, read, edit and share rights,
			// encoded by Authority.getClientAuth.
			Authority.AuthSetting settings = new Authority.AuthSetting();
			settings.bOwner = true;
			settings.bRead = true;
			settings.bEdit = true;
			settings.bShare = true;
			bookInfo.setAuthority(Authority.getClientAuth(settings));
			
			// The insert result is narrowed to int and used as the local book id; only a positive
			// id queues the sync action, with the server-id slot passed as "-1".
			int bookID = (int) DBUtilityAP.insertBookTable(m_context, bookInfo, true);

			if (bookID > 0){
				QNoteSyncMachine2.addSyncAction(m_context, "-1", String.valueOf(bookID), SyncParameter.SYNC_ACTION_ADD_BOOK, -1, -1);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			mDialog.dismiss();

			BookActivity.handleSlideDefaultSetting();
		}

		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}
	
	/**
	 * Renames an existing book by loading its full row, changing the name and update time, and
	 * writing the whole row back.
	 */
	private static class RenameBookMachine extends AsyncTask<Object, Object, Object>
	{
		ProgressDialog mDialog = null;
		Context m_context = null;
		String mBookName = null;
		int cbId = -1;
		public RenameBookMachine(Context context, String bookName, int id)
		{
			mBookName = bookName;
			cbId = id;
			m_context = context;
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context, cbId);
			
			// BookInfoData is built from the cursor before the cursor is closed, so everything it
			// needs is read here.
			BookInfoData bookInfo = new BookInfoData(bkCur);
			bkCur.close();
			
			Long date = new Date().getTime();

			bookInfo.setBookName(mBookName);
			bookInfo.setBookUpdateTime(String.valueOf(date));
			// Clearing the sync-done flag marks the row as changed locally.
			bookInfo.setSyncDone(false);
			DBUtilityAP.updateBookByCID(m_context, bookInfo, true);
			// Only books that already have a server id above 0 get an edit-book sync action.
			if (bookInfo.getBookSID() > 0)
			{
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(bookInfo.getBookSID()), "-1", SyncParameter.SYNC_ACTION_EDIT_BOOK, -1, -1);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			mDialog.dismiss();
			BookActivity.handleSlideDefaultSetting();
		}

		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}
}
