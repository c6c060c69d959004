package com.zendavel.qnote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.zendavel.qnote.R;
import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.api.model.ReadPageOutput;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Pictures and files picked through the system pickers (content URIs of a media provider), the
 * app's camera screen and a voice recording, each saved with the page and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaEditorTest extends EditorJobsBase {

	/** The device's media provider: content://media/external/file/N → its _data path. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Maps each content URI string to a file path; it is static, so every test in the class
		 * shares it and it grows across them.
		 */
		static final Map<String, String> files = new HashMap<String, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cur = new MatrixCursor(new String[] {"_data"});
			if (files.containsKey(uri.toString()))
				cur.addRow(new Object[] {files.get(uri.toString())});
			return cur;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A real file in shared storage, offered by the media provider under a content URI. */
	Uri mediaFile(String name, byte[] bytes) throws Exception {
		// Writes the bytes to a real file under shared storage's DCIM directory, creating the
		// directory if needed.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		Uri uri = Uri.parse("content://media/external/file/" + (MediaProvider.files.size() + 1));
		MediaProvider.files.put(uri.toString(), file.getPath());
		return uri;
	}

	static byte[] jpeg() throws Exception {
		// An all-black 40x30 RGB image; the camera test relies on these dimensions to detect the
		// quarter turn.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	@Test
	public void galleryImageInlineAndAsAttachment_andAFile_savedAndUploaded() throws Exception {
		// Registers MediaProvider under the media authority so the picked content URIs resolve to
		// the files written below.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		QNoteEditorActivity editor = newPageFromPageList();
		NewPageEditorTest.item(editor, 0).getEditText().requestFocus();
		NewPageEditorTest.type(editor, "Photos");
		// Positive on the picture dialog puts it inline in the page, negative makes it an
		// attachment, as the later PageAttached and server checks show.
		fromGallery(editor, mediaFile("inline.jpg", jpeg()), DialogInterface.BUTTON_POSITIVE);
		fromGallery(editor, mediaFile("attached.jpg", jpeg()), DialogInterface.BUTTON_NEGATIVE);
		// The attach menu entry starts the file picker, which pick answers with the text file.
		TagEditorTest.settingMenu(editor, R.string.tag_attached);
		pick(editor, mediaFile("notes.txt", "minutes".getBytes("UTF-8")));
		final LinearLayout strip = (LinearLayout) editor.findViewById(R.id.editor_image_layout);
		// The strip gains one child per attachment, so two children means both the picture and the
		// file are in place.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return strip.getChildCount() == 2;
			}
		});
		// Item 1, right after the typed text, is the inline picture, of edit item type 4.
		assertEquals(4, NewPageEditorTest.item(editor, 1).getEditItemType());

		editor.findViewById(R.id.editor_btn_test).performClick();
		idle();
		int cpid = NewPageEditorTest.savedPageID(editor);
		Cursor cur = ScreensFixture.rawQuery(app, "SELECT * FROM PageAttached WHERE page_id = " + cpid);
		// Only the two attachments get PageAttached rows; the inline picture is not among them.
		assertEquals(2, cur.getCount());
		cur.close();

		settle();
		ReadPageOutput onServer = serverPage(cpid);
		// The inline picture is uploaded and referenced in the content by an image read link.
		assertTrue(onServer.getContent(), onServer.getContent().contains("/image/read/"));
		assertEquals(2, onServer.getAttach_list().size());
		// Attachments come back in the order they were added.
		assertEquals("attached.jpg", onServer.getAttach_list().get(0).getFile_name());
		assertEquals("notes.txt", onServer.getAttach_list().get(1).getFile_name());

		// Opened again for editing, the page shows its picture without a touch.
		Activity pageScreen = follow(editor);
		pageScreen.findViewById(R.id.edit_button).performClick();
		QNoteEditorActivity reopened = (QNoteEditorActivity) follow(pageScreen);
		final ImageView picture = (ImageView) NewPageEditorTest.item(reopened, 1).findViewById(R.id.item_img);
		// The image view marks its bitmap as downloaded through a tag; once set, the drawable must
		// be a bitmap.
		waitFor("the picture", new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.TRUE.equals(picture.getTag(R.string.img_bitmap_downloaded));
			}
		});
		assertTrue(picture.getDrawable() instanceof BitmapDrawable);
		snap(reopened);
	}

	@Test
	public void voiceNoteFromSlideMenu_recordedSavedAndUploaded() throws Exception {
		Activity list = pageList();
		// The voice button opens the editor, which shows its recording dialog at once.
		list.findViewById(R.id.btn_new_voice).performClick();
		QNoteEditorActivity editor = next(list, QNoteEditorActivity.class);

		AlertDialog recorder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.voice_record_title), shadowOf(recorder).getTitle().toString());
		// The microphone writes the file the recorder was given.
		Object alert = org.robolectric.util.ReflectionHelpers.getField(recorder, "mAlert");
		android.os.Message confirm = org.robolectric.util.ReflectionHelpers.getField(alert, "mButtonPositiveMessage");
		File recordFile = org.robolectric.util.ReflectionHelpers.getField(confirm.obj, "val$recordFile");
		FileOutputStream out = new FileOutputStream(recordFile);
		// Writes bytes starting with the AMR header into the file before the recording is
		// confirmed.
		out.write("#!AMR\n voice".getBytes("UTF-8"));
		out.close();
		recorder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final LinearLayout strip = (LinearLayout) editor.findViewById(R.id.editor_image_layout);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return strip.getChildCount() == 1;
			}
		});

		editor.findViewById(R.id.editor_btn_test).performClick();
		idle();
		int cpid = NewPageEditorTest.savedPageID(editor);
		Cursor cur = ScreensFixture.rawQuery(app, "SELECT * FROM PageAttached WHERE page_id = " + cpid);
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		// The recording is stored as the page's single attachment, of type 2.
		assertEquals(2, cur.getInt(cur.getColumnIndex("type")));
		String path = cur.getString(cur.getColumnIndex("file_url"));
		cur.close();
		settle();
		ReadPageOutput onServer = serverPage(cpid);
		assertEquals(1, onServer.getAttach_list().size());
		// The uploaded file keeps the .amr extension.
		assertTrue(onServer.getAttach_list().get(0).getFile_name().endsWith(".amr"));
	}

	/** Robolectric's camera, with a sensor: a capture delivers JPEG bytes. */
	@org.robolectric.annotation.Implements(android.hardware.Camera.class)
	public static class JpegCamera extends org.robolectric.shadows.ShadowCamera {
		@org.robolectric.annotation.Implementation
		protected void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback raw,
				final android.hardware.Camera.PictureCallback jpeg) {
			// Fires the shutter callback at once; the raw callback is never called.
			if (shutter != null)
				shutter.onShutter();
			// The Camera object this shadow belongs to, passed along with the picture as a
			// platform capture would.
			final android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(this, "realCamera");
			// Posts the JPEG delivery to the main looper, so it runs after takePicture returns,
			// when the looper next runs its queue.
			new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					try {
						jpeg.onPictureTaken(jpeg(), camera);
					} catch (Exception e) {
						// Runnable.run cannot throw checked exceptions, so a failure from jpeg()
						// is rethrown unchecked.
						throw new RuntimeException(e);
					}
				}
			});
		}
	}

	/**
	 * New photo page from the slide menu: the app's camera screen (Robolectric's camera) takes two
	 * pictures; in review one is rotated and the other deleted; OK puts the rest into the page.
	 */
	@Test
	@org.robolectric.annotation.Config(shadows = JpegCamera.class)
	public void cameraPhotosTakenReviewedAndSavedInline_uploaded() throws Exception {
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers one back-facing camera at index 0 for the camera screen to open.
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		Activity list = pageList();
		list.findViewById(R.id.btn_new_photo).performClick();
		QNoteEditorActivity editor = next(list, QNoteEditorActivity.class);
		ShadowActivity.IntentForResult request = requested(editor);
		// The editor first asks for a result from the app's own camera screen.
		assertEquals(QNoteEditorCamera.class.getName(), request.intent.getComponent().getClassName());

		// The camera screen is built from the requested intent so its result can later be handed
		// back to the editor.
		final QNoteEditorCamera camera = Robolectric.buildActivity(QNoteEditorCamera.class, request.intent).setup().get();
		android.view.SurfaceView surface = (android.view.SurfaceView) camera.findViewById(R.id.camera_surface);
		// Calls the surface callback by hand with the view's holder, so the screen runs its
		// surface setup before capturing.
		camera.surfaceCreated(surface.getHolder());
		// Each capture adds one thumbnail; waiting for count i ensures capture i has arrived
		// before the next click.
		for (int i = 1; i <= 2; i++) {
			final int count = i;
			camera.findViewById(R.id.camera_take_pic).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ((LinearLayout) camera.findViewById(R.id.camera_image_layout)).getChildCount() == count;
				}
			});
			Thread.sleep(5);
		}
		LinearLayout thumbs = (LinearLayout) camera.findViewById(R.id.camera_image_layout);
		// The first thumbnail's tag is its file path, later expected as the only entry of the
		// result.
		String kept = (String) thumbs.getChildAt(0).getTag();
		thumbs.getChildAt(0).performClick();
		idle();
		camera.findViewById(R.id.rotate_btn_right).performClick();
		idle();
		((android.support.v4.view.ViewPager) camera.findViewById(R.id.image_viewpager)).setCurrentItem(1);
		camera.findViewById(R.id.remove_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, thumbs.getChildCount());
		camera.findViewById(R.id.edit_ok_btn).performClick();
		// OK asks for confirmation; the screen then finishes on its own, which the wait below
		// observes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return camera.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		Intent result = shadowOf(camera).getResultIntent();
		assertEquals(java.util.Arrays.asList(kept), result.getSerializableExtra("picPath"));
		// The 40x30 capture was turned a quarter: the file now holds a 30x40 picture.
		BufferedImage rotated = ImageIO.read(new File(kept));
		assertEquals("30x40", rotated.getWidth() + "x" + rotated.getHeight());

		// Hands the camera result to the editor as a returning screen would, then confirms the
		// dialog that follows.
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, result);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		QNoteEditorPageLayout pageLayout = NewPageEditorTest.pageLayout(editor);
		boolean image = false;
		// Any item of type 4 shows the photo went into the page as an inline picture.
		for (int i = 0; i < pageLayout.getChildCount(); i++)
			image |= NewPageEditorTest.item(editor, i).getEditItemType() == 4;
		assertTrue(image);

		editor.findViewById(R.id.editor_btn_test).performClick();
		idle();
		int cpid = NewPageEditorTest.savedPageID(editor);
		settle();
		String onServer = serverPage(cpid).getContent();
		assertTrue(onServer, onServer.contains("/image/read/"));
	}

	/** The attachment strip's delete drops that attachment, also when an inline camera photo came first. */
	@Test
	public void attachmentDeletedFromStripAfterInlineCameraPhoto_isNotSaved() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		QNoteEditorActivity editor = newPageFromPageList();
		NewPageEditorTest.item(editor, 0).getEditText().requestFocus();
		editor.findViewById(R.id.editor_btn_add_photo).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.from_camera));
		ShadowActivity.IntentForResult request = requested(editor);
		// mediaFilePath writes a real JPEG under DCIM and gives its path, which the camera result
		// below reports as taken.
		File photo = new File(mediaFilePath("photo.jpg"));
		java.util.ArrayList<String> taken = new java.util.ArrayList<String>();
		taken.add(photo.getPath());
		// Answers the camera request directly with a picPath list, without running the camera
		// screen.
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("picPath", taken));
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		TagEditorTest.settingMenu(editor, R.string.tag_attached);
		pick(editor, mediaFile("draft.txt", "draft".getBytes("UTF-8")));
		final LinearLayout strip = (LinearLayout) editor.findViewById(R.id.editor_image_layout);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return strip.getChildCount() == 1;
			}
		});
		// Tapping the strip entry starts its delete, which takes two confirmations in a row.
		strip.getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, strip.getChildCount());

		editor.findViewById(R.id.editor_btn_test).performClick();
		idle();
		int cpid = NewPageEditorTest.savedPageID(editor);
		Cursor cur = ScreensFixture.rawQuery(app, "SELECT * FROM PageAttached WHERE page_id = " + cpid);
		// The deleted attachment leaves no PageAttached row.
		assertEquals(0, cur.getCount());
		cur.close();
		settle();
		assertEquals(0, serverPage(cpid).getAttach_list().size());
		// The inline camera photo is still uploaded in the content even though the attachment was
		// dropped.
		assertTrue(serverPage(cpid).getContent().contains("/image/read/"));
	}

	/** A file offered by a provider that gives no path for it. */
	@Test
	public void attachmentWithoutALocalPath_isRefusedWithAMessage() throws Exception {
		QNoteEditorActivity editor = newPageFromPageList();
		TagEditorTest.settingMenu(editor, R.string.tag_attached);
		// This test registers no provider, so no local path can be read for this URI.
		pick(editor, Uri.parse("content://com.android.providers.downloads.documents/document/msf:12"));
		assertEquals(editor.getString(R.string.invalid_url_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The refused file adds nothing to the strip.
		assertEquals(0, ((LinearLayout) editor.findViewById(R.id.editor_image_layout)).getChildCount());
	}

	String mediaFilePath(String name) throws Exception {
		// The URI mediaFile returns is discarded; the path is rebuilt from the same DCIM directory
		// and name.
		mediaFile(name, jpeg());
		return new File(new File(Environment.getExternalStorageDirectory(), "DCIM"), name).getPath();
	}

}
