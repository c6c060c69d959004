/*
 * Edits one note page. Page XML from the local database, a template, or nothing becomes a stack of
 * editor item views. The user can add inline images, audio, calendar entries and attached files.
 * On save the views are turned back into XML, and the page, attachment, tag and calendar rows are
 * written before a sync action is queued and the page viewer opens. Pickers and the camera answer
 * through onActivityResult. Thumbnail loaders, the recorder and download tasks report back through
 * Handlers, which add views on the UI thread. Images inside the page load lazily: scanAllLayout
 * asks items near the viewport to load and clears far ones, using tempImgMap, guarded by mutex, to
 * map image URLs to files in a temporary folder.
 */
package com.zendavel.qnote.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.MenuAdapter;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.media.AudioUtility;
import com.zendavel.qnote.media.FileUtility;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.sync.ServerClientXmlMap;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.utility.AttachViewPagerFragment;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.ContactUtils;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.EditorItemViewTag;
import com.zendavel.qnote.utility.GetAttachFileMachine;
import com.zendavel.qnote.utility.GetImageMachine;
import com.zendavel.qnote.utility.ImageFragment;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.PathUtility;
import com.zendavel.qnote.xmltransformer.AttributePair;
import com.zendavel.qnote.xmltransformer.EditorViewerToXMLMachine;
import com.zendavel.qnote.xmltransformer.XMLParsingMachine;
import com.zendavel.qnote.xmltransformer.XMLToEditorViewerMachine;
import com.zendavel.qnote.xmltransformer.XMLValidCheckMachine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

public class QNoteEditorActivity extends QFragmentActivity {
	/**
	 * Full-screen overlays added over the editor container; onBackPressed removes whichever is
	 * attached before anything else happens.
	 */
	private ImageFragment imageFragment = null;
  private CalendarFragment calendarFragment = null;


	/**
	 * Authority of the book, read in onCreate from book_authority. It stays null when no bookID is
	 * given or the book row is missing, and then the tag menu entry is not offered.
	 */
	private Authority.AuthSetting setting = null;
	long escapeTime = 0;

	/**
	 * Lock shared by downloadImage on the UI thread and ImagePreDownloadTask on a background
	 * thread, so both agree on the local file name reserved for each URL in tempImgMap.
	 */
	Object mutex = new Object();
	int currentFocusItemPosition = 0;

	/**
	 * Encryption code handed in by the caller. After saving it is either stored on the page when
	 * add_page_remember_code is true, or only passed on to the viewer through encrypt_code_tmp.
	 */
	String add_page_encrypt_code = null;
	String encrypt_code_tmp = null;
	boolean add_page_remember_code = false;
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, the limit on the summed size of attachments not yet
	 * stored on the client before the save asks what to upload.
	 */
	private long TEN_MB_IN_BYTE = (long)10 * (long)1024 * (long)1024;
	
