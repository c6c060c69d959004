/*
 * Tag model and list adapter for choosing tags with checkboxes. TagText holds one tag's label, its
 * checked state and some bookkeeping fields. TagAdapter keeps its list sorted case-insensitively,
 * writes each row's checkbox state back into that item's checked field, and can snapshot the list
 * with saveTag and restore it with recoverTag. Positions returned by addTag and getTagPos index
 * this sorted list.
 */
package com.zendavel.qnote.editor;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QNoteEditorTag {
    
    public static class TagText {
        String tagText = "";
        boolean checked = false;
        boolean originalChecked = false;
        boolean bNeedInsert = false;
        int tagId = -1;
        
        /**
         * Equality compares labels case-sensitively, so "Work" and "work" are unequal even though
         * they sort next to each other. The argument is cast without a type check.
         */
        @Override
        public boolean equals(Object o)
        {
            return tagText.equals( ((TagText)o).tagText );
        }
        
    }
    
    public static class IgnoreCaseComparator implements Comparator<TagText> {
        
        /**
         * Ordering ignores case, so "apple" sorts before "Banana".
         */
        public int compare(TagText tagTextA, TagText tagTextB) {
            return tagTextA.tagText.compareToIgnoreCase(tagTextB.tagText);
        }
    }
    
    public static class TagAdapter extends ArrayAdapter<TagText> {
        Context m_context = null;
        List<TagText> tagList = null;
        List<TagText> backupTagList = null;
        
        Comparator<TagText> comparator = new IgnoreCaseComparator();
        
        public TagAdapter( Context context, int resource, int textViewResourceId, List<TagText> objects ) {
            super(context, resource, textViewResourceId, objects);
            // The caller's list is sorted in place and kept as tagList, so the adapter, tagList
            // and the caller share one list; backupTagList is a separate copy.
            Collections.sort( objects, comparator);
            tagList = objects;
            backupTagList = new ArrayList<TagText>(objects);
            m_context = context;
        }
        
        /**
         * Returns the tag's index after the re-sort: adding "c" to [b, d] returns 1. If an equal
         * label already exists, the first match is returned.
         */
        public int addTag( TagText tagString ) {
            tagList.add( tagString );
            Collections.sort( tagList, comparator);
            return getTagPos(tagString.tagText);
        }
        
        /**
         * Linear, case-sensitive scan that returns -1 when no label matches; it logs each label it
         * passes.
         */
        public int getTagPos( String name ) {
            int pos = -1;
            for( int i = 0; i < tagList.size(); i++ )
            {
            	Log.d("TEST_BASE64_TAG", "[QNoteEditorTag] - tag "+i+": "+tagList.get(i).tagText);
                if( tagList.get(i).tagText.equals( name ) ) {
                    pos = i;
                    break;
                }
            }
            return pos;
        }
        
        /**
         * Copies references, not tags, so changes to a tag's checked field after saving still show
         * after recoverTag.
         */
        public void saveTag() {
            backupTagList.clear();
            backupTagList.addAll( tagList );
        }
        
        /**
         * Restores the list's membership and order to the last saveTag snapshot.
         */
        public void recoverTag() {
            tagList.clear();
            tagList.addAll( backupTagList );
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TagText item = getItem( position );
            if( convertView == null ) {
                convertView = LayoutInflater.from( m_context ).inflate(R.layout.tag_list_item, parent, false );
            }
            
            TextView text = (TextView) convertView.findViewById( R.id.tag_listitem_text );
            CheckBox cb = (CheckBox) convertView.findViewById( R.id.tag_listitem_checkbox);
            // The listener is attached before setChecked below, so on a recycled row setChecked
            // writes into the current item instead of the one previously bound to that view.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    TagText singleTag = item;
                    singleTag.checked = isChecked;
                }
            });
            
            // The context must be an Activity, or this cast fails.
            GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) ((Activity) m_context).getApplication();
            // The label is parsed as HTML only in the non-trial version and only when it contains
            // no "<"; in that case "a&amp;b" shows as "a&b", while a label containing "<b>" is
            // shown literally.
            if ( (!loginInfo.getIsTrialVersion()) && !item.tagText.contains("<") && !item.tagText.contains("</") ){
            	text.setText(Html.fromHtml(item.tagText));
            }else{
            	text.setText( item.tagText );
            }
            
            cb.setChecked(item.checked);
            return convertView;
        }

    }
}
