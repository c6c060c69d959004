/*
 * Tests the tag screen: tags grouped under their first letter with page counts, opening a tag's
 * pages, renaming and merging, and the menu tag count after a pull. page makes a tagged page in
 * the server's default note before login, and openTags logs in and opens the tag screen. rows
 * flattens the expandable list into "letter: name count" strings through its adapter, while row
 * finds the laid-out child view for one tag. rename drives the row's settings popup, the rename
 * dialog and the progress dialog. serverTags reads each server tag with its page count.
 */
package com.zendavel.qnote.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.TagApi;
import com.zendavel.qnote.api.model.GetTagListOutput;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.PageListActivity;
import com.zendavel.qnote.bookview.TagActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tag screen from the slide menu of the app's own start.
 */
public class TagListTest extends AppStartBase {

	private void page(String name, String... tags) {
		PageAddInput input = new PageAddInput();
		input.setNote_id(defaultServerNote());
		input.setPage_name(name);
		input.setContent("<body><div>" + name + "</div></body>");
		input.setTag_list(tags);
		new PageApi(host).mk(serverSid, input);
	}

	private TagActivity openTags() throws Exception {
		BookActivity books = loginFromStart();
		books.findViewById(R.id.tag_block).performClick();
		return (TagActivity) follow(books);
	}

