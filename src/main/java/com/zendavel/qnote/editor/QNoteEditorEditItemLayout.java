/*
 * Represents one editable row of a note page as a RelativeLayout. The row is a bullet, checkbox,
 * numbered, plain-text or image-plus-text item, chosen by its view id. init measures the display
 * and derives caps for image size. itemInit must run after inflation, because it finds the child
 * views by id and stores the EditorItemViewTag that setLevel, getLevel and the task and calendar
 * ID accessors read back. Image rows keep sizing, download and thumbnail state as keyed tags on
 * their ImageView, which itemInit, downloadImage, clearImage and setThumbUrl share. The style
 * methods add and split character spans in the row's editor text.
 */
package com.zendavel.qnote.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.utility.EditorItemViewTag;
import com.zendavel.qnote.xmltransformer.AttributePair;

import java.io.File;
import java.util.ArrayList;

/**
 * The row's kind comes only from getId(), so one class serves every layout it is inflated from.
 */
public class QNoteEditorEditItemLayout extends RelativeLayout {
	
	private Context								m_context 					= null;
	private QNoteEditorEditText					m_editText					= null;
	private View 								m_front_view 				= null;
	private View 								m_calendar_view 			= null;
	private View 								m_progressbar 				= null;
	/**
	 * Neighbouring rows, stored and returned only through the setters and getters below; nothing
	 * in this class walks them.
	 */
	private QNoteEditorEditItemLayout			m_preSblingItem 			= null;
	private QNoteEditorEditItemLayout			m_nextSblingItem			= null;
	private QNoteEditorPageLayout				editorPageLayout			= null;
	private CalendarFragment					calendarFragment			= null;
	/**
	 * Set to true when the calendar icon is tapped and the calendar fragment opens; callers read
	 * and reset it through the accessors.
	 */
	private boolean								updateCalendar				= false;
	/**
	 * Portrait-normalised display size: after init, windowWidth holds the shorter side. Both stay
	 * -1 until init runs.
	 */
	private int									windowWidth					= -1;
	private int 								windowHeight				= -1;
	private int 								maxWidth					= -1;
	private int 								maxHeight					= -1;
	/**
	 * Divisor that shrinks the image caps in init and multiplier that enlarges oversize image
	 * dimensions in itemInit; falls back to 5.
	 */
	double										IMG_RATIO					= 5;
	boolean										mIsOnFocus					= false;
	private ArrayList<String> 					imgUrlList					= null;  
	
	public QNoteEditorEditItemLayout(Context context) {
		super(context);
		
		init(context);
	}
	
	public QNoteEditorEditItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public QNoteEditorEditItemLayout(Context context,
			AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	/**
	 * The context must be an Activity, because the display metrics come from its window manager.
	 */
	private void init(Context context) {
		m_context = context;
		imgUrlList = new ArrayList<String>();
		IMG_RATIO = QNoteEditorActivity.getImageIMG_RATIO();
		Log.d("IMG_RATIO", ""+ IMG_RATIO );
		
		// A zero or negative ratio would give infinite or negative caps in the divisions below.
		if(IMG_RATIO <= 0){
			IMG_RATIO = 5;
		}
		
		Log.d("getImageIMG_RATIO", ""+ IMG_RATIO );
		
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) getContext()).getWindowManager()
				.getDefaultDisplay()
				.getMetrics(dm);

		// Swaps the sides in landscape, so a 1920x1080 landscape screen gives windowWidth 1080 and
		// windowHeight 1920.
		if (dm.heightPixels > dm.widthPixels) {
			windowWidth = dm.widthPixels;
			windowHeight = dm.heightPixels;
		} else {
			windowWidth = dm.heightPixels;
			windowHeight = dm.widthPixels;
		}
		Log.d("dm", "windowHeight:" + windowHeight + " windowWidth:" + windowWidth);
		
		double maxWidthRatio ;

		// With IMG_RATIO 5 on a 1080x1920 screen, maxWidth = 1080 * 0.16 = 172 and maxHeight =
		// 1920 * 0.12 = 230.
		maxWidthRatio = 0.8 / IMG_RATIO ;
		double maxmaxHeight = 0.6 / IMG_RATIO ;
		
		maxWidth = (int) (windowWidth * maxWidthRatio);
		maxHeight = (int) (windowHeight * maxmaxHeight);
		
