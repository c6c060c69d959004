/*
 * Drives the book sharing dialog of BookActivity under Robolectric against a logged-in fixture.
 * setUp stores two share members for the fixture's setting. Each test opens the dialog, picks a
 * right for the one offered member through the spinner's listener and confirms it. It then checks
 * the co-author rows stored for the book and the single sync action queued for it. The first test
 * reaches the dialog through the book row's settings popup; the second starts from an existing
 * co-author and calls ShareUtility.shareBook directly.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.DataBase.DBUtilityAP;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilityTest {

	private Context context;
	private ScreensFixture fixture;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The fixture supplies the settingID the members are stored under and the bookCID the
		// assertions check.
		fixture = ScreensFixture.login(context);
		// Users of the NAS as the sync stores them; the first one is the logged-in owner.
		ContentValues[] members = new ContentValues[2];
		members[0] = new ContentValues();
		members[0].put("share_member_name", "admin");
		// uid 1 is the row the dialog must leave out; uid 7 is the member the tests give rights to
		// and later find in coAuthor_uid.
		members[0].put("share_uid", 1);
		members[0].put("share_setting_id", fixture.settingID);
		members[1] = new ContentValues();
		members[1].put("share_member_name", "alice");
		members[1].put("share_uid", 7);
		members[1].put("share_setting_id", fixture.settingID);
		DBUtilityAP.bulkInsertShareMember(context, members);
		ScreensFixture.runAsyncTasksInline();
	}

	@Test
	public void sharingBookWithUserStoresCoAuthorAndQueuesShare() {
		BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Book row settings button, then "share" in its popup menu.
		ListView bookList = (ListView) activity.findViewById(R.id.booklistview);
		// Builds the first book row straight from the adapter, so its settings button can be
		// clicked without measuring or laying out the ListView.
		View bookRow = bookList.getAdapter().getView(0, null, bookList);
		bookRow.findViewById(R.id.btn_book_setting).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView();
		ListAdapter menuAdapter = menu.getAdapter();
		// Menu items are string resource IDs boxed as Integer; sharePos stays -1 unless one equals
		// R.string.book_share, and the assert below then fails.
		int sharePos = -1;
		for (int i = 0; i < menuAdapter.getCount(); i++) {
			if (((Integer) menuAdapter.getItem(i)).intValue() == R.string.book_share)
				sharePos = i;
		}
		assertTrue(sharePos >= 0);
		menu.performItemClick(menuAdapter.getView(sharePos, null, menu), sharePos, sharePos);

		// The owner is not offered; alice gets the edit right.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view holds the member rows as its first child, one row per member
		// offered, so one child means only alice.
		ViewGroup memberList = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		assertEquals(1, memberList.getChildCount());
		View memberRow = memberList.getChildAt(0);
		assertEquals("alice", ((TextView) memberRow.findViewById(R.id.share_member_name)).getText().toString());
		Spinner spinner = (Spinner) memberRow.findViewById(R.id.share_spinner);
		assertEquals(0, spinner.getSelectedItemPosition());
		// Calls the spinner's listener directly with position 2, as a user's choice would, instead
		// of relying on a selection change to fire it.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, new View(activity), 2, 2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Cursor cur = DBUtilityAP.queryCoAuthorByBookCID(context, fixture.bookCID);
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals(7, cur.getInt(cur.getColumnIndex("coAuthor_uid")));
		// Edit right = read + edit bits, which the share sync sends as the server's edit code.
		assertEquals(6, cur.getInt(cur.getColumnIndex("coAuthor_share_type")));
		cur.close();
		// Exactly one action with code 8224 is queued under the book's local id; the removal test
		// expects the same code.
		assertEquals(1, ScreensFixture.queued(context, 8224, String.valueOf(fixture.bookCID)));
		cur = ScreensFixture.rawQuery(context, "SELECT * from SyncMeta where sync_action = 8224");
		// The queued row also carries the book's server id, BOOK_SID.
		assertEquals(String.valueOf(ScreensFixture.BOOK_SID), DBUtilityAP.getFieldText(cur, "sync_server_id"));
		cur.close();
	}

	@Test
	public void settingCoAuthorBackToNoneRemovesHimAndQueuesShare() {
		// Alice starts as a co-author with share type 2, which the dialog shows as spinner
		// position 1.
		DBUtilityAP.insertCoAuthor(context, fixture.bookCID, 7, 2);
		BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// A shared book offers "modify sharing"; alice shows her read-only right.
		ShareUtility.shareBook(activity, fixture.bookCID);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup memberList = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		Spinner spinner = (Spinner) memberList.getChildAt(0).findViewById(R.id.share_spinner);
		assertEquals(1, spinner.getSelectedItemPosition());
		// Position 0 gives no right, which removes the co-author row instead of storing a share
		// type.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, new View(activity), 0, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Cursor cur = DBUtilityAP.queryCoAuthorByBookCID(context, fixture.bookCID);
		assertEquals(0, cur.getCount());
		cur.close();
		assertEquals(1, ScreensFixture.queued(context, 8224, String.valueOf(fixture.bookCID)));
	}
}
