/*
 * Shows books as expandable groups and each book's notes as their children, built on
 * CursorTreeAdapter. The group cursor supplies book rows, and getChildrenCursor queries the notes
 * for the group's cb_id. Group rows reuse the book list layout and badge rules but always hide the
 * settings controls. Child rows show a note name, a color swatch and a page count. Each count
 * comes from a query run during the bind and closed right after getCount.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.R;
import com.zendavel.qnote.utility.Authority;

public class BookNoteCursorTreeAdapter extends CursorTreeAdapter {
	
	/**
	 * Context used for the child-cursor and page-count queries; bindGroupView uses the context
	 * passed in instead.
	 */
	private Context m_context = null;
	
	public BookNoteCursorTreeAdapter(Cursor cursor, Context context) {
		super(cursor, context);
		m_context = context;
	}

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor,
            boolean isLastChild) {
    	
    	TextView textNoteName = (TextView) view.findViewById(R.id.note_name);
		TextView textPageCount = (TextView) view.findViewById(R.id.note_page_count);
		RelativeLayout colorArea = (RelativeLayout) view.findViewById(R.id.color_area);
    	
		String ntName = cursor.getString(cursor.getColumnIndex("note_name"));
		String color = cursor.getString(cursor.getColumnIndex("note_color"));
		// note_color must be a string that Color.parseColor accepts, such as #RRGGBB; any other
		// value throws IllegalArgumentException.
		colorArea.setBackgroundColor(Color.parseColor(color));
		// The page count comes from this query's row count; the cursor is closed before the text
		// is set.
		Cursor pageCur = DBUtilityAP.queryPageCursorByNoteID(m_context ,cursor.getInt(cursor.getColumnIndex("cn_id")));
		final int bkNoteCount = pageCur.getCount();
		pageCur.close();
		
		textNoteName.setText(ntName);
		textPageCount.setText(String.valueOf(bkNoteCount));
		
		// The tag holds the note's cn_id as an Integer, so code holding the view can read the note
		// id.
		view.setTag(cursor.getInt(cursor.getColumnIndex("cn_id")));
		
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor,
            boolean isExpanded) {
    	
    	String[] projection = null;
        final BookViewHolder holder;
        // Checked with instanceof rather than null; any tag that isn't a BookViewHolder, including
        // an Integer, gets a new holder. bookIcon isn't looked up here and isn't used below.
        if(!(view.getTag() instanceof BookViewHolder ))
        {
        	holder = new BookViewHolder();
        	holder.btnBookSetting = (Button)view.findViewById(R.id.btn_book_setting);
        	holder.settingLayout = (RelativeLayout)view.findViewById(R.id.book_setting_layout);
        	holder.textBookName = (TextView)view.findViewById(R.id.bk_name);
        	holder.textNoteCount = (TextView)view.findViewById(R.id.bk_note_count);
        	holder.shareBlock = (LinearLayout)view.findViewById(R.id.share_block);
        	holder.shareIcon = (ImageView)view.findViewById(R.id.share_icon);
        	holder.shareAuthor = (TextView)view.findViewById(R.id.share_author);
        	holder.systemIcon = (ImageView)view.findViewById(R.id.system_icon);
        }
        else
        {
        	holder = (BookViewHolder)view.getTag();
        }
        
        holder.bookID = cursor.getInt(cursor.getColumnIndex("cb_id"));
        String bkName = cursor.getString(cursor.getColumnIndex("book_name"));
		String author = cursor.getString(cursor.getColumnIndex("book_creator"));
		int auth = cursor.getInt(cursor.getColumnIndex("book_authority"));
		Authority.AuthSetting setting = Authority.getAuthSetting(auth);
		if(!setting.bOwner){
			
			holder.shareBlock.setVisibility(View.VISIBLE);
			if(setting.bShare){
				holder.shareIcon.setBackgroundResource(R.drawable.user_1);
			}else if(setting.bEdit){
				holder.shareIcon.setBackgroundResource(R.drawable.user_3);
			}else{
				holder.shareIcon.setBackgroundResource(R.drawable.user_2);
			}
			
			holder.shareAuthor.setText(author);
		}else{
			projection = new String[1];
			projection[0] = "coAuthor_id";
			// Only coAuthor_id is projected because just the count matters.
			Cursor cur = DBUtilityAP.queryCoAuthorByBookCID(context, holder.bookID, projection);
			if(cur.getCount() > 0){
				holder.shareBlock.setVisibility(View.VISIBLE);
				holder.shareIcon.setBackgroundResource(R.drawable.user);
				holder.shareAuthor.setText(author);
				
			}else{
				holder.shareBlock.setVisibility(View.GONE);
			}
			cur.close();
		}
		
		projection = new String[1];
		projection[0] = "cn_id";
		Cursor noteCur = DBUtilityAP.queryNotesCursorByBookID(context ,cursor.getInt(cursor.getColumnIndex("cb_id")), projection);
		final int bkNoteCount = noteCur.getCount();
		noteCur.close();
		
		holder.textBookName.setText(bkName);
		holder.textNoteCount.setText(String.valueOf(bkNoteCount));
		
		// Groups always get the plain book background and hidden settings controls; book_type
		// isn't read here, so a system book looks like any other.
		view.setBackgroundResource(R.drawable.book_item);
		holder.systemIcon.setVisibility(View.GONE);
		holder.textNoteCount.setVisibility(View.VISIBLE);
		holder.settingLayout.setVisibility(View.GONE);
		holder.btnBookSetting.setVisibility(View.GONE);

		view.setTag(holder);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Given the group, we return a cursor for all the children within that group

        int cbid = groupCursor.getInt(groupCursor.getColumnIndex("cb_id"));
        return DBUtilityAP.queryNotesCursorByBookID(m_context, cbid);
    }

    @Override
    protected View newChildView(final Context context, Cursor cursor, boolean isLastChild,
            ViewGroup parent) {
    	
    	LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.note_list_item, parent, false);
        
    	return view;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded,
            ViewGroup parent) {
    	
    	LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.book_list_item, parent, false);
        
    	return view;
    }
    
    @Override
    public View getChildView (int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
    	View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    	        
        return v;
    }
};
