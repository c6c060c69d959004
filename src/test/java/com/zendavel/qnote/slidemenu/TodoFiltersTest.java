/*
 * Checks the to-do list screen against tasks created on the server before login. task() builds
 * task list items that page() puts on a page: one in the default book's first note and one in a
 * new Travel book. A standalone task is also made with TaskApi. listing renders each group of the
 * expandable list as "page: task task" and sorts the strings so assertions do not depend on group
 * order; filterPopup and filterBy drive the filter popup and its chooser dialog. A second test
 * adds and ticks a task on the screen and polls serverTasks until the server reports each change.
 */
package com.zendavel.qnote.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.TaskApi;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.todolist.TodoItem;
import com.zendavel.qnote.todolist.TodoListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The to-do list from the slide menu of the app's own start: pages with tasks in two books.
 */
public class TodoFiltersTest extends AppStartBase {

	private static String task(String id, String text, boolean done) {
		// Done tasks get class qn_CheckItem_Selected and qn_task checked, open ones
		// qn_CheckItem_Normal and unchecked; e.g. task("t1", "Buy tent", false) gives <li
		// class="qn_CheckItem_Normal" qn_task="unchecked" task_id="t1">Buy tent</li>.
		return "<li class=\"" + (done ? "qn_CheckItem_Selected\" qn_task=\"checked\"" : "qn_CheckItem_Normal\" qn_task=\"unchecked\"")
				+ " task_id=\"" + id + "\">" + text + "</li>";
	}

	/**
	 * Creates a server page in the given note whose body is a single ul holding the task markup.
	 */
	private void page(int note, String name, String tasks) {
		PageAddInput input = new PageAddInput();
		input.setNote_id(note);
		input.setPage_name(name);
		input.setContent("<body><ul>" + tasks + "</ul></body>");
		new PageApi(host).mk(serverSid, input);
	}

	/**
	 * Server id of the first note listed for a book; a book with no notes makes get(0) throw.
	 */
	private int firstNote(int book) {
		return new NoteApi(host).get_list(serverSid, book).getData().get(0).getNote_id();
	}

