/*
 * Value holder carried in Message.obj from QNoteEditorEditText to its key-code handler. It holds
 * the key pressed, the item layout it came from, the selection bounds and the text length captured
 * at that moment, with plain setters and getters and no checks.
 */
package com.zendavel.qnote.editor;

public class QNoteEditorKeyCodeHandlerObj {
    QNoteEditorEditItemLayout editItem;
    int keyCode;
    int selectionStart;
    int selectionEnd;
    int textLen;
    
    public void setStart(int start)
    {
        selectionStart = start;
    }
    
    public void setEnd(int end)
    {
        selectionEnd = end;
    }
    
    public void setKeycode(int keycode)
    {
        keyCode = keycode;
    }
    
    public void setEditItem( QNoteEditorEditItemLayout edititem )
    {
        editItem = edititem;
    }
    
    public void setLen( int len )
    {
        textLen = len;
    }
    
    public int getStart() 
    {
        return selectionStart;
    }
    
    public int getEnd()
    {
        return selectionEnd;
    }
    
    public int getKeycode()
    {
        return keyCode;
    }
    
    public QNoteEditorEditItemLayout getEditItem()
    {
        return editItem;
    }
    
    public int getLen()
    {
        return textLen;
    }
}