	/** "letter: name count" for every row of the tag list, in order. */
	private List<String> rows(TagActivity tags) {
		ExpandableListView list = (ExpandableListView) tags.findViewById(R.id.tag_expandable_lsit);
		List<String> out = new ArrayList<String>();
		android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// A group header's first text is its letter. Child views are built from the adapter,
			// so groups are read whether or not they are expanded.
			String letter = texts(adapter.getGroupView(g, true, null, list)).get(0);
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, list);
				out.add(letter + ": " + ((TextView) row.findViewById(R.id.tag_expandable_item)).getText() + " "
						+ ((TextView) row.findViewById(R.id.tag_item_count)).getText());
			}
		}
		return out;
	}

	private View row(TagActivity tags, String name) {
		ExpandableListView list = (ExpandableListView) tags.findViewById(R.id.tag_expandable_lsit);
		// step runs first so the list has laid out its rows. Unlike rows, only the list's current
		// children are searched.
		step();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tag_expandable_item);
			if (text != null && name.equals(text.getText().toString()))
				return list.getChildAt(i);
		}
		// The failure message lists every row, so a missing or misspelt tag shows at once.
		throw new AssertionError("no tag " + name + " in " + rows(tags));
	}

	private void rename(TagActivity tags, String from, String to) throws Exception {
		row(tags, from).findViewById(R.id.btn_tag_setting).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView();
		ListAdapter adapter = menu.getAdapter();
		View item = adapter.getView(0, null, menu);
		// The first popup item must be rename, identified by the string id stored in its view tag,
		// before it is clicked.
		assertEquals(R.string.rename, ((Integer) item.getTag()).intValue());
		menu.performItemClick(item, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.rename_edittext);
		// The rename dialog opens with the current name filled in.
		assertEquals(from, edit.getText().toString());
		edit.setText(to);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
		final android.app.Dialog progress = ShadowDialog.getLatestDialog();
		// After OK the latest dialog must be the progress dialog. The wait below ends when it is
		// no longer showing.
		assertTrue(progress instanceof android.app.ProgressDialog);
		waitFor("the rename task", new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		settle();
	}

	private List<String> serverTags() {
		List<String> out = new ArrayList<String>();
		for (GetTagListOutput t : new TagApi(host).list(serverSid).getData())
			out.add(t.getTag_name() + " " + new TagApi(host).get_page(serverSid, t.getTag_id(), t.getTag_user_id()).getData().size());
		// Plain string order puts uppercase Avocado before lowercase apple, as the expected lists
		// show.
		java.util.Collections.sort(out);
		return out;
	}

	@Test
	public void tagsGroupedByFirstLetterWithCounts_openATagsPages() throws Exception {
		page("Orchard", "apple", "Avocado");
		page("Market", "banana", "apple");
		TagActivity tags = openTags();
		// apple is on both pages, so it counts 2. apple and Avocado share group A whatever their
		// case, and apple comes first within it.
		assertEquals("[A: apple 2, A: Avocado 1, B: banana 1]", rows(tags).toString());

		ExpandableListView list = (ExpandableListView) tags.findViewById(R.id.tag_expandable_lsit);
		View apple = row(tags, "apple");
		// The flat position passed is the row's child index plus the first visible position.
		list.performItemClick(apple, list.indexOfChild(apple) + list.getFirstVisiblePosition(), 0);
		Intent intent = shadowOf(app).peekNextStartedActivity();
		// The page list is opened with pageListIndex 2 and the tag name.
		assertEquals(2, intent.getBundleExtra("pageListBundle").getInt("pageListIndex"));
		assertEquals("apple", intent.getBundleExtra("pageListBundle").getString("tagString"));
		Activity pages = follow(tags);
		assertEquals(PageListActivity.class, pages.getClass());
		List<String> shown = texts(pages.findViewById(R.id.pagelistview));
		assertTrue(shown.toString(), shown.contains("Orchard") && shown.contains("Market"));
	}

	@Test
	public void renameATag_andRenameOntoAnExistingTagMergesThem() throws Exception {
		page("Orchard", "apple", "Avocado");
		page("Market", "banana");
		TagActivity tags = openTags();

		rename(tags, "banana", "berry & cream");
		// The ampersand in the new name comes through unchanged, both in the list and on the
		// server.
		assertEquals("[A: apple 1, A: Avocado 1, B: berry & cream 1]", rows(tags).toString());
		assertEquals("[Avocado 1, apple 1, berry & cream 1]", serverTags().toString());

		// The app merges locally and asks the server to rename "berry & cream" to "apple", taking
		// the id it answers as the merged tag's; the server has to merge them too.
		rename(tags, "berry & cream", "apple");
		assertEquals("[A: apple 2, A: Avocado 1]", rows(tags).toString());
		assertEquals("[Avocado 1, apple 2]", serverTags().toString());
	}

	@Test
	public void menuTagCountMatchesTheTagList_afterATagLosesItsLastPage() throws Exception {
		page("Orchard", "apple", "pear");
		TagActivity tags = openTags();
		// Two tags on one page give a menu count of 2.
		assertEquals("2", ((TextView) tags.findViewById(R.id.tag_count)).getText().toString());

		// Elsewhere "pear" is taken off its only page; the next pull brings that in.
		int spid = new TagApi(host).get_page(serverSid, tagId("pear"), 0).getData().get(0).getPage_id();
		com.zendavel.qnote.api.model.PageEditInput edit = new com.zendavel.qnote.api.model.PageEditInput();
		// The page's tag list is replaced with apple alone, which drops pear.
		edit.setTag_list(new String[] {"apple"});
		Thread.sleep(1100);
		new PageApi(host).edit(serverSid, spid, edit);
		tags.findViewById(R.id.btn_slide_sync).performClick();
		settle();
		// pear is gone from the list, since it has no pages left.
		assertEquals("[A: apple 1]", rows(tags).toString());

		tags.findViewById(R.id.calendar).performClick();
		Activity calendar = follow(tags);
		// The calendar screen's menu shows the same count of 1 as the tag list.
		assertEquals("1", ((TextView) calendar.findViewById(R.id.tag_count)).getText().toString());
	}

	private int tagId(String name) {
		for (GetTagListOutput t : new TagApi(host).list(serverSid).getData())
			if (name.equals(t.getTag_name()))
				return t.getTag_id();
		// The failure message is the missing name.
		throw new AssertionError(name);
	}
}
