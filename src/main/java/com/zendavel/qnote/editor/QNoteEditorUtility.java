/*
 * Integer constants for the editor: an indent direction and the kind of edit item.
 * QNoteEditorEditText treats a trailing newline as Enter for every item type except image and
 * unknown. The file also holds the "picPath" key name.
 */
package com.zendavel.qnote.editor;

public class QNoteEditorUtility {
    public class levelDirection{
        public static final int dirRight = 0;
        public static final int dirLeft = 1;
    }
    
    public class editItemType{
        public static final int unknownType = -1;
        public static final int pureEditText = 0;
        public static final int checkboxEditText = 1;
        public static final int numBulletEditText = 2;
        public static final int bulletEditText = 3;
        public static final int imageEditText = 4;
    }
    
    public static final String picPath = "picPath";
}
