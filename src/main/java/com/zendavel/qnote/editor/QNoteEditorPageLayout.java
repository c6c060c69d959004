/*
 * Manages a page of stacked QNoteEditorEditItemLayout views and turns key events, toolbar actions
 * and indent changes into insertions, conversions, merges and removals of those items. Item type 0
 * is built from the edit_item_edittext layout; on Enter, types 1 to 3 continue from the checkbox,
 * numbered-bullet and bullet layouts; type-4 items are tracked in imgArray. Additions go through
 * handleAddedItem and removals through removeEditItem. Both rebuild the pre/next sibling links
 * between same-level, same-type neighbours and renumber type-2 chains through numBulletHandler.
 * Items report keys by sending a QNoteEditorKeyCodeHandlerObj to m_keyCodeHandler, and structural
 * edits share the reentrant mutex lock.
 */
package com.zendavel.qnote.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zendavel.qnote.R;
import com.zendavel.qnote.utility.EditorItemViewTag;

import java.util.ArrayList;

/**
 * Every child is cast to QNoteEditorEditItemLayout wherever getChildAt or getFocusedChild is used,
 * so any other child view type would fail those casts.
 */
public class QNoteEditorPageLayout extends LinearLayout
{
    Context m_context = null;
    /**
     * The focus, selection and text handlers are handed to an item only in handleAddedItem, so
     * items added before these setters run never receive them.
     */
    Handler m_focusHandler = null;
    Handler m_selectionHandler = null;
    Handler m_keyCodeHandler = null;
    Handler m_textHandler = null;
    Bitmap bitmapHolder;
    /**
     * Alias of this page, used inside the anonymous key handler where this would mean the Handler.
     */
    LinearLayout m_layout;
    /**
     * Lock taken by the key handler, combinePreviousView, handleAddedItem, insertCalendar and
     * getFocusedChild; Java locks are reentrant, so the key handler can call into the others while
     * holding it.
     */
    Object mutex = new Object();
    /**
     * Type-4 items in the order handleAddedItem added them, not page order; removeEditItem drops
     * them again.
     */
    ArrayList<QNoteEditorEditItemLayout> imgArray; 
    public QNoteEditorPageLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public QNoteEditorPageLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    public QNoteEditorPageLayout(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * All three constructors end here; the no-argument Handler binds to the looper of the
     * constructing thread, so key messages are handled on that thread.
     */
    private void init(Context context)
    {    	 
    	 m_context = context;
         m_layout = this;
         imgArray = new ArrayList<QNoteEditorEditItemLayout>();
    	 
         m_keyCodeHandler = new Handler(){
        	  @Override
              public void handleMessage(Message msg)
              {
        		  synchronized (mutex){
	                  super.handleMessage(msg);
	                  QNoteEditorKeyCodeHandlerObj keyCodeHandlerObj = (QNoteEditorKeyCodeHandlerObj)msg.obj;
	                  // Edits act on the focused child, which may differ from the item that sent
	                  // the message; with no focused child the message is ignored.
	                  QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)m_layout.getFocusedChild();
	                  if(focusedItem != null)
	                  {
	                      // Taken only when the sending item is type 4; the inner edits run only
	                      // if that item is also the focused one, but cancelImageTextTrigger at
	                      // the end runs in both cases.
	                      if(keyCodeHandlerObj.editItem != null && keyCodeHandlerObj.editItem.getEditItemType() == 4)
	                      {
	                          if(focusedItem == keyCodeHandlerObj.editItem)
	                          {
	                              if(keyCodeHandlerObj != null && keyCodeHandlerObj.getKeycode() == KeyEvent.KEYCODE_DEL)
	                              {
	                                  // press delete and turn this item into a text item
	                                  removeFrontView(keyCodeHandlerObj.editItem);
	                              }
	                              else
	                              {
	                                  // other key: move typed text into a following text item
	                            	  String infService = Context.LAYOUT_INFLATER_SERVICE;
	  	                      		  LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(infService);

	                            	  QNoteEditorEditItemLayout nextItem = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_edittext, null);
	                            	  // With the image focused, addEditItem places the new item
	                            	  // after it; the image's whole text is then appended to the
	                            	  // new item and deleted from the image, leaving the image
	                            	  // item's text empty.
	                            	  addEditItem(nextItem);
	                            	  nextItem.appendText(new SpannableStringBuilder(keyCodeHandlerObj.editItem.getTextContent(), 0, keyCodeHandlerObj.editItem.getTextLength()));
	                            	  keyCodeHandlerObj.editItem.deleteText(0, keyCodeHandlerObj.editItem.getTextLength());
	                              }
	                          }
	                          keyCodeHandlerObj.editItem.cancelImageTextTrigger();
	                      }
	                      else if(keyCodeHandlerObj.getLen() == 0 && keyCodeHandlerObj.getStart() == 0 && keyCodeHandlerObj.getEnd() == 0 && keyCodeHandlerObj.getEditItem().getEditItemType() != 0)
	                      {
	                          if(focusedItem.isCalendar())
	                          {
	                        	  focusedItem.setCalendarEditText(false);
	                          }
	                          else if(focusedItem.getEditItemType() != 0)
	                          {
	                              removeFrontView(focusedItem);
	                          }
	                          else if(keyCodeHandlerObj.getKeycode() == KeyEvent.KEYCODE_DEL)
	                          {
	                              // The indent is cleared before any removal, so Delete on an
	                              // indented empty text item needs two presses to remove it, and
	                              // the last remaining item is never removed.
	                              if(focusedItem.getLevel() > 0)
	                              {
	                                  // reset indent level first
	                                  focusedItem.setLevel(0);
	                              }
	                              else if(m_layout.getChildCount() > 1)
	                              {
	                                  // remove this item and focus the previous one
	                                  int idx = m_layout.indexOfChild(focusedItem);
	                                  removeEditItem(focusedItem);
	                                  // Focus moves to the item now just before the removed
	                                  // position; if index 0 was removed, index 0 now holds the
	                                  // former second item. Example: removing index 3 focuses
	                                  // index 2.
	                                  QNoteEditorEditItemLayout newFocusItem = (QNoteEditorEditItemLayout)m_layout.getChildAt(idx == 0 ? idx : idx - 1);
	                                  newFocusItem.setSelection(newFocusItem.getTextLength());
	                                  newFocusItem.requestFocus();
	                              }
	                          }
	                      }
	                      else if(keyCodeHandlerObj.getKeycode() == KeyEvent.KEYCODE_ENTER)
	                      {
	                    	  String infService = Context.LAYOUT_INFLATER_SERVICE;
	                          LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(infService);
	                          switch(focusedItem.getEditItemType())
	                          {
	                              case 0:
	                            	  // Both branches build the same text item; the calendar
	                            	  // difference lies in insertNextNewItem, which does not split
	                            	  // calendar text.
	                            	  if(focusedItem.isCalendar())
	                                  {
	                                      QNoteEditorEditItemLayout item_edittext = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_edittext, null);
	                                      item_edittext.itemInit();
	                                      insertNextNewItem(item_edittext);
	                                  }else{
	                                	  QNoteEditorEditItemLayout item_edittext = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_edittext, null);
	                                      item_edittext.itemInit();
	                                      insertNextNewItem(item_edittext);
	                                 }
	                                  break;
	
	                              // On Enter, a list item continues as the same kind; for type 2,
	                              // handleAddedItem numbers the new item one past the focused one.
	                              case 1:
	                                  QNoteEditorEditItemLayout item_checkbox = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_checkbox, null);
	                                  item_checkbox.itemInit();
	                                  insertNextNewItem(item_checkbox);
	                                  break;
	
	                              case 2:
	                                  QNoteEditorEditItemLayout item_numbullet = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_numbullet, null);
	                                  item_numbullet.itemInit();
	                                  insertNextNewItem(item_numbullet);
	                                  break;
	
	                              case 3:
	                                  QNoteEditorEditItemLayout item_bullet = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_bullet, null);
	                                  item_bullet.itemInit();
	                                  insertNextNewItem(item_bullet);
	                                  break;
	                          }
	                      }
	                      else if(keyCodeHandlerObj.getKeycode() == KeyEvent.KEYCODE_DEL && keyCodeHandlerObj.getStart() == 0 && keyCodeHandlerObj.getEnd() == 0)
	                      {
	                          if(focusedItem.isCalendar())
	                          {
	                        	  focusedItem.setCalendarEditText(false);
	                          }
	                          else if(focusedItem.getEditItemType() != 0)
	                          {
	                              removeFrontView(focusedItem);
	                          }
	                          else if(focusedItem.getLevel() > 0)
	                          {
	                              focusedItem.setLevel(0);
	                          }
	                          else
	                          {
	                              combinePreviousView(focusedItem);
	                          }
	                      }
	                  }
        		  }
              }
          };
    }
    
    /**
     * Stored only; handleAddedItem hands it to each item added afterwards.
     */
    public void setFocusHandler(Handler handler)
    {
        m_focusHandler = handler;
    }

    public void setSelectionHandler(Handler handler)
    {
        m_selectionHandler = handler;
    }
    
    public void setTextHandler(Handler handler)
    {
        m_textHandler = handler;
    }
    
    /**
     * Indents (direction 0) or outdents (direction 1) the focused item by one level. It first
     * detaches the item from its old sibling chain, then links it to same-type siblings at the new
     * level and renumbers. Other direction values skip the detach but still relink. Outdent stops
     * at level 0; indent adds one to any level of 0 or more. Nothing happens without a focused
     * child.
     */
    public void levelModify(int direction)
    {
        QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) getFocusedChild();
        Siblings sibling = new Siblings();

        if(focusedItem != null)
        {
            int level = focusedItem.getLevel();
            int preLevel = level;

            switch(direction)
            {
                case 0:
                    level = level >= 0 ? level + 1 : level;
                    if(preLevel != level)
                    {
                        // handleSibling still sees the old level here, because setLevel runs only
                        // after the switch.
                        handleSibling(focusedItem, sibling);
                        // Once this item moves deeper, its old neighbours at the current level
                        // become adjacent siblings, so they are linked to each other when their
                        // types match and cut apart otherwise; the chain after the gap is
                        // renumbered either way.
                        if(sibling.preItem != null && sibling.nextItem != null)
                        {
                            if(sibling.preItem.getEditItemType() == sibling.nextItem.getEditItemType())
                            {
                                sibling.preItem.setNextSblingItem(sibling.nextItem);
                                sibling.nextItem.setPreSblingItem(sibling.preItem);
                            }
                            else
                            {
                                sibling.preItem.setNextSblingItem(null);
                                sibling.nextItem.setPreSblingItem(null);
                            }
                            numBulletHandler(sibling.nextItem);
                        }
                        else if(sibling.nextItem != null)
                        {
                            sibling.nextItem.setPreSblingItem(null);
                            numBulletHandler(sibling.nextItem);
                        }
                        else if(sibling.preItem != null)
                        {
                            sibling.preItem.setNextSblingItem(null);
                        }
                    }
                    break;

                case 1:
                    level = level > 0 ? level - 1 : level;
                    if(preLevel != level)
                    {
                        // Outdenting makes this item shallower, so it separates its old
                        // neighbours; they are only cut from it, not linked to each other, and the
                        // following chain restarts its numbering.
                        if(focusedItem.getPreSblingItem() != null)
                            focusedItem.getPreSblingItem().setNextSblingItem(null);
                        if(focusedItem.getNextSblingItem() != null)
                        {
                            focusedItem.getNextSblingItem().setPreSblingItem(null);
                            numBulletHandler(focusedItem.getNextSblingItem());
                        }
                    }
                    break;
            }
            // The width passed is the last measured width, which is 0 if the item has not been
            // through a layout pass yet.
            focusedItem.setLevel(level, focusedItem.getMeasuredWidth());

            // Siblings are searched again at the new level; the item's own links are cleared and
            // then set only toward neighbours of the same type.
            handleSibling(focusedItem, sibling);
            focusedItem.setNextSblingItem(null);
            focusedItem.setPreSblingItem(null);

            if(sibling.preItem != null && sibling.preItem.getEditItemType() == focusedItem.getEditItemType())
            {
                sibling.preItem.setNextSblingItem(focusedItem);
                focusedItem.setPreSblingItem(sibling.preItem);
            }
            if(sibling.nextItem != null && sibling.nextItem.getEditItemType() == focusedItem.getEditItemType())
            {
                sibling.nextItem.setPreSblingItem(focusedItem);
                focusedItem.setNextSblingItem(sibling.nextItem);
            }
            // For a type-2 item with a previous sibling, numbering continues from that sibling's
            // number; otherwise it restarts at 1.
            numBulletHandler(focusedItem);
        }
    }
    
    /**
     * Out-parameter filled by handleSibling: the nearest item at the same level on each side, or
     * null when there is none.
     */
    private class Siblings
    {
        public QNoteEditorEditItemLayout preItem = null;
        public QNoteEditorEditItemLayout nextItem = null;

        Siblings()
        {
            preItem = null;
            nextItem = null;
        }
    }
    
    /**
     * Splits the focused item at its selection end. The text from there to the end moves to
     * targetItem, which takes the same level and is added right after the focused item with the
     * cursor at 0. Calendar text is not split. Example: "hello world" with the selection end at 5
     * keeps "hello", and the new item gets " world". Expects a focused child.
     */
    public void insertNextNewItem(QNoteEditorEditItemLayout targetItem)
    {
        QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) getFocusedChild();
        int idx = indexOfChild(focusedItem);
        int insert_pos = idx + 1;

        if(!focusedItem.isCalendar())
        {
            // This SpannableStringBuilder constructor copies the spans inside the range, so bold,
            // italic and underline move with the text.
            targetItem.appendText(new SpannableStringBuilder(focusedItem.getTextContent(), focusedItem.getSelectionEnd(), focusedItem.getTextLength() ));
            focusedItem.deleteText(focusedItem.getSelectionEnd(), focusedItem.getTextLength());
        }
        targetItem.setLevel(focusedItem.getLevel());
        handleAddedItem(targetItem, insert_pos, 0);
    }
    
    /**
     * Replaces targetItem (or the focused child when null) with a new text item at the same index.
     * The new item keeps the old item's text, calendar flag, level and selection end, which turns
     * list and image items back into text.
     */
    public void removeFrontView(QNoteEditorEditItemLayout targetItem)
    {
        if(targetItem == null)
        {
            targetItem = (QNoteEditorEditItemLayout) getFocusedChild();
        }
        int idx = indexOfChild(targetItem);
        int level = targetItem.getLevel();
        // Index, level and selection are read before removeEditItem detaches the item.
        int selection = targetItem.getSelectionEnd();
        
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(infService);
        QNoteEditorEditItemLayout newEdittextItem = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_edittext, null);
        newEdittextItem.itemInit();
        newEdittextItem.setTextContent((SpannableStringBuilder)targetItem.getTextContent());
        newEdittextItem.setCalendarEditText(targetItem.isCalendar());
                
        removeEditItem(targetItem);                     
        
        newEdittextItem.setLevel(level);
        handleAddedItem(newEdittextItem, idx, selection);
    }
    
    /**
     * Reverse of removeFrontView: the focused item is swapped for targetItem at the same index,
     * and targetItem takes its text, level and cursor position. The calendar flag is copied only
     * when set, otherwise targetItem keeps its own value. Expects a focused child.
     */
    public void changeFrontView(QNoteEditorEditItemLayout targetItem)
    {
        QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) getFocusedChild();
        int idx = indexOfChild(focusedItem);
        int level = focusedItem.getLevel();
        int selection = focusedItem.getSelectionEnd();
        
        targetItem.setTextContent((SpannableStringBuilder)focusedItem.getTextContent());
        targetItem.setLevel(level);
        
        if(focusedItem.isCalendar())
        	targetItem.setCalendarEditText(true);                        

        removeEditItem(focusedItem);
        handleAddedItem(targetItem, idx, selection);
    }

    /**
     * Merges a type-0 item into the item before it. Nothing happens for the first item or for
     * other types, and an image before it only receives focus. The two texts are joined as plain
     * strings, and every span is then re-applied with EXCLUSIVE_EXCLUSIVE flags.
     */
    public void combinePreviousView(QNoteEditorEditItemLayout targetItem)
    {
    	synchronized (mutex) {    		
    		
    		int idx = indexOfChild(targetItem);
    		if (idx > 0 && targetItem.getEditItemType() == 0) {    		
	    		QNoteEditorEditItemLayout preItem = (QNoteEditorEditItemLayout)getChildAt(idx - 1);
	    		
	    		if(preItem.getEditItemType() == 4){
	    			preItem.requestFocus();
	    		} else {
	    			SpannableStringBuilder builder = new SpannableStringBuilder();
		    		int preLen = 0;
		            Editable targetItemContent = targetItem.getTextContent();
		            Editable preItemContent = preItem.getTextContent();
		            
		            // combine content
		            builder.append(preItemContent.toString());
		            builder.append(targetItemContent.toString());
		            
		            // combine span
		            preLen = preItem.getTextLength();
		            // Object.class returns spans of every kind, so all styling on both items is
		            // carried over.
		            Object spans[] = preItemContent.getSpans(0, preItemContent.length(), Object.class);
		            for(Object p : spans)
		            {
		                builder.setSpan(p, preItemContent.getSpanStart(p), preItemContent.getSpanEnd(p), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }
		            spans = targetItemContent.getSpans(0, targetItemContent.length(), Object.class);
		            for(Object p : spans)
		            {
		                // The target's spans are shifted by the previous text length. Example:
		                // previous "ab" and target "cd" underlined on 0 to 1 give "abcd" with the
		                // underline set on 2 to 3.
		                builder.setSpan(p, targetItemContent.getSpanStart(p) + preLen, targetItemContent.getSpanEnd(p) + preLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }
		            if(preItemContent.length() > 0)
		            {
		                builder.insert(preLen, "" + preItemContent.charAt(preLen - 1));
		                preLen++;
		            }
		            
		            // make sure text change
		            preItem.getEditText().setText(builder);
		            
		            // Removal relinks siblings around the gap; focus then goes to the merged item,
		            // and setSelection(preLen) places the cursor last.
		            removeEditItem(targetItem);
		            preItem.requestFocus();
		            preItem.moveCursorToEnd();
		            preItem.setSelection(preLen);
	    		}
    		}
    	}
    }
    
    /**
     * Returns null on an empty page, since getChildAt returns null for an index out of range.
     */
    public QNoteEditorEditItemLayout getLastChild()
    {
        return (QNoteEditorEditItemLayout)getChildAt(getChildCount() - 1);
    }
    
    /**
     * Adds the item through addEditItem, then writes the image path and size onto its tag, which
     * must be a non-null EditorItemViewTag. The tag is written even when addEditItem added
     * nothing.
     */
    public void addEditItem(QNoteEditorEditItemLayout item, String imgPath, int width, int height){
    	addEditItem(item);
    	EditorItemViewTag viewTag = ((EditorItemViewTag)item.getTag());
        viewTag.imgPath = imgPath;
        viewTag.imgWidth = width;
        viewTag.imgHeight = height;
        
        item.setTag(viewTag);
    }
    
    /**
     * Adds item next to the focused child, or converts the focused child, depending on both types;
     * itemInit runs first. Nothing is added when the page has no children or no focused child.
     */
    public void addEditItem(QNoteEditorEditItemLayout item)
    {
        QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)getFocusedChild();
        item.itemInit();
        
        if( getChildCount() > 0 && focusedItem != null)
        {            
            if(item.getEditItemType() == 4)
            {        
            	// An empty type-0 item with the cursor at 0 is replaced by the image: the image
            	// goes in at its index, pushing it down by one, and the empty item is then
            	// removed.
            	if( focusedItem.getTextLength() == 0 && focusedItem.getSelectionEnd() == 0 && focusedItem.getEditItemType() == 0)
            	{
            		handleAddedItem(item, indexOfChild(focusedItem), -1);
            		removeEditItem(focusedItem);
            	}
            	else
            	{
            		// Otherwise, text after the cursor is first split into a new level-0 text
            		// item. The stored focusedItem still points at the original item, so the image
            		// lands directly after it, ahead of the split text; -1 leaves the cursor
            		// alone.
            		if(focusedItem.getSelectionEnd() < focusedItem.getTextLength())
                      {
                          String infService = Context.LAYOUT_INFLATER_SERVICE;
                          LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(infService);
                          QNoteEditorEditItemLayout item_edittext = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_edittext, null);
                          item_edittext.itemInit();
                          insertNextNewItem(item_edittext);
                          item_edittext.setLevel(0);                    
                      }
                	  handleAddedItem(item, indexOfChild(focusedItem)+1, -1);
            	}
            }
            else if(focusedItem.getEditItemType() != item.getEditItemType() && focusedItem.getEditItemType() != 0 && focusedItem.getEditItemType() != 4)
            {
                changeFrontView(item);
            }
            else if(focusedItem.getEditItemType() == 0)
            {
                // With the cursor at the very start, the whole text item is converted; otherwise
                // it is split at the cursor.
                if(focusedItem.getSelectionEnd() == 0)
                {
                    changeFrontView(item);
                }
                else
                {
                    // press enter for change para
                    if(focusedItem.getSelectionEnd() == focusedItem.getTextLength() &&
                       focusedItem.getTextContent().charAt(focusedItem.getTextLength() - 1) == '\n')
                    {
                        // Reached only when the selection end is above 0 and equals the length, so
                        // the text is non-empty and charAt(length - 1) is in range.
                        focusedItem.replaceText(focusedItem.getTextLength() - 1, focusedItem.getTextLength(), "", 0, 0);
                    }
                    insertNextNewItem(item);
                }
            }
            else
            {
                // Same type as the focused item, or a non-image item while an image is focused:
                // the new item goes after it and carries the text after the cursor.
                insertNextNewItem(item);
            }
        }
    }

    /**
     * Sets every item but the last to WRAP_CONTENT height and stretches the last one, with its
     * EditText, to MATCH_PARENT unless it is type 4. TOP gravity is applied to both, so text
     * starts at the top of a stretched field. It runs after each add and removal, so the stretch
     * follows whichever item is last; an empty page does nothing.
     */
    public void handleLastItem(){
    	
    	QNoteEditorEditItemLayout lastItem = (QNoteEditorEditItemLayout) getChildAt(getChildCount()-1);    	
    	
    	for(int i=0; i < getChildCount(); i++){	
			
			if( i != getChildCount()-1)	//item in editor except last item
			{
				QNoteEditorEditItemLayout child = (QNoteEditorEditItemLayout)getChildAt(i);
				// The casts require LinearLayout params on each item and RelativeLayout params on
				// its EditText.
				LinearLayout.LayoutParams myImageViewParams = (LinearLayout.LayoutParams)child.getLayoutParams();
				myImageViewParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				child.setLayoutParams(myImageViewParams);
				
									
				EditText edittext = child.getEditText();
				edittext.setGravity(Gravity.TOP);
	            RelativeLayout.LayoutParams editTextParam = (RelativeLayout.LayoutParams)edittext.getLayoutParams();            
	            editTextParam.height = RelativeLayout.LayoutParams.WRAP_CONTENT;                     
	            edittext.setLayoutParams(editTextParam);
	            edittext.requestLayout();
	            child.requestLayout();	            
			}
			else{	//last item in editor
				if ( lastItem != null && lastItem.getEditItemType() != 4 ){
					Log.d("QNoteEditor", "handle 1");
					Log.d("QNoteEditor", "last item index:"+indexOfChild(lastItem));				
					LinearLayout.LayoutParams myImageViewParams = (LinearLayout.LayoutParams)lastItem.getLayoutParams();
					
					myImageViewParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
					lastItem.setLayoutParams(myImageViewParams);
												
					EditText edittext = lastItem.getEditText();
					edittext.setGravity(Gravity.TOP);
		            RelativeLayout.LayoutParams editTextParam = (RelativeLayout.LayoutParams)edittext.getLayoutParams();            
		            editTextParam.height = RelativeLayout.LayoutParams.MATCH_PARENT;                     
		            edittext.setLayoutParams(editTextParam);
		            
		            lastItem.requestLayout();
		            edittext.requestLayout();
					
		            Log.d("QNoteEditor", "last item height:"+lastItem.getLayoutParams().height);
				}				
			}    		
    	}
    }
    
    /**
     * Adds item at idx, which must lie between 0 and the child count, and links it to same-level
     * neighbours of its own type. It gives the item this page's handlers, focuses it, and applies
     * selection unless it is -1. Whitespace-only text is then cleared, type-2 numbering refreshed
     * and the last-item stretch reapplied.
     */
    public void handleAddedItem(QNoteEditorEditItemLayout item, int idx, int selection)
    {
    	synchronized (mutex) {
    		
    		Siblings sibling = new Siblings();
	        addView(item, idx);
	        
	        if(item.getEditItemType() == 4){
	        	imgArray.add(item);
	        }
	
	        // find sibling
	        handleSibling(item, sibling);
	
	        // A previous neighbour of another type is cut loose; it needs no renumbering, because
	        // numbers flow forward from the start of a chain.
	        if(sibling.preItem != null)
	        {
	            if(sibling.preItem.getEditItemType() == item.getEditItemType())
	            {
	                sibling.preItem.setNextSblingItem(item);
	                item.setPreSblingItem(sibling.preItem);
	            }
	            else
	            {
	                sibling.preItem.setNextSblingItem(null);
	            }
	        }
	        // A following neighbour of another type loses its predecessor, so its own chain
	        // restarts numbering at 1.
	        if(sibling.nextItem != null)
	        {
	            if(sibling.nextItem.getEditItemType() == item.getEditItemType())
	            {
	                sibling.nextItem.setPreSblingItem(item);
	                item.setNextSblingItem(sibling.nextItem);
	            }
	            else
	            {
	                sibling.nextItem.setPreSblingItem(null);
	                numBulletHandler(sibling.nextItem);
	            }
	        }
	
	        // The key handler is always this page's own; the other three are whatever the setters
	        // held at the time of adding.
	        item.setKeyCodeHandler(m_keyCodeHandler);
	        item.setFocusHandler(m_focusHandler);
	        item.setSelectionHandler(m_selectionHandler);
	        item.setTextHandler(m_textHandler);
	        item.requestFocus();
	        // -1 keeps the current selection
	        if(selection != -1)
	        {
	            item.setSelection(selection);
	        }
	        
	        // Whitespace-only text such as " \n" is replaced by an empty builder, which also drops
	        // any spans on it.
	        if("".equals(item.getTextContent().toString().trim()))
	        {
	            SpannableStringBuilder span = new SpannableStringBuilder();
	            span.clear();
	            item.setTextContent(span);
	        }
	        
	        numBulletHandler(item);
	        
	        handleLastItem();    		
    	}            
    }
        
    /**
     * Removes the item, then relinks the item that slides into its index with that item's
     * same-level neighbours and renumbers it. Nothing is relinked when the removed item was last.
     */
    public void removeEditItem(QNoteEditorEditItemLayout item)
    {
        // The index is taken before removal; afterwards the same index holds the former next item.
        int idx = indexOfChild(item);
        
        if(item.getEditItemType() == 4){
        	imgArray.remove(item);
        }       
        
        removeView(item);
        
        handleLastItem();  
         
        if(getChildCount() > idx)
        {            
            QNoteEditorEditItemLayout nextItem = (QNoteEditorEditItemLayout)getChildAt(idx);
            Siblings sibling = new Siblings();
            handleSibling(nextItem, sibling);

            if(sibling.preItem != null)
            {
                if(sibling.preItem.getEditItemType() == nextItem.getEditItemType())
                {
                    sibling.preItem.setNextSblingItem(nextItem);
                    nextItem.setPreSblingItem(sibling.preItem);
                }
                else
                {
                    sibling.preItem.setNextSblingItem(null);
                }
            }
            if(sibling.nextItem != null)
            {
                if(sibling.nextItem.getEditItemType() == nextItem.getEditItemType())
                {
                    sibling.nextItem.setPreSblingItem(nextItem);
                    nextItem.setNextSblingItem(sibling.nextItem);
                }
                else
                {
                    sibling.nextItem.setPreSblingItem(null);
                    numBulletHandler(sibling.nextItem);
                }
            }
            numBulletHandler(nextItem);
        }                
    }

    /**
     * Renumbers a type-2 chain from item onward along next-sibling links and ignores other types.
     * With a previous sibling, counting continues from that sibling's tag number, otherwise it
     * starts at 1. Example: previous sibling numbered 3 and a chain of three items gives 4, 5, 6.
     */
    public void numBulletHandler(QNoteEditorEditItemLayout item)
    {
        if(item.getEditItemType() == 2)
        {
            if(item.getPreSblingItem() != null)
            {
                EditorItemViewTag viewTag = (EditorItemViewTag)item.getPreSblingItem().getTag();
                int number = viewTag.number;
                for(QNoteEditorEditItemLayout tempItem = item; tempItem != null; tempItem = tempItem.getNextSblingItem())
                {
                    EditorItemViewTag tempViewTag = (EditorItemViewTag)tempItem.getTag();
                    ++number;
                    tempViewTag.number = number;
                    tempItem.setTag(tempViewTag);
                    tempItem.setNumberView(number);
                }
            }
            else
            {
                int number = 0;
                for(QNoteEditorEditItemLayout tempItem = item; tempItem != null; tempItem = tempItem.getNextSblingItem())
                {
                    EditorItemViewTag tempViewTag = (EditorItemViewTag)tempItem.getTag();
                    ++number;
                    tempViewTag.number = number;
                    tempItem.setTag(tempViewTag);
                    tempItem.setNumberView(number);
                }
            }
        }
    }

    /**
     * Finds the nearest item at the same level on each side. The scan skips deeper items and stops
     * at the first shallower one. Type is not checked; callers compare it. Example: with levels 0,
     * 1, 1, 0, index 3 scans back past indexes 2 and 1 and gets index 0, and index 1 gets index 2
     * as its next sibling.
     */
    private void handleSibling(QNoteEditorEditItemLayout item, Siblings sibling)
    {
        int idx = indexOfChild(item);
        int tempIdx = idx - 1;
        sibling.nextItem = null;
        sibling.preItem = null;
        QNoteEditorEditItemLayout tempItem;

        // find pre-sibling
        while(tempIdx >= 0)
        {
            tempItem = (QNoteEditorEditItemLayout)getChildAt(tempIdx);
            if(tempItem.getLevel() == item.getLevel())
            {
                sibling.preItem = tempItem;
                break;
            }
            else if(tempItem.getLevel() < item.getLevel())
            {
                break;
            }
            --tempIdx;
        }
        // find next-sibling
        tempIdx = idx + 1;
        while(tempIdx < getChildCount())
        {
            tempItem = (QNoteEditorEditItemLayout)getChildAt(tempIdx);
            if(tempItem.getLevel() == item.getLevel())
            {
                sibling.nextItem = tempItem;
                break;
            }
            else if(tempItem.getLevel() < item.getLevel())
            {
                break;
            }
            ++tempIdx;
        }
    }
    
    /**
     * Sets or clears bold on start..end of the focused item. Ranges outside 0 ≤ start < end ≤ text
     * length, including empty ones, are ignored. Expects a focused child.
     */
    public void setBold(boolean bBold, int start, int end)
    {
        QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) getFocusedChild();

        if(start >= 0 && end <= focusedItem.getTextLength() && start < end)
        {
            focusedItem.setStyle(bBold, start, end, android.graphics.Typeface.BOLD);
        }
    }
    
    /**
     * Same range rule as setBold, with italic style.
     */
    public void setItalic(boolean bItaic, int start, int end)
    {
        QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) getFocusedChild();

        if(start >= 0 && end <= focusedItem.getTextLength() && start < end)
        {
            focusedItem.setStyle(bItaic, start, end, android.graphics.Typeface.ITALIC);
        }
    }
    
    /**
     * Same range rule as setBold, applied with UnderlineSpan.
     */
    public void setUnderline(boolean bUnderline, int start, int end)
    {
        QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) getFocusedChild();

        if(start >= 0 && end <= focusedItem.getTextLength() && start < end)
        {
            focusedItem.setStyle(bUnderline, start, end, UnderlineSpan.class);
        }
    }    

    /**
     * Puts a calendar span into a text item. A blank, non-image focusedItem is reused. Otherwise a
     * new text item replaces focusedItem when isUpdate is true, or goes right after it when false.
     * The chosen item is then flagged as calendar, filled with span, focused and given a cursor at
     * the end.
     */
    public void insertCalendar(SpannableStringBuilder span, QNoteEditorEditItemLayout focusedItem, boolean isUpdate)
    {
    	synchronized (mutex) {
    		QNoteEditorEditItemLayout calendarItem = focusedItem;
            int idx = indexOfChild(focusedItem);   

            if(focusedItem.getTextContent().toString().trim().equals("") && focusedItem.getEditItemType() != 4)
            {
                SpannableStringBuilder text = new SpannableStringBuilder();
                text.clear();
                focusedItem.setTextContent(text);
            }
            else
            {
                String infService = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(infService);
                calendarItem = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_edittext, null);
                calendarItem.itemInit();
                // When focusedItem is not a child, idx is -1 and the new item is configured below
                // but never added to the page.
                if(idx >= 0)
                {
                    if(isUpdate)
                    {
                        removeEditItem(focusedItem);
                        handleAddedItem(calendarItem, idx, 0);
                    }
                    else
                    {
                        handleAddedItem(calendarItem, idx + 1, 0);
                    }
                }
            } 
            
            calendarItem.setCalendarEditText(true);
            calendarItem.setTextContent(span);
            calendarItem.requestFocus();
            calendarItem.setSelection(calendarItem.getTextLength());
    	}
    }
    
    /**
     * Takes mutex around the lookup, so it waits for a structural edit holding the lock on another
     * thread; on the same thread the lock is re-entered.
     */
    @Override
    public View getFocusedChild()
    {
    	synchronized (mutex) {
    		return super.getFocusedChild();
    	}        
    }

	/**
	 * Returns the list itself, so callers see later additions and removals.
	 */
	public ArrayList<QNoteEditorEditItemLayout> getImgArray() {
		return imgArray;
	}    
}
