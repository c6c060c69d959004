/*
 * Exercises the WebView-based editor on pages that embed a video, with the test standing in for
 * the page script by calling the activity's js_ callbacks itself. One test does a full save: a
 * mini-editor edit, a tag, a calendar event and a to-do, then checks the local tables and the
 * server copy. The others cover keeping a local edit over a newer server version after conflict
 * dialogs, a camera photo kept in the page's folder and uploaded, a page id with no row, and a
 * gallery photo with shared storage unmounted. Most tests start from a page pulled from the server
 * and opened through base-class helpers.
 */
package com.zendavel.qnote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zendavel.qnote.R;
import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.DataBase.DBUtilityAP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * A page with an embedded video opens in the WebView editor. The page's script cannot run here:
 * the test plays its part, calling what XHTML_BASE.html calls on "android" (js_openPEditor when a
 * block is tapped, js_saveXml after disableAllEvent / writeNewEditedElement).
 */
@RunWith(RobolectricTestRunner.class)
public class PartialEditorTest extends EditorJobsBase {
	/**
	 * Added to each page body here, so saved content can later be checked for the iframe still
	 * being present.
	 */
	static final String VIDEO = "<p><iframe src=\"http://www.youtube.com/embed/abc\" width=\"560\" height=\"315\"> </iframe></p>";

