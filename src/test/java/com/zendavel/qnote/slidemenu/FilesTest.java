/*
 * Exercises the downloaded-files browser. A PDF attached to a server page is downloaded through
 * the page viewer into Qnotes/localfolder on external storage. More files are then written there
 * directly and opened from the file list. write creates missing parent folders before writing
 * bytes, listed waits for names in a list filled off the main thread, and click taps a row and
 * settles. The steps run in order: seed the page and attachment, log in and open the page,
 * download, add local files, then browse folders and open each file type.
 */
package com.zendavel.qnote.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.ListView;
import android.view.ViewGroup;
import android.app.Activity;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.FileActivity;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.utility.ImageFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Downloaded files from the slide menu of the app's own start, on a device whose storage has no
 * Qnotes folder yet.
 */
public class FilesTest extends AppStartBase {

	private static void write(File file, byte[] data) throws Exception {
		// Parent folders are created first, so a path such as trip/map.txt can be written into a
		// folder that does not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** The folder listing is read off the main thread; waits until it shows the names. */
	private void listed(final FileActivity files, final String... names) throws Exception {
		waitFor("the listing to show " + java.util.Arrays.toString(names), new Callable<Boolean>() {
			public Boolean call() {
				// containsAll means extra rows do not fail the wait. Only the named entries must
				// be present, in any order.
				return texts(files.findViewById(R.id.files_listView)).containsAll(java.util.Arrays.asList(names));
			}
		});
	}

	private void click(FileActivity files, String name) throws Exception {
		clickRow((ListView) files.findViewById(R.id.files_listView), name);
		settle();
	}

	@Test
	public void attachmentDownloadLandsInTheFilesFolder_whichOpensImagesAudioAndFolders() throws Exception {
		PageAddInput input = new PageAddInput();
		input.setNote_id(defaultServerNote());
		input.setPage_name("Receipts");
		input.setContent("<body><div>Receipts</div></body>");
		// The server's page id is needed to attach the file to that page.
		int spid = new PageApi(host).mk(serverSid, input).getData().getPage_id();
		// A fresh temp file path with "d" appended gives a folder that does not exist yet, which
		// write creates. The upload keeps the plain name receipt.pdf, the name expected in the
		// download folder.
		File upload = new File(File.createTempFile("upload", "").getPath() + "d", "receipt.pdf");
		write(upload, "%PDF-1.4 paid".getBytes("UTF-8"));
		new PageApi(host).add_attachement(serverSid, spid, upload);

		BookActivity books = loginFromStart();
		clickRow((AdapterView<?>) books.findViewById(R.id.booklistview), "My Notebook");
		settle();
		clickRow((AdapterView<?>) books.findViewById(R.id.notelistview), "My Note");
		Activity pages = follow(books);
		clickRow((AdapterView<?>) pages.findViewById(R.id.pagelistview), "Receipts");
		final PageActivity viewer = (PageActivity) follow(pages);

		// The page's attachment pager: the attachment's download lands in Qnotes/localfolder.
		waitFor("the page's attachments", new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) viewer.findViewById(R.id.attach_layout)).getChildCount() > 0;
			}
		});
		// The attach button is clicked only once the attachment views exist; then the first
		// attachment is opened.
		viewer.findViewById(R.id.attachButton).performClick();
		((ViewGroup) viewer.findViewById(R.id.attach_layout)).getChildAt(0).performClick();
		step();
		viewer.findViewById(R.id.download_layout).performClick();
		step();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		step();
		final File folder = new File(Environment.getExternalStorageDirectory(), "Qnotes/localfolder");
		waitFor("the download", new Callable<Boolean>() {
			// the result dialog follows the progress dialog
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// A ProgressDialog is itself an AlertDialog, so it is excluded to wait past the
				// progress and reach the result dialog.
				return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog);
			}
		});
		// The result message is the success string, a newline and the full saved path, for example
		// <storage>/Qnotes/localfolder/receipt.pdf.
		assertEquals(app.getString(R.string.attach_download_ok) + "\n" + folder + "/receipt.pdf",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Equal lengths show the whole uploaded content was saved, not just an empty file of that
		// name.
		assertEquals(upload.length(), new File(folder, "receipt.pdf").length());

		// A small real PNG is encoded, so photo.png holds valid image data when it is opened.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		FileOutputStream png = new FileOutputStream(new File(folder, "photo.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		write(new File(folder, "song.mp3"), new byte[16]);
		write(new File(folder, "trip/map.txt"), "north".getBytes("UTF-8"));

		viewer.findViewById(R.id.fileList).performClick();
		FileActivity again = (FileActivity) follow(viewer);
		// Only top-level entries are expected here, because map.txt sits inside the trip folder.
		listed(again, "receipt.pdf", "photo.png", "trip");

		click(again, "trip");
		// Clicking a folder row enters it, so the listing switches to that folder's contents.
		listed(again, "map.txt");
		again.findViewById(R.id.back_imageView).performClick();
		// The back button returns to the parent folder, whose listing shows song.mp3 again.
		listed(again, "song.mp3");

		click(again, "receipt.pdf");
		// A PDF is not opened; instead a dialog with the not-supported title is expected.
		assertEquals(app.getString(R.string.file_not_support_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		click(again, "song.mp3");
		// Audio opens in a dialog holding a play button.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_play) != null);

		click(again, "photo.png");
		// An image is shown as a fragment in the file_activity container of the same activity.
		Fragment shownImage = again.getSupportFragmentManager().findFragmentById(R.id.file_activity);
		assertTrue(String.valueOf(shownImage), shownImage instanceof ImageFragment);
	}
}
