/*
 * Value holder sent in Message.obj after a selection change, saying whether bold, italic or
 * underline spans were found around the cursor or in the selection. Each flag starts false, and
 * the editor only ever sets them to true.
 */
package com.zendavel.qnote.editor;

public class QNoteEditorSelectionHandlerObj {
    boolean bBold = false;
    boolean bItalic = false;
    boolean bUnderline = false;
    
    public void setBold( boolean val )
    {
        bBold = val;
    }
    
    public void setItalic( boolean val )
    {
        bItalic = val;
    }
    
    public void setUnderline( boolean val )
    {
        bUnderline = val;
    }
    
    public boolean getBold()
    {
        return bBold;
    }
    
    public boolean getItalic()
    {
        return bItalic;
    }
    
    public boolean getUnderline()
    {
        return bUnderline;
    }
}
