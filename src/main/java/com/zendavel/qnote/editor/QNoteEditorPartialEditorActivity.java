/*
 * Runs a page editor that shows the saved page XML inside a WebView driven by a bundled HTML page,
 * and edits a tapped element as styled text in a native panel. onCreate loads the book, note,
 * page, tags and attachments through DBUtilityAP, and the WebView's onPageFinished then hands the
 * page body to JavaScript with loadXML. Page scripts call back through the methods exposed under
 * the name "android", and the tojs_ methods push results back with javascript: URLs. Photos,
 * files, voice clips and camera shots arrive through activity results or the attachment handler,
 * and are kept in pathArray alongside their thumbnail views. The save button writes attachments,
 * tag links, page content, calendar rows and a sync action, then opens PageActivity, while a
 * version handler registered with QNoteSyncMachine2 for the open page lets the user react to a
 * newer version until onDestroy unregisters it.
 */
package com.zendavel.qnote.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.MenuAdapter;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.sync.ServerClientXmlMap;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.CalendarDomParser;
import com.zendavel.qnote.utility.ContactUtils;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.GetAttachFileMachine;
import com.zendavel.qnote.utility.GetImageMachine;
import com.zendavel.qnote.utility.ImageFragment;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.Parameter.AttachTag;
import com.zendavel.qnote.utility.Parameter.CalendarTag;
import com.zendavel.qnote.utility.PathUtility;
import com.zendavel.qnote.xmltransformer.XMLValidCheckMachine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("deprecation")
public class QNoteEditorPartialEditorActivity extends QFragmentActivity{

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the three
	 * values must stay distinct, or one result would be handled as another.
	 */
	private final int GET_IMG_FROM_GALLERY = 0;
	private final int GET_IMG_FROM_CAMERA = 1;
	private final static int SELECTATTACHEDFILE_RESULT_CODE = 2;


	/**
	 * Side length in pixels of the square attachment thumbnails, set in onCreate to a twelfth of
	 * the screen height, so a 1920-pixel-high screen gives 1920 / 12 = 160.
	 */
	private int THUMB_IMAGE_HEIGHT;

	private GlobalSettingsApplication loginInfo = null;
	/**
	 * Page being edited. It starts from the database row, js_saveXml replaces its content, and it
	 * is what the save button writes back.
	 */
	PageInfoData mPageInfo;
	Context m_context = null;
	LayoutInflater inflater = null;
	ListView settingMenu = null;
	/**
	 * Attachment and body-image entries shown in the thumbnail strip. The attachment handler
	 * appends an entry and its view together, so an entry's index matches its child index in
	 * attachScrollLayout, which deleteAttach relies on when removing both.
	 */
	ArrayList<Parameter.AttachTag> pathArray;
	/**
	 * Suggestion strings for the tag dialog's auto-complete box, filled in getAllTags and rebuilt
	 * when the tag dialog is confirmed.
	 */
	List<String> autoCompleteTagList = null;
	/**
	 * Every tag known for this setting, each with checked and originalChecked flags; the save
	 * button compares the two to decide which tag links to insert or delete.
	 */
	List<QNoteEditorTag.TagText> allTagsList = null;

	RelativeLayout editorToolBarLayout = null;
	LinearLayout attachScrollLayout = null;
	RelativeLayout page_main;

	/**
	 * Handlers given to the partial editor view: selection messages sync the style toggles, text
	 * messages apply pending styles to newly typed text, and attachment messages deliver finished
	 * thumbnail layouts.
	 */
	Handler m_selectionHandler = null;
	Handler m_attachHandler = null;
	Handler m_textHandler = null;

	private WebView webview = null;

	private RelativeLayout partialEditorLayout = null;
	private Button btnPartialEditorDone = null;
	private Button btnPartialEditorCancel = null;
	private ToggleButton btnPartialEditorBold = null;
	private ToggleButton btnPartialEditorItalic = null;
	private ToggleButton btnPartialEditorUnderline = null;
	private QNoteEditorEditItemLayout partialEditText = null;
	private ScrollView editorScrollView;


	/**
	 * Page XML read in onCreate; it is escaped for a single-quoted JavaScript literal and later
	 * reduced to its body element in onPageFinished before being passed to loadXML.
	 */
	private String xmlString = "";
	TextView bookTitle = null;
	TextView noteTitle = null;
	EditText pageTitle = null;
	Button btnEditedOk = null;
	Button btnAddPhoto = null;
	Button btnAddVoice = null;
	Button btnSetting = null;
	Button btnBack = null;
	RelativeLayout backLayout = null;

	/**
	 * bNotDetectText skips one restart of text detection right after m_textHandler has styled new
	 * text; preLength is the text length seen at the previous selection message; prePos is the
	 * caret position where pending styling starts, or -1 when none is pending.
	 */
	boolean bNotDetectText = false;
	int preItemIdx = -1;
	int preLength = -1;
	int prePos = -1;
	int mWidth = 0;
	int mHeight = 0;
	/**
	 * Version number taken from the launching bundle; the version dialog can replace it with the
	 * newer version when the user keeps editing.
	 */
	int pageVer = -1;

	private ImageFragment imageFragment = null;
	private Authority.AuthSetting setting = null;
	
	PopupWindow settingPopupWindow = null;
	/**
	 * Lets loadXML run only for the first finished page load, so any later onPageFinished call
	 * does not load the content a second time.
	 */
	boolean doItOnce = true;
	
	/**
	 * Full-screen video state: the callback and view received in onShowCustomView, and a flag that
	 * onBackPressed checks so that back leaves full screen before anything else.
	 */
	private WebChromeClient.CustomViewCallback myCallback = null;
	ViewGroup videoLayout;
	private ViewGroup parent;
	private View myView = null;	
	boolean fullscreen = false;
	/**
	 * Optional value from the launching bundle, passed unchanged to PageActivity after saving.
	 */
	String encrypt_code_tmp = null;
	
