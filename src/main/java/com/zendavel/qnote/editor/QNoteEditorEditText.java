/*
 * Custom EditText for one item of a list-style note editor; it reports typing events to handlers
 * set by its owner instead of acting on them itself. Enter and delete arriving through the input
 * connection, including a single-character backspace and a newline typed at the end of the text,
 * are packed into QNoteEditorKeyCodeHandlerObj messages that carry the parent item layout, the
 * selection and the text length. Each selection change sends the bold, italic and underline state
 * around the cursor as a QNoteEditorSelectionHandlerObj, and gaining focus sends an empty message.
 * Several paths cast the parent view to QNoteEditorEditItemLayout, so this widget must sit
 * directly inside one.
 */
package com.zendavel.qnote.editor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class QNoteEditorEditText  extends EditText {
    /**
     * Receives enter and delete messages and the one-time image trigger; while it is null those
     * events are not reported.
     */
    Handler m_keyCodeHandler = null;
    Handler m_focusHandler = null;
    Handler m_selectionHandler = null;
    Handler m_textHandler = null;
    /**
     * Alias of this, used by the anonymous listeners and the inner input connection.
     */
    QNoteEditorEditText mEditText = null;
    /**
     * Set through setTextDetect; while true, each change that makes the text longer sends a
     * message to m_textHandler, and the first change that does not lengthen it clears the flag.
     */
    boolean bStyleDetect = false;
    /**
     * When true, the first non-empty text change sends one key-code message; see afterTextChanged.
     */
    boolean bImage = false;
    /**
     * Latch so that the image trigger fires only once until cancelImageTextTrigger clears it.
     */
    boolean bImageHandlerTrigger = false;
    /**
     * Text length captured in beforeTextChanged and compared in afterTextChanged to tell growth
     * from deletion.
     */
    int preLength = 0;
    private boolean preEdit = false;

    public QNoteEditorEditText( Context context )
    {
        super( context );
        
        init();
    }
    
    public QNoteEditorEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        init();
    }

    public QNoteEditorEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        init();
    }
    
    private void init()
    {
        mEditText = this;
        
        // The multi-line flag makes the input method insert '\n' as text for Enter, which
        // onTextChanged then turns into an Enter message.
        setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
    
        setOnFocusChangeListener( new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is reported; losing focus sends nothing.
                if( hasFocus ) {
                    Message msg = new Message();
                    if( m_focusHandler != null ) m_focusHandler.sendMessage( msg );// auto trigger update layout
                    
                }
            }
        });
        
        addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                if( bImage && m_keyCodeHandler != null && !bImageHandlerTrigger && s.length() > 0 ) { // workaround for some input method will detect key code not in onKey(View v, int keyCode, KeyEvent event)
                    bImageHandlerTrigger = true;
                    QNoteEditorKeyCodeHandlerObj et = new QNoteEditorKeyCodeHandlerObj();
                    et.setEditItem( (QNoteEditorEditItemLayout) getParent() );
                    Message msg = new Message();
                    msg.obj = et;
                    m_keyCodeHandler.sendMessage( msg );
                }
                
                
                // For example, with preLength 5 a new length of 6 sends a text message, while a
                // length of 5 or less clears bStyleDetect and sends nothing.
                if( bStyleDetect ) {
                    if( mEditText.length() > preLength ) {
                        Message msg = new Message();
                        m_textHandler.sendMessage( msg );
                    } else {
                        bStyleDetect = false;
                    }
                }
                if ( mEditText.length() < preLength ) {
                    // text was deleted: refresh the style state of the selection
                    onSelectionChanged( mEditText.getSelectionStart(), mEditText.getSelectionEnd() );
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) { // for delete text, the text length will be full text length
                preLength = mEditText.length();
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                String string = s.toString();
                // a trailing newline is removed and handled as an enter key press
                if( ( ((QNoteEditorEditItemLayout)getParent()).getEditItemType() == QNoteEditorUtility.editItemType.bulletEditText ||
                        ((QNoteEditorEditItemLayout)getParent()).getEditItemType() == QNoteEditorUtility.editItemType.numBulletEditText ||
                        ((QNoteEditorEditItemLayout)getParent()).getEditItemType() == QNoteEditorUtility.editItemType.checkboxEditText ||
                        ((QNoteEditorEditItemLayout)getParent()).getEditItemType() == QNoteEditorUtility.editItemType.pureEditText ) && 
                        string.length()>0 && ( string.charAt( string.length()-1 ) =='\n' ) ) {
                    // Removing the newline and calling setText runs the watcher again; that pass
                    // finds no trailing newline, so it does not loop.
                    Editable ed = getText().delete( length()-1, length() );
                    setText( ed );
                    setSelection( ed.length() );
                    
                    if( m_keyCodeHandler != null ) {
                        // After setSelection both ends equal the text length, so for "abc\n" the
                        // message carries start 3, end 3 and length 3.
                        int m_start = mEditText.getSelectionStart();
                        int m_end = mEditText.getSelectionEnd();
                        
                        QNoteEditorKeyCodeHandlerObj et = new QNoteEditorKeyCodeHandlerObj();
                        et.setEditItem( (QNoteEditorEditItemLayout) mEditText.getParent() );
                        et.setStart( m_start );
                        et.setEnd( m_end );
                        et.setKeycode( KeyEvent.KEYCODE_ENTER );
                        et.setLen( mEditText.length() );

                        Message msg = new Message();
                        msg.obj = et;
                        m_keyCodeHandler.sendMessage( msg );
                    }
                }
            }

        });
    }

    public void setKeyCodeHandler( Handler handler )
    {
        m_keyCodeHandler = handler;
    }
    
    public void setFocusHandler( Handler handler )
    {
        m_focusHandler = handler;
    }
    
    public void setSelectionHandler( Handler handler )
    {
        m_selectionHandler = handler;
    }
    
    public void setTextHandler( Handler handler )
    {
        m_textHandler = handler;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
    	event.getKeyCode();
    	
    	// An Enter key-down is consumed here, so it inserts no newline and sends no message by
    	// this route.
    	if( isKeyEventStillDelivered( keyCode ) ) {
    		return true;
    	}
    	
        return super.onKeyDown( keyCode, event );
    }
    
    @Override
    protected void onSelectionChanged( int selStart, int selEnd )
    {
        super.onSelectionChanged( selStart, selEnd );
        Spanned text = getText();
        if( m_selectionHandler != null )
        {
            QNoteEditorSelectionHandlerObj obj = new QNoteEditorSelectionHandlerObj();
            
            int start = selStart;
            int end = selEnd;
            // With a caret and no selection, one character is inspected: a caret at 4 checks [3,4)
            // and a caret at 0 checks [0,1). On empty text start equals end, the loop is skipped
            // and all three flags are sent as false.
            if( selStart == selEnd && length() != 0 ) { // with no selection, inspect the character before the cursor
                if( selStart == 0 ) {
                    start = 0;
                    end = 1;
                }
                else {
                    start = selStart - 1;
                    end = selEnd;
                }
            }
            
            // Walks the range one span transition at a time. The flags are only ever set to true,
            // so a bold span anywhere in the range reports bold.
            for( int i = start; i < end; i = text.nextSpanTransition( i, end, CharacterStyle.class ) )
            {
                CharacterStyle[] style = text.getSpans( i, text.nextSpanTransition( i, end, CharacterStyle.class ), CharacterStyle.class );
                for( int j = 0; j < style.length; j++ )
                {
                    if( style[j] instanceof StyleSpan )
                    {
                        int s = ((StyleSpan) style[j]).getStyle();
                        // BOLD_ITALIC is the bitwise OR of BOLD and ITALIC, so it sets both flags.
                        if( (s&android.graphics.Typeface.BOLD) != 0 )
                        {
                            obj.setBold( true );
                        }
                        if( (s&android.graphics.Typeface.ITALIC) != 0 )
                        {
                            obj.setItalic( true );
                        }
                    }
                    if( style[j] instanceof UnderlineSpan )
                    {
                        obj.setUnderline( true );
                    }
                }
            }
            Message msg = new Message();
            msg.obj = obj;
            m_selectionHandler.sendMessage( msg );
        }
    }
    
    /**
     * Returns true only for KEYCODE_ENTER.
     */
    private boolean isKeyEventStillDelivered( int keycode )
    {
        boolean retVal = false;
        
        if( keycode == KeyEvent.KEYCODE_ENTER )
        {
            retVal = true;
        }
        
        return retVal;
    }

    /**
     * True only for a caret at position 0 with no selection.
     */
    public boolean isCursorAtBeginning()
    {
        boolean retVal = false;
        
        if( (getSelectionStart() == 0) )
        {
            if( getSelectionEnd() == 0 ) retVal = true;
        }
        
        return retVal;
    }
    
    public void setTextDetect( boolean bDetected )
    {
        bStyleDetect = bDetected;
    }
    
    /**
     * Has an effect only on image items; it re-arms the one-time trigger and resets the growth
     * tracking.
     */
    public void cancelImageTextTrigger()
    {
        if( bImage ) {
            bImageHandlerTrigger = false;
            bStyleDetect = false;
            preLength = 0;
        }
    }
    
    @Override
    public InputConnection onCreateInputConnection( EditorInfo outAttrs )
    {
        // Wraps the editor's own connection so that key events from the input method pass through
        // QNoteInputConnection first.
        return new QNoteInputConnection( super.onCreateInputConnection( outAttrs ), true );
    }
    
    /**
     * Reports delete and Enter key-downs from the input method to m_keyCodeHandler, then forwards
     * each event unchanged.
     */
    private class QNoteInputConnection extends InputConnectionWrapper {
        
        public QNoteInputConnection( InputConnection target, boolean mutable ) {
            super( target, mutable );
        }
        
        @Override
        public boolean sendKeyEvent( KeyEvent event ) {
            // Selection and length are captured before the event reaches the editor, so they
            // describe the text before the deletion.
            if( event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL ) {
                if( m_keyCodeHandler != null ) {
                    int m_start = mEditText.getSelectionStart();
                    int m_end = mEditText.getSelectionEnd();
                    
                    QNoteEditorKeyCodeHandlerObj et = new QNoteEditorKeyCodeHandlerObj();
                    et.setEditItem( (QNoteEditorEditItemLayout) mEditText.getParent() );
                    et.setStart( m_start );
                    et.setEnd( m_end );
                    et.setKeycode( KeyEvent.KEYCODE_DEL );
                    et.setLen( mEditText.length() );

                    Message msg = new Message();
                    msg.obj = et;
                    m_keyCodeHandler.sendMessage( msg );
                }
            } else if( event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
                if( m_keyCodeHandler != null ) {
                    int m_start = mEditText.getSelectionStart();
                    int m_end = mEditText.getSelectionEnd();
                    
                    QNoteEditorKeyCodeHandlerObj et = new QNoteEditorKeyCodeHandlerObj();
                    et.setEditItem( (QNoteEditorEditItemLayout) mEditText.getParent() );
                    et.setStart( m_start );
                    et.setEnd( m_end );
                    et.setKeycode( KeyEvent.KEYCODE_ENTER );
                    et.setLen( mEditText.length() );

                    Message msg = new Message();
                    msg.obj = et;
                    m_keyCodeHandler.sendMessage( msg );
                }
            }
            
            return super.sendKeyEvent( event );
        }
        
        @Override
        public boolean deleteSurroundingText( int beforeLength, int afterLength ) {
            boolean result = true;
            
            // a single backspace is delivered as key events so the key code handler sees it
            if( beforeLength == 1 && afterLength == 0 ) {
                // A key-down and a key-up are both sent; the result is true only if both succeed,
                // and the key-up is skipped if the key-down fails. Longer deletions, such as
                // (3,0), go straight to the editor without a message.
                result = sendKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL ) ) && sendKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL ) );
            } else {
                result = super.deleteSurroundingText( beforeLength, afterLength );
            }
            return result;
        }
    }
}