	@Test
	public void iframePageOpensInWebViewEditor_saveStoresContentTagsCalendarTodosAndSends() throws Exception {
		int cpid = pulledServerPage("Clip", "<body><div>Watch</div>" + VIDEO + "</body>");

		QNoteEditorPartialEditorActivity editor = openPage(cpid, QNoteEditorPartialEditorActivity.class);
		WebView webview = (WebView) editor.findViewById(R.id.page_webview);
		ShadowWebView web = shadowOf(webview);
		// The editor first loads the asset page. Calling onPageFinished by hand stands in for the
		// WebView finishing that load, after which the page body must arrive through a
		// javascript:loadXML URL.
		assertEquals("file:///android_asset/XHTML_BASE.html", web.getLastLoadedUrl());
		web.getWebViewClient().onPageFinished(webview, "file:///android_asset/XHTML_BASE.html");
		idle();
		assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:loadXML('<body><div>Watch</div>")
				&& web.getLastLoadedUrl().contains("youtube.com/embed/abc"));

		// A tap on the first block: the script hands its HTML to the native mini-editor.
		editor.js_openPEditor("Watch");
		// The mini-editor becomes visible asynchronously, so the test waits for that instead of
		// checking at once.
		final View miniEditor = editor.findViewById(R.id.partial_editor);
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return miniEditor.getVisibility() == View.VISIBLE;
			}
		});
		EditText mini = ((QNoteEditorEditItemLayout) editor.findViewById(R.id.pureEditTextItem)).getEditText();
		// Appends " this", bolds "Watch" (0 to 5), and Done must hand the edited HTML back to the
		// script through writeNewEditedElement.
		mini.getText().append(" this");
		mini.setSelection(0, 5);
		editor.findViewById(R.id.partial_editor_bold).performClick();
		editor.findViewById(R.id.partial_editor_done).performClick();
		idle();
		assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:writeNewEditedElement('<b>Watch</b> this"));
		// writeNewEditedElement stores the block and posts the page body back.
		editor.js_saveXml("<div><b>Watch</b> this</div>" + VIDEO
				+ "<div><input type=\"checkbox\">Buy popcorn</input></div>"
				+ "<div qn_calendar=\"event\" class=\"qn_calendar\" calendar_id=\"c9\"><span class=\"qn_calendar start\">2026-12-24 20:00</span> - "
				+ "<span class=\"qn_calendar end\">2026-12-24 22:00</span> - <span class=\"qn_calendar desc\">Movie night</span></div>");

		// Uses the setting-menu helper from TagEditorTest. The add button puts "Films" in the
		// dialog, and the positive button commits it.
		TagEditorTest.settingMenu(editor, R.string.tag_title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.tag_edittext)).setText("Films");
		dialog.findViewById(R.id.btn_add_tag).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		editor.findViewById(R.id.editor_btn_test).performClick();
		idle();

		// Saving an existing page shows the page screen with the same id, not a new page.
		assertEquals(cpid, NewPageEditorTest.savedPageID(editor));
		String content = ScreensFixture.pageContent(app, cpid);
		assertTrue(content, content.contains("<b>Watch</b> this") && content.contains("youtube.com/embed/abc"));
		// The calendar div in the posted body must yield exactly one ScheduleTable row. Its times
		// are stored as milliseconds and are compared after formatting with yyyy-MM-dd HH:mm in
		// the default time zone.
		Cursor cur = ScreensFixture.rawQuery(app, "SELECT * FROM ScheduleTable WHERE pageid = " + cpid);
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals("Movie night", cur.getString(cur.getColumnIndex("descript")));
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals("2026-12-24 20:00", f.format(cur.getLong(cur.getColumnIndex("starttime"))));
		assertEquals("2026-12-24 22:00", f.format(cur.getLong(cur.getColumnIndex("endtime"))));
		cur.close();
		// The checkbox input in the body must yield one to-do row for the page.
		cur = ScreensFixture.rawQuery(app, "SELECT * FROM TodoListTable WHERE todo_page_id = " + cpid);
		assertEquals(1, cur.getCount());
		cur.close();
		// Tag names are reached through the PageTagMap join on the tag id.
		cur = ScreensFixture.rawQuery(app, "SELECT tag_name FROM Tag t, PageTagMap m WHERE t.ct_id = m.tag_id AND m.page_id = " + cpid);
		assertEquals("Films", DBUtilityAP.getFieldText(cur, "tag_name"));
		cur.close();

		settle();
		String onServer = serverPage(cpid).getContent();
		assertTrue(onServer, onServer.contains("<b>Watch</b> this") && onServer.contains("youtube.com/embed/abc") && onServer.contains("Buy popcorn"));
		// The tag also reaches the server copy's tag list.
		assertEquals("Films", serverPage(cpid).getTag_list().get(0).getTag_name());
	}

	@Test
	public void staleVersion_keepEditing_overwritesServerVersion() throws Exception {
		int cpid = pulledServerPage("Clip", "<body><div>Watch</div>" + VIDEO + "</body>");
		int spid = pageSID(cpid);
		int firstVer = serverPage(cpid).getVer();
		QNoteEditorPartialEditorActivity editor = openPage(cpid, QNoteEditorPartialEditorActivity.class);
		// The local edit is posted before the server side changes.
		editor.js_saveXml("<div>Mine</div>" + VIDEO);

		// serverEditsOpenPage changes the server page starting from firstVer and returns a dialog.
		// Per the test name, answering it and the next dialog with their negative buttons chooses
		// to keep editing.
		serverEditsOpenPage(editor, spid, firstVer, "<div>Theirs</div>" + VIDEO).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Read after the conflict, so the final check shows that the save outran the other
		// version, not just firstVer.
		int theirVer = serverPage(cpid).getVer();
		editor.findViewById(R.id.editor_btn_test).performClick();
		idle();

		settle();
		assertTrue(serverPage(cpid).getContent(), serverPage(cpid).getContent().contains("Mine"));
		assertTrue(serverPage(cpid).getVer() > theirVer);
	}

	/**
	 * A camera photo put into a WebView-edited page is kept in that page's folder (not the shared
	 * temp folder a new page's save takes over), appended through the page's script, saved and
	 * uploaded.
	 */
	@Test
	@org.robolectric.annotation.Config(shadows = MediaEditorTest.JpegCamera.class)
	public void cameraPhotoInWebViewEditor_keptInPageFolder_savedAndUploaded() throws Exception {
		// A default CameraInfo faces back; registering it at index 0 gives the camera screen a
		// camera to open.
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		int cpid = pulledServerPage("Clip", "<body><div>Watch</div>" + VIDEO + "</body>");
		QNoteEditorPartialEditorActivity editor = openPage(cpid, QNoteEditorPartialEditorActivity.class);

		editor.findViewById(R.id.editor_btn_add_photo).performClick();
		android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the from_camera item, as a tap on it would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.from_camera));
		org.robolectric.shadows.ShadowActivity.IntentForResult request = requested(editor);
		// The camera screen is built from the editor's for-result intent. surfaceCreated is called
		// by hand because no real surface exists here.
		final QNoteEditorCamera camera = org.robolectric.Robolectric.buildActivity(QNoteEditorCamera.class, request.intent).setup().get();
		camera.surfaceCreated(((android.view.SurfaceView) camera.findViewById(R.id.camera_surface)).getHolder());
		camera.findViewById(R.id.camera_take_pic).performClick();
		// The picture is produced asynchronously; camera_ok turning visible marks it ready.
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return camera.findViewById(R.id.camera_ok).getVisibility() == View.VISIBLE;
			}
		});
		camera.findViewById(R.id.camera_ok).performClick();
		android.content.Intent result = shadowOf(camera).getResultIntent();
		// picPath holds a serializable list of paths, and only the first is used.
		String photo = ((java.util.ArrayList<?>) result.getSerializableExtra("picPath")).get(0).toString();
		// The path must sit under this page's id folder.
		assertTrue(photo, photo.contains("/Qnotes/" + cpid + "/picture/"));

		// Returning the camera result shows a dialog, and its positive button leads to the
		// appendImage URL checked below.
		shadowOf(editor).receiveResult(request.intent, android.app.Activity.RESULT_OK, result);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		WebView webview = (WebView) editor.findViewById(R.id.page_webview);
		assertEquals("javascript:appendImage('" + photo + "')", shadowOf(webview).getLastLoadedUrl());
		// appendImage adds the picture to the page and posts the body back.
		editor.js_saveXml("<div>Watch</div>" + VIDEO + "<p><img src=\"" + photo + "\" width=\"90%\"/></p>");
		editor.findViewById(R.id.editor_btn_test).performClick();
		idle();

		settle();
		String onServer = serverPage(cpid).getContent();
		// The server copy is expected to refer to the picture through /image/read/, showing that
		// the photo went up with the page.
		assertTrue(onServer, onServer.contains("/image/read/"));
	}

	/** A page gone from the database (removed by a sync meanwhile) opens as an empty editor. */
	@Test
	public void pageWithoutARow_opensEmpty() throws Exception {
		// The editor is built directly from a bundle under pageEditorBundle, using an id the test
		// assumes has no row.
		android.os.Bundle bundle = new android.os.Bundle();
		bundle.putInt("pageID", 9999);
		android.content.Intent start = new android.content.Intent(app, QNoteEditorPartialEditorActivity.class)
				.putExtra("pageEditorBundle", bundle);
		QNoteEditorPartialEditorActivity editor = org.robolectric.Robolectric.buildActivity(QNoteEditorPartialEditorActivity.class, start).setup().get();
		idle();
		// The last URL is still the base asset page, so the editor came up empty instead of
		// failing on the missing row.
		assertEquals("file:///android_asset/XHTML_BASE.html", shadowOf((WebView) editor.findViewById(R.id.page_webview)).getLastLoadedUrl());
	}

	/** A cloud photo is copied to shared storage; with that unmounted the editor says so. */
	@Test
	public void cloudPhotoWithStorageUnmounted_saysSo() throws Exception {
		int cpid = pulledServerPage("Clip", "<body><div>Watch</div>" + VIDEO + "</body>");
		QNoteEditorPartialEditorActivity editor = openPage(cpid, QNoteEditorPartialEditorActivity.class);
		// A content URI whose stream returns JPEG bytes, with external storage set to unmounted
		// before the pick.
		android.net.Uri photo = android.net.Uri.parse("content://com.google.android.apps.photos.content/1");
		shadowOf(app.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(MediaEditorTest.jpeg()));
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);

		// fromGallery picks the URI and answers the follow-up dialog with the given button.
		fromGallery(editor, photo, DialogInterface.BUTTON_POSITIVE);
		final String noStorage = editor.getString(R.string.no_SDCard);
		// The message arrives asynchronously, so the test waits for a toast with the no_SDCard
		// text.
		waitFor("the no-storage message", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return noStorage.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