	/**
	 * Set when the user picks the "only page" option in the size dialog; handleSavePage then skips
	 * writing attachment rows for this save.
	 */
	private boolean onlySavePage = false;
	
	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if(imageFragment != null && imageFragment.isAdded()){
			fragmentTransaction.remove(imageFragment);
			fragmentTransaction.commit();
		}
		else if(calendarFragment != null && calendarFragment.isAdded()){
			fragmentTransaction.remove(calendarFragment);
			fragmentTransaction.commit();
		}
		else if(fragmentManager.getBackStackEntryCount()>0){
			// Popping up to and including the bottom entry with POP_BACK_STACK_INCLUSIVE empties
			// the whole back stack in one call.
			fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		else{
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
	
			dialog.setTitle(m_context.getResources().getString(
					R.string.save_handle_title));
			dialog.setMessage(m_context.getResources().getString(
					R.string.save_handle_msg));
			dialog.setPositiveButton(
					m_context.getResources().getString(R.string.str_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int arg1) {
							QNoteEditorActivity.this.finish();
						}
					});
			dialog.setNegativeButton(
					m_context.getResources()
							.getString(R.string.cancel), null);
			dialog.show();
		}
		
	}

	/**
	 * 0 means landscape and 1 portrait; set from the screen size in onCreate and updated here.
	 */
	int currentConfigure = -1;
	  @Override
	public void onConfigurationChanged(Configuration newConfig) {
		  super.onConfigurationChanged(newConfig);

  		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
  			Log.d("orientation", "ORIENTATION_LANDSCAPE");
  			currentConfigure = 0;
  		} else {
  			Log.d("orientation", "ORIENTATION_VERTICAL");
  			currentConfigure = 1;
  		}
  		
  		// The viewport shape changes with orientation, so the set of image items near the screen
  		// is worked out again.
  		scanAllLayout();
	  }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the page and handler pair registered in onCreate with setVerSetting(pageID,
		// versionHandelr), so the sync machine holds no handler of a destroyed activity.
		QNoteSyncMachine2.setVerSetting(-1, null);
		// temp_file_folder is null when external storage was missing at start, in which case there
		// is nothing to remove.
		if (temp_file_folder != null) {
			File file = new File(temp_file_folder);
			FileUtility.deleteFile(file);
		}
		// Ends the item loop in a still running ImagePreDownloadTask, which checks this flag on
		// each step.
		isEditorExist = false;
	}
	
	/**
	 * Screen size in pixels measured in onCreate; it sizes inline images, the settings popup and
	 * the keep-alive margin in scanAllLayout.
	 */
	static int mWidth = 0;
	static int mHeight = 0;
	
	public static void setImageIMG_RATIO(double ratio){
		IMG_RATIO = ratio;
	}
	
	public static double getImageIMG_RATIO(){
		return IMG_RATIO;
	}

	/**
	 * Set in onCreate to 8 for a landscape screen and 4 for a portrait one.
	 */
	static double IMG_RATIO = 0;
	/**
	 * One twelfth of the screen height, e.g. 1920 / 12 = 160 px, used as the thumbnail size for
	 * every attachment added to the strip.
	 */
	private int THUMB_IMAGE_HEIGHT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.qnote_editor_layout);
		isEditorExist = true;

		loginInfo = (GlobalSettingsApplication) getApplication();
		m_context = this;
		findViews();
		initHandler();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		// Orientation is judged from the pixel size, e.g. 1920x1080 counts as landscape and gives
		// a ratio of 8.
		if (mWidth > mHeight) {
			currentConfigure = 0;
			setImageIMG_RATIO(8);
		} else {
			currentConfigure = 1;
			setImageIMG_RATIO(4);
		}
		
		THUMB_IMAGE_HEIGHT = mHeight / 12;
		editorPageLayout.removeAllViews();
		pathArray.clear();
		mPageInfo = new PageInfoData();

		autoCompleteTagList = new ArrayList<String>();
		allTagsList = new ArrayList<QNoteEditorTag.TagText>();

		ArrayList<Parameter.AttachTag> attachList = new ArrayList<Parameter.AttachTag>();
		// Without a bundle the page starts blank with no book, note or tags loaded.
		Bundle editorBundle = getIntent().getBundleExtra("pageEditorBundle");
		if (editorBundle != null) {
			int pageID = editorBundle.getInt("pageID", -1);
			int noteID = editorBundle.getInt("noteID", -1);
			int bookID = editorBundle.getInt("bookID", -1);
			add_page_encrypt_code = editorBundle.getString("encrypt_code", null);
			encrypt_code_tmp = editorBundle.getString("encrypt_code_tmp", null);
			add_page_remember_code = editorBundle.getBoolean("add_page_remember_code", false);

			// Tags load first so the tag dialog lists every tag of the setting. With pageID -1 no
			// tag is marked as checked.
			getAllTags(pageID);

			// The book supplies the header title and the authority level; a missing row leaves
			// both untouched.
			if (bookID != -1) {
				Cursor bookCur = DBUtilityAP.queryBookByBookCID(
						m_context, bookID);
				bookCur.moveToFirst();
				if(bookCur.getCount()!=0){
					bookTitle.setText(bookCur.getString(bookCur
							.getColumnIndex("book_name")));
					int auth = bookCur.getInt(bookCur
							.getColumnIndex("book_authority"));
					setting = Authority.getAuthSetting(auth);
				}
				bookCur.close();
			}

			if (noteID != -1) {
				Cursor noteCur = DBUtilityAP.queryNoteByNoteCID(
						m_context, noteID);
				noteCur.moveToFirst();
				if(noteCur.getCount()!=0)
					noteTitle.setText(noteCur.getString(noteCur
							.getColumnIndex("note_name")));
				noteCur.close();
			}

			// Existing page: its XML is converted into item views. A failed conversion shows a
			// toast and finishes the activity.
			if (pageID != -1) {
				pageVer = editorBundle.getInt("pageVersion", -1);
				Cursor pageCur = DBUtilityAP.queryPageByPageCID(
						m_context, pageID);
				if (pageCur != null && pageCur.getCount()!=0){
					pageCur.moveToFirst();
					String content = pageCur.getString(pageCur.getColumnIndex("p_content"));
					m_content = content;
					mPageInfo = new PageInfoData(pageCur);
					if (mPageInfo.getPageName() != null && !mPageInfo.getPageName().equals(""))
						pageTitle.setText(mPageInfo.getPageName());
					if (!XMLToEditorViewerMachine.convert(content,
							editorPageLayout, attachList)) {
						Toast.makeText(
								m_context,
								m_context.getResources().getString(
										R.string.content_transform_fail),
								Toast.LENGTH_LONG).show();
						finish();
					}
					// Each attachment row becomes an AttachTag marked as attached and handed to
					// GetAttachFileMachine, which builds its strip view for m_attachHandler. A
					// matching AttachItem is added here so dialogs can look names up by position.
					Cursor attachCur = DBUtilityAP.queryAttachByPageCID(
							m_context, pageID);
					attachCur.moveToFirst();
					for (int i = 0; i < attachCur.getCount(); i++) {
	
						float[] size = new float[2];
						size[0] = THUMB_IMAGE_HEIGHT;
						size[1] = THUMB_IMAGE_HEIGHT;
						Parameter.AttachTag tag = new Parameter.AttachTag(
								attachCur);
						tag.bAttached = true;
						GetAttachFileMachine.getAttach(m_context,
								m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
						AttachViewPagerFragment fragment = new AttachViewPagerFragment();
		        AttachViewPagerFragment.AttachItem attachItem = fragment.new AttachItem(attachCur);
		        attachItemList.add(attachItem);
						attachCur.moveToNext();
					}
					attachCur.close();
					// From now on the sync machine can warn this screen, through versionHandelr,
					// that a newer version of this page arrived.
					QNoteSyncMachine2.setVerSetting(pageID, versionHandelr);
				}
				pageCur.close();
				// Starts writing the page's remote images into the temporary folder in the
				// background while the UI keeps loading.
				new ImagePreDownloadTask().execute();
				// The images in view load once the opened page has been laid out.
				pageScroll.addOnLayoutChangeListener(scanOnceLaidOut);
			} else {
				// New page: it only records where it belongs. pageType picks a first action: 2
				// opens the camera, 3 starts voice recording, 4 opens the file picker and 5 fills
				// the page from template XML.
				mPageInfo.setBookID(bookID);
				mPageInfo.setNoteID(noteID);
				mPageInfo.setSettingID(loginInfo.getSettingID());
				int type = editorBundle.getInt("pageType", -1);
				if (type > 0) {
					switch (type) {
					case 2:
						initCamera();
						break;
					case 3:
						doVoiceRecord();
						break;
					case 4:
						addAttach();
						break;
					case 5:
						String xml = editorBundle.getString("templateXML");
						if (!XMLToEditorViewerMachine.convert(xml,
								editorPageLayout, attachList)) {
							Toast.makeText(
									m_context,
									m_context.getResources().getString(
											R.string.content_transform_fail),
									Toast.LENGTH_LONG).show();
							finish();
						}
						break;
					default:
						break;
					}
				}
			}
		}

		// Runs after the bundle is read, because the settings menu offers the tag entry only when
		// setting says the user is the owner.
		initListener();
		initEditText();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 0){
            return;
        }
		switch (requestCode) {
		// Gallery result. Local URIs are resolved to a file path and rejected when the path ends
		// in a video suffix. URIs of the two remote content providers skip that check because they
		// are downloaded later.
		case GET_IMG_FROM_GALLERY:
			Uri uri = data.getData();
			if (!uri.toString().startsWith(
					"content://com.google.android.apps.photos.content")
					&& !uri.toString()
							.startsWith(
									"content://com.google.android.apps.docs.storage")) {
				String picturePath = PathUtility.getPathFromUri(m_context,
						uri);
				if (checkIsVideo(picturePath)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
					builder.setTitle(m_context.getResources().getString(
							R.string.file_not_support_title));
					builder.setMessage(m_context.getResources().getString(
							R.string.video_not_support_msg));
					builder.setPositiveButton(m_context.getResources().getString(
							R.string.str_ok), null);
					AlertDialog dialog = builder.create();
					dialog.show();
					return;
				}
			}

			// The user chooses placement: the positive button puts the image inline in the page,
			// the negative one adds it as an attachment.
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			if (uri != null) {
				dialog.setTitle(m_context.getResources().getString(
						R.string.img_handle_title));
				dialog.setMessage(m_context.getResources().getString(
						R.string.img_handle_msg));
				dialog.setPositiveButton(
						m_context.getResources().getString(
								R.string.img_handle_in_content),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int arg1) {
								getImgFromGallery(data, false);
							}
						});
				dialog.setNegativeButton(
						m_context.getResources().getString(
								R.string.img_handle_in_attach),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int arg1) {
								getImgFromGallery(data, true);
							}
						});
				dialog.show();
			}
			break;
		// Camera result. QNoteEditorCamera returns its picture paths as the picPath extra, and the
		// same inline or attachment choice is offered for all of them.
		case GET_IMG_FROM_CAMERA:
			AlertDialog.Builder dialog2 = new AlertDialog.Builder(m_context);
			dialog2.setTitle(m_context.getResources().getString(
					R.string.img_handle_title));
			dialog2.setMessage(m_context.getResources().getString(
					R.string.img_handle_msg));
			dialog2.setPositiveButton(
					m_context.getResources()
							.getString(R.string.img_handle_in_content),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int arg1) {
							getImgFromCamera(data, false);
						}
					});
			dialog2.setNegativeButton(m_context.getResources()
					.getString(R.string.img_handle_in_attach),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int arg1) {
							getImgFromCamera(data, true);
						}
					});
			dialog2.show();
			break;
		// File picker result. Remote provider URIs go through the download path as attachments. A
		// contact lookup URI is turned into a vCard file by ContactUtils. Anything else is
		// resolved to a local path, and an unresolvable path shows the invalid-URL dialog.
		case SELECTATTACHEDFILE_RESULT_CODE:
            {
                Uri selectFileUri = data.getData();
                if (selectFileUri != null
                        && (selectFileUri.toString().startsWith("content://com.google.android.apps.photos.content")
                        || selectFileUri.toString().startsWith("content://com.google.android.apps.docs.storage"))) {
                    getImgFromGallery(data, true);
                    break;
                }
                String selectFilePath = null;
                if(selectFileUri.toString().startsWith("content://com.android.contacts/contacts/lookup/")){
                    try{
                        selectFilePath = ContactUtils.createVCard(this, selectFileUri);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    selectFilePath = PathUtility.getPathFromUri(m_context, selectFileUri);
                }

                if (selectFilePath == null) {
                    invalidUrlDialog(m_context);
                    break;
                }
                Parameter.AttachTag tag = new Parameter.AttachTag();
                String extension = FilenameUtils.getExtension(selectFilePath);
                Log.d("SELECTATTACHEDFILE_RESULT_CODE", "  FilePath:::ext " + extension);
                if(extension.equals(""))
                    Log.d("SELECTATTACHEDFILE_RESULT_CODE", "  FilePath:::ext \"\"" + extension);
                String filename = FilenameUtils.getName(selectFilePath);
                // The attachment type comes from the extension alone, e.g. "report.pdf" gives
                // "pdf"; a name without a dot gives an empty extension.
                tag.type = QNoteSyncMachine2.getFileType(extension);
                tag.path = selectFilePath;
                tag.bAttached = true;
                // Only absolute paths are measured; content URIs keep the tag's default size. The
                // length is narrowed to int.
                if (tag.path.startsWith("/")) {
                    File file = new File(tag.path);
                    if (file != null)
                        tag.size = (int) file.length();
                }
                tag.filename = filename;
                tag.ext = extension;
                GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);

            }
			break;
		default:
			break;
		}
	}
	/**
	 * For content URIs the MediaStore DATA column of the first row is read, and the cursor is
	 * closed in finally even when the column is missing. For other schemes the URI's path part is
	 * returned unchanged.
	 */
	public String getRealPathFromURI(Context context,Uri contentUri) {
		String FilePath = null;
		if(contentUri.toString().startsWith("content://")) {
            Cursor cursor = null;
            try {
                String[] proj = { MediaStore.Images.Media.DATA };
                cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
                int column_index	=	cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                Log.d("SELERESULT_CODE", "  FilePath:::::::::" + cursor.getString(column_index));
                FilePath = cursor.getString(column_index);
            } finally	{
                if	(cursor	!=	null)	{
                    cursor.close();
                }
            }
        }else  {

            Log.d("SELERESULT_CODE", "  contentUri.getPath():: :::" + contentUri.getPath() );
            FilePath = contentUri.getPath();
        }

		return FilePath;
	}
	public  String getFileName(String filePath) {
		File f = new File(filePath);
		return f.getName();
	}
	/**
	 * Remote provider images need a network connection and are copied by GetImgFromInternetTask.
	 * Local ones go straight to setImgToEditor with their resolved path, which may be null.
	 */
	private void getImgFromGallery(Intent data, boolean bAttach) {
		Uri uri = data.getData();
		if (uri.toString().startsWith("content://com.google.android.apps.photos.content")
				|| uri.toString().startsWith(
						"content://com.google.android.apps.docs.storage")) {
			if (Connectivity.isConnected(m_context)) {
				new GetImgFromInternetTask(uri, bAttach).execute();
			} else {
				Toast.makeText(
						m_context,
						m_context.getResources().getString(
								R.string.no_Network_to_download_photo),
						Toast.LENGTH_LONG).show();
			}
		} else {
			String picturePath = PathUtility.getPathFromUri(m_context,
					uri);
			setImgToEditor(picturePath, bAttach);
		}
	}

	/**
	 * Case-insensitive suffix test. Every entry but "m4v" includes the dot, so "Clip.MP4" and also
	 * "clip_m4v" both count as video. A null path returns false.
	 */
	private boolean checkIsVideo(String picturePath) {
		String[] videoFormat = { ".avi", ".divx", ".mp4", ".mkv", ".xvid",
				".mpg", ".mpeg", "m4v", ".mov", ".rm", ".rmvb", ".wmv" };
		if (picturePath != null) {
			for (String str : videoFormat) {
				if (picturePath.toLowerCase().endsWith(str))
					return true;
			}
		}
		return false;
	}

	/**
	 * Asks the content provider for the display name. It returns null when the provider gives no
	 * row or the query throws, and the cursor is closed in both cases.
	 */
	private String getDocName(Uri uri) {
		Cursor cursor = null;
		String fileName = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.close();
		}
		return fileName;
	}

	/**
	 * Takes the text after the last dot and asks MimeTypeMap whether it is a known extension. A
	 * name without a dot tests the whole name, e.g. "notes" gives "notes".
	 */
	private boolean hasValidExtension(String filename) {
		String[] filenameArray = filename.split("\\.");
		String extension = filenameArray[filenameArray.length - 1];
		return MimeTypeMap.getSingleton().hasExtension(extension);
	}

	/**
	 * Copies a remote content URI into a per-type folder on external storage, e.g. images into
	 * /qnotesImages/. It then hands the local file to the matching insert method on the UI thread.
	 * inAttach chooses inline or attachment placement for images and video.
	 */
	class GetImgFromInternetTask extends AsyncTask<Object, Void, Boolean> {
		Uri uri;
		File sdPicture;
		ProgressDialog dialog;
		boolean inAttach;
		String fileType;

		public GetImgFromInternetTask(Uri uri, boolean inAttach){
			this.inAttach = inAttach;
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(QNoteEditorActivity.this);
			dialog.setMessage(
					QNoteEditorActivity.this.m_context
							.getResources().getString(
									R.string.download_photo_progress));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			InputStream is = null;
			OutputStream os = null;
			try {
				is = m_context.getContentResolver()
						.openInputStream(uri);

				boolean sdCardExist = Environment
						.getExternalStorageState()
						.equals(android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
				String extension = "";
				if (sdCardExist) {
					File sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
					String mimeType = m_context.getContentResolver().getType(uri);
					// The MIME major type names the folder. "image/jpeg" gives fileType "Image",
					// folder "qnotesImages/" and extension "jpeg", which is later shortened to
					// "jpg". An unknown MIME extension falls back to "txt".
					fileType = mimeType.split("/")[0];
					extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					extension = TextUtils.isEmpty(extension) ? "txt" : extension;
					fileType = Character.toUpperCase(fileType.charAt(0)) + fileType.substring(1);
					File qnotesImgDir = new File(sdDir.getPath()
							+ "/qnotes" + fileType + "s/");
					String fileName = getDocName(uri);
					if (fileName != null) {
						// Only the last path segment of the display name is kept. "." and ".." are
						// dropped so the target cannot resolve to a folder.
						fileName = FilenameUtils.getName(fileName);
						if (".".equals(fileName) || "..".equals(fileName)) {
							fileName = null;
						}
					}

					if ( !qnotesImgDir.exists() ) {
						qnotesImgDir.mkdir();
					}
					if (extension.equals("jpeg")) {
						extension = "jpg";
					}
					// The name falls back to a timestamp when empty. If it has no known extension,
					// the MIME extension is appended, e.g. "scan" becomes "scan.jpg". Spaces then
					// become underscores.
					if (TextUtils.isEmpty(fileName)) {
						fileName = getTimestamp() + "." + extension;
					} else if (!hasValidExtension(fileName)) {
						fileName = fileName + "." + extension;
					}
					fileName = fileName.replace(" ", "_");

					sdPicture = new File(qnotesImgDir + "/"  + fileName);
					Log.d("123990", sdPicture.getPath());
				} else {
					Toast.makeText(
							m_context,
							m_context.getResources().getString(
									R.string.no_SDCard),
							Toast.LENGTH_LONG).show();
				}

				// Plain 1 KB copy loop until read returns -1. The closeQuietly calls in finally
				// also close both streams when an exception leaves the loop early.
				os = new FileOutputStream(sdPicture);
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				while (true) {
					bytesRead = is.read(buffer);
					if (bytesRead == -1) {
						break;
					} else {
						os.write(buffer, 0, bytesRead);
					}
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
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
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
			if (!result) {
				if (sdPicture != null) {
					sdPicture.delete();
				}
				Toast.makeText(
						m_context,
						m_context.getResources().getString(
								Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)
										? R.string.attach_download_error : R.string.no_SDCard),
						Toast.LENGTH_LONG).show();
				return;
			}
			if (!Connectivity.isConnected(m_context)) {
				Toast.makeText(
						m_context,
						m_context.getResources().getString(
								R.string.no_Network_to_download_photo),
						Toast.LENGTH_LONG).show();
			} else {
				if (sdPicture == null) {
					Toast.makeText(
							m_context,
							m_context.getResources().getString(
									R.string.no_Network_to_download_photo),
							Toast.LENGTH_LONG).show();
				} else if (sdPicture.getPath() != null){
					String picturePath = sdPicture.getPath();
					if (fileType.toUpperCase().equals("IMAGE")) {
						setImgToEditor(picturePath, inAttach);
					} else if (fileType.toUpperCase().equals("VIDEO")) {
						setVideoToEditor(picturePath, inAttach);
					} else if (fileType.toUpperCase().equals("AUDIO")) {
						setAudioToEditor(picturePath);
					} else {
						setDocToEditor(picturePath);
					}
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	}

	/**
	 * Static so other screens can show the same message with their own Context.
	 */
	public static void invalidUrlDialog(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getResources().getString(
				R.string.invalid_url_title));
		dialog.setMessage(context.getResources().getString(
				R.string.invalid_url_msg));
		dialog.setPositiveButton(
				context.getResources().getString(
						R.string.str_ok), null);
		dialog.show();
	}

	/**
	 * A null path, e.g. from an unresolvable URI, only shows the invalid-URL dialog. As an
	 * attachment the image gets a tag and thumbnail through m_attachHandler. Inline, an image item
	 * is built whose src and 90% width attributes feed the XML conversion, and whose img_url tag
	 * is what downloadImage and scanAllLayout load.
	 */
	private void setImgToEditor(String picturePath, boolean inAttach) {
		if (picturePath == null) {
			invalidUrlDialog(m_context);
		} else {
			if (inAttach) {
				Parameter.AttachTag tag = new Parameter.AttachTag();
				Log.d("picturePath", "" + picturePath);
				tag.path = picturePath;
				tag.type = Parameter.ATTACH_TYPE_IMG;
				tag.bAttached = inAttach;
				if (tag.path.startsWith("/")) {
					File file = new File(tag.path);
					if (file != null)
						tag.size = (int) file.length();
				}

				GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
			} else {
				float[] size = { (float) (mWidth * 0.8),
						(float) (mHeight * 0.6) };
				QNoteEditorEditItemLayout itemImageEditor = 
						(QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_img, null);

				ArrayList<AttributePair> list = new ArrayList<AttributePair>();
				AttributePair attr1 = new AttributePair();
				attr1.name = "src";
				attr1.value = picturePath;
				AttributePair attr2 = new AttributePair();
				attr2.name = "width";
				attr2.value = "90%";
				list.add(attr1);
				list.add(attr2);
				
				itemImageEditor.setTag(R.string.img_attribute, list);
				itemImageEditor.setTag(R.string.img_url, picturePath);
				
				
				if (pageTitle.hasFocus()) {
					editorPageLayout.getLastChild().requestFocus();
				}
			    editorPageLayout.addEditItem(itemImageEditor);
			    
			    
			    // A new item has no bounds until laid out, so the visibility scan waits for its
			    // first layout pass and then removes its own listener.
			    itemImageEditor.addOnLayoutChangeListener(scanOnceLaidOut);
			}
		}
	}

	/**
	 * Same flow as images but typed as video; inline video reuses the image item layout and the
	 * same src and width attributes.
	 */
	private void setVideoToEditor(String picturePath, boolean inAttach) {
		if (picturePath == null) {
			invalidUrlDialog(m_context);
		} else {
			if (inAttach) {
				Parameter.AttachTag tag = new Parameter.AttachTag();
				Log.d("picturePath", "" + picturePath);
				tag.path = picturePath;
				tag.type = Parameter.ATTACH_TYPE_VIDEO;
				tag.bAttached = inAttach;
				if (tag.path.startsWith("/")) {
					File file = new File(tag.path);
					if (file != null)
						tag.size = (int) file.length();
				}

				GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
			} else {
				float[] size = { (float) (mWidth * 0.8),
						(float) (mHeight * 0.6) };
				QNoteEditorEditItemLayout itemImageEditor = 
						(QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_img, null);

				ArrayList<AttributePair> list = new ArrayList<AttributePair>();
				AttributePair attr1 = new AttributePair();
				attr1.name = "src";
				attr1.value = picturePath;
				AttributePair attr2 = new AttributePair();
				attr2.name = "width";
				attr2.value = "90%";
				list.add(attr1);
				list.add(attr2);
				
				itemImageEditor.setTag(R.string.img_attribute, list);
				itemImageEditor.setTag(R.string.img_url, picturePath);
				
			    editorPageLayout.addEditItem(itemImageEditor);
			    
			    itemImageEditor.addOnLayoutChangeListener(scanOnceLaidOut);

			}
		}
	}

	/**
	 * Documents are stored with attachment type 6 and are always attachments, never inline.
	 */
	private void setDocToEditor(String path) {
		Parameter.AttachTag tag = new Parameter.AttachTag();
		Log.d("path", "" + path);
		tag.path = path;
		tag.type = 6;
		tag.bAttached = true;
		if (tag.path.startsWith("/")) {
			File file = new File(tag.path);
			if (file != null)
				tag.size = (int) file.length();
		}
		GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
	}

	private void setAudioToEditor(String path) {
		Parameter.AttachTag tag = new Parameter.AttachTag();
		Log.d("path", "" + path);
		tag.path = path;
		tag.type = Parameter.ATTACH_TYPE_AUDIO;
		tag.bAttached = true;
		if (tag.path.startsWith("/")) {
			File file = new File(tag.path);
			if (file != null)
				tag.size = (int) file.length();
		}
		GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
	}

	/**
	 * Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff"; replacing the single space gives
	 * one file-name-friendly token.
	 */
	private String getTimestamp() {
		Date date = new Date();
		Timestamp ts = new Timestamp(date.getTime());
		return ts.toString().replace(" ", "_");
	}

	/**
	 * Handles every picture in the camera result. Attached pictures get square thumbnails of
	 * THUMB_IMAGE_HEIGHT through GetImageMachine. Inline pictures are also recorded in pathArray
	 * with bAttached false, so savePage can move their files out of the temp folder while the
	 * attachment rows skip them.
	 */
	private void getImgFromCamera(Intent data, boolean bAttach) {
		@SuppressWarnings("unchecked")
		ArrayList<String> camerPicArray = (ArrayList<String>) data
				.getSerializableExtra("picPath");

		float[] size = new float[2];
		size[0] = THUMB_IMAGE_HEIGHT;
		size[1] = THUMB_IMAGE_HEIGHT;

		if (camerPicArray != null) {
			for (int i = 0; i < camerPicArray.size(); i++) {
				if (bAttach) {
					Parameter.AttachTag tag = new Parameter.AttachTag();
					tag.path = camerPicArray.get(i);
					tag.type = Parameter.ATTACH_TYPE_IMG;
					tag.bAttached = bAttach;
					if (tag.path.startsWith("/")) {
						File file = new File(tag.path);
						if (file != null)
							tag.size = (int) file.length();
					}
					GetImageMachine.getImage(m_context, camerPicArray.get(i),
							m_attachHandler, size, tag);
				} else {
					Parameter.AttachTag tag = new Parameter.AttachTag();
					tag.path = camerPicArray.get(i);
					tag.type = Parameter.ATTACH_TYPE_IMG;
					tag.bAttached = bAttach;
					pathArray.add(tag);

						float[] fs = { (float) (mWidth * 0.8),
								(float) (mWidth * 0.8) };
					QNoteEditorEditItemLayout itemImageEditor = 
							(QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_img, null);

					ArrayList<AttributePair> list = new ArrayList<AttributePair>();
					AttributePair attr1 = new AttributePair();
					attr1.name = "src";
					attr1.value = camerPicArray.get(i);
					AttributePair attr2 = new AttributePair();
					attr2.name = "width";
					attr2.value = "90%";
					list.add(attr1);
					list.add(attr2);
					
					itemImageEditor.setTag(R.string.img_attribute, list);
					itemImageEditor.setTag(R.string.img_url, camerPicArray.get(i));

					
					if (pageTitle.hasFocus()) {
						editorPageLayout.getLastChild().requestFocus();
					}
					
					
						
				    editorPageLayout.addEditItem(itemImageEditor);
				    
				    // One layout listener on the last new item is enough; the scan it triggers
				    // checks every item on the page.
				    if( i == camerPicArray.size()-1){
					    itemImageEditor.addOnLayoutChangeListener(scanOnceLaidOut);
				    }
				}
			}
		}
	}

	/**
	 * Request codes that onActivityResult switches on.
	 */
	private final int GET_IMG_FROM_GALLERY = 0;
	private final int GET_IMG_FROM_CAMERA = 1;
	private static final int SELECTATTACHEDFILE_RESULT_CODE = 2;
	private GlobalSettingsApplication loginInfo = null;
	Context m_context = null;
	LayoutInflater inflater = null;
	ListView settingMenu = null;
	
	List<String> autoCompleteTagList = null;
	List<QNoteEditorTag.TagText> allTagsList = null;

	RelativeLayout mainEditorLayout = null;
	RelativeLayout editorToolBarLayout = null;
	QNoteEditorPageLayout editorPageLayout = null;
	LinearLayout attachScrollLayout = null;

	Handler m_focusHandler = null;
	Handler m_selectionHandler = null;
	Handler m_attachHandler = null;
	Handler m_textHandler = null;
	Handler m_pageScrollHandler = null;
	Handler versionHandelr = null;

	HorizontalScrollView toolbarScrollView = null;
	Button toolbarLeft = null;
	Button toolbarRight = null;
	ToggleButton btnCheckbox = null;
	ToggleButton btnBullet = null;
	ToggleButton btnNumBullet = null;
	ToggleButton btnBold = null;
	ToggleButton btnItalic = null;
	ToggleButton btnUnderLine = null;
	PopupWindow popupWindow = null;

	TextView bookTitle = null;
	TextView noteTitle = null;
	EditText pageTitle = null;
	Button btnToLeft = null;
	Button btnToRight = null;
	Button btnEditedOk = null;
	Button btnAddPhoto = null;
	Button btnAddVoice = null;
	Button btnAddCalendar = null;
	Button btnSetting = null;
	Button btnBack = null;

	RelativeLayout backLayout = null;
	QNoteEditorScrollView pageScroll = null;
	TextView editorBottom = null;
	PopupWindow settingPopupWindow = null;

	/**
	 * Set by m_textHandler after it styles typed text, so the next caret-only selection event is
	 * skipped once instead of starting detection again.
	 */
	boolean bNotDetectText = false;
	int preItemIdx = -1;
	/**
	 * Text length at the previous selection event; an unchanged length means the caret moved
	 * without typing.
	 */
	int preLength = -1;
	/**
	 * Caret position where typing began while a style button was toggled without a selection; -1
	 * when no range is pending.
	 */
	int prePos = -1;
	int pageVer = -1;
	/**
	 * Scroll offset from the previous poll of m_pageScrollHandler; two equal samples mean
	 * scrolling has stopped.
	 */
	int lastScrollY = -1;

	String temp_file_folder = null;
	/**
	 * Image URL to local file name under temp_file_folder. Entries are read and written only while
	 * holding mutex.
	 */
	HashMap<String, String> tempImgMap = new HashMap<String, String>();
	
	QNoteEditorEditItemLayout topItem = null;
	QNoteEditorEditItemLayout bottomItem = null;

	/**
	 * Binds every widget of the editor layout and creates pathArray, which onCreate clears right
	 * after. It also recreates /Qnotes/EditorTemp empty on each start. If storage reports
	 * "removed" or mkdir fails, temp_file_folder stays null and images get no local file names.
	 */
	public void findViews() {
		pathArray = new ArrayList<Parameter.AttachTag>();
		inflater = getLayoutInflater();
		mainEditorLayout = (RelativeLayout) inflater.inflate(
				R.layout.qnote_editor_layout, null);
		editorPageLayout = (QNoteEditorPageLayout) findViewById(R.id.editor_content);
		editorToolBarLayout = (RelativeLayout) findViewById(R.id.editor_toolbar);
		attachScrollLayout = (LinearLayout) findViewById(R.id.editor_image_layout);
		bookTitle = (TextView) findViewById(R.id.book_name);
		noteTitle = (TextView) findViewById(R.id.note_name);
		pageTitle = (EditText) findViewById(R.id.page_title);
		toolbarScrollView = (HorizontalScrollView) findViewById(R.id.editor_toolbar_scrollview);
		toolbarLeft = (Button) findViewById(R.id.editor_btn_toolbar_left);
		toolbarRight = (Button) findViewById(R.id.editor_btn_toolbar_right);
		btnBold = (ToggleButton) findViewById(R.id.editor_btn_bold);
		btnItalic = (ToggleButton) findViewById(R.id.editor_btn_italic);
		btnUnderLine = (ToggleButton) findViewById(R.id.editor_btn_underline);
		btnCheckbox = (ToggleButton) findViewById(R.id.editor_btn_checkbox);
		btnBullet = (ToggleButton) findViewById(R.id.editor_btn_bullet);
		btnNumBullet = (ToggleButton) findViewById(R.id.editor_btn_numBullet);
		btnToLeft = (Button) findViewById(R.id.editor_btn_toLeft);
		btnToRight = (Button) findViewById(R.id.editor_btn_toRight);
		settingMenu = (ListView) inflater.inflate(R.layout.custom_menu, null);
		btnSetting = (Button) findViewById(R.id.editor_btn_setting);
		btnAddPhoto = (Button) findViewById(R.id.editor_btn_add_photo);
		btnAddVoice = (Button) findViewById(R.id.editor_btn_add_voice);
		btnAddCalendar = (Button) findViewById(R.id.editor_btn_add_calendar);
		btnEditedOk = (Button) findViewById(R.id.editor_btn_test);
		btnBack = (Button) findViewById(R.id.editor_btn_back);
		backLayout = (RelativeLayout) findViewById(R.id.editor_back_layout);
		editorBottom = (TextView) findViewById(R.id.editor_bottom);
		pageScroll = (QNoteEditorScrollView) findViewById(R.id.editor_page_scroll);
		
		if( !Environment.getExternalStorageState().equals("removed")) {
			File SDCard = Environment.getExternalStorageDirectory();
			File filePath = new File(SDCard.getParent() + "/"
					+ SDCard.getName() + "/Qnotes/EditorTemp");
			if (filePath.exists()) {
				FileUtility.deleteFile(filePath);
			}
			filePath.mkdir();
			if (filePath.exists()) {
				temp_file_folder = filePath.getPath();
			}
		}
	}

	View.OnClickListener levelBtnOnClickListener;

	public void initListener() {
		// Tapping empty page space focuses the focused item again or, if none, the last item, and
		// then toggles the soft keyboard.
		View.OnClickListener getFocusListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) editorPageLayout
				 .getFocusedChild();
				 if (focusedItem != null){
					 focusedItem.requestFocus();
				 }else {
					 focusedItem =
					 (QNoteEditorEditItemLayout)editorPageLayout.getChildAt(editorPageLayout.getChildCount()-1);
					 focusedItem.requestFocus();
				 }
				InputMethodManager imm = (InputMethodManager) focusedItem
						.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		};

		editorPageLayout.setClickable(true);
		editorPageLayout.setOnClickListener(getFocusListener);
		
		editorBottom.setClickable(true);
		editorBottom.setVisibility(View.GONE);
		editorBottom.setOnClickListener(getFocusListener);

		pageTitle.addTextChangedListener(pageTitleWatcher);
		// Any focus change on the title disables formatting and calendar buttons; m_focusHandler
		// turns them back on when a page item gains focus.
		pageTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				setAllToolBarBtnEnable(false);
				btnAddCalendar.setEnabled(false);
			}
		});

		toolbarLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The 100 ms delay gives the toolbar time to settle before scrolling fully to one
				// end.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						toolbarScrollView.fullScroll(View.FOCUS_LEFT);
					}
				}, 100L);
			}
		});
		toolbarRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						toolbarScrollView.fullScroll(View.FOCUS_RIGHT);
					}
				}, 100L);
			}
		});

		btnBold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a selection the style is applied to that range at once. With only a caret,
				// its position is stored in prePos and text detection is turned on, so
				// m_textHandler later styles whatever is typed from there. Italic and underline
				// below follow the same rule.
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) editorPageLayout
						.getFocusedChild();
				if (focusedItem.getSelectionStart() != focusedItem
						.getSelectionEnd()) {
					editorPageLayout.setBold(btnBold.isChecked(),
							focusedItem.getSelectionStart(),
							focusedItem.getSelectionEnd());
				} else {
					prePos = focusedItem.getSelectionStart();
					focusedItem.setTextDetect(true);
				}
			}
		});
		btnItalic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) editorPageLayout
						.getFocusedChild();
				if (focusedItem.getSelectionStart() != focusedItem
						.getSelectionEnd()) {
					editorPageLayout.setItalic(btnItalic.isChecked(),
							focusedItem.getSelectionStart(),
							focusedItem.getSelectionEnd());
				} else {
					prePos = focusedItem.getSelectionStart();
					focusedItem.setTextDetect(true);
				}
			}
		});
		btnUnderLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) editorPageLayout
						.getFocusedChild();
				if (focusedItem.getSelectionStart() != focusedItem
						.getSelectionEnd()) {
					editorPageLayout.setUnderline(btnUnderLine.isChecked(),
							focusedItem.getSelectionStart(),
							focusedItem.getSelectionEnd());
				} else {
					prePos = focusedItem.getSelectionStart();
					focusedItem.setTextDetect(true);
				}
			}
		});

		btnCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checkbox, bullet and numbered bullet are exclusive: clicking one unchecks the
				// other two. Checking adds a new item of that kind, while unchecking calls
				// removeFrontView(null) on the page layout.
				QNoteEditorEditItemLayout itemCheckboxEditor = (QNoteEditorEditItemLayout)inflater
						.inflate(R.layout.edit_item_checkbox, null);
				
				btnBullet.setChecked(false);
				btnNumBullet.setChecked(false);
				 if (btnCheckbox.isChecked())
					 editorPageLayout.addEditItem(itemCheckboxEditor);
				 else 
					 editorPageLayout.removeFrontView(null);
			}
		});
		btnBullet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QNoteEditorEditItemLayout itemBulletEditor = (QNoteEditorEditItemLayout)inflater
						.inflate(R.layout.edit_item_bullet, null);
				
				btnCheckbox.setChecked(false);
				btnNumBullet.setChecked(false);
				if (btnBullet.isChecked())
					editorPageLayout.addEditItem(itemBulletEditor);
				else 
					editorPageLayout.removeFrontView(null);
			}
		});
		btnNumBullet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QNoteEditorEditItemLayout itemCheckboxEditor = (QNoteEditorEditItemLayout)inflater
						.inflate(R.layout.edit_item_numbullet, null);
				
				btnCheckbox.setChecked(false);
				btnBullet.setChecked(false);
				if (btnNumBullet.isChecked())
					editorPageLayout.addEditItem(itemCheckboxEditor);
				else 
					editorPageLayout.removeFrontView(null);
			}
		});

		btnToLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// levelModify takes 1 for the left button and 0 for the right one.
				editorPageLayout
						.levelModify(1);
			}
		});
		btnToRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editorPageLayout
						.levelModify(0);
			}
		});
		
		
		// The tag entry is offered only to owners; setting was read from the book in onCreate
		// before this runs.
		List<Integer> list = new ArrayList<Integer>();
		if (setting != null && setting.bOwner) {
			list.add(R.string.tag_title);
		}
		list.add(R.string.tag_attached);
		MenuAdapter adapter = new MenuAdapter(m_context,
				R.layout.custom_menu_item, R.id.item_text, list);

		settingMenu.setAdapter(adapter);
		settingMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				settingPopupWindow.dismiss();
				// The clicked row's tag is read as the string resource id of the chosen entry, the
				// same ids placed in list above.
				int action = (Integer) arg1.getTag();

				switch (action) {
				case R.string.tag_attached:	    				
					try
                    {
					Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");	  
					startActivityForResult(intent,SELECTATTACHEDFILE_RESULT_CODE);
                    }
				catch (ActivityNotFoundException e)
	    	    {
	    	    	Toast.makeText(getBaseContext(), "No File (Manager / Explorer)etc Found In Your Device",Toast.LENGTH_SHORT).show();
	    	        
	    	    }				
					break;
				case R.string.tag_title: {
					Log.d("TEST_BASE64_TAG", "clicked tag option");
					showTagDialog();
					break;
				}
				default:
					break;
				}
			}
		});

		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is 60% of the screen wide. A background drawable is set together with
				// setOutsideTouchable so a touch outside dismisses it.
				settingPopupWindow = new PopupWindow(settingMenu,
						(int) (mWidth * 0.6),
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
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
					public boolean onMenuItemClick(MenuItem item) {
						boolean flag = false;
						switch (item.getItemId()) {
						case R.id.from_gallery:
							Intent getImage = new Intent(
									Intent.ACTION_GET_CONTENT);
							getImage.addCategory(Intent.CATEGORY_OPENABLE);
							getImage.setType("image/*");
							startActivityForResult(getImage,
									GET_IMG_FROM_GALLERY);
							flag = true;
							break;
						case R.id.from_camera:
							initCamera();
							flag = true;
							break;
						}
						return flag;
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

		btnAddCalendar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
        // The focused item is passed to the calendar overlay and may be null when nothing on the
        // page has focus. The keyboard is hidden first so the overlay gets the full window.
        QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) editorPageLayout
            .getFocusedChild();
        InputMethodManager imm = (InputMethodManager) getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(btnAddCalendar.getWindowToken(), 0);
        FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        calendarFragment = new CalendarFragment(m_context,
            editorPageLayout, focusedItem);
        fragmentTransaction.add(R.id.qnote_editor_main, calendarFragment);
        fragmentTransaction.commit();
			}
		});		
		
		btnEditedOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only full accounts check size. The sum covers attached tags with cid < 0, those
				// not yet stored on the client. Two 6 MB files give 12582912 bytes, above
				// 10485760, so the user is asked. Otherwise all uploads are allowed and the page
				// is saved.
				if (!loginInfo.getIsTrialVersion()) {
					// total size of attachments not yet stored on the client
					int totalsize = 0;
					for(int i = 0 ;i < pathArray.size(); i ++){
						if(pathArray.get(i).bAttached && pathArray.get(i).cid < 0){
							totalsize+=pathArray.get(i).size;
						}
					}
					
					if(totalsize > TEN_MB_IN_BYTE){
						showAttachMoreThenTenMbDialog();
					}
					else{
						loginInfo.setAllupload(true);
						handleSavePage();
					}
				} else {
					handleSavePage();
				}
			}
			
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		pageScroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On ACTION_UP a poll starts 5 ms later on m_pageScrollHandler to detect when the
				// fling stops. Returning false lets the scroll view handle the touch as usual.
				v.requestFocusFromTouch();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Message message = new Message();
					m_pageScrollHandler.sendMessageDelayed(message, 5);
				}
				return false;
			}
		});
	}	
	/**
	 * Offers two choices, upload everything or save only the page, as radio rows built from
	 * public_link_item. Each radio is tagged with its label text, and the confirm button compares
	 * that text. The first row is checked before showing, so confirm always finds a selection.
	 */
	private void showAttachMoreThenTenMbDialog(){
		LayoutInflater inflater = LayoutInflater.from(m_context);
		AlertDialog.Builder warnningDialog = new AlertDialog.Builder(m_context);

		View view = inflater.inflate(R.layout.handle_attachment_dialog, null);
		RadioGroup handleBlock = (RadioGroup) view.findViewById(R.id.handle_select);
		TextView message = (TextView)view.findViewById(R.id.message);
		message.setText(m_context.getResources().getString(R.string.attach_more_than_tenMB_message));
		final ArrayList<View> itemList = new ArrayList<View>();
		ArrayList<String> handleList = new ArrayList<String>();
		handleList.add(m_context.getResources().getString(R.string.all_upload));
		handleList.add(m_context.getResources().getString(R.string.only_page));
		
		warnningDialog.setTitle(m_context.getResources().getString(R.string.notice));
		warnningDialog.setPositiveButton(m_context.getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	String option = null;
                    	for(int i = 0 ; i < itemList.size() ; i++){
                			RadioButton btn = 
                					(RadioButton)itemList.get(i).findViewById(R.id.public_link_radio_btn);
                			if(btn.isChecked()){
                				option = (String)btn.getTag();
                				break;
                			}
                		}
                    	
                    	if (option.equals(m_context.getResources().getString(R.string.all_upload)) ) {
                    		loginInfo.setAllupload(true);
                    		handleSavePage();
						} else if (option.equals(m_context.getResources().getString(R.string.only_page))) {
							onlySavePage = true;
							handleSavePage();
						}
                    	
                    }
                 });
		
		warnningDialog.setNegativeButton(m_context.getResources().getString(R.string.cancel),
														new DialogInterface.OnClickListener(){
         
														   public void onClick(DialogInterface dialog, int id) {
														       
														   }
														});
		
		// The radios sit inside their own row views rather than directly in the RadioGroup, so
		// exclusivity is done by hand. Each other radio is unchecked with its listener detached to
		// avoid re-entering this callback, and only the chosen row's text is shown as selected.
		CompoundButton.OnCheckedChangeListener onChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for(int i = 0 ; i < itemList.size() ; i++){
					RadioButton btn = 
							(RadioButton)itemList.get(i).findViewById(R.id.public_link_radio_btn);
					TextView text = 
				 			(TextView)itemList.get(i).findViewById(R.id.public_link_text);
					if(btn != buttonView){
						btn.setOnCheckedChangeListener(null);
						btn.setChecked(false);
						btn.setOnCheckedChangeListener(this);
						text.setSelected(false);
					}else {
						text.setSelected(true);
					}
				}
				
			}
		};
		
		for(int i = 0 ; i < handleList.size() ; i ++){
			View item = inflater.inflate(R.layout.public_link_item, null);
			String link = handleList.get(i);
			TextView linkText = 
					(TextView)item.findViewById(R.id.public_link_text);
			linkText.setText(link);
			TextView line = (TextView)item.findViewById(R.id.line);
			line.setVisibility(View.GONE);
			RadioButton radioBtn = 
					(RadioButton)item.findViewById(R.id.public_link_radio_btn);
			
			radioBtn.setTag(link);
			itemList.add(item);
			radioBtn.setOnCheckedChangeListener(onChangeListener);
			handleBlock.addView(item);
		}
		
		RadioButton indexRadio = (RadioButton)itemList.get(0).findViewById(R.id.public_link_radio_btn);
		indexRadio.setChecked(true);
		
		
		warnningDialog.setView(view);
		warnningDialog.show();
	}
	
	/**
	 * For a new page savePage runs first to get a page ID and move temp files. That also rewrites
	 * image src attributes and pathArray paths, which must happen before the views are converted
	 * to XML below. The second savePage then updates the same row.
	 */
	private void handleSavePage(){
		Log.d("TEST_SAVE", "[QNoteEditor] - save button clicked");
		 if (mPageInfo.getPageID() < 0){
			 Log.d("TEST_SAVE", "[QNoteEditor] - call save page method");
			 savePage();
		 }
		ArrayList<Parameter.CalendarTag> calendarList = new ArrayList<Parameter.CalendarTag>();
		// The traversal produces the page XML and fills calendarList with the calendar entries
		// found in the views; those are written as calendar rows further down.
		EditorViewerToXMLMachine viewToXML = new EditorViewerToXMLMachine(
				editorPageLayout,  pathArray, 
				calendarList);
		viewToXML.viewTraverse();
		String xmlContent = viewToXML.getEditorXml();
		
		Log.d("Reynold","xmlContent:" + xmlContent);
		
		if ("".equals(pageTitle.getText().toString()))
			mPageInfo.setPageName(m_context.getResources().getString(R.string.default_page_name));
		else
			mPageInfo.setPageName(pageTitle.getText().toString());
		
		mPageInfo.setPageContent(xmlContent);
		// The summary is the text of the XML read as HTML; if that fails, it is empty.
		try {
			mPageInfo
					.setSummary(Html.fromHtml(xmlContent).toString());
		} catch (Exception e) {
			mPageInfo.setSummary("");
		}
		PageInfoData.PageAttribute pageAttr = new PageInfoData.PageAttribute();

		// The parser fills list[0] with image tags and list[1] with checkbox entries, as requested
		// by the two flags. The first image becomes the cover. When the cover changes or no image
		// is left, the cached thumbnail /Qnotes/thumb/<pageID>.jpg is deleted.
		@SuppressWarnings("unchecked")
		ArrayList<Object>[] list = new ArrayList[3];
		list[0] = new ArrayList<Object>();
		list[1] = new ArrayList<Object>();

		if (XMLParsingMachine.parse(xmlContent, list,
				Parameter.XML_PARSING_TYPE_GET_CHECKBOX | Parameter.XML_PARSING_TYPE_GET_IMAGE)) {
			File SDCard = Environment.getExternalStorageDirectory();
			File file = new File(SDCard.getParent() + "/"
					+ SDCard.getName() + "/Qnotes/thumb/"
					+ mPageInfo.getPageID() + ".jpg");
			if (list[0].size() > 0) {
				String cover = ((Parameter.AttachTag) list[0].get(0)).path;
				if (mPageInfo.getCoverUrl() == null
						|| !mPageInfo.getCoverUrl().equals(cover)) {
					mPageInfo.setCoverUrl(cover);
					FileUtility.deleteFile(file);
				}
				pageAttr.bImg = true;
			} else {
				mPageInfo.setCoverUrl("");
				FileUtility.deleteFile(file);
			}
			if (list[1].size() > 0)
				pageAttr.bToDo = true;
			mPageInfo.setPageAttribute(PageInfoData.PageAttribute
					.getEncodePageAttribute(pageAttr));
		}
		// Marks the page as changed locally before the row is written again.
		mPageInfo.setSyncDone(false);
		int pageID = savePage();
		
		
		
		// Attachment rows use mark and write: all rows of the page get file_check_update 0 first,
		// then each attached tag is written with 1. A positive cid updates its existing row;
		// anything else inserts a new one.
		if(!onlySavePage){
			// 如有更新將更新完的附加檔狀態改回 0
			DBUtilityAP.updateAllPageAttachCheckUpdate(m_context, pageID, 0);
			for(int i=0;i<pathArray.size();i++){
				if(pathArray.get(i).bAttached){
					if(i==0)
						Log.d("TEST_SAVE", "[QNoteEditor] - path array attached");
					ContentValues cv = new ContentValues();
					String path = pathArray.get(i).path;
					path.lastIndexOf("/");
					cv.put("file_name", pathArray.get(i).filename);
					cv.put("file_url", pathArray.get(i).path);
					cv.put("type", pathArray.get(i).type);
					cv.put("ext", pathArray.get(i).ext);
					cv.put("mime", pathArray.get(i).mime);
					cv.put("sa_id", pathArray.get(i).sid);
					cv.put("file_size", pathArray.get(i).size);
					cv.put("file_time", String.valueOf(pathArray.get(i).time));
					cv.put("page_id", pageID);
					cv.put("file_check_update", 1);
			
					if(pathArray.get(i).cid > 0) // if attach already exist
						DBUtilityAP.updatePageAttachByCID(m_context, pathArray.get(i).cid, cv);
					else
						DBUtilityAP.insertAttach(m_context, cv);
					Log.d("AttachItem", "ext"+pathArray.get(i).ext+",mime:"+pathArray.get(i).mime);
				}
			}
		}
		Log.d("deleteAllNonUpdateAttach", ""+pageID);
		
		Log.d("TEST_BASE64_TAG", "[QNoteEditor] - before iterate all tags list");
		boolean newTagAdded = false;
		// New tags with text are inserted; full accounts store the HTML-decoded text. The current
		// user's share_uid becomes the tag owner, and the page mapping is added when the tag is
		// checked. Known tags change their mapping only when checked differs from the state loaded
		// in getAllTags.
		for (int i = 0; i < allTagsList.size(); ++i) {
			Log.d("TEST_SAVE", "[QNoteEditor] - inside tag list");
			QNoteEditorTag.TagText tag = allTagsList.get(i);
			Log.d("123990", "saved --> " + tag.tagText);
			int tagID;
			if (tag.bNeedInsert) {
				Log.d("TEST_SAVE", "[QNoteEditor] - tag.bNeedInsert");
				ContentValues cv = new ContentValues();
				if(!tag.tagText.equals("")) {
					if (loginInfo.getIsTrialVersion()) {
						cv.put("tag_name", tag.tagText);
					} else {
						cv.put("tag_name", Html.fromHtml(tag.tagText).toString());
					}
					cv.put("st_id", -1);
					cv.put("tag_setting_id", loginInfo.getSettingID());
					cv.put("tag_check_update", 1);
					Cursor memberCur = DBUtilityAP.queryShareMemberByUserName(m_context, loginInfo.getUserName(), loginInfo.getSettingID());
					cv.put("tag_user_id", DBUtilityAP.getFieldID(memberCur, "share_uid"));
					if (memberCur != null)
						memberCur.close();
					tagID = (int) DBUtilityAP.insertTag(m_context, cv);
					Log.d("123990", "Tag Id first --> " + tagID + " tag --> " + tag.tagText);
					if (tag.checked) {
						DBUtilityAP.insertTagMap(m_context, tagID, pageID);
					}
					newTagAdded = true;
				}
			} else {
				if (tag.checked != tag.originalChecked) {
					Log.d("TEST_SAVE", "[QNoteEditor] - tag.checked: " + tag.checked);
					tagID = tag.tagId;
					Log.d("123990", "Tag Id return --> " + tagID + " tag --> " + tag.tagText);
						if (tag.checked) {
							DBUtilityAP.insertTagMap(m_context, tagID, pageID);
						} else {
							DBUtilityAP.deleteSpecificTagMap(m_context, pageID, tagID);
						}
				}
			}
		}
			
		
		// save calendar information
		DBUtilityAP.updatePageCalendarCheckUpdate(m_context, pageID, 0);
		// Same mark and write as attachments. Rows of the page were set to 0, each entry is
		// updated by calendar ID or inserted with 1, and deletePageNonUpdateCalendar then drops
		// those still at 0.
		for (int i = 0; i < calendarList.size(); ++i) {
			Parameter.CalendarTag tag = calendarList.get(i);
			ContentValues cv = new ContentValues();
			cv.put("pageid", pageID);
			cv.put("starttime", String.valueOf(tag.startTime));
			cv.put("endtime", String.valueOf(tag.endTime));
			cv.put("descript", tag.event);
			cv.put("c_calendar_id", tag.calID);
			cv.put("c_all_day", tag.allDay?1:0);
			cv.put("c_check_update", 1);
			if (DBUtilityAP.updateCalendarByCalID(m_context, cv, tag.calID, pageID) <= 0) {
				DBUtilityAP.insertCalendar(m_context, cv, false);
			}
		}
		DBUtilityAP.deletePageNonUpdateCalendar(m_context, pageID);
		
		ServerClientXmlMap.ParseCXmlTagToDB(xmlContent, pageID, m_context);
		// -1 means the page has no server ID yet, so an add action is queued with the encryption
		// code; otherwise an edit action is queued.
		int serverPageId = DBUtilityAP.queryServerPageId(m_context, pageID);
		Log.d("serverId", "server id = "+serverPageId);
		
		// Deletes every tag of the setting that no page maps to any more, together with its map
		// rows; this also drops tags unchecked in this save.
		Cursor allTagCur = DBUtilityAP.queryAllTags(m_context, loginInfo.getSettingID());
		allTagCur.moveToFirst();
		for(int i=0;i<allTagCur.getCount();i++){
			int ctid = allTagCur.getInt(allTagCur.getColumnIndex("ct_id"));
			
			Cursor tagCur = DBUtilityAP.queryPageCursorByTagID(m_context, ctid);
			if(tagCur.getCount() == 0){ // do not have any page bind to tag
				DBUtilityAP.deleteTagByTagCID(m_context, ctid);
				DBUtilityAP.deleteTagMapByTagCID(m_context, ctid);
			}
			tagCur.close();
			allTagCur.moveToNext();
		}
		allTagCur.close();
		// A remembered code is stored on the page. Otherwise the stored code is cleared and the
		// code travels to the viewer in the bundle only.
		if (add_page_encrypt_code != null) {
			if (add_page_remember_code) {
				DBUtilityAP.updateEncryptPageByClientPageId(m_context,
						pageID, add_page_encrypt_code);

			} else {
				DBUtilityAP.updateEncryptPageByClientPageId(m_context,
						pageID, null);
				encrypt_code_tmp = add_page_encrypt_code;
			}
		}
		if(serverPageId==-1){
			Log.d("TEST_SAVE", "[QNoteEditor] - before calling addSyncAction action add page");
			QNoteSyncMachine2.addSyncAction(m_context, "-1", String.valueOf(pageID), SyncParameter.SYNC_ACTION_ADD_PAGE, -1, -1, add_page_encrypt_code);
		}else{// need to send command to sync with server
			Log.d("TEST_SAVE", "[QNoteEditor] - before calling addSyncAction action edit page");
			QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(serverPageId),String.valueOf(pageID), SyncParameter.SYNC_ACTION_EDIT_PAGE, -1, -1);
		}
		if (newTagAdded)
			QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_GET_TAG_LIST, -1, -1);
	    Log.d("Reynold","save end xmlContent:" + xmlContent);
	    
	    	// CLEAR_TOP brings an existing PageActivity back on top, and this editor finishes.
	    	Intent intent = new Intent(m_context, PageActivity.class);
	      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      Bundle bundle = new Bundle();
	      bundle.putInt("pageID", pageID);
	        if (encrypt_code_tmp != null) {
	          bundle.putString("encrypt_code_tmp", encrypt_code_tmp);
	        }
	      intent.putExtra("pageViewerBundle", bundle);
	      m_context.startActivity(intent);
	      ((Activity)m_context).finish();
	}
	
	private TextWatcher pageTitleWatcher;

	/**
	 * All handlers are created on the UI thread, so messages posted by loaders and background
	 * tasks are handled there.
	 */
	public void initHandler() {
		pageTitleWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		// Mirrors the focused item in the toolbar. Type 0 is plain text, 1 checkbox, 2 numbered
		// bullet and 3 bullet, and the matching list button is checked. Other types keep the
		// current list buttons. Without a focused item the toolbar is disabled.
		m_focusHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				 QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)
				 editorPageLayout.getFocusedChild();
				if (focusedItem != null) {
					btnAddCalendar.setEnabled(true);
					setAllToolBarBtnEnable(true);
					switch (focusedItem.getEditItemType()) {
					case 0:
						setLayoutBtnChecked(false);
						break;
					case 1:
						setLayoutBtnChecked(false);
						btnCheckbox.setChecked(true);
						break;
					case 2:
						setLayoutBtnChecked(false);
						btnNumBullet.setChecked(true);
						break;
					case 3:
						setLayoutBtnChecked(false);
						btnBullet.setChecked(true);
						break;
					default:
						break;
					}
					focusedItem.textSelectionChange();
					prePos = focusedItem.getSelectionEnd();
				} else {
					setAllToolBarBtnEnable(false);
				}
			}
		};
		editorPageLayout.setFocusHandler(m_focusHandler);

		// msg.obj carries the bold, italic and underline state at the selection, copied to the
		// toggles. A caret move with unchanged text length restarts detection from the new caret.
		// The call right after m_textHandler styled text is skipped once through bNotDetectText.
		m_selectionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) editorPageLayout
						.getFocusedChild();
				if (focusedItem != null) {
					QNoteEditorSelectionHandlerObj obj = (QNoteEditorSelectionHandlerObj) msg.obj;

					btnBold.setChecked(obj.getBold());
					btnItalic.setChecked(obj.getItalic());
					btnUnderLine.setChecked(obj.getUnderline());

					if (focusedItem.getSelectionEnd() == focusedItem
							.getSelectionStart()
							&& preLength == focusedItem.getTextLength()) {
						if (!bNotDetectText) {
							prePos = focusedItem.getSelectionStart();
							focusedItem.setTextDetect(true);
						} else
							bNotDetectText = false;
					}
					preLength = focusedItem.getTextLength();
				}
			}
		};
		editorPageLayout.setSelectionHandler(m_selectionHandler);

		// Styles the text typed since prePos with the current toggle states. For example, prePos 5
		// and three typed letters give selection end 8, so 5 to 8 is set. Detection is then turned
		// off and prePos reset to -1.
		m_textHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) editorPageLayout
						.getFocusedChild();
				if (focusedItem != null) {
					editorPageLayout.setBold(btnBold.isChecked(), prePos,
							focusedItem.getSelectionEnd());
					editorPageLayout.setItalic(btnItalic.isChecked(), prePos,
							focusedItem.getSelectionEnd());
					editorPageLayout.setUnderline(btnUnderLine.isChecked(),
							prePos, focusedItem.getSelectionEnd());

					focusedItem.setTextDetect(false);
					prePos = -1;
					bNotDetectText = true;
					focusedItem.textSelectionChange();
				}
			}
		};
		editorPageLayout.setTextHandler(m_textHandler);

		// msg.obj is a ready strip view whose tag is its AttachTag; the paperclip icon shows only
		// when bAttached. The tag joins pathArray for saving, and an AttachItem joins
		// attachItemList unless one with the same path exists. A tap opens a dialog with name,
		// size, delete and view.
		m_attachHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final RelativeLayout attachLayout = (RelativeLayout) msg.obj;
				Parameter.AttachTag tag = (Parameter.AttachTag) attachLayout
						.getTag();
				ImageView attachImg = (ImageView) attachLayout
						.findViewById(R.id.ic_attachment);

				attachImg.setVisibility(tag.bAttached ? View.VISIBLE
						: View.GONE);

				if (attachScrollLayout.getVisibility() == View.GONE)
					attachScrollLayout.setVisibility(View.VISIBLE);
				pathArray.add(tag);
	        
        AttachViewPagerFragment fragment = new AttachViewPagerFragment();
        AttachViewPagerFragment.AttachItem attachItem = fragment.new AttachItem(tag);
        if(!isContainAttach(attachItem))
          attachItemList.add(attachItem);
				attachScrollLayout.addView(attachLayout);
				attachLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Parameter.AttachTag vTag = (Parameter.AttachTag) v
								.getTag();
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								m_context);
						dialog.setTitle(m_context.getResources().getString(R.string.attach_function_title));
						String dialogMsg = "";
						dialogMsg += m_context.getResources().getString(R.string.attach_function_file_name);
						String fileName;
						// Absolute paths show their last segment. Other attachments take the name
						// from attachItemList at the view's position in the strip, which relies on
						// both lists keeping the same order.
						if (vTag.path.startsWith("/")) 
							fileName =  " " + vTag.path.substring(vTag.path.lastIndexOf("/") + 1,
								vTag.path.length());
						else 
						  fileName = " " + attachItemList.get(attachScrollLayout.indexOfChild(v)).filename;
						dialogMsg += fileName;
						dialogMsg += "\n\n";
						dialogMsg += m_context.getResources().getString(R.string.attach_function_file_size);
						dialogMsg += " ";
						// Sizes below 1024 show as bytes. Below 1 MiB they show as whole KB, e.g.
						// 5000 gives 4. Larger ones show MB with two decimals, e.g. 3145728 gives
						// "3.00". A size of 0 or less shows "--".
						double size = vTag.size;
						String sizeString = "--";
						String unit = "";
						if(size > 0){
							if (size < 1024.0d) {
								unit = m_context.getResources().getString(R.string.attach_function_file_Bytes);
								sizeString = String.valueOf((int)size);
							} else if (size < 1024.0d * 1024.0d) {
								unit =  m_context.getResources().getString(R.string.attach_function_file_KB);
								sizeString = String.valueOf((int)(size/1024d));
							} else {
								unit = m_context.getResources().getString(R.string.attach_function_file_MB);
								size = (size / (1024.0d * 1024.0d));
								DecimalFormat df = new DecimalFormat("#.00");
								sizeString = df.format(size);
							}
						}
						dialogMsg += sizeString;
						dialogMsg += " ";
						dialogMsg += unit;
						dialog.setMessage( dialogMsg);
						dialog.setPositiveButton(m_context.getResources().getString(R.string.attach_function_delete), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteAttach(attachLayout);
							}
						});
						
						dialog.setNegativeButton(m_context.getResources().getString(R.string.attach_function_check),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d,
											int arg1) {
										// Images open in a full-screen ImageFragment, audio plays
										// through AudioUtility, and every other type only shows a
										// not-supported message.
										switch (vTag.type) {
										case Parameter.ATTACH_TYPE_IMG:
											InputMethodManager imm = (InputMethodManager) getSystemService(
								                      Context.INPUT_METHOD_SERVICE);
								              imm.hideSoftInputFromWindow(attachLayout.getWindowToken(), 0);
								              FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
								              FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
												
								              imageFragment = new ImageFragment(
								                      m_context, vTag.path, mWidth, mHeight);
								              fragmentTransaction.add(R.id.qnote_editor_main, imageFragment);
								              fragmentTransaction.commit();
											break;
										case Parameter.ATTACH_TYPE_AUDIO:
											AudioUtility.playAudio(m_context, vTag.path);
											break;

										default:
											AlertDialog.Builder infoDialog = new AlertDialog.Builder(
													m_context);
											infoDialog.setTitle(m_context
													.getResources()
													.getString(
															R.string.file_not_support_title));
											infoDialog.setMessage(m_context
													.getResources()
													.getString(
															R.string.file_not_support_msg));
											infoDialog.setPositiveButton(
													m_context.getResources()
															.getString(
																	R.string.str_ok),
													null);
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

		// Runs when sync reports a newer server version of this page. Cover reopens the stored
		// page, in the full editor if its body XML validates or in the partial editor if not, and
		// finishes this one. Edit asks again: a new page resets mPageInfo so the next save inserts
		// a separate page, while keep adopts the stored version number so the save overwrites it.
		versionHandelr = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context,
						mPageInfo.getPageID());
				final int pageID = DBUtilityAP.getFieldID(pgCur, "cp_id");
				final int noteID = DBUtilityAP.getFieldID(pgCur, "p_noteid");
				final int bookID = DBUtilityAP.getFieldID(pgCur, "p_bookid");
				final int ver = DBUtilityAP.getFieldID(pgCur, "p_ver");
				final String content = DBUtilityAP.getFieldText(pgCur, "p_content");

				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setTitle(m_context.getResources().getString(R.string.version_update_title));
				dialog.setMessage(m_context.getResources().getString(
						R.string.version_update_msg));
				dialog.setPositiveButton(
						m_context.getResources().getString(R.string.version_update_cover),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int arg1) {
								if (mPageInfo.getPageID() >= 0) {
									String bodyXmlString = content;
									if(bodyXmlString != null){
										bodyXmlString = buildContentPageHtmlAndSetBodyXmlString(bodyXmlString);
									}
									
									if(XMLValidCheckMachine.check(bodyXmlString)){
										Intent intent = new Intent(
												m_context,
												QNoteEditorActivity.class);
										Bundle bundle = new Bundle();
										intent.putExtra("pageEditorBundle",
												bundle);
										bundle.putInt("pageID", pageID);
										bundle.putInt("noteID", noteID);
										bundle.putInt("bookID", bookID);
										bundle.putInt("pageVersion", pageVer);
										intent.putExtras(bundle);
										m_context.startActivity(intent);
									}else{
										Intent intent = new Intent(
												m_context,
												QNoteEditorPartialEditorActivity.class);
										Bundle bundle = new Bundle();
										intent.putExtra("pageEditorBundle",
												bundle);
										bundle.putInt("pageID", pageID);
										bundle.putInt("noteID", noteID);
										bundle.putInt("bookID", bookID);
										intent.putExtras(bundle);
										m_context.startActivity(intent);
									}
									
									((Activity)m_context).finish();
								}
							}
						});
				dialog.setNegativeButton(
						m_context.getResources()
								.getString(R.string.version_update_edit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								AlertDialog.Builder dialog = new AlertDialog.Builder(
										m_context);
								dialog.setTitle(m_context
										.getResources()
										.getString(
												R.string.version_update_edit_title));
								dialog.setMessage(m_context.getResources()
										.getString(
												R.string.version_update_edit_msg));
								dialog.setPositiveButton(
										m_context
												.getResources()
												.getString(
														R.string.version_update_edit_new_page),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												mPageInfo = new PageInfoData();
												mPageInfo.setBookID(bookID);
												mPageInfo.setNoteID(noteID);
												mPageInfo
														.setSettingID(loginInfo
																.getSettingID());
											}
										});
								dialog.setNegativeButton(
										m_context
												.getResources()
												.getString(
														R.string.version_update_edit_keep),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												pageVer = ver;
												mPageInfo.setVer(ver);
											}
										});
								dialog.setCancelable(false);
								dialog.show();

							}
						});
				dialog.setCancelable(false);
				dialog.show();
				pgCur.close();
			}
		};

		// Samples the scroll offset every 5 ms. When two samples match, scrolling has stopped:
		// pending image downloads are cancelled and visibility is scanned again; otherwise the
		// next sample is scheduled.
		m_pageScrollHandler = new Handler() {
			@Override
			public synchronized void handleMessage(Message msg) {
				int scrollY = pageScroll.getScrollY();
				if (scrollY == lastScrollY){
					QnoteEditorImageDownloader.cancel();
					scanAllLayout();
				}else {
					Message message = new Message();
					lastScrollY = scrollY;
					m_pageScrollHandler.sendMessageDelayed(message, 5);
				}
			}
		};
	}
	
	
	/**
	 * Runs scanAllLayout once the view it is added to has been laid out and has real bounds, then
	 * removes itself from that view.
	 */
	private final View.OnLayoutChangeListener scanOnceLaidOut = new View.OnLayoutChangeListener() {
		
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight,
				int oldBottom) {
			scanAllLayout();
			v.removeOnLayoutChangeListener(this);
		}
	};
	
	/**
	 * topBound and bottomBound give the viewport in editorPageLayout coordinates. Image items
	 * (type 4) within one viewport height above or below, or crossing either edge, are loaded.
	 * Others within two screen heights, clamped to the page, keep their image; the rest are
	 * cleared. Example: viewport 1000, scrollY 3000, layout top 200 gives 2800 to 3800 and a load
	 * zone of 1800 to 4800.
	 */
	protected void scanAllLayout() {
		int pageHeight = pageScroll.getHeight() ;
		int topBound = pageScroll.getScrollY() - editorPageLayout.getTop();
		int bottomBound =  topBound + pageScroll.getHeight();
		
		Log.d("scanAllLayout", " editorPageLayout.getTop():" +editorPageLayout.getTop());
		Log.d("scanAllLayout", " pageScroll.getScrollY():" +pageScroll.getScrollY());
		Log.d("scanAllLayout", "bottomBound:" + bottomBound);
		Log.d("scanAllLayout", " topBound():" + topBound);
		for(int i = 0 ; i < editorPageLayout.getChildCount() ; i ++){
			
			QNoteEditorEditItemLayout item = (QNoteEditorEditItemLayout)editorPageLayout.getChildAt(i);
			Log.d("scanAllLayout", "item.getTop():" + item.getTop());
			if (item.getEditItemType() == 4) {
				ImageView img_front_view = (ImageView) item
						.findViewById(R.id.item_img);
				item.getWindowWidth();
				Object t = img_front_view.getTag(R.string.img_view_width);
				int imageWidth = -1;
				if( t != null && t instanceof Integer){
					Log.d("inttag", ""+(Integer)t);
					imageWidth  = (Integer)t;
				}
				
				Log.d("getWindowWidth", "imageWidth:" + imageWidth);
				Log.d("getWindowWidth", "item.getWindowWidth():" + item.getWindowWidth());
						
				
				if((item.getTop() >= topBound - pageHeight && item.getBottom() <= bottomBound + pageHeight) || 
					(item.getTop() <= topBound && item.getBottom() >= topBound) || 
						(item.getTop()<= bottomBound && item.getBottom() >= bottomBound)){
						downloadImage(item);
						
				}else{
					// keep images within two screen heights, release the rest
					int dropTopBound;
					// With mHeight 1920 and topBound 2800 this gives 2800 - 3840 < 0, so the keep
					// zone starts at 0.
					if(topBound - mHeight*2 > 0){
						dropTopBound = topBound - mHeight*2;
					}else{
						dropTopBound = 0;
					}
					int dropBottomBound;
					if(mHeight*2 + bottomBound < editorPageLayout.getHeight()){
						dropBottomBound = bottomBound + mHeight*2;
					}else{
						dropBottomBound = editorPageLayout.getHeight();
					}
					
					if((item.getTop() >= dropTopBound && item.getBottom() <= dropBottomBound) || 
							(item.getTop() <= dropTopBound && item.getBottom() >= dropTopBound) || 
								(item.getTop()<= dropBottomBound && item.getBottom() >= dropBottomBound)){
							Log.d("scanAllLayout", "reserved  do nothing");
						}else{
							item.clearImage();
						}
				}
				
			}
		}
	
	}
	/**
	 * Gives the item a local file name before it loads. Known URLs reuse their mapped name. Remote
	 * URLs are first swapped for a cached file from the image cache table, and the map key is that
	 * swapped value. Absolute paths map to themselves with a thumbnail name in the temp folder;
	 * other URLs get time in ms plus map size, e.g. 123456 and 3 entries give
	 * "<temp>/1234563.jpg".
	 */
	private void downloadImage(QNoteEditorEditItemLayout item){
		String url = (String)item.getTag(R.string.img_url);
		if (url != null){
			synchronized(mutex){
				if (tempImgMap.get(url) != null) {
					item.setTag(R.string.img_local_url, tempImgMap
							.get(url));
				} else {
					if (!url.startsWith("/")) {
						Cursor cur = DBUtilityAP.queryImgCacheByURL(
								m_context, url);
						if (cur.getCount() > 0)
							url = DBUtilityAP
									.getFieldText(cur,
											"img_cache_file");
						cur.close();
					}
					if (temp_file_folder != null){
						Date date = new Date();
						String name;
						if (url.startsWith("/")) {
							File file = new File(url);
							name = url;
							item.setThumbUrl(temp_file_folder + "/"
									+ file.getName() + "_thumb.jpg");
						} else
							name = temp_file_folder + "/" + date.getTime()
									+ tempImgMap.size() + ".jpg";

						tempImgMap.put(url, name);
						item.setTag(R.string.img_local_url, name);
					}
				}
			}
				
		}
		// Called even when the item has no img_url tag or no name could be reserved.
		item.downloadImage();
	}

	/**
	 * A page with no items, e.g. a new blank page, gets one text item so there is always somewhere
	 * to type.
	 */
	private void initEditText() {
		if (editorPageLayout.getChildCount() == 0) {
			QNoteEditorEditItemLayout item_edittext = (QNoteEditorEditItemLayout) inflater
					.inflate(R.layout.edit_item_edittext, null);
			item_edittext.itemInit();
			editorPageLayout.handleAddedItem(item_edittext,
					0, 0);
		}
	}

	/**
	 * Writes mPageInfo and returns its client ID, or -1 when mPageInfo is null. Updates keep the
	 * ID. Inserts sort the page after the note's current maximum and store the new ID and creation
	 * time. If pathArray holds files, /Qnotes/temp is renamed to /Qnotes/<pageID>, and paths two
	 * levels under temp are rewritten, e.g. /sd/Qnotes/temp/img/a.jpg becomes
	 * /sd/Qnotes/42/img/a.jpg.
	 */
	private int savePage() {
		int pageID = -1;
		if (mPageInfo != null) {
			mPageInfo.setUpdateTime("" + (new Date()).getTime());
			if (mPageInfo.getPageID() >= 0) {
				DBUtilityAP.updatePageByCID(m_context, mPageInfo, true);
				pageID = mPageInfo.getPageID();
			} else {
				mPageInfo
						.setPageSort(DBUtilityAP
								.getMaxPageSort(m_context,
										mPageInfo.getNoteID()) + 1);
				pageID = (int) DBUtilityAP.insertPage(m_context, mPageInfo, false);
				mPageInfo.setPageID(pageID);
				mPageInfo.setCreateTime("" + (new Date()).getTime());
				if (pathArray.size() > 0) {
					File SDCard = Environment.getExternalStorageDirectory();
					File tempPath = new File(SDCard.getParent() + "/"
							+ SDCard.getName() + "/Qnotes/temp");
					File newPath = new File(SDCard.getParent() + "/"
							+ SDCard.getName() + "/Qnotes/"
							+ String.valueOf(pageID));
					if (tempPath.exists()) {
						for (int i = 0; i < pathArray.size(); ++i) {
							if (pathArray.get(i).path.substring(0, 1).equals("/")) {
								File file = new File(pathArray.get(i).path);
								File parentFile = new File(file.getParent());
								
								if (parentFile.getParent().equals(tempPath.getPath())) 
									pathArray.get(i).path = newPath.getPath() + "/" + parentFile.getName() + "/" + file.getName();
							}

						}
						// A leftover folder with the same page ID is removed first, since renaming
						// onto an existing non-empty folder does not succeed.
						if (newPath.exists()) {
							deleteFolderFiles(newPath.getPath());
						}

						tempPath.renameTo(newPath);
				    transformNewPhotoUrl(pageID);
					}

				}
			}
		}
		
		return pageID;
		
	}
	
	/**
	 * Rewrites the src attribute of inline items whose view tag is 5 and whose file sits two
	 * levels under /Qnotes/temp, replacing the temp prefix with /Qnotes/<pageID>, to match the
	 * folder renamed in savePage.
	 */
	private void transformNewPhotoUrl(int pageID) {
		File SDCard = Environment.getExternalStorageDirectory();
		File tempPath = new File(SDCard.getParent() + "/"
				+ SDCard.getName() + "/Qnotes/temp");
		File newPath = new File(SDCard.getParent() + "/"
				+ SDCard.getName() + "/Qnotes/"
				+ String.valueOf(pageID));
		
		for(int i = 0 ; i < editorPageLayout.getChildCount() ; i ++){
			QNoteEditorEditItemLayout curView = (QNoteEditorEditItemLayout)editorPageLayout.getChildAt(i);
			EditorItemViewTag viewTag = (EditorItemViewTag)curView.getTag();
			if(viewTag.tag == 5
					&& curView.getTag(R.string.img_attribute) != null && curView.getTag(R.string.img_attribute) instanceof ArrayList<?>){
				
				@SuppressWarnings("unchecked")
				ArrayList<AttributePair> list = (ArrayList<AttributePair>)curView.getTag(R.string.img_attribute) ;
				for(int j = 0 ; j < list.size() ; j++){
					if (list.get(j).name.equals("src")) {
						File file = new File(list.get(j).value);
						File parentFile = new File(file.getParent());

						if (parentFile.getParent().equals(tempPath.getPath()))
							list.get(j).value = list.get(j).value.replace(tempPath.getPath(), newPath.getPath());
					}
				}
				
			}
		}
	}
	

	/**
	 * Enables or disables the scroll arrows and every direct child of the toolbar layout together.
	 */
	public void setAllToolBarBtnEnable(boolean enabled) {
		toolbarScrollView.setEnabled(enabled);
		toolbarLeft.setEnabled(enabled);
		toolbarRight.setEnabled(enabled);
		
		for(int i = 0; i < editorToolBarLayout.getChildCount() ; i ++){
			View view = editorToolBarLayout.getChildAt(i);
			view.setEnabled(enabled);
		}
		
	}

	private void setLayoutBtnChecked(boolean checked) {
		btnCheckbox.setChecked(checked);
		btnNumBullet.setChecked(checked);
		btnBullet.setChecked(checked);
	}

	/**
	 * Page being edited. Its ID is below 0 until the first save inserts it.
	 */
	PageInfoData mPageInfo;
	/**
	 * Every file the page refers to: strip attachments added through m_attachHandler and inline
	 * camera pictures with bAttached false. Only attached entries become attachment rows.
	 */
	ArrayList<Parameter.AttachTag> pathArray;

	/**
	 * Depth first, children before the folder itself, because File.delete removes only empty
	 * folders; a plain file is just deleted.
	 */
	private void deleteFolderFiles(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			// 得到该目录下的所有文件数组
			String[] files = file.list();

			if (files != null) {
				// 根据所有文件个数进行循环
				for (int i = 0; i < files.length; i++) {
					// 删除子文件
					deleteFolderFiles(path + "/" + files[i]);
				}
			}
		}
		// 删除当前目录
		file.delete();

	}

	
	
	/**
	 * Asks before removing a strip attachment. On confirm the tag leaves pathArray through an
	 * equals match, and the strip is hidden once its last view is gone.
	 */
	private void deleteAttach(final RelativeLayout attachLayout){
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setTitle(m_context.getResources().getString(R.string.delete_attach_title));
		dialog.setMessage(m_context.getResources().getString(R.string.delete_attach_message));
		dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// The attachItemList entry is removed by the view's index before the view
                    	// itself is removed. After removal the index would be -1.
                    	int index = attachScrollLayout.indexOfChild(attachLayout);
                    	if (index >= 0 && index < attachItemList.size())
                    		attachItemList.remove(index);
                    	pathArray.remove(attachLayout.getTag());
                    	attachScrollLayout.removeView(attachLayout);
                    	if(attachScrollLayout.getChildCount() == 0)
                    		attachScrollLayout.setVisibility(View.GONE);
						
                    }
                 });
		dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener(){
   
				   public void onClick(DialogInterface dialog, int id) {
				   }
				});
		dialog.show();
	}
	
	/**
	 * Parses the stored page and serializes its first body element. If parsing fails the input is
	 * used as is. In both cases the XML declaration and all line breaks are stripped before the
	 * validity check.
	 */
	private  String buildContentPageHtmlAndSetBodyXmlString(String m_xmlString){
		
		DomBuilder domer = new DomBuilder();
		Document doc = domer.domBuildFromContent(m_xmlString);
		String xmltype = "body";
		if(doc != null){
			org.w3c.dom.NodeList nodeList = doc.getElementsByTagName(xmltype);
			String str = domer.domtoString(nodeList.item(0));
			Log.d("domer", "domtoString:"+str);
			if(str != null)
				m_xmlString = str;
		}

		m_xmlString = m_xmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
		m_xmlString = m_xmlString.replace("\n", "");
		m_xmlString = m_xmlString.replace("\r", "");
		
		return m_xmlString;
	}
	
	/**
	 * Same file picker as the settings menu entry; the result arrives as
	 * SELECTATTACHEDFILE_RESULT_CODE.
	 */
	private void addAttach(){
    try
    {
	Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
	intent.setType("*/*");	  
	startActivityForResult(intent,SELECTATTACHEDFILE_RESULT_CODE);
    }
catch (ActivityNotFoundException e)
    {
    	Toast.makeText(getBaseContext(), "No File (Manager / Explorer)etc Found In Your Device",Toast.LENGTH_LONG).show();
        
    }
	}

	/**
	 * The recorder gets the page and m_attachHandler, so a finished recording reaches the strip
	 * the same way as other attachments.
	 */
	private void doVoiceRecord() {
		QNoteEditorAudioRecoder rec = new QNoteEditorAudioRecoder(m_context,
				mPageInfo, m_attachHandler, THUMB_IMAGE_HEIGHT);
		rec.doVoiceRecord();
	}

	/**
	 * Makes sure /Qnotes exists and passes the page ID, -1 for an unsaved page, to the camera
	 * screen. The no-storage dialog appears only when the folder cannot be created; if storage
	 * reports "removed", nothing happens.
	 */
	private void initCamera() {
		boolean bNoExternalStorage = false;
		
		if( !Environment.getExternalStorageState().equals("removed")) {
			File SDCard = Environment.getExternalStorageDirectory();
			File filePath = new File(SDCard.getParent() + "/"
					+ SDCard.getName() + "/Qnotes");
			if (!filePath.exists()) {
				filePath.mkdir();
			}
			if (filePath.exists()) {
				Bundle bundle = new Bundle();
				bundle.putInt("pageID", mPageInfo.getPageID());
				Intent intent = new Intent(m_context,
						QNoteEditorCamera.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, GET_IMG_FROM_CAMERA);
			} else
				bNoExternalStorage = true;
		}

		if (bNoExternalStorage) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(m_context.getResources().getString(
					R.string.no_sdcard_for_camera_title));
			dialog.setMessage(m_context.getResources().getString(
					R.string.no_sdcard_for_camera_message));
			dialog.setPositiveButton(
					m_context
							.getResources()
							.getString(
									R.string.no_sdcard_for_camera_confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d,
								int arg1) {
						}
					});
			dialog.show();
		}
	}

	/**
	 * Reads every tag of the setting joined with this page, checked when the row's page_id equals
	 * pageID. On full accounts, text without markup is HTML-decoded for display. Two rows with the
	 * same display text, e.g. "a&amp;b" and "a&b", share one entry and the later row replaces the
	 * earlier at the same index, so both lists stay parallel.
	 */
	private void getAllTags(int pageID) {
		Cursor cur = DBUtilityAP.queryAllTagsByPageID(m_context,
				pageID, loginInfo.getSettingID());
		cur.moveToFirst();
		for (int i = 0; i < cur.getCount(); ++i) {
			QNoteEditorTag.TagText tag = new QNoteEditorTag.TagText();

			tag.checked = (cur.getInt(cur.getColumnIndex("page_id")) == pageID);
			tag.originalChecked = tag.checked;
			tag.tagText = cur.getString(cur.getColumnIndex("tag_name"));
			Log.d("123990", "tag --> "+tag.tagText);
			tag.tagId = cur.getInt(cur.getColumnIndex("ct_id"));
			String tagData;
			if (!loginInfo.getIsTrialVersion() && !tag.tagText.contains("<") && !tag.tagText.contains("</")) {
				tagData = Html.fromHtml(tag.tagText).toString();
				if (TextUtils.isEmpty(tagData)) {
					tagData = tag.tagText;
				}
			} else {
				tagData = tag.tagText;
			}
			if (!autoCompleteTagList.contains(tagData)) {
				autoCompleteTagList.add(tagData);
				allTagsList.add(tag);
			} else {
				allTagsList.set(autoCompleteTagList.indexOf(tagData), tag);
			}
			tag.bNeedInsert = false;
			cur.moveToNext();
		}
		cur.close();
	}

	/**
	 * Tag manager. The typed text is HTML-encoded on full accounts, then matched against known
	 * tags. An unknown tag is added with bNeedInsert and offered to autocomplete. The tag is
	 * checked, the list scrolls to it and its row flashes after a delay of 50 ms per row below the
	 * first visible one, e.g. row 7 with row 3 on top waits 200 ms.
	 */
	private void showTagDialog() {
		Log.d("TEST_BASE64_TAG", "[QNoteEditor] - inside showTagDialog");
		RelativeLayout dialogContent = (RelativeLayout) LayoutInflater.from(m_context).inflate(R.layout.tag_dialog_content, null);
		final AutoCompleteTextView tagEdit = (AutoCompleteTextView) dialogContent.findViewById(R.id.tag_edittext);
		final ListView listView = (ListView) dialogContent.findViewById(R.id.tag_listview);
		final QNoteEditorTag.TagAdapter tagAdapter = new QNoteEditorTag.TagAdapter(m_context,
				R.layout.tag_list_item, R.id.tag_listitem_text, allTagsList);
		final ArrayAdapter<String> autoTagAdapter = new ArrayAdapter<String>(m_context,
				android.R.layout.simple_spinner_item, android.R.id.text1, autoCompleteTagList);
		tagEdit.setAdapter(autoTagAdapter);
		listView.setAdapter(tagAdapter);
		listView.setTextFilterEnabled(true);
		Button btnTagCommit = (Button) dialogContent.findViewById(R.id.btn_add_tag);
		btnTagCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = tagEdit.getText().toString().trim();
				if (!"".equals(text)) {
					int pos;
					final int itemPos;
					if (!loginInfo.getIsTrialVersion())
						pos = tagAdapter.getTagPos(
								TextUtils.htmlEncode(tagEdit.getText().toString()
										.trim()));
					else
						pos = tagAdapter.getTagPos(tagEdit.getText().toString().trim());
					if (pos == -1) {
						QNoteEditorTag.TagText tagText = new QNoteEditorTag.TagText();
						if (loginInfo.getIsTrialVersion())
							tagText.tagText = tagEdit.getText().toString()
									.trim();
						else
							tagText.tagText = TextUtils.htmlEncode(tagEdit
									.getText().toString().trim());
						tagText.bNeedInsert = true;
						tagText.originalChecked = true;
						pos = tagAdapter.addTag(tagText);
						if (!autoCompleteTagList.contains(tagText.tagText))
							autoTagAdapter.add(tagText.tagText);
					}
					allTagsList.get(pos).checked = true;
					tagAdapter.notifyDataSetChanged();
					tagAdapter.saveTag();
					listView.smoothScrollToPosition(pos);
					itemPos = pos;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							int firstPosition = listView.getFirstVisiblePosition()
									- listView.getHeaderViewsCount();
							int wantedChild = itemPos - firstPosition;
							View view = listView.getChildAt(wantedChild);
							if (view != null) {
								view.setBackgroundResource(R.drawable.animation_bk);
								TransitionDrawable background = (TransitionDrawable) view
										.getBackground();
								background.startTransition(1500);
							}
						}
					}, (itemPos - (listView.getFirstVisiblePosition()
							- listView.getHeaderViewsCount())) * 50);
					tagEdit.setText("");
				}
			}
		});
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setView(dialogContent);
		dialog.setTitle(m_context.getResources().getString(
				R.string.tag_manage));
		dialog.setPositiveButton(
				m_context.getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(m_context, R.string.tag_add_done,
								Toast.LENGTH_SHORT).show();
					}
				});
		dialog.setNegativeButton(
				m_context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog ad = dialog.show();
		ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// recoverTag runs on every dismissal, whether the dialog closed through confirm, cancel or
		// the back key.
		ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				tagAdapter.recoverTag();
			}
		});
	}

	public QNoteEditorPageLayout getQNoteEditorPageLayout() {
		return editorPageLayout;
	}
	
	public Button getBtnToRight() {
		return btnToRight;
	}
	public Button getBtnToLeft() {
		return btnToLeft;
	}
	
	/**
	 * Background pass over the page's image items while the editor exists. Under mutex each remote
	 * URL is given a file name in tempImgMap, or marked for download again when its mapped file is
	 * missing. The download and file writes happen outside the lock.
	 */
	class ImagePreDownloadTask extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected Object doInBackground(Object... params) {
			for (int i = 0; i < editorPageLayout.getChildCount() && isEditorExist ; i++) {
				QNoteEditorEditItemLayout item = (QNoteEditorEditItemLayout) editorPageLayout
						.getChildAt(i);
				if (item.getEditItemType() == 4) {
					String url = (String) item.getTag(R.string.img_url);
					if (url != null) {
						String localFileName = null;
						boolean bDownload = false;
						synchronized(mutex){
							if (tempImgMap.get(url) != null) {
								File localFile = new File(tempImgMap
										.get(url));
								if(!localFile.exists()){
									localFileName = tempImgMap.get(url);
									bDownload = true;
								}
							} else if (temp_file_folder != null) {
								// Absolute paths are local files already and are never fetched
								// here.
								if(!url.startsWith("/")){
									bDownload = true;
									Date date = new Date();
									String name = temp_file_folder + "/" + date.getTime()
											+ tempImgMap.size() + ".jpg";
									tempImgMap.put(url, name);
									localFileName = name;
								}
							}
						}
						
						if(bDownload && localFileName != null){
							float[] imgSize = { (float) (mWidth * 0.8),
									(float) (mHeight * 0.6)};
							
							Bitmap bitmap = new  GetImageMachine().getBitmap(m_context, url, imgSize, null);
							if(bitmap != null){
								try {
									File f = new File(localFileName);
									// An existing full-size file is kept. The 10 px wide thumbnail
									// is always rewritten; for example 800x600 gives 10x7, since
									// 600 * 10 / 800 = 7.5 is truncated.
									if (!f.exists()){
										FileOutputStream out = new FileOutputStream(localFileName);
									
										bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
										out.close();
									}
										
									String thumbUrl = localFileName+"_thumb.jpg";
									FileOutputStream out = new FileOutputStream(thumbUrl);
									Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 10, (int) (bitmap.getHeight()*(10.0/bitmap.getWidth())), false);
									thumb.compress(Bitmap.CompressFormat.PNG, 90, out);
									out.close();
									bitmap.recycle();
									thumb.recycle();
									item.setThumbUrl(thumbUrl);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (Exception e) {
									item.setThumbUrl(localFileName+"_thumb.jpg");
								}
							}
						}
							
					}
				}
			}

			return null;
		}

	}
	
	
	/**
	 * True from onCreate until onDestroy; the preload loop stops as soon as it turns false.
	 */
	boolean isEditorExist = false;
	String m_content = null;
	/**
	 * Attachment details for viewer dialogs. Strip dialogs and deletion look entries up by the
	 * view's index in attachScrollLayout, so the two must keep matching order.
	 */
	public final ArrayList<AttachViewPagerFragment.AttachItem> attachItemList = new ArrayList<AttachViewPagerFragment.AttachItem>();
  
  /**
   * Linear search comparing paths with equals; the first match returns true.
   */
  private boolean isContainAttach(AttachViewPagerFragment.AttachItem item){
    for(AttachViewPagerFragment.AttachItem attachItem : attachItemList ){
      if(item.getPath().equals(attachItem.getPath())){
        return true;
      }
    }
    return false;
  }
    
}
