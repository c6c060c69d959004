/*
 * Plain value holder for an editor item view; the constructor sets tag, number and both image
 * sizes to -1, level to 0, and every string to null.
 */
package com.zendavel.qnote.utility;

public class EditorItemViewTag 
{
    public int  tag; 
    public int  level; 
    public int  number;
    public String taskID;
    public String calendarID; 
    public String imgPath; 
    public int  imgWidth; 
    public int  imgHeight;
    
    public EditorItemViewTag()
    {
        tag = -1; 
        level = 0; 
        number = -1;
        taskID = null;
        calendarID = null;
        imgPath = null;
        imgWidth = -1;
        imgHeight = -1;
    }
}