	@Override
	public void onBackPressed() {
		// Back is handled in priority order: an open image preview is removed first, then
		// full-screen video is closed, and only otherwise a dialog asks whether to leave. OK
		// finishes the activity; nothing is written to the database on this path.
		FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if(imageFragment != null && imageFragment.isAdded()){
			fragmentTransaction.remove(imageFragment);
			fragmentTransaction.commit();
		}
		else if(fullscreen){
			webChromeClient.onHideCustomView();
		}
		else{
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(m_context.getResources().getString(R.string.save_handle_title));
			dialog.setMessage(m_context.getResources().getString(R.string.save_handle_msg));
			dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), 
				new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					QNoteEditorPartialEditorActivity.this.finish();
					}
				});
			dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					}
				});
			dialog.show();
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        if (webview != null) {
            if( myView != null ) {
                webview.onPause();
            }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		if (webview != null) {
            if( myView != null ) {
                webview.onPause();
            }
        }

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if( myView != null ) {
	        myView = null;
	    }
	    webview.loadUrl("about:blank");
		// Unregisters the version handler installed in onCreate, so the sync machine no longer
		// posts to this activity after it is destroyed.
		QNoteSyncMachine2.setVerSetting( -1, null );
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.qnote_partial_editor_layout);
		loginInfo = (GlobalSettingsApplication) getApplication();
		m_context = this;

		// findViews must run first: it creates pathArray, which is cleared a few lines later, and
		// binds the partial editor view that initHandler attaches its handlers to.
		findViews();
		initHandler();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		THUMB_IMAGE_HEIGHT = mHeight / 12;
		
		pathArray.clear();
		mPageInfo = new PageInfoData();
		autoCompleteTagList = new ArrayList<String>();
		allTagsList = new ArrayList<QNoteEditorTag.TagText>();
		ArrayList<AttachTag> attachList = new ArrayList<AttachTag>();

		// The launching intent supplies the ids inside a bundle named "pageEditorBundle"; each id
		// defaults to -1, and a -1 id skips its query.
		Bundle editorBundle = this.getIntent().getBundleExtra(
				"pageEditorBundle");
		if (editorBundle != null) {
			int pageID = editorBundle.getInt("pageID", -1);
			int noteID = editorBundle.getInt("noteID", -1);
			int bookID = editorBundle.getInt("bookID", -1);
			encrypt_code_tmp = editorBundle.getString("encrypt_code_tmp", null);			
			// Tags are read before the page query and regardless of whether the page id is -1.
			getAllTags(pageID);
			if (bookID != -1) {
				Cursor bookCur = DBUtilityAP.queryBookByBookCID(m_context, bookID);
				bookCur.moveToFirst();
				// The authority setting comes from the book row; it stays null when bookID is -1
				// or the row is missing, which hides the tag title entry that initListener builds
				// into the settings menu.
				if (bookCur.getCount() != 0) {
					bookTitle.setText(bookCur.getString(bookCur.getColumnIndex("book_name")));
					int auth = bookCur.getInt(bookCur.getColumnIndex("book_authority"));
					setting = Authority.getAuthSetting(auth);				
				}
				bookCur.close();
			}
			if (noteID != -1) {
				Cursor noteCur = DBUtilityAP.queryNoteByNoteCID(m_context, noteID);
				noteCur.moveToFirst();
				if (noteCur.getCount() != 0) {
					noteTitle.setText(noteCur.getString(noteCur.getColumnIndex("note_name")));
				}
				noteCur.close();
			}
			if (pageID != -1) {
				pageVer = editorBundle.getInt("pageVersion", -1);
				Cursor pageCur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
				// Everything that depends on the page row (content, title, attachments and the
				// version watch) runs only when that row exists.
				if (pageCur != null && pageCur.getCount() != 0) {
					pageCur.moveToFirst();
					xmlString = pageCur.getString(
							pageCur.getColumnIndex("p_content"));
					mPageInfo = new PageInfoData(pageCur);
					if (mPageInfo.getPageName() != null && !mPageInfo.getPageName().equals("")) {
						pageTitle.setText(mPageInfo.getPageName());
					}
					for (int i = 0; i < attachList.size(); i++) {
						int type = attachList.get(i).type;
						String path = attachList.get(i).path;
						switch (type) {
						case Parameter.ATTACH_TYPE_IMG: {
							AttachTag tag = new AttachTag();
							tag.path = path;
							tag.type = Parameter.ATTACH_TYPE_IMG;
							tag.bAttached = false;
							GetImageMachine.getImage(m_context, path, m_attachHandler,
									new float[] { THUMB_IMAGE_HEIGHT, THUMB_IMAGE_HEIGHT },
									tag);
							break;
						}
						}
					}
					// Each stored attachment is loaded asynchronously: GetAttachFileMachine posts
					// its thumbnail layout to m_attachHandler, which appends it to pathArray and
					// the strip when the message is handled later on the main thread.
					Cursor attachCur = DBUtilityAP.queryAttachByPageCID(m_context, pageID);
					attachCur.moveToFirst();
					for (int i = 0; i < attachCur.getCount(); i++) {
						AttachTag tag = new AttachTag(attachCur);
						tag.bAttached = true;
						GetAttachFileMachine.getAttach(m_context, m_attachHandler,
								THUMB_IMAGE_HEIGHT, tag);
						attachCur.moveToNext();
					}
					attachCur.close();
					// Runs when QNoteSyncMachine2 signals for the page registered below; it
					// reloads the page row and offers either to replace the editor with the
					// reloaded version or to keep editing.
					Handler versionHandelr = new Handler() {
					@Override
					public void handleMessage(Message msg)
					{
						Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, mPageInfo.getPageID());
						final int pageID = DBUtilityAP.getFieldID(cur, "cp_id");
						final int noteID = DBUtilityAP.getFieldID(cur, "p_noteid");
						final int bookID = DBUtilityAP.getFieldID(cur, "p_bookid");
						final int ver = DBUtilityAP.getFieldID(cur, "p_ver");
						final String content = DBUtilityAP.getFieldText(cur, "p_content");
						
						AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
						dialog.setTitle(m_context.getResources().getString(R.string.version_update_title));
						dialog.setMessage(m_context.getResources().getString(R.string.version_update_msg));
						dialog.setPositiveButton(m_context.getResources().getString(R.string.version_update_cover),
							new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Choosing to cover discards local edits: the reloaded content
								// opens the full editor when its body passes
								// XMLValidCheckMachine.check, otherwise this partial editor is
								// opened again, and the current activity finishes in both cases.
								if (mPageInfo.getPageID() >= 0) {
				
									String bodyXmlString = content;
									if (bodyXmlString != null) {
										bodyXmlString = buildContentPageHtmlAndSetBodyXmlString(bodyXmlString);
									}
									if (XMLValidCheckMachine.check(bodyXmlString)) {
										Intent intent = new Intent(m_context, QNoteEditorActivity.class);
										Bundle bundle = new Bundle();
										intent.putExtra("pageEditorBundle", bundle);
										bundle.putInt("pageID", pageID);
										bundle.putInt("noteID", noteID);
										bundle.putInt("bookID", bookID);
										bundle.putInt("pageVersion", pageVer);
										intent.putExtras(bundle);
											
										m_context.startActivity(intent);
									} else {
										Intent intent = new Intent(m_context, QNoteEditorPartialEditorActivity.class);
										Bundle bundle = new Bundle();
										intent.putExtra("pageEditorBundle", bundle);
										bundle.putInt("pageID", pageID);
										bundle.putInt("noteID", noteID);
										bundle.putInt("bookID", bookID);
										intent.putExtras(bundle);
										m_context.startActivity(intent);
									}
									((Activity) m_context).finish();
								}
							}
							});
						dialog.setNegativeButton(m_context.getResources().getString(R.string.version_update_edit),
							new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								// Choosing to edit opens a second, non-cancelable choice: start a
								// new page in the same book and note, or keep this page and adopt
								// the reloaded version number so that saving proceeds against it.
								AlertDialog.Builder dialogEdit = new AlertDialog.Builder(m_context);
								dialogEdit.setTitle(m_context.getResources().getString(R.string.version_update_edit_title));
								dialogEdit.setMessage(m_context.getResources().getString(R.string.version_update_edit_msg));
								dialogEdit.setPositiveButton(m_context.getResources().getString(R.string.version_update_edit_new_page),
									new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The fresh PageInfoData carries only book, note and
										// setting ids, so the next save works on it rather than on
										// the loaded page.
										mPageInfo = new PageInfoData();
										mPageInfo.setBookID(bookID);
										mPageInfo.setNoteID(noteID);
										mPageInfo.setSettingID(loginInfo.getSettingID());
									}
									});
								dialogEdit.setNegativeButton(m_context.getResources().getString(R.string.version_update_edit_keep),
									new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										pageVer = ver;
										mPageInfo.setVer(ver);
									}
									});
								dialogEdit.setCancelable(false);
								dialogEdit.show();
							}
							});
						dialog.setCancelable(false);
						dialog.show();
						cur.close();
					}
					};
					// Registers the handler under this page id; onDestroy clears the registration
					// with setVerSetting(-1, null).
					QNoteSyncMachine2.setVerSetting(pageID, versionHandelr);
				}
				pageCur.close();
			}
		}

		initListener();

		// Backslashes and single quotes are escaped here because onPageFinished embeds xmlString
		// in a single-quoted javascript: call.
		xmlString = replaceQuotation(xmlString);
		// Loading the bundled base page triggers onPageFinished in the WebViewClient set by
		// initListener, which is why initListener runs before this load.
		webview.loadUrl("file:///android_asset/XHTML_BASE.html");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.qnote_editor, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker or camera returns nothing usable, so every request code stops here.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		// A gallery image can go into the page body or into the attachment strip; the two buttons
		// pass false or true to getImgFromGallery.
		case GET_IMG_FROM_GALLERY: {
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(m_context.getResources().getString(R.string.img_handle_title));
			dialog.setMessage(m_context.getResources().getString(R.string.img_handle_msg));
			dialog.setPositiveButton(m_context.getResources().getString(R.string.img_handle_in_content),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getImgFromGallery(data, false);
						}
					});
			dialog.setNegativeButton(m_context.getResources().getString(R.string.img_handle_in_attach),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getImgFromGallery(data, true);
						}
					});
			dialog.show();
			break;
		}
		// Camera results get the same body-or-attachment choice, but the dialog cannot be
		// dismissed without picking one.
		case GET_IMG_FROM_CAMERA: {
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(m_context.getResources().getString(R.string.img_handle_title));
			dialog.setMessage(m_context.getResources().getString(R.string.img_handle_msg));
			dialog.setPositiveButton(m_context.getResources().getString(R.string.img_handle_in_content),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getImgFromCamera(data, false);
						}
					});
			dialog.setNegativeButton(m_context.getResources().getString(R.string.img_handle_in_attach),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getImgFromCamera(data, true);
						}
					});
			dialog.setCancelable(false);
			dialog.show();
			break;
		}
		case SELECTATTACHEDFILE_RESULT_CODE: {

			// Picks from two remote content-provider prefixes cannot be resolved to a local path,
			// so they go through the download task, always as attachments.
			Uri dataUri = data.getData();
			if (dataUri != null
					&& (dataUri.toString().startsWith("content://com.google.android.apps.photos.content")
					|| dataUri.toString().startsWith("content://com.google.android.apps.docs.storage"))) {
				getImgFromGallery(data, true);
			} else {
				String FilePath = null;
				// A contact pick is turned into a vCard file by ContactUtils and attached as that
				// file; any failure leaves FilePath null.
				if (dataUri.toString().startsWith("content://com.android.contacts/contacts/lookup/")) {
					try {
						FilePath = ContactUtils.createVCard(this, dataUri);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					FilePath = PathUtility.getPathFromUri(m_context, dataUri);
				}
				// An unresolvable pick shows the invalid-URL dialog and adds nothing.
				if (FilePath == null) {
					invalidUrlDialog(m_context);
					break;
				}

				AttachTag tag = new AttachTag();
				String ext = FilenameUtils.getExtension(FilePath);
				Log.d("SELECTATTACHEDFILE_RESULT_CODE", "  FilePath:::" + "ext " + ext);

				if (ext.equals("")) {
					Log.d("SELECTATTACHEDFILE_RESULT_CODE",
							"  FilePath:::" + "ext \"\"" + ext);
				}
				String name = FilenameUtils.getName(FilePath);

				// The type is derived from the extension alone: "/sdcard/report.pdf" gives ext
				// "pdf" and name "report.pdf". The size is read only for absolute paths and is
				// truncated to int.
				tag.type = QNoteSyncMachine2.getFileType( ext );
				tag.path = FilePath;
				tag.bAttached = true;
				if ( tag.path.startsWith( "/" ) ) {
					File file = new File( tag.path );
					if ( file != null) {
						tag.size = (int)file.length();
					}
				}
				tag.filename = name;
				tag.ext = ext;
				GetAttachFileMachine.getAttach(m_context, m_attachHandler,THUMB_IMAGE_HEIGHT, tag);
			}
			break;
		}
		}

	}

	private String getRealPathFromURI(Context context, Uri contentUri) {
		String realPath = "";
		if(contentUri.toString().startsWith("content://")){
			Cursor cursor = null;
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				cursor = context.getContentResolver().query(contentUri, proj,
						null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
	
				Log.d("SELERESULT_CODE", "  FilePath:::::::::"
						+ cursor.getString(column_index));
	
				realPath = cursor.getString(column_index);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}else{
			Log.d("SELERESULT_CODE", "  contentUri.getPath():: :::"
					+ contentUri.getPath());
			realPath = contentUri.getPath();
		}
		return realPath;
	}

	private void getImgFromGallery(final Intent data, boolean bAttach) {
		Uri uri = data.getData();
		// Images from the two remote provider prefixes need a network download through
		// GetImgFromInternetTask, and without a connection only a toast is shown; any other URI
		// resolves to a local path handed to setImgToEditor.
		if (uri.toString().startsWith("content://com.google.android.apps.photos.content")
				|| uri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
			if (Connectivity.isConnected(m_context)) {
				imgFromInternetTask = new GetImgFromInternetTask(uri, bAttach);
				imgFromInternetTask.execute();
			} else {
				Toast.makeText(m_context, 
						m_context.getResources().getString(R.string.no_Network_to_download_photo),
						Toast.LENGTH_LONG).show();
			}
		} else {
			String picturePath = PathUtility.getPathFromUri(m_context, uri);
			setImgToEditor(picturePath, bAttach);
		}
	}

	/**
	 * Running download task, kept in a field so the progress dialog's dismiss listener can cancel
	 * it.
	 */
	private GetImgFromInternetTask imgFromInternetTask;

	/**
	 * Copies a remote content URI into external storage off the UI thread, then passes the local
	 * copy to setImgToEditor as body image or attachment.
	 */
	class GetImgFromInternetTask extends AsyncTask<Object, Void, Boolean> {
		File sdPicture;
		ProgressDialog dialog;
		boolean inAttach;
		Uri uri;
		String fileType;

		public GetImgFromInternetTask(Uri uri, boolean inAttach) {
			this.inAttach = inAttach;
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(QNoteEditorPartialEditorActivity.this);
			dialog.setMessage(m_context.getResources().getString(R.string.download_photo_progress));
			dialog.show();
			// Dismissing the progress dialog cancels the task; onPostExecute also dismisses it,
			// and cancelling a task that has already finished has no effect.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					imgFromInternetTask.cancel(true);
				}
			});
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			InputStream is = null;
			OutputStream os = null;
			try {
				is = getContentResolver().openInputStream(uri);
				boolean sdCardExist = Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED);
				if (sdCardExist) {
					File sdDir = Environment.getExternalStorageDirectory();// 获取根目录
					String mimeType = getContentResolver().getType(uri);
					// The MIME type names both folder and extension: "image/jpeg" gives fileType
					// "Image" and ext "jpeg", so the copy goes to "<storage
					// root>/qnotesImage/<timestamp>.jpeg", with spaces then removed from the whole
					// path.
					fileType = mimeType.split("/")[0];
					String ext = mimeType.split("/")[1];
					fileType = Character.toUpperCase(fileType.charAt(0))
							+ fileType.substring(1);
					File qnotesImgDir = new File(sdDir.getPath() + "/qnotes"
							+ fileType + "/");
					if (!qnotesImgDir.exists()) {
						qnotesImgDir.mkdir();
					}
					String filePath = qnotesImgDir + "/" + getTimestamp() + "."
							+ ext;
					filePath = filePath.replace(" ", "");
					sdPicture = new File(filePath);
					Log.d("sdPicture Path", sdPicture.getPath());											
					
				} else {
					// Without mounted external storage there is nowhere to write the copy, and
					// onPostExecute then reports the missing SD card.
					return false;
				}
				os = new FileOutputStream(sdPicture);
				// The stream is copied in 1024-byte chunks until read returns -1 at the end of the
				// stream.
				byte[] buffer = new byte[1024];
				int byteRead;
				while ((byteRead = is.read(buffer)) != -1) {
					os.write(buffer, 0, byteRead);
				}
				is.close();
				os.flush();
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				// closeQuietly in finally covers the exception paths; on success both streams are
				// already closed, and closing them again is harmless.
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// On failure a partly written file is deleted, and the toast tells a download error
			// from missing storage by checking the storage state again.
			if (!result) {
				if (sdPicture != null) {
					sdPicture.delete();
				}
				Toast.makeText(m_context,
						m_context.getResources().getString(
								Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)
										? R.string.attach_download_error : R.string.no_SDCard),
						Toast.LENGTH_LONG).show();
				return;
			}
			if (!Connectivity.isConnected(m_context)) {
				Toast.makeText(m_context,
						m_context.getResources().getString(R.string.no_Network_to_download_photo),
						Toast.LENGTH_LONG).show();
			} else {
				if (sdPicture == null) {
					Toast.makeText(m_context,
							m_context.getResources().getString(R.string.no_Network_to_download_photo),
							Toast.LENGTH_LONG).show();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} else {
					// Only image and video MIME types reach the editor; a file of any other type
					// is downloaded but not added.
					if (sdPicture.getPath() != null) {
						String picturePath = sdPicture.getPath();
						if (fileType.toUpperCase().equals("IMAGE")) {
							setImgToEditor(picturePath, inAttach);
						} else if (fileType.toUpperCase().equals("VIDEO")) {
							setImgToEditor(picturePath, inAttach);
						}
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				}
			}
		}
	}

	private void getImgFromCamera(Intent data, boolean inAttach) {
		// The camera activity returns its saved photo paths as the "picPath" serializable list;
		// each becomes an attachment thumbnail or an image appended to the page body, depending on
		// inAttach.
		ArrayList<String> camerPicArray = (ArrayList<String>) data
				.getSerializableExtra("picPath");
		float[] fs = { THUMB_IMAGE_HEIGHT, THUMB_IMAGE_HEIGHT };
		if (camerPicArray != null) {
			for (int i = 0; i < camerPicArray.size(); i++) {
				AttachTag tag = new AttachTag();
				tag.path = camerPicArray.get(i);
				tag.type = Parameter.ATTACH_TYPE_IMG;
				tag.bAttached = inAttach;
				if ( tag.path.startsWith( "/" ) ) {
					File file = new File( tag.path );
					if ( file != null) {
						tag.size = (int)file.length();
					}
				}
				if (inAttach) {
					GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
				} else {
					tojs_appendImage(tag.path);
				}
			}
		}
	}

	/**
	 * Binds the layout views, and also creates pathArray and inflates the settings menu list, so
	 * it must run before any code that touches them.
	 */
	public void findViews() {

		pathArray = new ArrayList<AttachTag>();
		inflater = getLayoutInflater();
		editorToolBarLayout = (RelativeLayout) findViewById(R.id.editor_toolbar);
		attachScrollLayout = (LinearLayout) findViewById(R.id.editor_image_layout);
		page_main = (RelativeLayout) findViewById(R.id.qnote_partial_editor_main);
		videoLayout = (RelativeLayout) findViewById(R.id.videoLayoutPartial);
		bookTitle = (TextView) findViewById(R.id.book_name);
		noteTitle = (TextView) findViewById(R.id.note_name);
		pageTitle = (EditText) findViewById(R.id.page_title);
		partialEditorLayout = (RelativeLayout) findViewById(R.id.partial_editor);
		partialEditText = (QNoteEditorEditItemLayout) partialEditorLayout.findViewById(R.id.pureEditTextItem);
		webview = (WebView) findViewById(R.id.page_webview);
		editorScrollView= (ScrollView) findViewById(R.id.editor_page_scroll);
		btnPartialEditorCancel = (Button) findViewById(R.id.partial_editor_cancel);
		btnPartialEditorDone = (Button) findViewById(R.id.partial_editor_done);
		btnPartialEditorBold = (ToggleButton) findViewById(R.id.partial_editor_bold);
		btnPartialEditorItalic = (ToggleButton) findViewById(R.id.partial_editor_italic);
		btnPartialEditorUnderline = (ToggleButton) findViewById(R.id.partial_editor_underline);
		settingMenu = (ListView) inflater.inflate(R.layout.custom_menu, null);
		btnSetting = (Button) findViewById(R.id.editor_btn_setting);
		btnAddPhoto = (Button) findViewById(R.id.editor_btn_add_photo);
		btnAddVoice = (Button) findViewById(R.id.editor_btn_add_voice);
		btnEditedOk = (Button) findViewById(R.id.editor_btn_test);
		btnBack = (Button) findViewById(R.id.editor_btn_back);
		backLayout = (RelativeLayout) findViewById(R.id.editor_back_layout);
	}

	public void initListener() {
		partialEditText.itemInit();
		partialEditText.setSelectionHandler(m_selectionHandler);
		partialEditText.setTextHandler(m_textHandler);
		// Shows embedded video full screen over the page and restores the normal layout when the
		// video ends or back is pressed.
		webChromeClient = new WebChromeClient(){
			@Override
		    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback){
		        // A show request while a callback is still held ends that custom view and returns,
		        // so a second request only closes the running video.
		        if ( myCallback != null) {
		        	myCallback.onCustomViewHidden();
		        	myCallback = null;
		        	return;
		        }
		        // Entering full screen hides the status bar, keeps the screen on, forces
		        // landscape, hides the WebView and places the supplied view over page_main at full
		        // size.
		        fullscreen = true;
		        WindowManager.LayoutParams attrs = getWindow().getAttributes();
		        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN ;
		        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		        getWindow().setAttributes(attrs);
		        if (android.os.Build.VERSION.SDK_INT >= 14) {			            
		            //noinspection all
		            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		        }
		        
		        parent = (ViewGroup) webview.getParent();
		        webview.setVisibility(View.INVISIBLE);
		        videoLayout.setVisibility(View.VISIBLE);
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		        DisplayMetrics metrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(
		                metrics.widthPixels, metrics.heightPixels);
		        videoLayout.setLayoutParams(vParams);
		        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		        		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		        
		        page_main.addView(view,params);
		        
		        view.bringToFront();
		        myView = view;
		        myCallback = callback;
			};
			@Override
		    public void onHideCustomView(){
		    	// Undoes onShowCustomView only when a custom view is showing: flags, system UI and
		    	// portrait orientation are restored, the view is removed and the WebView shown
		    	// again.
		    	if ( myView != null ) {
		    		if ( myCallback != null ) {
		    			myCallback.onCustomViewHidden();
		    			myCallback = null;
		    		}
		    		fullscreen = false;
		    		WindowManager.LayoutParams attrs = getWindow().getAttributes();
			        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN ;
			        attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			        getWindow().setAttributes(attrs);
			        if (android.os.Build.VERSION.SDK_INT >= 14) {			            
			            //noinspection all
			            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			        }
			        videoLayout.setVisibility(View.INVISIBLE);
			        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			        page_main.removeView(myView);
			        webview.setVisibility(View.VISIBLE);

			        myView = null;
		    	}
		    };
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		        // JavaScript alert() messages become toasts, and confirming the result lets the
		        // script continue without waiting on a dialog.
		        Toast.makeText(QNoteEditorPartialEditorActivity.this, message, 2000).show();
		        result.confirm();
		        return true;
		    };
		};
		webview.setWebChromeClient(webChromeClient);

		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		// Exposes this activity to page scripts as window.android; only methods annotated
		// @JavascriptInterface can be called from JavaScript.
		webview.addJavascriptInterface(QNoteEditorPartialEditorActivity.this, "android");
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The content load is posted, so it runs after onPageFinished returns;
				// startAllEvent below is therefore requested before loadXML.
				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {
						DomBuilder domer = new DomBuilder();
						Document doc = domer.domBuildFromContent(xmlString);
						Log.d("domer", "doc:" + doc);
						if (doc != null) {
							// Only the body element is kept; if parsing fails or serializing
							// returns null, the whole string is used as it is.
							String str = domer.domtoString(doc.getElementsByTagName("body").item(0));
							Log.d("domer", "domtoString:" + str);
							if (str != null) {
								xmlString = str;
							}
						}
						// The XML declaration and line breaks are removed because the text is
						// embedded in a single-quoted JavaScript literal, where a raw line break
						// would end the string.
						xmlString = xmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
						xmlString = xmlString.replace("\n", "");
						xmlString = xmlString.replace("\r", "");
						// Embedded YouTube frames wider than the WebView are shrunk before
						// loading; see setYouTubeSize.
						if (xmlContainYouTube(xmlString)) {
							xmlString = setYouTubeSize(xmlString);
						}
						if (doItOnce) {
							webview.loadUrl("javascript:loadXML('" + xmlString + "')");
							doItOnce = false;
						}
					}
				});
				webview.loadUrl("javascript:startAllEvent()");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops every link navigation inside the page from loading.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

		});

		btnPartialEditorCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel re-enables the page's event handlers, which were disabled when the panel
				// opened, and hides the panel without writing anything back.
				webview.loadUrl("javascript:startAllEvent()");
				partialEditorLayout.setVisibility(View.GONE);
			}
		});

		btnPartialEditorDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				webview.loadUrl("javascript:startAllEvent()");
				// Done converts the edited spans to HTML and escapes it for the single-quoted call
				// in tojs_writeElement; backslashes are doubled before quotes are escaped, so the
				// backslashes added for quotes are not doubled again.
				String s_content = Html.toHtml(partialEditText.getTextContent());
				s_content = s_content.toString().replace("\n", "").replace("\r", "").replace("\\", "\\\\").replace("'", "\\'").replace("<br>", "<br/>");
				Log.d("btnPartialEditorDone", "content:" + s_content);
				// A result wrapped in an outer element loses that wrapper: text between the first
				// '>' and the last '<' is kept, so "<p dir=\"ltr\">hi</p>" becomes "hi".
				if (s_content.indexOf("<") == 0) {
					int first_rTag = s_content.indexOf(">");
					int last_lTag = s_content.lastIndexOf("<");
					String innerString = s_content.substring(first_rTag + 1,last_lTag);
					Log.d("btnPartialEditorDone", "inner:" + innerString);
					s_content = innerString;
				}
				Log.d("btnPartialEditorDone", "outter:" + s_content);
				tojs_writeElement(s_content);
				partialEditorLayout.setVisibility(View.GONE);

				// The soft keyboard opened for the panel is hidden once the panel closes.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(partialEditText.getWindowToken(), 0);
			}
		});

		btnPartialEditorBold.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a selection, the toggle's state is applied to it at once; with only a
				// caret, the caret position is stored in prePos and text detection is turned on so
				// m_textHandler styles the next typed text.
				if (partialEditText.getSelectionStart() != partialEditText.getSelectionEnd()) {
					partialEditText.setStyle(btnPartialEditorBold.isChecked(), partialEditText.getSelectionStart()
							, partialEditText.getSelectionEnd(), Typeface.BOLD);
				} else {
					prePos = partialEditText.getSelectionStart();
					partialEditText.setTextDetect(true);
				}
			}
		});

		btnPartialEditorItalic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same rule as bold, for italic spans.
				if (partialEditText.getSelectionStart() != partialEditText.getSelectionEnd()) {
					partialEditText.setStyle(btnPartialEditorItalic.isChecked()
							, partialEditText.getSelectionStart(), partialEditText.getSelectionEnd(), Typeface.ITALIC);
				} else {
					prePos = partialEditText.getSelectionStart();
					partialEditText.setTextDetect(true);
				}
			}
		});

		btnPartialEditorUnderline.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same rule as bold, for underline spans.
				if (partialEditText.getSelectionStart() != partialEditText.getSelectionEnd()) {
					partialEditText.setStyle(btnPartialEditorUnderline.isChecked()
							, partialEditText.getSelectionStart(), partialEditText.getSelectionEnd(), UnderlineSpan.class);
				} else {
					prePos = partialEditText.getSelectionStart();
					partialEditText.setTextDetect(true);
				}
			}
		});


		List<Integer> list = new ArrayList<Integer>();

		// The tag management entry is offered only to a book owner according to the book's
		// authority setting; the attach-file entry is always present.
		if (setting != null && setting.bOwner) {
			list.add(R.string.tag_title);
		}
		list.add(R.string.tag_attached);

		MenuAdapter adapter = new MenuAdapter(m_context, R.layout.custom_menu_item, R.id.item_text, list);

		settingMenu.setAdapter(adapter);
		settingMenu.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				settingPopupWindow.dismiss();
				// Each menu row's view tag holds its string resource id, which doubles as the
				// action code.
				int action = (Integer) arg1.getTag();
				switch (action) {
				case R.string.tag_attached:

					/** Not picture **/
					try {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						// Any file type can be chosen; the result is handled under
						// SELECTATTACHEDFILE_RESULT_CODE, and a device without a picker gets a
						// toast.
						intent.setType("file/*");
						startActivityForResult(intent, SELECTATTACHEDFILE_RESULT_CODE);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getBaseContext(),
								"No File (Manager / Explorer)"
										+ "etc Found In Your Device",
								5000).show();
					}
					break;
				case R.string.tag_title:
					showTagDialog();
					break;
				}
			}
		});

		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new popup is built on each tap, 60% of the screen width, so 1080 pixels gives
				// 648; the background drawable lets touches outside the popup dismiss it.
				settingPopupWindow = new PopupWindow(settingMenu, (int)(mWidth * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT, true);
				settingPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				settingPopupWindow.setOutsideTouchable(true);
				settingPopupWindow.showAsDropDown(btnSetting);
			}
		});

		btnAddPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(m_context, v);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.picture_select, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@SuppressLint("NewApi")
					public boolean onMenuItemClick(MenuItem item) {
						Intent getImage;
						switch (item.getItemId()) {
						case R.id.from_gallery:
							getImage = new Intent(
									Intent.ACTION_GET_CONTENT);
							getImage.addCategory(Intent.CATEGORY_OPENABLE);
							getImage.setType("image/*");
							// Gallery picks come back under GET_IMG_FROM_GALLERY; the camera path
							// goes through initCamera, which checks storage first.
							startActivityForResult(getImage, GET_IMG_FROM_GALLERY);
							break;
						case R.id.from_camera:
							initCamera();
							break;
						default:
							return false;
						}
						return true;
					}
				});
				popup.show();
			}
		});

		btnAddVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doVoiceRecord();

			}
		});

		btnEditedOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Saving first disables the page's scripted events so no edit is started while the
				// data is written.
				webview.loadUrl("javascript:disableAllEvent()");
				loginInfo.setAllupload( true );
				// All attachment rows of the page get check-update 0, then each attached entry
				// still in pathArray is written with 1; rows whose thumbnails were deleted keep 0.
				DBUtilityAP.updateAllPageAttachCheckUpdate(m_context, mPageInfo.getPageID(), 0);
				//Save AttachList		
							
				for(int i=0; i<pathArray.size();i++){
					if(pathArray.get(i).bAttached){
								
						ContentValues cv = new ContentValues();
						String picturePath = pathArray.get(i).path;
						int slashIndex = picturePath.lastIndexOf("/");
						cv.put("file_url", pathArray.get(i).path);
						cv.put("type", pathArray.get(i).type);
						cv.put("ext", pathArray.get(i).ext);
						cv.put("mime", pathArray.get(i).mime);
						cv.put("sa_id", pathArray.get(i).sid );
						
						cv.put("file_size", pathArray.get(i).size);			

						cv.put("file_time", String.valueOf(pathArray.get(i).time));

						cv.put("page_id", mPageInfo.getPageID());		
						cv.put("file_check_update", 1);
						// Entries with a positive cid came from the database and are updated in
						// place; new ones are inserted.
						if (pathArray.get(i).cid > 0) {
							DBUtilityAP.updatePageAttachByCID(m_context, pathArray.get(i).cid, cv);
						} else {
							DBUtilityAP.insertAttach(m_context, cv);
						}
					}
				}
				
				for (int i = 0; i < allTagsList.size(); i++) {
					QNoteEditorTag.TagText tag = allTagsList.get(i);

					// New tags are inserted with a plain-text name (in trial mode the name is
					// stored as typed) and the user id from the share member table, and linked to
					// the page if checked; existing tags only change their link when checked
					// differs from originalChecked.
					if (tag.bNeedInsert) {
						int tagID;
						ContentValues cv = new ContentValues();
						if(loginInfo.getIsTrialVersion())
						{
							cv.put("tag_name", tag.tagText);
						}
						else
						{
							cv.put("tag_name", Html.fromHtml(tag.tagText).toString());
						}
						cv.put("st_id", -1);
						cv.put("tag_setting_id", loginInfo.getSettingID());
						cv.put("tag_check_update", 1);
						Cursor memberCur = DBUtilityAP.queryShareMemberByUserName(m_context, loginInfo.getUserName(), loginInfo.getSettingID());
						int userID = DBUtilityAP.getFieldID(memberCur,"share_uid");
						memberCur.close();
						cv.put("tag_user_id", userID);
						tagID = (int) DBUtilityAP.insertTag(m_context, cv);
						if (tag.checked)
							DBUtilityAP.insertTagMap(m_context, tagID, mPageInfo.getPageID());
					} else {
						if (tag.checked != tag.originalChecked) {
							int tagID = tag.tagId;
							if (tag.checked) {
								DBUtilityAP.insertTagMap(m_context, tagID, mPageInfo.getPageID());
							} else {
								DBUtilityAP.deleteSpecificTagMap(m_context, mPageInfo.getPageID(), tagID);
							}
						}
					}
				}
				// Entries not marked as attached are body images: each is appended at the end of
				// the body as a paragraph holding an img with that src and width "90%", and the
				// body is then stored back as the page content.
				String xml = mPageInfo.getPageContent();
				DomBuilder domer = new DomBuilder();
				Document doc = domer.domBuildFromContent(xml);
				NodeList nodeList = null;
				Node node = null;
				if (doc != null) {
					nodeList = doc.getElementsByTagName("body");
					if (nodeList != null) {
						node = nodeList.item(0);
						for (int i = 0; i < pathArray.size(); i++) {
							if (!pathArray.get(i).bAttached) {
								Node imgNode = domer.createNewElementAndSet(doc, "img", null);
								domer.setAttribute(imgNode, "src", pathArray.get(i).path);
								domer.setAttribute(imgNode, "width", "90%");
								Node pNode = domer.createNewElementAndSet(doc, "p", null);
								pNode.appendChild(imgNode);
								node.appendChild(pNode);
							}
						}
						mPageInfo.setPageContent(domer.domtoString(node));
					}					
				}
				// A blank title falls back to the default page name resource.
				if ("".equals(pageTitle.getText().toString())) {
					mPageInfo.setPageName(m_context.getResources().getString(R.string.default_page_name));
				} else {
					
					mPageInfo.setPageName(pageTitle.getText().toString());
				}
				try {
					// The summary is the plain text of the HTML content; an exception while
					// converting leaves it empty.
					mPageInfo.setSummary(Html.fromHtml(mPageInfo.getPageContent()).toString());
				} catch ( Exception e ) {
					mPageInfo.setSummary("");
				}
				mPageInfo.setSyncDone(false);				
				int pageID = savePageInPartialEdit(mPageInfo);
				
				// Calendar rows for the page are replaced: the old ones are deleted, then one row
				// per schedule parsed from doc is bulk inserted, with start and end times stored
				// as strings.
				DBUtilityAP.deleteCalendarByPageID(m_context, pageID);
				
				CalendarDomParser cDomParser = new CalendarDomParser( doc );
	        	ArrayList<CalendarTag> calendarList = cDomParser.getScheduleListWithDoc();
	        	    	
	        	ContentValues[] cvList = new ContentValues[ calendarList.size() ];
	        	
	        	for ( int i = 0; i < calendarList.size(); i++) {
	        		Parameter.CalendarTag tag = calendarList.get(i);
	        		ContentValues cv = new ContentValues();	     	
	        		cv.put("pageid", pageID);
	        		cv.put("starttime", String.valueOf(tag.startTime));
	        		cv.put("endtime", String.valueOf(tag.endTime));
	        		cv.put("descript", tag.event );
	        		cvList[i] = cv;
	        	}        	
	        	DBUtilityAP.bulkInsertCalendar(m_context, cvList);
				
				// Tag data embedded in the saved content is parsed into the database, and an edit
				// action keyed by the server and local page ids is queued for sync.
				ServerClientXmlMap.ParseCXmlTagToDB(mPageInfo.getPageContent(), pageID, m_context);
				QNoteSyncMachine2.addSyncAction( m_context, String.valueOf( mPageInfo.getServerPageID() ), String.valueOf(mPageInfo.getPageID()), SyncParameter.SYNC_ACTION_EDIT_PAGE, -1, -1 );
				
				// The viewer for the saved page opens with CLEAR_TOP, and this editor finishes.
				Intent intent = new Intent(m_context, PageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				Bundle bundle = new Bundle();
				bundle.putInt("pageID", mPageInfo.getPageID());
				if(encrypt_code_tmp != null)
					bundle.putString("encrypt_code_tmp", encrypt_code_tmp);
				intent.putExtra("pageViewerBundle", bundle);
				m_context.startActivity(intent);
				((Activity) m_context).finish();
			}
		});
		
		// Both the back button and its surrounding layout go through onBackPressed, so they get
		// the same leave dialog.
		OnClickListener backListener = new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		};
		
		btnBack.setOnClickListener(backListener);
		backLayout.setOnClickListener(backListener);
		
	}

	public void initHandler() {
		m_selectionHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// The style toggles are set to reflect the style at the current selection.
				QNoteEditorSelectionHandlerObj obj = (QNoteEditorSelectionHandlerObj) msg.obj;
				btnPartialEditorBold.setChecked(obj.getBold());
				btnPartialEditorItalic.setChecked(obj.getItalic());
				btnPartialEditorUnderline.setChecked(obj.getUnderline());
				// A caret with an unchanged text length means the cursor moved rather than text
				// being typed; detection then restarts at the caret, unless m_textHandler has just
				// styled text, in which case bNotDetectText is consumed instead.
				if (partialEditText.getSelectionEnd() == partialEditText.getSelectionStart() //no text selected
						&& preLength == partialEditText.getTextLength()) { //no text written
					//detect if setStyle() have used
					//if not used, new text detect
					if (!bNotDetectText) {
						prePos = partialEditText.getSelectionStart();
						partialEditText.setTextDetect(true);
					} else {
						bNotDetectText = false;
					}
				}
				preLength = partialEditText.getTextLength();
			}
		};
		partialEditText.setSelectionHandler(m_selectionHandler);

		m_textHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Each toggle's checked state is applied from prePos to the current caret: with
				// prePos 5 and bold on, typing "abc" puts the caret at 8, so range 5 to 8 is
				// passed to setStyle.
				partialEditText.setStyle(btnPartialEditorBold.isChecked()
						, prePos, partialEditText.getSelectionEnd(), Typeface.BOLD);
				partialEditText.setStyle(btnPartialEditorItalic.isChecked()
						, prePos, partialEditText.getSelectionEnd(), Typeface.ITALIC);
				partialEditText.setStyle(btnPartialEditorUnderline.isChecked()
						, prePos, partialEditText.getSelectionEnd(), UnderlineSpan.class);
				partialEditText.setTextDetect(false);
				prePos = -1;
				// Sets bNotDetectText so the selection message caused by textSelectionChange does
				// not start a new detection.
				bNotDetectText = true;
				partialEditText.textSelectionChange();
			}
		};
		partialEditText.setTextHandler(m_textHandler);

		m_attachHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// msg.obj is the thumbnail layout, whose view tag holds its AttachTag; the
				// attachment icon shows only for real attachments, and the strip becomes visible
				// with its first entry.
				final RelativeLayout attachLayout = (RelativeLayout) msg.obj;
				final AttachTag tag = (AttachTag) attachLayout.getTag();

				ImageView attachImg = (ImageView) attachLayout.findViewById(R.id.ic_attachment);
				attachImg.setVisibility(tag.bAttached ? View.VISIBLE : View.GONE);
				if (attachScrollLayout.getVisibility() == View.GONE)
					attachScrollLayout.setVisibility(View.VISIBLE);
				// pathArray and the strip grow together here, which keeps their indexes aligned
				// for deleteAttach.
				pathArray.add(tag);
				attachScrollLayout.addView(attachLayout);
				attachLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final AttachTag vTag = (AttachTag) v.getTag();
						AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
						dialog.setTitle(m_context.getResources().getString(R.string.attach_function_title));
						String dialogMsg = "";
						dialogMsg += m_context.getResources().getString(R.string.attach_function_file_name);
						// The shown name is everything after the last '/', so
						// "/sdcard/Qnotes/a.jpg" shows "a.jpg".
						String fileName = " " + vTag.path.substring(vTag.path.lastIndexOf("/") + 1, vTag.path.length());	
						dialogMsg += fileName;
						
						dialogMsg += "\n\n";
						dialogMsg += m_context.getResources().getString(R.string.attach_function_file_size);
						dialogMsg += " ";
						
						String sizeString = "--";
						String unit = "";
						// A size of 0 or less shows "--" with no unit; below 1024 it is shown in
						// bytes, below 1048576 in whole KB (5000 gives "4"), otherwise in MB with
						// two decimals (2500000 gives "2.38").
						double size = vTag.size;
						if (size > 0) {
							if (size < 1024) {
								unit = m_context.getResources().getString(R.string.attach_function_file_Bytes);
								sizeString = String.valueOf((int)size);
							} else if (size < 1048576) {
								unit = m_context.getResources().getString(R.string.attach_function_file_KB);
								sizeString = String.valueOf((int) (size / 1024));
							} else {
								unit = m_context.getResources().getString(R.string.attach_function_file_MB);
								size = size / 1048576;
								DecimalFormat df = new DecimalFormat("#.00");
								sizeString = df.format(size);
							}
						}
						dialogMsg += sizeString;
						dialogMsg += " ";
						dialogMsg += unit;
						
						dialog.setMessage(dialogMsg);
						dialog.setPositiveButton(m_context.getResources().getString(R.string.attach_function_delete),
							new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								deleteAttach(attachLayout);
							}
							});
						dialog.setNegativeButton(m_context.getResources().getString(R.string.attach_function_check),
							new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0,int which) {
								// Viewing opens an image in an ImageFragment over the main layout
								// (removed again by back), plays audio through playAudio, and
								// reports any other type as unsupported.
								switch (vTag.type) {
								case Parameter.ATTACH_TYPE_IMG:
									InputMethodManager imm = (InputMethodManager)
									getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(attachLayout.getWindowToken(), 0);
									FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction(); 
									imageFragment = new ImageFragment(m_context, vTag.path, mWidth, mHeight);
									fragmentTransaction.add(R.id.qnote_partial_editor_main, imageFragment);
									fragmentTransaction.commit();
									break;
								case Parameter.ATTACH_TYPE_AUDIO:
									playAudio(vTag.path);
									break;
								default:
									AlertDialog.Builder infoDialog = new AlertDialog.Builder(m_context);
									infoDialog.setTitle(m_context.getResources().getString(R.string.file_not_support_title));
									infoDialog.setMessage(m_context.getResources().getString(R.string.file_not_support_msg));
									infoDialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok),
										new DialogInterface.OnClickListener(){

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
										}});
									infoDialog.show();
									break;
								}

							}
							});
						dialog.show();
					}
				});
			}
		};
	}

	@JavascriptInterface
	public void js_saveXml(String s_content) {
		// Page scripts call this with the current HTML; it is made well formed first, and if that
		// throws an encoding exception the raw string is used.
		try {
			s_content = ServerClientXmlMap.makeDataWellformat(s_content);
			Log.d("js_saveXml", "jtidy:"+s_content);
		} catch (UnsupportedEncodingException e) {
			Log.d("UnsupportedEncodingException", ""+e.getMessage());
		}
		// Line breaks are removed, <br> is self-closed, the &ldpos; and &rdpos; entities become
		// double quotes and &nbsp; a space, before the result becomes the page content that the
		// save button reads.
		s_content = s_content.replace("\n", "").replace("\r", "").replace("<br>", "<br/>").replaceAll("&ldpos;", "\"")
				.replaceAll("&rdpos;", "\"").replace("&nbsp;", " ");
		mPageInfo.setPageContent(s_content);
		Log.d("js_saveXml", "" + s_content);
	}

	@JavascriptInterface
	public void js_openPEditor(String s_content) {
		Log.d("js_openPEditor", "" + s_content);
		// The tapped element's HTML from the page script is turned into spans and shown in the
		// native panel.
		SpannableStringBuilder spannedbuilder = new SpannableStringBuilder(
				Html.fromHtml(s_content));
		showPartialEditor(spannedbuilder);
	}

	@JavascriptInterface
	public void fromjs_runAttached(String attachType, String attrSrc) {
		// The attachment type and source sent by the page are only logged.
		Log.d("fromjs_runAttached", "attachType" + attachType);
		Log.d("fromjs_runAttached", "attrSrc" + attrSrc);
	}

	@JavascriptInterface
	public void tojs_writeElement(String s_content) {
		Log.d("tojs_writeElement", "" + s_content);
		// The caller must already have escaped backslashes and single quotes, since the content
		// goes inside a single-quoted literal.
		webview.loadUrl("javascript:writeNewEditedElement('" + s_content + "')");
	}

	/**
	 * Stamps the update time as epoch milliseconds, writes the page by its CID and returns that
	 * id, or -1 for a null page.
	 */
	private int savePageInPartialEdit(PageInfoData mPageInfo) {
		int pageID = -1;
		if (mPageInfo != null) {
			mPageInfo.setUpdateTime(String.valueOf((new Date()).getTime()));
			DBUtilityAP.updatePageByCID(m_context, mPageInfo, true);
			pageID = mPageInfo.getPageID();
		}
		return pageID;
	}


	public void showPartialEditor(SpannableStringBuilder text) {
		// Bridge calls arrive on a WebView background thread; the task's onPostExecute runs on the
		// UI thread, so the view changes happen there.
		new partialEditTask().execute(text);

	}

	private class partialEditTask extends AsyncTask<SpannableStringBuilder, Void, Editable> {

		@Override
		protected void onPostExecute(Editable result) {

			super.onPostExecute(result);
			// Page events stay disabled while the panel is open; both Cancel and Done enable them
			// again.
			webview.loadUrl("javascript:disableAllEvent()");
			partialEditText.setTextContent(result, TextView.BufferType.SPANNABLE);
			
			partialEditorLayout.setVisibility(View.VISIBLE);

		}

		@Override
		protected Editable doInBackground(SpannableStringBuilder... text) {
			// No background work is done; the text is passed straight to onPostExecute.
			return text[0];
		}
	}

	private String replaceQuotation(String originalXml) {
		// escape every \ and ' so the xml can be passed inside a javascript string literal
		String modifiedXml = originalXml.replace("\\", "\\\\").replace("'", "\\'");
		return modifiedXml;
	}

	private void doVoiceRecord() {
		// The recorder reports finished clips through m_attachHandler, so they join pathArray like
		// any other attachment.
		QNoteEditorAudioRecoder rec = new QNoteEditorAudioRecoder(m_context, mPageInfo, m_attachHandler, THUMB_IMAGE_HEIGHT);
		rec.doVoiceRecord();
	}

	private void initCamera() {
		boolean bNoExternalStorage = false;
		// Unless storage reports MEDIA_REMOVED, a "Qnotes" folder under the storage root is
		// ensured and the camera activity started with the page id; the dialog appears only when
		// that folder cannot be created.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_REMOVED)) {
			File SDCard = Environment.getExternalStorageDirectory();
			final File filePath = new File(SDCard.getParent() + "/"
					+ SDCard.getName() + "/Qnotes");
			if (!filePath.exists()) {
				filePath.mkdir();
			}
			if (filePath.exists()) {
				Intent intent = new Intent(m_context, QNoteEditorCamera.class);
				intent.putExtra("pageID", mPageInfo.getPageID());
				startActivityForResult(intent, GET_IMG_FROM_CAMERA);
			} else {
				bNoExternalStorage = true;
			}
		}
		if (bNoExternalStorage) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(m_context.getResources().getString(R.string.no_sdcard_for_camera_title));
			dialog.setMessage(m_context.getResources().getString(R.string.no_sdcard_for_camera_message));
			dialog.setPositiveButton(m_context.getResources().getString(R.string.no_sdcard_for_camera_confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			dialog.show();
		}
	}

	private void getAllTags(int pageID) {
		Cursor cur = DBUtilityAP.queryAllTagsByPageID(m_context, pageID, loginInfo.getSettingID());
		cur.moveToFirst();
		for(int i=0; i<cur.getCount(); i++){
			QNoteEditorTag.TagText tag = new QNoteEditorTag.TagText();
			// A tag is checked when the row's page_id equals this page; originalChecked keeps that
			// state for the save diff, and the suggestion list gets the HTML-encoded name.
			tag.checked = (cur.getInt(cur.getColumnIndex("page_id")) == pageID);
			tag.originalChecked = tag.checked;
			tag.tagText = cur.getString(cur.getColumnIndex("tag_name"));
			tag.tagId = cur.getInt(cur.getColumnIndex("ct_id"));
			tag.bNeedInsert = false;
			allTagsList.add(tag);
			autoCompleteTagList.add(TextUtils.htmlEncode(tag.tagText));
			cur.moveToNext();
		}
		cur.close();

	}

	private void showTagDialog() {
		RelativeLayout dialogContent = (RelativeLayout) LayoutInflater.from(m_context).inflate(R.layout.tag_dialog_content, null);
		final AutoCompleteTextView tagEdit = (AutoCompleteTextView) dialogContent.findViewById(R.id.tag_edittext);
		final ListView listView = (ListView) dialogContent.findViewById(R.id.tag_listview);
		final QNoteEditorTag.TagAdapter tagAdapter = new QNoteEditorTag.TagAdapter(m_context, R.layout.tag_list_item, R.id.tag_listitem_text, allTagsList);
		final ArrayAdapter<String> autoTagAdapter = new ArrayAdapter<String>(m_context, android.R.layout.simple_spinner_item, android.R.id.text1, autoCompleteTagList);
		tagEdit.setAdapter(autoTagAdapter);

		listView.setAdapter(tagAdapter);
		listView.setTextFilterEnabled(true);
		Button btnTagCommit = (Button) dialogContent.findViewById(R.id.btn_add_tag);


		btnTagCommit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank input is ignored; a tag found by getTagPos is reused, otherwise a new one
				// (HTML-encoded unless in trial mode) is added, marked for insert and added to the
				// suggestions.
				if (!"".equals(tagEdit.getText().toString().trim())) {
					int pos = tagAdapter.getTagPos(tagEdit.getText().toString().trim());
					if (pos == -1) {
						QNoteEditorTag.TagText tagText = new QNoteEditorTag.TagText();
						if(loginInfo.getIsTrialVersion())
						{
							tagText.tagText = tagEdit.getText().toString().trim();
						}
						else
						{
							tagText.tagText = TextUtils.htmlEncode(tagEdit.getText().toString().trim());
						}					
						tagText.bNeedInsert = true;
						tagText.originalChecked = true;
						pos = tagAdapter.addTag(tagText);
						autoTagAdapter.add(tagText.tagText);
					}
					// The tag is checked, the list scrolls to it and its row flashes once it is on
					// screen.
					allTagsList.get(pos).checked = true;
					tagAdapter.notifyDataSetChanged();
					listView.smoothScrollToPosition(pos);
					final int itemPos = pos;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The row's child index is its position minus the first visible
							// position less headers: first visible 8 and item 10 give child 2. The
							// delay grows by 50 ms per row of distance, so 2 rows wait 100 ms, and
							// a row not yet laid out gets no flash.
							int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount(); // This is the same as child #0
							int wantedChild = itemPos - firstPosition;
							// Say, first visible position is 8, you want position 10, wantedChild will now be 2
							// So that means your view is child #2 in the ViewGroup:
							View view = listView.getChildAt(wantedChild); 
							if (view != null) {	
								view.setBackgroundResource(R.drawable.animation_bk);
								TransitionDrawable background = (TransitionDrawable) view.getBackground();
								background.startTransition(1500);
							}	
						}	
					}, ((itemPos - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount())) * 50));
					tagEdit.setText("");
				}
			}
		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setView(dialogContent);
		dialog.setTitle(m_context.getResources().getString(R.string.tag_manage));
		dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,int which) {
						// Confirm also commits any text left in the field, rebuilds the suggestion
						// list from allTagsList and calls saveTag.
						if (!"".equals(tagEdit.getText().toString().trim())) {
							int pos = tagAdapter.getTagPos(tagEdit.getText().toString().trim());
							if (pos == -1) {
								QNoteEditorTag.TagText tagText = new QNoteEditorTag.TagText();
								if(loginInfo.getIsTrialVersion())
								{
									tagText.tagText = tagEdit.getText().toString().trim();
								}
								else
								{									
									tagText.tagText = TextUtils.htmlEncode(tagEdit.getText().toString().trim());
								}
								tagText.bNeedInsert = true;
								tagText.checked = true;
								tagText.originalChecked = true;
								tagAdapter.addTag(tagText);
							}	
						}
						autoCompleteTagList.clear();
						for (int i = 0; i < allTagsList.size(); i++) {
							QNoteEditorTag.TagText tag = allTagsList.get(i);								
							autoCompleteTagList.add(tag.tagText);
						}
						tagAdapter.saveTag();
						Toast.makeText(m_context, R.string.tag_add_done, Toast.LENGTH_SHORT).show();
					}
				});
		dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog ad = dialog.show();
		ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// recoverTag runs on every dismissal, including the one after confirm.
		ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss( DialogInterface dialog ) {
				tagAdapter.recoverTag();
			}
		});		
	}

	private void deleteAttach(final RelativeLayout attachLayout) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setTitle(m_context.getResources().getString(R.string.delete_attach_title));
		dialog.setMessage(m_context.getResources().getString(R.string.delete_attach_message));
		dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index is taken from the strip before its view is removed, and the
						// pathArray entry at that same index is removed with it.
						pathArray.remove(attachScrollLayout.indexOfChild(attachLayout));
						attachScrollLayout.removeView(attachLayout);
						if (attachScrollLayout.getChildCount() == 0) {
							attachScrollLayout.setVisibility(View.GONE);
						}
					}
				});
		dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.show();
	}

	/**
	 * Timestamp.toString gives the form "yyyy-mm-dd hh:mm:ss.fffffffff"; the download task strips
	 * its space when building a file path.
	 */
	private String getTimestamp() {
		Date date = new Date();
		Timestamp ts = new Timestamp(date.getTime());
		return ts.toString();
	}

	private void setImgToEditor(String picturePath, boolean inAttach) {
		// A null path shows the invalid-URL dialog; otherwise the image becomes an attachment
		// thumbnail with its file size, or is appended to the page body through the script bridge.
		if (picturePath == null) {
			invalidUrlDialog(m_context);
		} else {
			if (inAttach) {
				AttachTag tag = new AttachTag();
				Log.d("picturePath", picturePath + "");
				tag.path = picturePath;
				tag.type = Parameter.ATTACH_TYPE_IMG;
				tag.bAttached = inAttach;
				if ( tag.path.startsWith( "/" ) ) {
					File file = new File( tag.path );
					if ( file != null) {
						tag.size = (int)file.length();
					}
				}
				GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
			} else {
				tojs_appendImage(picturePath);
			}
		}
	}

	@JavascriptInterface
	public void tojs_appendImage(String imageSrc) {
		Log.d("tojs_appendImage", "" + imageSrc);
		// escape the path so it stays inside the javascript string literal
		String escapedSrc = imageSrc == null ? null : imageSrc.replace("\\", "\\\\").replace("'", "\\'");
		webview.loadUrl("javascript:appendImage('" + escapedSrc + "')");
	}
	/**
	 * 
	 * @param scrollPos
	 * scrollPos is the scrollOffset needed by autoscroll, not used now
	 */
	@JavascriptInterface
	public void scrollPageToBottom(final int scrollPos){
		// After a 1000 ms delay the scroll target is the WebView height minus the excess of the
		// scroll content over it, minus an offset. With heightPixels 1920 and densityDpi 480,
		// heightPix is 5760 and the offset 500; a 3000-pixel WebView in 3400-pixel content then
		// scrolls to 3000 - 400 - 500 = 2100.
		webview.postDelayed(new Runnable(){

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
		        DisplayMetrics dm = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(dm);
		        int heightPix = (int)Math.ceil(dm.heightPixels * (dm.densityDpi / 160.0));
		        
		        int scrollOffset = heightPix * 500/5760;
				
				// scroll near the bottom of the page content
				editorScrollView.smoothScrollTo(0, webview.getHeight()-
						((editorScrollView.getChildAt(0).getHeight())-webview.getHeight())-scrollOffset);
				
	
			}
			
		}, 1000);
	}
	
	/**
	 * Shrinks iframes found directly inside paragraphs when height is not "0", width times the
	 * WebView scale exceeds its measured width, and the WebView has been laid out. A 640 by 360
	 * frame becomes 640 / 1.75 = 365 wide and 365 / (640 / 360) = 205 high, keeping its ratio.
	 */
	private String setYouTubeSize(String xmlString) {
		DomBuilder domer = new DomBuilder();
		Document doc = domer.domBuildFromContent(xmlString);
		if (doc != null) {
			for (int i = 0; i < doc.getElementsByTagName("p").getLength(); i++) {
				Node node = doc.getElementsByTagName("p").item(i);
				NodeList children = node.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					Node iframe = children.item(j);
					if (iframe.getNodeName().equals("iframe")) {
						NamedNodeMap mNodeMap = iframe.getAttributes();
						String iframeWidth = mNodeMap.getNamedItem("width")
								.getTextContent();
						String iframeheight = mNodeMap.getNamedItem("height")
								.getTextContent();
						int mWidth = 0;
						int mHeight = 0;
						if (!iframeheight.equals("0")
								&& (Integer.valueOf(iframeWidth) * webview.getScale()) > webview
										.getMeasuredWidth()
								&& webview.getWidth() != 0
								&& webview.getHeight() != 0) {
							double scale = Double.valueOf(iframeWidth)
									/ Double.valueOf(iframeheight);
							mWidth = (int) (Double.valueOf(iframeWidth) / 1.75);
							mHeight = (int) (mWidth / scale);
							mNodeMap.getNamedItem("width").setTextContent(
									String.valueOf(mWidth));
							mNodeMap.getNamedItem("height").setTextContent(
									String.valueOf(mHeight));
						}
					}
				}
			}
		}
		// The whole document is serialized, not only the body element.
		return domer.domtoString(doc);
	}

	WebChromeClient  webChromeClient;
	private boolean xmlContainYouTube(String xmlString) {
		// Only frames whose markup starts exactly with the http YouTube embed address trigger
		// resizing.
		boolean hasYouTube = xmlString
				.contains("<iframe src=\"http://www.youtube.com/embed/");
		return hasYouTube;
	}

	/**
	 * Shared dialog for a path or link that cannot be used; its single OK button only closes it.
	 */
	public static void invalidUrlDialog(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getResources().getString(R.string.invalid_url_title));
		dialog.setMessage(context.getResources().getString(R.string.invalid_url_msg));
		dialog.setPositiveButton(context.getResources().getString(R.string.str_ok), null);
		dialog.show();
	}

	/**
	 * Same body extraction and cleanup as onPageFinished, without YouTube resizing or JavaScript
	 * escaping; the version dialog uses it before the XML check.
	 */
	private String buildContentPageHtmlAndSetBodyXmlString(String m_xmlString) {
		DomBuilder domer = new DomBuilder();
		Document doc = domer.domBuildFromContent(m_xmlString);
		if (doc != null) {
			String str = domer.domtoString(doc.getElementsByTagName("body").item(0));
			Log.d("domer", "domtoString:" + str);
			if (str != null) {
				m_xmlString = str;
			}
		}
		m_xmlString = m_xmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
		m_xmlString = m_xmlString.replace("\n", "");
		m_xmlString = m_xmlString.replace("\r", "");
		return m_xmlString;
	}

	private void playAudio(String path) {
		String title = path;
		// The title keeps the original path; a remote path gets the session id appended as the sid
		// query parameter.
		if (path.startsWith("http")) {
			path = path + "?sid=" + loginInfo.getUser_2().getSid();
		}
		final AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		final LayoutInflater inflater = LayoutInflater.from(m_context);
		final RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.qnote_editor_player, null, false);
		final TextView current_time = (TextView) contentView.findViewById(R.id.current_time);
		final TextView total_time = (TextView) contentView.findViewById(R.id.total_time);
		final ToggleButton btnPlay = (ToggleButton) contentView.findViewById(R.id.btn_play);
		final MediaPlayer mp = new MediaPlayer();
		final Handler handler = new Handler();

		// While scheduled, the elapsed time is refreshed every 500 ms as zero-padded minutes and
		// seconds, so 125000 ms shows "02 : 05".
		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				int curTime = mp.getCurrentPosition();
				int cSec = (curTime / 1000) % 60;
				int cMin = (curTime / 1000) / 60;
				String cSecDisplay = String.valueOf(cSec);
				if (cSecDisplay.length() == 1) {
					cSecDisplay = "0" + cSecDisplay;
				}
				String cMinDisplay = String.valueOf(cMin);
				if (cMinDisplay.length() == 1) {
					cMinDisplay = "0" + cMinDisplay;
				}
				current_time.setText(cMinDisplay + " : " + cSecDisplay);
				handler.postDelayed(this, 500);
			}
		};

		current_time.setText("00 : " + "00");
		total_time.setText("00 : " + "00");
		dialog.setTitle(title);
		dialog.setView(contentView);
		// The dialog cannot be cancelled, so this button is the only way out; it stops and
		// releases the player and stops the time updates.
		dialog.setPositiveButton(R.string.voice_record_confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						mp.stop();
						mp.release();
						handler.removeCallbacks(runnable);
					}
				});
		dialog.setCancelable(false);
		dialog.show();

		try {
			mp.setDataSource(path);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {

					// Completion sets the toggle checked, the same state as paused, so the next
					// tap starts playback again.
					btnPlay.setChecked(true);
				}
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Toast.makeText(m_context, getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
					// Returning false from onError makes the player also call the completion
					// listener after the toast.
					return false;
				}
			});
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer player) {
					int duration = mp.getDuration();
					int tSec = (duration / 1000) % 60;
					int tMin = (duration / 1000) / 60;

					String tSecDisplay = String.valueOf(tSec);
					if (tSecDisplay.length() == 1) {
						tSecDisplay = "0" + tSecDisplay;
					}
					String tMinDisplay = String.valueOf(tMin);
					if (tMinDisplay.length() == 1) {
						tMinDisplay = "0" + tMinDisplay;
					}
					total_time.setText(tMinDisplay + " : " + tSecDisplay);
					// The play toggle is wired only after preparation; checked means paused,
					// unchecked starts playback and the time updates.
					btnPlay.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (mp != null) {
										if (btnPlay.isChecked()) {
											mp.pause();
											handler.removeCallbacks(runnable);
										} else {
											mp.start();
											handler.post(runnable);
										}
									}
								}
							});
					mp.start();
					handler.post(runnable);
				}
			});
			// Preparation runs asynchronously and playback starts in onPrepared; any setup
			// exception shows the media error toast instead.
			mp.prepareAsync();
		} catch (IllegalArgumentException | SecurityException
				| IllegalStateException | IOException e1) {
			Toast.makeText(this,
					getResources().getString(R.string.media_error),
					Toast.LENGTH_LONG).show();
		}

	}
}
