/*
 * Adapts a list of database record ids into list rows that show a name for each id. The
 * constructor's type string decides whether each id is looked up as a book, a note or a page. The
 * lookup runs through DBUtilityAP every time a row is bound, so the names reflect the database at
 * draw time. Row views are recycled through a DialogViewTag kept in each view's tag.
 */
package com.zendavel.qnote.todolist;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.R;

import java.util.ArrayList;

public class DialogListViewAdapter extends BaseAdapter
{
    /**
     * getView compares mType against these three values with equals. Any other string leaves every
     * row's name as "".
     */
    public static final String BOOK = "book";
    public static final String NOTE = "note";
    public static final String PAGE = "page";
    private Context mContext;
    private ArrayList<Integer> mIdList;
    private String mType;
    
    public static class DialogViewTag
    {
        /**
         * Holds the row's TextView so it is found once per inflated view. The id is rewritten on
         * every bind, so the tag always matches the row's current position.
         */
        TextView name;
        int id;
    }

    public DialogListViewAdapter(Context context, ArrayList<Integer> idList, String type)
    {
        mContext = context;
        mIdList = idList;
        mType = type;
    }

    @Override
    public int getCount()
    {
        return mIdList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mIdList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the record id itself, not the position. For example, ids [7, 3] give
        // getItemId(1) == 3.
        return mIdList.get(position);
    }

    @Override
    public View getView(final int POSITION, View convertView, ViewGroup parent)
    {
        DialogViewTag dialogViewTag;
        String name = "";
        // A null convertView means there is no recycled row, so a new one is inflated and given a
        // fresh tag. Otherwise the existing tag is reused.
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.dialog_listview_ele, null);
            dialogViewTag = new DialogViewTag();
            convertView.setTag(dialogViewTag);
            dialogViewTag.name = (TextView) convertView.findViewById(R.id.contentTV);
        }
        else
        {
            dialogViewTag = (DialogViewTag) convertView.getTag();
        }

        // An unknown type leaves name at "", and the row shows empty text rather than failing.
        if (mType.equals(BOOK))
        {
            name = DBUtilityAP.getBookNameById(mIdList.get(POSITION), mContext);
        }
        else if (mType.equals(NOTE))
        {
            name = DBUtilityAP.getNoteNameById(mIdList.get(POSITION), mContext);
            Log.v("nameString", name);
        }
        else if (mType.equals(PAGE))
        {
            name = DBUtilityAP.getPageNameById(mIdList.get(POSITION), mContext);
        }

        dialogViewTag.name.setText(name);
        dialogViewTag.id = mIdList.get(POSITION);
        convertView.setTag(dialogViewTag);

        return convertView;
    }
}