	/** "page: task, task" per group, sorted. */
	private List<String> listing(Activity todos) {
		ExpandableListView list = (ExpandableListView) todos.findViewById(R.id.explistview);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Group views are built through the adapter rather than read from on-screen children,
			// so every group is included whether or not it is laid out.
			View header = adapter.getGroupView(g, true, null, list);
			StringBuilder sb = new StringBuilder(((TextView) header.findViewById(R.id.lblListHeader)).getText() + ":");
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				sb.append(" ").append(((TodoItem) adapter.getChild(g, c)).getDescription());
			out.add(sb.toString());
		}
		// Only the groups are sorted; tasks keep adapter order inside each string.
		Collections.sort(out);
		return out;
	}

	private View filterPopup(Activity todos) {
		todos.findViewById(R.id.search_filter).performClick();
		// The popup opened by the search_filter click is taken as the application's latest popup
		// window.
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	private void filterBy(Activity todos, int kind, String name) {
		ListView kinds = (ListView) filterPopup(todos).findViewById(R.id.filter_listview);
		// Position and id are both the kind index; in the main test 1 is used with a book name, 2
		// with a note name, 3 with Tasks, and 0 brings back all four tasks.
		kinds.performItemClick(kinds.getAdapter().getView(kind, null, kinds), kind, kind);
		step();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = (ListView) chooser.findViewById(R.id.dialog_listview);
		ListAdapter adapter = choices.getAdapter();
		// Rows are matched on their exact contentTV text; no match ends in an AssertionError
		// naming the choice.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, choices);
			if (name.equals(((TextView) row.findViewById(R.id.contentTV)).getText().toString())) {
				choices.performItemClick(row, i, i);
				step();
				return;
			}
		}
		throw new AssertionError("no choice " + name);
	}

	@Test
	public void tasksGroupedByPage_searchNotDoneAndFilters_openTheTasksPage() throws Exception {
		// Server id of the first note of the default book; if several books report is_default the
		// last one wins, and with none it stays -1.
		int myNote = -1;
		for (GetBookListOutput b : new BookApi(host).get_list(serverSid).getData()) {
			if (Boolean.TRUE.equals(b.getIs_default()))
				myNote = firstNote(b.getBook_id());
		}
		int travel = new BookApi(host).mk(serverSid, "Travel").getData().getBook_id();
		page(firstNote(travel), "Camping", task("t1", "Buy tent", false) + task("t2", "Pack stove", true));
		page(myNote, "Groceries", task("t3", "Buy tea", false));
		// A task on no page, which the list shows in its own Tasks group.
		new TaskApi(host).mk(serverSid, "t4", "Call mum", false);
		BookActivity books = loginFromStart();
		books.findViewById(R.id.todoList).performClick();
		Activity todos = follow(books);
		assertEquals(TodoListActivity.class, todos.getClass());

		// Camping lists both its tasks, so done tasks are shown unless the not-done box is ticked.
		assertEquals("[Camping: Buy tent Pack stove, Groceries: Buy tea, Tasks: Call mum]", listing(todos).toString());

		((EditText) todos.findViewById(R.id.searchItem)).setText("buy");
		step();
		// "buy" matches Buy tent and Buy tea regardless of case, and groups with no match
		// disappear.
		assertEquals("[Camping: Buy tent, Groceries: Buy tea]", listing(todos).toString());
		((EditText) todos.findViewById(R.id.searchItem)).setText("");

		CheckBox notDone = (CheckBox) filterPopup(todos).findViewById(R.id.not_complete_checkbox);
		notDone.setChecked(true);
		step();
		// Not-done hides only Pack stove, the one task created done.
		assertEquals("[Camping: Buy tent, Groceries: Buy tea, Tasks: Call mum]", listing(todos).toString());
		notDone.setChecked(false);
		step();

		// Each filter replaces the previous one: Travel keeps Camping, My Note keeps Groceries
		// together with the standalone task, and Tasks keeps Call mum alone.
		filterBy(todos, 1, "Travel");
		assertEquals("[Camping: Buy tent Pack stove]", listing(todos).toString());
		filterBy(todos, 2, "My Note");
		assertEquals("[Groceries: Buy tea, Tasks: Call mum]", listing(todos).toString());
		filterBy(todos, 3, "Tasks");
		assertEquals("[Tasks: Call mum]", listing(todos).toString());
		// The filter stays while searching.
		((EditText) todos.findViewById(R.id.searchItem)).setText("tea");
		step();
		// Filter Tasks plus search "tea" is empty, since Buy tea is not in the Tasks group.
		assertEquals("[]", listing(todos).toString());
		ListView kinds = (ListView) filterPopup(todos).findViewById(R.id.filter_listview);
		kinds.performItemClick(kinds.getAdapter().getView(0, null, kinds), 0, 0);
		step();
		// After kind 0 all four tasks count again, although "tea" is still in the search field.
		assertEquals(4, countTasks(todos));

		// A task opens its page after a confirmation.
		ExpandableListView list = (ExpandableListView) todos.findViewById(R.id.explistview);
		// Camping's group index is found by header text because the displayed order is not
		// assumed.
		int camping = -1;
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			View header = list.getExpandableListAdapter().getGroupView(g, true, null, list);
			if ("Camping".equals(((TextView) header.findViewById(R.id.lblListHeader)).getText().toString()))
				camping = g;
		}
		list.expandGroup(camping);
		step();
		// The child click needs a flat list position, derived from the packed group and child
		// position after the group is expanded.
		long packed = ExpandableListView.getPackedPositionForChild(camping, 0);
		int flat = list.getFlatListPosition(packed);
		list.performItemClick(list.getExpandableListAdapter().getChildView(camping, 0, false, null, list), flat, 0);
		// Clicking a task asks for confirmation; its positive button starts PageActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		int pageId = page.getBundleExtra("pageViewerBundle").getInt("pageID");
		// The pageID in the bundle is a local id, resolved to its name through the local database.
		assertEquals("Camping", com.zendavel.qnote.DataBase.DBUtilityAP.getPageNameById(pageId, app));
	}

	/** "description done" for every task on the server. */
	private List<String> serverTasks() {
		// Flattens every group the server returns into "description is_done" strings, sorted; e.g.
		// one open task Buy paper gives [Buy paper 0].
		List<String> out = new ArrayList<String>();
		for (com.zendavel.qnote.api.model.GetTaskListOutput p : new TaskApi(host).list(serverSid).getData())
			for (com.zendavel.qnote.api.model.TaskOutput t : p.getTask_list())
				out.add(t.getDescription() + " " + t.getIs_done());
		Collections.sort(out);
		return out;
	}

	private void serverShows(final String tasks) throws Exception {
		// Polls until the server's sorted list prints exactly as expected, then settles.
		waitFor("the server to show " + tasks, new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return tasks.equals(serverTasks().toString());
			}
		});
		settle();
	}

	@Test
	public void addedAndTickedTaskReachesTheServer() throws Exception {
		BookActivity books = loginFromStart();
		books.findViewById(R.id.todoList).performClick();
		Activity todos = follow(books);

		todos.findViewById(R.id.add_task).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Buy paper");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK in the dialog creates the task, which must reach the server not done and appear on
		// screen under Tasks.
		serverShows("[Buy paper 0]");
		assertEquals("[Tasks: Buy paper]", listing(todos).toString());

		ExpandableListView list = (ExpandableListView) todos.findViewById(R.id.explistview);
		View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		// Ticking goes through checkbox_layout, after which the server must report the task done
		// as 1.
		row.findViewById(R.id.checkbox_layout).performClick();
		serverShows("[Buy paper 1]");
	}

	/**
	 * Sums the children of all groups, so this counts tasks, not groups.
	 */
	private int countTasks(Activity todos) {
		ExpandableListAdapter adapter = ((ExpandableListView) todos.findViewById(R.id.explistview)).getExpandableListAdapter();
		int n = 0;
		for (int g = 0; g < adapter.getGroupCount(); g++)
			n += adapter.getChildrenCount(g);
		return n;
	}
}
