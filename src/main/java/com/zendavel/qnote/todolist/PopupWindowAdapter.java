/*
 * Shows a list of strings in a popup. One row, chosen with setIdx, is marked by a visible
 * indicator image. It uses the same row layout as the dialog list, and it caches the row's text
 * and indicator views in a PopWindowViewTag.
 */
package com.zendavel.qnote.todolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qnote.R;

import java.util.ArrayList;

public class PopupWindowAdapter extends BaseAdapter{
    private Context mContext;
    /**
     * The constructor replaces this initial empty list with the caller's list, so later changes to
     * that list show up on the next bind.
     */
    private ArrayList<String> mList = new ArrayList<>();
    /**
     * -1 matches no position, so no row is marked until setIdx is called.
     */
    private int idx = -1;
    
    public static class PopWindowViewTag
    {
        TextView item;
        ImageView indicator;
    }
    
    public PopupWindowAdapter(Context context, ArrayList<String> list)
    {
        super();
        mContext = context;
        mList = list;
    }
    
    @Override
    public int getCount()
    {
        return mList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Rows have no ids of their own, so the position stands in as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        PopWindowViewTag viewTag;
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.dialog_listview_ele, null);
            viewTag = new PopWindowViewTag();
            viewTag.item = (TextView) convertView.findViewById(R.id.contentTV);
            viewTag.indicator = (ImageView) convertView.findViewById(R.id.task_filter_idx);
            convertView.setTag(viewTag);
        }
        else
        {
            viewTag = (PopWindowViewTag) convertView.getTag();
        }

        viewTag.item.setText(mList.get(position));
        // Both branches set visibility because a recycled row may still show the indicator from
        // its earlier position. INVISIBLE keeps the indicator's space, so text stays aligned
        // across rows.
        if (idx == position) {
        	viewTag.indicator.setVisibility(View.VISIBLE);
    	} else {
    		viewTag.indicator.setVisibility(View.INVISIBLE);
    	}
        convertView.setTag(viewTag);
        return convertView;
    }

    /**
     * This does not redraw the list. The mark moves only when rows are bound again.
     */
    public void setIdx(int idx) {
        this.idx = idx;
    }


}
