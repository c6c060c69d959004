package com.zendavel.qnote.todolist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.PageActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
    /**
     * Every page id in this list needs an entry in mChildList. getChild, getChildrenCount and
     * getGroupView call size or get on the mapped list, so a missing key throws a
     * NullPointerException.
     */
    private ArrayList<Integer> mGroupPageIdList;
    private HashMap<Integer, ArrayList<TodoItem>> mChildList;
    /**
     * -1 matches no position, because positions start at 0, so by default no settings panel is
     * visible.
     */
    private int showSettingGroupID = -1;
    private int showSettingChildID = -1;

	private Handler handler = null;

	@SuppressLint("UseSparseArrays")
	public ExpandableListAdapter(Context context, ArrayList<Integer> groupPageIdList,
			HashMap<Integer, ArrayList<TodoItem>> childMap, Handler handler) {
		this.mContext = context;
        mGroupPageIdList = groupPageIdList;
        mChildList = childMap;
        this.handler = handler;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return this.mChildList.get(this.mGroupPageIdList.get(groupPosition))
                .get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
        // The child id is the task's own id, which fits hasStableIds returning true.
        TodoItem item = this.mChildList.get(this.mGroupPageIdList.get(groupPosition))
                .get(childPosition);
        return item.getId();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		final TodoItem childTodoItem = (TodoItem) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.todolist_listview_item, parent, false);
		}
		
        final TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.childCheckBox);
		// The box is cleared first because convertView may be a recycled row that was last bound
		// to a completed task.
		checkBox.setChecked(false);
		if (childTodoItem.isComplete())
		{
			checkBox.setChecked(true);
		}

		final RelativeLayout checkboxLayout = (RelativeLayout) convertView.findViewById(R.id.checkbox_layout);
        checkboxLayout.setClickable(true);
		View.OnClickListener checkboxLayoutBtnListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The flag is set from the box's state at click time: a checked box stores "0"
				// (incomplete) and an unchecked box stores "1". The item therefore records the
				// opposite of what the box showed before the tap.
				childTodoItem.setComplete(checkBox.isChecked() ? "0" : "1");
                // getGroup returns the boxed page id, and the cast unboxes it for checkTask.
                int CPID = (int) getGroup(groupPosition);
                String taskID = childTodoItem.getTaskID();
                TodoUtility.checkTask(mContext, checkBox, CPID, taskID);
			}
		};
		checkboxLayout.setOnClickListener(checkboxLayoutBtnListener);
        View settingLayout = convertView.findViewById(R.id.task_setting);
        // The match is by position, not by id, so the panel stays at that position if the lists
        // are reordered.
        if (showSettingGroupID == groupPosition && showSettingChildID == childPosition){
            settingLayout.setVisibility(View.VISIBLE);
        } else {
            settingLayout.setVisibility(View.GONE);
        }
		txtListChild.setText(childTodoItem.getDescription());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
        return this.mChildList.get(this.mGroupPageIdList.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
        return this.mGroupPageIdList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
        Log.v("getGroupCount", "" + this.mGroupPageIdList.size());
        return this.mGroupPageIdList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
        return mGroupPageIdList.get(groupPosition);
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {
        // This page id is captured by the button listener below, so a recycled header always opens
        // the page it is currently bound to.
        final int headerPageId = (int) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.todolist_listview_header, parent, false);

		}
		ImageView indicator = (ImageView)convertView.findViewById(R.id.todo_group_indicator);
		// A collapsed group shows list_open and an expanded one shows list_close.
		if (!isExpanded)
		{
			indicator.setBackgroundResource(R.drawable.list_open);
		} else {
			indicator.setBackgroundResource(R.drawable.list_close);
		}

		Button btnViewPage = (Button)convertView.findViewById(R.id.view_task_btn);
		// A new listener is set on every bind, replacing the one left from the row's previous
		// group.
		btnViewPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                viewTaskPage(headerPageId);
			}
		});

		final TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.lblListHeader);
		final TextView countText = (TextView) convertView.findViewById(R.id.lblListHeaderCount);
        lblListHeader.setText(DBUtilityAP.getBookNotePageNameByPageId(headerPageId, this.mContext));
        // The count is the size of the page's whole task list, completed tasks included.
        countText.setText(String.valueOf(mChildList.get(headerPageId).size()));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
    /**
     * Storing these values does not redraw anything. The panel appears or hides only when rows are
     * next bound. Passing -1 for either value hides every panel.
     */
    public void setShowSettingID(int groupID, int childID) {
        this.showSettingGroupID = groupID;
        this.showSettingChildID = childID;
    }

    /**
     * The confirmation dialog appears only when both the book id and the note id are found for the
     * page. Otherwise the button does nothing.
     */
    private void viewTaskPage(final int pageId){
        String bookId = DBUtilityAP.getBookIdByPageId(String.valueOf(pageId), mContext);
        String noteId = DBUtilityAP.getNoteIdByPageId(String.valueOf(pageId), mContext);
        if (bookId != null && noteId != null) {
	        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
	                .setMessage(this.mContext.getResources().getString(R.string.todolist_open_page));
	        dialog.setPositiveButton(this.mContext.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(mContext, PageActivity.class);
                    // REORDER_TO_FRONT brings an existing PageActivity instance to the front
                    // instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    Bundle bundle = new Bundle();
                    bundle.putInt("pageID", pageId);

                    // The note and book ids are read from the page's row when OK is pressed, and
                    // the cursor is closed once both have been read.
                    Cursor cur = DBUtilityAP.queryPageByPageCID(mContext, pageId);

                    bundle.putInt("noteID", DBUtilityAP.getFieldID(cur, "p_noteid"));
                    bundle.putInt("bookID", DBUtilityAP.getFieldID(cur, "p_bookid"));
                    cur.close();

                    intent.putExtra("pageViewerBundle", bundle);
                    mContext.startActivity(intent);
                }
            });
	        // A null listener means Cancel only dismisses the dialog.
	        dialog.setNegativeButton(this.mContext.getResources().getString(R.string.cancel), null);
	        AlertDialog dia = dialog.create();
	        dia.show();
        }
    }
}
