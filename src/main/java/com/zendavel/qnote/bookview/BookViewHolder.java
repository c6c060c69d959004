/*
 * A plain holder of package-visible view references and a book id for one book entry, with no
 * behaviour of its own.
 */
package com.zendavel.qnote.bookview;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BookViewHolder
{
	TextView textBookName;
	TextView textNoteCount;
	int bookID;
	Button btnBookSetting;
	RelativeLayout settingLayout;
	LinearLayout shareBlock;
	ImageView systemIcon;
	ImageView shareIcon;
	TextView shareAuthor;
	ImageView bookIcon;
}
