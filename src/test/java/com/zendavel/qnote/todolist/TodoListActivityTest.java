package com.zendavel.qnote.todolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.ScreensFixture;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TodoListActivityTest {

	private Context context;
	private ScreensFixture fixture;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		fixture = ScreensFixture.login(context);
		ScreensFixture.runAsyncTasksInline();
	}

	@Test
	public void taskAddedAndTickedIsStoredInTodoAndPageAndQueued() {
		TodoListActivity activity = Robolectric.buildActivity(TodoListActivity.class).setup().get();

		activity.findViewById(R.id.add_task).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Buy paper");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the OK button posted before the database is read.
		shadowOf(Looper.getMainLooper()).idle();

		Cursor cur = ScreensFixture.rawQuery(context, "SELECT * from TodoListTable");
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		String taskID = cur.getString(cur.getColumnIndex("todo_task_id"));
		// A task added from this screen belongs to the fixture's task page.
		assertEquals(fixture.taskPageCID, cur.getInt(cur.getColumnIndex("todo_page_id")));
		assertEquals("Buy paper", cur.getString(cur.getColumnIndex("todo_description")));
		assertEquals(0, cur.getInt(cur.getColumnIndex("todo_is_complete")));
		cur.close();
		String content = ScreensFixture.pageContent(context, fixture.taskPageCID);
		assertTrue(content, content.contains("task_id=\"" + taskID + "\""));
		assertTrue(content, content.contains(">Buy paper</input>"));
		// A new task is unticked, so the page has no checked attribute yet.
		assertFalse(content, content.contains("checked=\"checked\""));
		// Exactly one queued row for the add, keyed by this task id.
		assertEquals(1, ScreensFixture.queued(context, 8196, taskID));

		// The new task shows as the only row of the list; ticking it goes through the row's
		// checkbox area.
		ExpandableListView listView = (ExpandableListView) activity.findViewById(R.id.explistview);
		// ExpandableListAdapter here is this package's own class, not android.widget's, which is
		// not imported.
		ExpandableListAdapter adapter = (ExpandableListAdapter) listView.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals("Buy paper", ((TodoItem) adapter.getChild(0, 0)).getDescription());
		View row = adapter.getChildView(0, 0, true, null, listView);
		CheckBox checkBox = (CheckBox) row.findViewById(R.id.childCheckBox);
		assertFalse(checkBox.isChecked());
		row.findViewById(R.id.checkbox_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The checkbox in the same row view now shows ticked.
		assertTrue(checkBox.isChecked());
		cur = ScreensFixture.rawQuery(context, "SELECT * from TodoListTable");
		cur.moveToFirst();
		assertEquals(1, cur.getInt(cur.getColumnIndex("todo_is_complete")));
		cur.close();
		content = ScreensFixture.pageContent(context, fixture.taskPageCID);
		assertTrue(content, content.contains("checked=\"checked\""));
		// The tick is queued under a different action value than the add, again exactly once for
		// this task id.
		assertEquals(1, ScreensFixture.queued(context, 8212, taskID));
	}
}
