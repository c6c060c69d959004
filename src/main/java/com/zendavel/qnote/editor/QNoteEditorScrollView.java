package com.zendavel.qnote.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The editor page's scroll view (R.id.editor_page_scroll); the editor polls its scroll position to
 * load images lazily.
 */
public class QNoteEditorScrollView extends ScrollView {

	public QNoteEditorScrollView(Context context) {
		super(context);
	}

	public QNoteEditorScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QNoteEditorScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
