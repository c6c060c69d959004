package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.BookInfoData;

import java.util.ArrayList;
import java.util.List;

/**
 * Share dialog of a book: every share member of the account with a spinner for its right on the
 * book (none, read only, edit, share). OK stores the changed rights as co-author rows and queues
 * the share action 8224, which sends the book's whole co-author list.
 */
public class ShareUtility
{
	public static void shareBook(final Context context, final int bookCID)
	{
		if (bookCID < 0)
			return;
		
		GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
		
		final List<ShareMember> memberList = new ArrayList<ShareMember>();
		Cursor cur = DBUtilityAP.queryAllShareMemberByBookID(context, bookCID, loginInfo.getSettingID());
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
		{
			ShareMember member = new ShareMember();
			member.memberName = cur.getString(cur.getColumnIndex("share_member_name"));
			member.uid = cur.getInt(cur.getColumnIndex("share_uid"));
			// The book cannot be shared with its own owner.
			if (member.memberName != null && member.memberName.equals(loginInfo.getUserName()))
				continue;
			// Members without a co-author row get 0 (none).
			member.oriPos = getSharePos(cur.getInt(cur.getColumnIndex("coAuthor_share_type")));
			member.newPos = member.oriPos;
			memberList.add(member);
		}
		cur.close();
		
		// The rows are built once, one per member, so a row is never rebound with the listener of
		// another member still on its spinner.
		ShareAdapter adapter = new ShareAdapter(context, R.layout.share_list_item, memberList);
		LinearLayout memberLayout = new LinearLayout(context);
		memberLayout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			memberLayout.addView(adapter.getView(i, null, memberLayout));
		}
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(memberLayout);
		
		AlertDialog.Builder shareDialog = new AlertDialog.Builder(context);
		shareDialog.setTitle(context.getResources().getString(R.string.book_share));
		shareDialog.setView(scrollView);
		shareDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				ShareBookMachine shareMachine = new ShareBookMachine(context, bookCID, memberList);
				shareMachine.execute();
			}
		});
		shareDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Canceled.
			}
		});
		shareDialog.show();
	}
	
	/**
	 * Spinner position of a stored co-author right: 3 share, 2 edit, 1 read only, 0 none.
	 */
	private static int getSharePos(int shareType)
	{
		Authority.AuthSetting setting = Authority.getAuthSetting(shareType);
		if (setting.bShare)
			return 3;
		if (setting.bEdit)
			return 2;
		if (setting.bRead)
			return 1;
		return 0;
	}
	
	/**
	 * Stored co-author right of a spinner position. Each level includes the ones below it, so edit
	 * gives read + edit and share gives read + edit + share.
	 */
	private static int getShareType(int pos)
	{
		Authority.AuthSetting setting = new Authority.AuthSetting();
		setting.bRead = pos >= 1;
		setting.bEdit = pos >= 2;
		setting.bShare = pos >= 3;
		return Authority.getClientAuth(setting);
	}
	
	/**
	 * Writes only the members whose right changed: none deletes the co-author row, a first right
	 * inserts it, any other change updates it. The book is marked unsynced and 8224 is queued when
	 * something changed and the book is on the server (sb_id above zero).
	 */
	private static class ShareBookMachine extends AsyncTask<Object, Object, Object>
	{
		ProgressDialog mDialog = null;
		Context m_context = null;
		int cbId = -1;
		List<ShareMember> mList = null;
		
		public ShareBookMachine(Context context, int bookCID, List<ShareMember> list)
		{
			m_context = context;
			cbId = bookCID;
			mList = list;
		}
		
		@Override
		protected Object doInBackground(Object... params)
		{
			boolean bChanged = false;
			for (int i = 0; i < mList.size(); i++)
			{
				ShareMember member = mList.get(i);
				if (member.newPos == member.oriPos)
					continue;
				bChanged = true;
				if (member.newPos == 0)
					DBUtilityAP.deleteCoAuthor(m_context, cbId, member.uid);
				else if (member.oriPos == 0)
					DBUtilityAP.insertCoAuthor(m_context, cbId, member.uid, getShareType(member.newPos));
				else
					DBUtilityAP.updateCoAuthor(m_context, cbId, member.uid, getShareType(member.newPos));
				member.oriPos = member.newPos;
			}
			
			if (bChanged)
			{
				Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context, cbId);
				BookInfoData bookInfo = new BookInfoData(bkCur);
				bkCur.close();
				
				// Notifies the book table so the list redraws the share badge.
				bookInfo.setSyncDone(false);
				DBUtilityAP.updateBookByCID(m_context, bookInfo, true);
				if (bookInfo.getBookSID() > 0)
				{
					QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(bookInfo.getBookSID()), String.valueOf(cbId), SyncParameter.SYNC_ACTION_SHARE_BOOK, -1, -1);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			mDialog.dismiss();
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
