/*
 * Converts book permissions between a four-bit client mask and the server's numeric codes, and
 * answers share and edit questions for a stored book. Bits 0 to 3 hold owner, read, edit and
 * share. getAuthSetting unpacks a mask into an AuthSetting and getClientAuth packs one back.
 * covertAuthfromServer maps a server code to flags and packs them, while getServerAuth picks the
 * strongest server share level; getSharable and getEditable read a book's book_authority column
 * and test one bit.
 */
package com.zendavel.qnote.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.R;

public class Authority {

    private static final int OWNER_BIT_IDX  = 0;
    private static final int READ_BIT_IDX   = 1;
    private static final int EDIT_BIT_IDX   = 2;
    private static final int SHARE_BIT_IDX  = 3;
    
    /**
     * A plain flag holder that is the unpacked form of the mask; every flag starts false.
     */
    public static class AuthSetting
    {
        public boolean bOwner = false;
        public boolean bRead = false;
        public boolean bEdit = false;
        public boolean bShare = false;
        
    }
    
    /**
     * Share outranks edit, which outranks read. Mask 6 (read and edit) gives BOOK_SHARE_EDIT,
     * while a mask with only the owner bit, or no bits, gives 0.
     */
    public static int getServerAuth(int nAuth)
    {
        int nServerAuth = 0;
        AuthSetting tAuth = getAuthSetting(nAuth);
        if( tAuth.bShare )
            nServerAuth = ServerParameter.BOOK_SHARE_FULLY;
        else if( tAuth.bEdit )
            nServerAuth = ServerParameter.BOOK_SHARE_EDIT;
        else if( tAuth.bRead )
            nServerAuth = ServerParameter.BOOK_SHARE_READ_ONLY;            

        return nServerAuth;
    }
    
    public static int getClientAuth(AuthSetting tAuth)
    {
        // Each flag becomes 1 or 0 shifted to its bit, so read plus edit is 2 | 4 = 6 and all four
        // flags give 15.
        int nAuth = (tAuth.bOwner ? 1 : 0) << OWNER_BIT_IDX |
                    (tAuth.bRead ? 1 : 0) << READ_BIT_IDX |
                    (tAuth.bEdit ? 1 : 0) << EDIT_BIT_IDX |
                    (tAuth.bShare ? 1 : 0) << SHARE_BIT_IDX;
        
        return nAuth;
    }
  
    public static AuthSetting getAuthSetting(int nAuth)
    {
        AuthSetting tAuth = new AuthSetting();
        // Bits above 3 in the input are ignored.
        tAuth.bOwner = (nAuth&(1<<OWNER_BIT_IDX))>0;
        tAuth.bRead  = (nAuth&(1<<READ_BIT_IDX))>0;
        tAuth.bEdit  = (nAuth&(1<<EDIT_BIT_IDX))>0;
        tAuth.bShare = (nAuth&(1<<SHARE_BIT_IDX))>0;
        
        return tAuth;
    }
    
    public static int covertAuthfromServer(int nAuth){
        
        AuthSetting tAuth = new AuthSetting();
        // The BOOK_AUTH_ and BOOK_SHARE_ codes share one switch, which Java accepts only if every
        // case constant is distinct. Owner maps to 15, system data to 7 (owner, read and edit, no
        // share), and forbidden or any unlisted code to 0.
        switch(nAuth)
        {
            case ServerParameter.BOOK_AUTH_OWNER:
                tAuth.bOwner = true;
                tAuth.bRead = true;
                tAuth.bEdit = true;
                tAuth.bShare = true;
                break;
            case ServerParameter.BOOK_AUTH_SHARED_FULLY:
            case ServerParameter.BOOK_SHARE_FULLY:
                tAuth.bOwner = false;
                tAuth.bRead = true;
                tAuth.bEdit = true;
                tAuth.bShare = true;
                break;
            case ServerParameter.BOOK_AUTH_SHARED_EDIT:
            case ServerParameter.BOOK_SHARE_EDIT:
                tAuth.bOwner = false;
                tAuth.bRead = true;
                tAuth.bEdit = true;
                tAuth.bShare = false;
                break;
            case ServerParameter.BOOK_AUTH_SHARED_READ_ONLY:
            case ServerParameter.BOOK_SHARE_READ_ONLY:
                tAuth.bOwner = false;
                tAuth.bRead = true;
                tAuth.bEdit = false;
                tAuth.bShare = false;
                break;
            case ServerParameter.BOOK_AUTH_SHARED_FORBIDDEN:
                tAuth.bOwner = false;
                tAuth.bRead = false;
                tAuth.bEdit = false;
                tAuth.bShare = false;
                break;
            case ServerParameter.BOOK_AUTH_SHARED_SYSTEM_DATA:
                tAuth.bOwner = true;
                tAuth.bRead = true;
                tAuth.bEdit = true;
                tAuth.bShare = false;
                break;
            //default client auth = 0(private)
                
        }
        return getClientAuth(tAuth);
    }
    
    public static boolean getSharable(Context context, int nBookCID){
        // The cursor is opened and closed within this call, and only the book_authority field is
        // read from it.
        Cursor self_query = DBUtilityAP.queryBookByBookCID(context, nBookCID);
        int nAuth = DBUtilityAP.getFieldID(self_query, "book_authority");
        AuthSetting tAuth = getAuthSetting(nAuth);
        boolean bShare = tAuth.bShare;

        self_query.close();
        return bShare;
    }
    
    public static boolean getEditable(Context context, int nBookCID){
        Cursor self_query = DBUtilityAP.queryBookByBookCID(context, nBookCID);
        int nAuth = DBUtilityAP.getFieldID(self_query, "book_authority");
        AuthSetting tAuth = getAuthSetting(nAuth);
        boolean bEdit = tAuth.bEdit;

        self_query.close();
        return bEdit;
    }
    
    public static void showNoAuthDialog(Context context){
        AlertDialog.Builder noAuthDialogString = new AlertDialog.Builder(context);
        noAuthDialogString.setTitle(context.getResources().getString(R.string.no_auth_title));
        noAuthDialogString.setMessage(context.getResources().getString(R.string.no_auth_message));
        // The listener does nothing; the dialog's default dismissal closes it when OK is pressed.
        noAuthDialogString.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
        noAuthDialogString.show();
    }
    
}