		Log.d("init", "maxWidth:" + maxWidth);

		Log.d("init", "windowWidth:" + windowWidth);
	}
	
	public int getWindowWidth(){
		return windowWidth;
	}
	
	public int getWindowHeight(){
		return windowHeight; 
	}
	
	public boolean getIsUpdateCalendar (){
		return updateCalendar;
	}
	
	public void setIsUpdateCalendar(boolean state){
		updateCalendar = state;
	}
	
	public Editable getCalendarContent(){
		return m_editText.getText();
	}

	/**
	 * Call once after the layout is inflated and, for image rows, after the R.string.img_attribute
	 * tag holds the attribute list. The view tag is set at the end of this method, so every
	 * tag-based accessor depends on this call.
	 */
	public void itemInit () {
		EditorItemViewTag viewTag = new EditorItemViewTag();
		
		// Does nothing unless the calendar icon is visible. Focus is requested before the page's
		// focused child is read, so the fragment receives the row being edited. The soft keyboard
		// is hidden before the fragment is added over R.id.qnote_editor_main.
		OnClickListener updateCalendarListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isCalendar()) {
					m_editText.requestFocus();
					
					// editorPageLayout is only refreshed from a QNoteEditorActivity; with any
					// other context the field keeps its earlier value.
					if (m_context instanceof QNoteEditorActivity) {
						editorPageLayout = ((QNoteEditorActivity) m_context).getQNoteEditorPageLayout();
					}
					
					QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) editorPageLayout.getFocusedChild();
					InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
					updateCalendar = true;
					
					FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					calendarFragment = new CalendarFragment(m_context, editorPageLayout, focusedItem);
					fragmentTransaction.add(R.id.qnote_editor_main, calendarFragment);
					fragmentTransaction.commit();
				}
			}
		};
		
		// Each case picks the leading view and fills the tag with a kind code, a number and a
		// starting level. The codes are bullet 3, checkbox 1, numbered 2, plain 4 and image 5.
		switch (getId()) {
		case R.id.BulletTextItem:
			m_front_view = findViewById(R.id.item_bullet);
			m_calendar_view = findViewById(R.id.calendar_view);
			m_editText = (QNoteEditorEditText) findViewById(R.id.item_editor);
			
			if (m_calendar_view != null) {
				m_calendar_view.setOnClickListener(updateCalendarListener);
			}
			
			viewTag.tag = 3;
			viewTag.number = -1;
			viewTag.level = 1;
			
			break;
		case R.id.CheckBoxTextItem:
			m_front_view = findViewById(R.id.item_checkbox);
			m_calendar_view = findViewById(R.id.calendar_view);
			m_editText = (QNoteEditorEditText) findViewById(R.id.item_editor);
			
			if (m_calendar_view != null) {
				m_calendar_view.setOnClickListener(updateCalendarListener);
			}
			
			// Level 0 here does not last for checkboxes: the setLevel call at the end of this
			// method raises list kinds to at least 1.
			viewTag.tag = 1;
			viewTag.number = -1;
			viewTag.level = 0;
			
			break;
		case R.id.NumBulletTextItem:
			m_front_view = findViewById(R.id.item_numBullet);
			m_calendar_view = findViewById(R.id.calendar_view);
			m_editText = (QNoteEditorEditText) findViewById(R.id.item_editor);
			
			if (m_calendar_view != null) {
				m_calendar_view.setOnClickListener(updateCalendarListener);
			}
			
			viewTag.tag = 2;
			viewTag.number = 0;
			viewTag.level = 1;
			
			break;
		case R.id.pureEditTextItem:
			m_front_view = null;
			m_calendar_view = findViewById(R.id.calendar_view);
			m_editText = (QNoteEditorEditText) findViewById(R.id.item_editor);
			
			if (m_calendar_view != null) {
				m_calendar_view.setOnClickListener(updateCalendarListener);
			}
			
			viewTag.tag = 4;
			viewTag.number = -1;
			viewTag.level = 0;
			
			break;
		// Image rows have no calendar icon, so m_calendar_view stays null and isCalendar is false
		// for them.
		case R.id.ImgTextItem:
			m_progressbar = findViewById(R.id.item_progress);
			m_progressbar.setTag("progressbar");
			m_front_view = findViewById(R.id.item_img);
			m_editText = (QNoteEditorEditText) findViewById(R.id.item_editor);
			
			m_front_view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// show keyboard
					InputMethodManager imm = (InputMethodManager) ((Activity)m_context).getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(m_editText, 0);
					m_editText.requestFocus();
					// show dialog to insert text 
					if(getPos() == 0){
						final AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
						dialog.setTitle(m_context.getResources().getString(R.string.insert_text_title));
						dialog.setMessage(m_context.getResources().getString(R.string.insert_text_msg));
						dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								insertFirstText();
							}
						});
						dialog.setNegativeButton(R.string.add_book_cancel, null);
						dialog.show();						
					}
				}
			});
			
			int width = -1;
			int height = -1;
			
			// Reads the image's width and height attributes. A value that cannot be parsed leaves
			// that dimension at -1, which skips the sizing below.
			@SuppressWarnings("unchecked")
			ArrayList<AttributePair> list = (ArrayList<AttributePair>)this.getTag(R.string.img_attribute);
			for(int i = 0 ; i < list.size() ; i++){
				AttributePair attr = list.get(i);
				if (attr.name.equals("width")) {
					String value = attr.value ;
					// Width accepts "300" giving 300, "50%" of windowWidth (1080 gives 540) and a
					// unit suffix such as "300px", where splitting on lowercase letters leaves
					// "300". Height accepts only the plain and suffixed forms.
					if(isNumeric(value)){
						width = Integer.parseInt(value);
					}else if(value.contains("%")){
						String array[] = value.split("%");
						if(array.length == 1 && isNumeric(array[0].trim())){
							width = (int)(windowWidth * ((double)Integer.parseInt(array[0].trim())/100));
						}
					}else{
						String array[] = value.split("[a-z]");
						if(array.length > 0 && isNumeric(array[0].trim())){
							width = Integer.parseInt(array[0].trim());
						}
					}
				}else if (attr.name.equals("height")) {
					String value = attr.value ;
					if(isNumeric(value)){
						height = Integer.parseInt(value);
					}else{
						String array[] = value.split("[a-z]");
						if(array.length > 0 && isNumeric(array[0].trim())){
							height = Integer.parseInt(array[0].trim());
						}						
					}
					
				}
			}

			((ImageView)m_front_view).setMaxWidth(windowWidth);
			((ImageView)m_front_view).setMaxHeight(windowHeight);
			if(windowWidth > windowHeight ){
				((ImageView)m_front_view).setTag(R.string.img_configure,Integer.valueOf(0));
			}else{
				((ImageView)m_front_view).setTag(R.string.img_configure,Integer.valueOf(1));
			}
			
			// A width within maxWidth is stored as is. A wider image stores maxWidth * IMG_RATIO
			// instead: with maxWidth 172 and ratio 5, a width of 600 gives 860.
			if(width > 0){
				int viewWidth = 0;
				viewWidth = Math.min(maxWidth, width);
				Log.d("width", "  maxWidth " + maxWidth );
				
				if(viewWidth == width ){
					Log.d("width", "186 width " + width );
					((ImageView)m_front_view).setTag(R.string.img_view_width,Math.min(maxWidth, width));	
					
				}else{
					int maxwidth = (int)(viewWidth *IMG_RATIO);
					Log.d("width", "larger than view width maxwidth" + maxwidth );
					((ImageView)m_front_view).setTag(R.string.img_view_width,maxwidth);					
				
				}
	
				// Height is stored only when width was also found. It scales with the same factor:
				// height 400 with width 600 capped to 172 gives 114, and then 114 * 5 = 570.
				if(height > 0){
					int w = Math.min(maxWidth, width);
					if(width != w){
						int h = (int)((double)height*((double)w/(double)width));
						Log.d("QnoteEditorImageDownloader", "2 adjustHeight:" + h);
						int maxheight = (int)(h *IMG_RATIO);
						((ImageView)m_front_view).setTag(R.string.img_view_height, maxheight);
					}else{
						((ImageView)m_front_view).setTag(R.string.img_view_height,height);
						Log.d("QnoteEditorImageDownloader", "2 height:" + height);
					}
				}
			}
			((ImageView)m_front_view).setTag(R.string.img_bitmap_downloaded,Boolean.valueOf(false));
			viewTag.tag = 5;
			viewTag.number = -1;
			viewTag.level = 0;
			m_editText.bImage = true;
			break;
		default:
			break;
		}

		
		// Fires on both gaining and losing focus. It enables the toolbar and the add-calendar
		// button, and enables the outdent button only when this row's stored level is above 0. The
		// tag is read at event time, so later setLevel changes are seen.
		m_editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if(m_context instanceof QNoteEditorActivity){
					((QNoteEditorActivity) m_context).setAllToolBarBtnEnable(true);
					((QNoteEditorActivity) m_context).btnAddCalendar.setEnabled(true);
					
					EditorItemViewTag viewTag = (EditorItemViewTag)getTag();
					Button btnToLeft = ((QNoteEditorActivity) m_context).getBtnToLeft();
					if (viewTag.level == 0){
						btnToLeft.setEnabled(false);
					} else{
						btnToLeft.setEnabled(true);
					}
				}
			}
		});
		
		// The tag must be set before setLevel, which reads it back with getTag().
		setTag(viewTag);
		setLevel(viewTag.level);
	}
	
	/**
	 * Acts only on image rows that have an img_url tag and whose downloaded flag is present and
	 * false.
	 */
	public void downloadImage(){
		
		if(this.getEditItemType() == QNoteEditorUtility.editItemType.imageEditText ){
			
			String url = (String)this.getTag(R.string.img_url);
			if(url != null && ((ImageView)m_front_view).getTag(R.string.img_bitmap_downloaded)!= null){
				boolean isDownload = (Boolean)((ImageView)m_front_view).getTag(R.string.img_bitmap_downloaded);
				if(!isDownload){
					// check local file is exist
					if(this.getTag(R.string.img_local_url) != null){
						String filePath = (String)this.getTag(R.string.img_local_url);
						File file = new File(filePath);
						if(file.exists()){
							url = file.getPath();
							((ImageView)m_front_view).setTag(null);
						}else{
							((ImageView)m_front_view).setTag(file.getPath());

							String thumbUrl = file.getParent() + "/" + file.getName() + "_thumb.jpg";
							File thumbFile = new File(thumbUrl);
							if(!thumbFile.exists()){
								((ImageView)m_front_view).setTag(R.string.img_local_thumb_url,thumbUrl);
							}
							
						}
					}
					// Passes the caps computed in init as the size bound for the download.
					float[] imgSize = {maxWidth,maxHeight};
					new QnoteEditorImageDownloader().download(m_context,url, ((ImageView)m_front_view),imgSize,-1);
				}
			}

		}
	}
	
	/**
	 * Skips the focused row, so the image being edited stays loaded. A null flag is treated as
	 * downloaded.
	 */
	public void clearImage(){
		
		if(this.getEditItemType() == QNoteEditorUtility.editItemType.imageEditText && !this.isFocused() ){
			Boolean isDownload = (Boolean)((ImageView)m_front_view).getTag(R.string.img_bitmap_downloaded);
			if(isDownload == null || isDownload){
				
				// Fixes the ImageView at its current pixel size before the drawable is dropped, so
				// the row keeps its height while the image is empty.
				LayoutParams params = new LayoutParams(m_front_view.getWidth(),m_front_view.getHeight()) ;

				((ImageView)m_front_view).setLayoutParams(params);
				((ImageView)m_front_view).setImageDrawable(null);
				((ImageView)m_front_view).setTag(R.string.img_bitmap_downloaded, Boolean.valueOf(false));
				
				String thumbUrl = (String)((ImageView)m_front_view).getTag(R.string.img_local_thumb_url);
				Drawable bkDrawable = ((ImageView)m_front_view).getBackground();
				// Uses the recorded thumbnail as a background only once: the path tag is cleared
				// and img_thumb_loaded is set after it is applied.
				if(thumbUrl != null && bkDrawable == null){
					File thumbFile = new File(thumbUrl);
					if(thumbFile.exists()){
						((ImageView)m_front_view).setBackgroundDrawable( new BitmapDrawable(this.getResources(), thumbUrl));
						((ImageView)m_front_view).setTag(R.string.img_local_thumb_url, null);
						((ImageView)m_front_view).setTag(R.string.img_thumb_loaded, Boolean.valueOf(true));
					}
				}
			}
		}
		
	}
	
	/**
	 * These handler setters do nothing when itemInit found no editor for this id.
	 */
	public void setKeyCodeHandler (Handler handler) {
		if (m_editText != null) {
			m_editText.setKeyCodeHandler(handler);
		}
	}
	
	public void setFocusHandler (Handler handler) {
		if (m_editText != null) {
			m_editText.setFocusHandler(handler);
		}
	}
	
	public void setSelectionHandler (Handler handler) {
		if (m_editText != null) {
			m_editText.setSelectionHandler(handler);
		}
	}
	
	public void setTextHandler (Handler handler) {
		if (m_editText != null) {
			m_editText.setTextHandler(handler);
		}
	}
	
	/**
	 * Derived from the view id each time; unknown ids give unknownType.
	 */
	public int getEditItemType () {
		int type = QNoteEditorUtility.editItemType.unknownType;
		
		switch (getId()) {
		case R.id.BulletTextItem:
			type = QNoteEditorUtility.editItemType.bulletEditText;
			break;
		case R.id.CheckBoxTextItem:
			type = QNoteEditorUtility.editItemType.checkboxEditText;
			break;
		case R.id.NumBulletTextItem:
			type = QNoteEditorUtility.editItemType.numBulletEditText;
			break;
		case R.id.pureEditTextItem:
			type = QNoteEditorUtility.editItemType.pureEditText;
			break;
		case R.id.ImgTextItem:
			type = QNoteEditorUtility.editItemType.imageEditText;
			break;
		default:
			break;
		}
		
		return type;
	}
	
	/**
	 * Clamps the level by kind: list kinds have a minimum of 1, image rows are forced to 0, and
	 * plain rows keep the value given. Left padding is (20 for images) + level * 60, so a bullet
	 * at level 2 gets 120 px. The padding test uses the raw argument, so a negative level is
	 * stored for plain rows but leaves the padding unchanged.
	 */
	public void setLevel (int level) {
		EditorItemViewTag viewTag = (EditorItemViewTag)getTag();
		
		if ((getEditItemType() == QNoteEditorUtility.editItemType.bulletEditText) ||
				(getEditItemType() == QNoteEditorUtility.editItemType.numBulletEditText) ||
				(getEditItemType() == QNoteEditorUtility.editItemType.checkboxEditText)) {
			viewTag.level = (level > 0)?level:1;
		} else if(getEditItemType() == QNoteEditorUtility.editItemType.imageEditText){
			viewTag.level = 0;
		}else{
			viewTag.level = level;
		} 
		
		if (level >= 0) {
			int left = 0;
			if(getEditItemType() == QNoteEditorUtility.editItemType.imageEditText){
				left = 20;
			}
			
			setPadding(left + viewTag.level * 60,
					getPaddingTop(),
					getPaddingRight(),
					getPaddingBottom());
		}
	
		setTag(viewTag);
	}
	
	/**
	 * Like setLevel(int), but also sets the activity's indent buttons and keeps the indent inside
	 * editTextWidth. Padding is only changed when the context is a QNoteEditorActivity.
	 */
	public void setLevel (int level, int editTextWidth) {
		EditorItemViewTag viewTag = (EditorItemViewTag)getTag();
		
		if ((getEditItemType() == QNoteEditorUtility.editItemType.bulletEditText) ||
				(getEditItemType() == QNoteEditorUtility.editItemType.numBulletEditText) ||
				(getEditItemType() == QNoteEditorUtility.editItemType.checkboxEditText)) {
			viewTag.level = (level > 0)?level:1;
		} else if(getEditItemType() == QNoteEditorUtility.editItemType.imageEditText){
			viewTag.level = 0;
		}else{
			viewTag.level = level;
		} 
		if (level >= 0) {
			int left = 0;
			if(getEditItemType() == QNoteEditorUtility.editItemType.imageEditText){
				left = 20;
			}
			left += viewTag.level * 60;
			
			if (m_context instanceof QNoteEditorActivity) {
				Button btnToRight = ((QNoteEditorActivity) m_context).getBtnToRight();
				Button btnToLeft = ((QNoteEditorActivity) m_context).getBtnToLeft();
				
				// The outdent button follows the argument, not the clamped level.
				if (level == 0){
					btnToLeft.setEnabled(false);
				}
				else{
					btnToLeft.setEnabled(true);
				}
				
				// Stops indenting when one more 60 px step would reach the width. With
				// editTextWidth 400 and a bullet at level 6, left is 360 and 420 >= 400, so the
				// level becomes 400/60 - 2 = 4, the padding 280, and the indent button is
				// disabled.
				if (left + 60 >= editTextWidth) {
					viewTag.level = (editTextWidth / 60) - 2;
					setPadding(editTextWidth - 120,
							getPaddingTop(),
							getPaddingRight(),
							getPaddingBottom());
					
					btnToRight.setEnabled(false);
				} else {
					setPadding(left,
							getPaddingTop(),
							getPaddingRight(),
							getPaddingBottom());
					
					btnToRight.setEnabled(true);
				}
			}
		}
		
		setTag(viewTag);
	}
	
	public void setTextContent (SpannableStringBuilder span) {
		if (m_editText != null) {
			m_editText.setText(span);
		}
	}
	
	public void setTextContent (CharSequence text, TextView.BufferType type) {
		if (m_editText != null) {
			m_editText.setText(text, type);
		}
	}
	
	/**
	 * An index equal to the length is ignored, so placing the cursor at the end needs
	 * moveCursorToEnd.
	 */
	public void setSelection (int idx) {
		if (m_editText != null &&
				idx < m_editText.length()) {
			m_editText.setSelection(idx);
		}
	}
	
	public void moveCursorToEnd () {
		if (m_editText != null) {
			m_editText.setSelection(m_editText.getText().length());
		}
	}
	
	public void setPreSblingItem (QNoteEditorEditItemLayout item) {
		m_preSblingItem = item;
	}
	
	public void setNextSblingItem (QNoteEditorEditItemLayout item) {
		m_nextSblingItem = item;
	}
	
	/**
	 * Writes labels such as "3. " for numbered rows; other kinds are left untouched.
	 */
	public void setNumberView (int number) {
		if (getEditItemType() == QNoteEditorUtility.editItemType.numBulletEditText) {
			((TextView) m_front_view).setText(number + ". ");
		}
	}
	
	public void setChecked (boolean checked) {
		if (getEditItemType() == QNoteEditorUtility.editItemType.checkboxEditText) {
			((CheckBox) m_front_view).setChecked(checked);
		}
	}
	
	/**
	 * The task ID is kept in the view tag and only for checkbox rows; getTaskID returns null for
	 * every other kind.
	 */
	public void setTaskID (String taskID) {
		if (getEditItemType() == QNoteEditorUtility.editItemType.checkboxEditText) {
			EditorItemViewTag tag = (EditorItemViewTag)getTag();
			tag.taskID = taskID;
			setTag(tag);
		}
	}
	
	/**
	 * Stored only while the calendar icon is visible, and getCalendarID reads it back under the
	 * same condition.
	 */
	public void setCalendarID (String calendarID) {
		if (isCalendar()) {
			EditorItemViewTag tag = (EditorItemViewTag)getTag();
			tag.calendarID = calendarID;
			setTag(tag);
		}
	}
	
	/**
	 * Both selection getters return 0 when there is no editor.
	 */
	public int getSelectionEnd () {
		int sel = 0;
		
		if (m_editText != null) {
			sel = m_editText.getSelectionEnd();
		}
		
		return sel;
	}
	
	public int getSelectionStart () {
		int sel = 0;
		
		if (m_editText != null) {
			sel = m_editText.getSelectionStart();
		}
		
		return sel;
	}
	
	public int getTextLength () {
		return (m_editText != null)?m_editText.length():0;
	}
	
	public Editable getTextContent () {
		return (m_editText != null)?m_editText.getText():null;
	}
	
	/**
	 * Throws if called before itemInit has set the tag.
	 */
	public int getLevel () {
		EditorItemViewTag viewTag = (EditorItemViewTag)getTag();
		
		return viewTag.level;
	}
	
	public boolean getChecked () {
		boolean retVal = false;
		
		if (getEditItemType() == QNoteEditorUtility.editItemType.checkboxEditText) {
			retVal = ((CheckBox) m_front_view).isChecked();
		}
		
		return retVal;
	}
	
	public String getTaskID () {
		String taskID = null;
		
		if (getEditItemType() == QNoteEditorUtility.editItemType.checkboxEditText) {
			EditorItemViewTag tag = (EditorItemViewTag)getTag();
			taskID = tag.taskID;
		}
		
		return taskID;
	}
	
	public String getCalendarID () {
		String calendarID = null;
		
		if (isCalendar()) {
			EditorItemViewTag tag = (EditorItemViewTag)getTag();
			calendarID = tag.calendarID;
		}
		
		return calendarID;
	}
	
	public QNoteEditorEditItemLayout getPreSblingItem () {
		return m_preSblingItem;
	}
	
	public QNoteEditorEditItemLayout getNextSblingItem () {
		return m_nextSblingItem;
	}
	
	/**
	 * Unlike the setters above, these text edits do not check for a missing editor.
	 */
	public void appendText (Editable text) {
		m_editText.append(text);
	}
	
	public void replaceText (int st, int en, CharSequence source, int start, int end) {
		m_editText.getText().replace(st, en, source, start, end);
	}
	
	public void deleteText (int st, int en) {
		m_editText.getText().delete(st, en);
	}
	
	public boolean isEditTextExist () {
		boolean retVal = false;
		if (m_editText != null) {
			retVal = true; /* it means that the m_editText is not null */
		}
		
		return retVal;
	}
	
	public void setTextDetect (boolean bDetected) {
		m_editText.setTextDetect(bDetected);
	}
	
	/**
	 * When adding, the new span is EXCLUSIVE_INCLUSIVE, so text typed at its end inherits the
	 * style. The span class needs a public no-argument constructor, and instantiation failures are
	 * swallowed, leaving the text unstyled.
	 */
	public void setStyle(boolean bStyle, int start, int end, Class<?> ClassSpan) {
		
		if (bStyle) {
			try {
				getTextContent().setSpan(ClassSpan.newInstance(), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}
		} else {
			// Walks the range chunk by chunk between span transitions. Each matching span is
			// removed and its parts outside [start, end) are re-added. For a span over 0-10
			// cleared on 3-6, spans 0-3 and 6-10 remain. A removed span is not returned by later
			// chunks, so it is handled once.
			Spannable text = getTextContent();
			
			for (int i = start; i < end; ) {
				int next = text.nextSpanTransition(i, end, CharacterStyle.class);
				final CharacterStyle[] style = text.getSpans(i, next, CharacterStyle.class);

				for (int j = 0; j < style.length; j++) {
					if (ClassSpan.isInstance(style[j])) {
						final int span_start = text.getSpanStart(style[j]);
						final int span_end = text.getSpanEnd(style[j]);
						text.removeSpan(style[j]);
						
						if (span_start < start) {
							try {
								getTextContent().setSpan(ClassSpan.newInstance(), span_start, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							} catch (InstantiationException e) {
							} catch (IllegalAccessException e) {
							}
						}
						if (span_end > end) {
							try {
								getTextContent().setSpan(ClassSpan.newInstance(), end, span_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							} catch (InstantiationException e) {
							} catch (IllegalAccessException e) {
							}
						}
					}
				}
				i = next;
			}
		}
	}
	
	/**
	 * Adds a ChineseStyleSpan for the given Typeface style bits. Removal uses the same split logic
	 * as the class-based version.
	 */
	public void setStyle (boolean bStyle, int start, int end, int textStyle) {
		
		if (bStyle) {
			getTextContent().setSpan(new ChineseStyleSpan(textStyle), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		} else {
			Spannable text = getTextContent();
			
			for (int i = start; i < end; ) {
				int next = text.nextSpanTransition(i, end, CharacterStyle.class);
				final CharacterStyle[] style = text.getSpans(i, next, CharacterStyle.class);

				for (int j = 0; j < style.length; j++) {
					if (style[j] instanceof StyleSpan) {
						int s = ((StyleSpan) style[j]).getStyle();
						
						// Matches any StyleSpan sharing a bit with textStyle, so clearing BOLD
						// also catches BOLD_ITALIC spans. The remnants are re-added with textStyle
						// alone.
						if ((s & textStyle) != 0) {
							final int span_start = text.getSpanStart(style[j]);
							final int span_end = text.getSpanEnd(style[j]);
							text.removeSpan(style[j]);
							
							if (span_start < start) {
								getTextContent().setSpan(new ChineseStyleSpan(textStyle), span_start, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							if (span_end > end) {
								getTextContent().setSpan(new ChineseStyleSpan(textStyle), end, span_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}
				}
				i = next;
			}
		}
	}
	
	/**
	 * Re-sends the editor's current selection bounds through its selection callback.
	 */
	public void textSelectionChange () {
		if (m_editText != null) {
			m_editText.onSelectionChanged(getSelectionStart(), getSelectionEnd());
		}
	}
	
	public void setCalendarEditText (boolean isCalendar) {
		if (m_calendar_view != null) {
			if (isCalendar) {
				m_calendar_view.setVisibility(View.VISIBLE);
			} else {
				m_calendar_view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The calendar state exists only as the icon's visibility; there is no separate flag.
	 */
	public boolean isCalendar () {
		boolean retVal = false;
		
		if (m_calendar_view != null) {
			int visibility = m_calendar_view.getVisibility();
			
			if (visibility == View.VISIBLE) {
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	public void cancelImageTextTrigger () {
		if (getEditItemType() == QNoteEditorUtility.editItemType.imageEditText) {
			if (m_editText != null) {
				m_editText.cancelImageTextTrigger();
			}
		}
	}
	
	/**
	 * True only for strings that parse as a Java int. "1.5", "300px", null and values outside the
	 * int range give false, while a leading sign such as "-5" is accepted.
	 */
	public boolean isNumeric(String str){
		try{
			Integer.parseInt(str);
		}catch(NumberFormatException nfe) {
			return false;
		}
		return true;
	}
	
	public void setThumbUrl(String thumbUrl){
		if(this.getEditItemType() == QNoteEditorUtility.editItemType.imageEditText ){
			((ImageView)m_front_view).setTag(R.string.img_local_thumb_url,thumbUrl);
		}
	}
	
	/**
	 * Assumes the row is attached to a ViewGroup parent; a detached row throws.
	 */
	private int getPos() {
		return ((ViewGroup)this.getParent()).indexOfChild(this);
	}
	
	/**
	 * Inflates a plain text row, initialises it, and hands it to the page at index 0 so it sits
	 * above this image.
	 */
	private void insertFirstText() {
		QNoteEditorEditItemLayout item_edittext = (QNoteEditorEditItemLayout) LayoutInflater.from(m_context).inflate(R.layout.edit_item_edittext, null);
		item_edittext.itemInit();
		((QNoteEditorPageLayout) getParent()).handleAddedItem(item_edittext, 0, 0);
	}
	
	/**
	 * Only image rows find a progress bar, so this is a no-op for other kinds.
	 */
	public void setProgress(boolean isProgress){
		if(m_progressbar != null){
			if(isProgress){
				m_progressbar.setVisibility(View.VISIBLE);
			}else{
				m_progressbar.setVisibility(View.GONE);
			}
		}
	}
	
	public EditText getEditText(){
		return m_editText;
	}
	
	/**
	 * Applies the span's style on top of the paint's current typeface when text is drawn and when
	 * it is measured.
	 */
	public static class ChineseStyleSpan  extends android.text.style.StyleSpan {
				
		public ChineseStyleSpan(int src) {
	        super(src);
	    }

	    public ChineseStyleSpan(Parcel src) {
	        super(src);
	    }
	    

	    @Override
	    public void updateDrawState(TextPaint ds) {
	        newApply(ds, getStyle());
	    }

	    @Override
	    public void updateMeasureState(TextPaint paint) {
	    	newApply(paint, getStyle());
	    }

	    private static void newApply(Paint paint, int style) {
	        int oldStyle;

	        Typeface old = paint.getTypeface();
	        if (old == null) {
	            oldStyle = 0;
	        } else {
	            oldStyle = old.getStyle();
	        }

	        // Combines the bits already on the paint with the span's bits: a bold typeface with an
	        // ITALIC span wants BOLD_ITALIC.
	        int want = oldStyle | style;

	        Typeface tf;
	        if (old == null) {
	            tf = Typeface.defaultFromStyle(want);
	        } else {
	            tf = Typeface.create(old, want);
	        }

	        // Bits the created typeface cannot provide are faked. Bold becomes fake-bold, while
	        // the italic skew is applied whenever italic is wanted, even when the typeface already
	        // supplies italic.
	        int fake = want & ~tf.getStyle();

	        if ((fake & Typeface.BOLD) != 0) {
	            paint.setFakeBoldText(true);
	        }

	        if ((want & Typeface.ITALIC) != 0) {
	            paint.setTextSkewX(-0.2f);
	        }

	        paint.setTypeface(tf);
	    }
	}
}
