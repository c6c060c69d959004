/*
 * Page actions for the book view: renaming, deleting, image quality, moving, sorting, restoring,
 * encrypting, decrypting, changing a page password and making a page public. Each public entry
 * point either builds an AlertDialog to collect or confirm input, or starts one of the private
 * AsyncTask subclasses directly. Every task shows a non-cancelable spinner in onPreExecute and
 * dismisses it in onPostExecute. Each does its database or server work in doInBackground, except
 * StartMoveMachine, which builds its picker in onPostExecute. Local rows change through
 * DBUtilityAP, and the server is reached by queuing QNoteSyncMachine2 sync actions or by calling
 * PageApi or HttpUtil directly. Sharing runs in three steps: publicPage takes an optional
 * password, a public-page task gets the link and network info, and sharePage lists the reachable
 * URLs.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.GetSysNetworkOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.ServerParameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state of its own; every member is static, and each nested task copies what it needs
 * (context, page id, input) into its own fields when it is built.
 */
public class PageUtility
{
	
    /**
     * Shows a rename dialog prefilled with the current name; OK hands the new name to
     * RenamePageMachine, which writes it locally and queues an edit sync. The context must be an
     * Activity, because both this method and the task cast it to one.
     */
    public static void renamePage(final Context context, final int pageID, String pageName)
    {
        // Negative page ids are ignored without any dialog, as in the other id-taking entry points
        // here.
        if (pageID >= 0) {
        	AlertDialog.Builder renamePageDialog  = new AlertDialog.Builder(context);
        	View dialoglayout   = ((Activity)context).getLayoutInflater().inflate(R.layout.rename_dialog_layout, null);
        	final EditText edittext = (EditText) dialoglayout.findViewById(R.id.rename_edittext); 
        	edittext.setText(pageName);
        	edittext.setHint(R.string.page_rename_message);
        	TextView message = (TextView) dialoglayout.findViewById(R.id.rename_message);
        	message.setText(context.getResources().getString(R.string.page_rename_message));
            renamePageDialog .setTitle(context.getResources().getString(R.string.rename));          
            renamePageDialog.setView(dialoglayout);
            renamePageDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					// Set anew on every OK press, so the value from an earlier press is never
					// reused.
					String newPAgeName;
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
					// Blank input falls back to the default page name: "   " becomes the default,
					// while " Notes " is kept untrimmed, because only the test trims and the
					// stored value is the raw text.
					if(edittext.getText().toString().trim().equals(""))
						newPAgeName = context.getResources().getString(R.string.default_page_name);
					else 
						newPAgeName = edittext.getText().toString();
					
					// The task reads the page row, stamps the name and update time, and clears the
					// sync-done flag, all off the UI thread.
					new RenamePageMachine(context, newPAgeName, pageID).execute();
				}
				});
            
            // The empty listener still closes the dialog, since AlertDialog buttons dismiss it by
            // default; no change is made.
            renamePageDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			});
            
            renamePageDialog.show();
            // Focus is requested after show() so the field already in the window takes it and the
            // user can type at once.
            edittext.requestFocus();
            
            
            
        }
    	
    }
    
    /**
     * Asks for confirmation before deleting; instantDeletePage runs the same task without the
     * dialog.
     */
    public static void deletePage(final Context context, final int pageID)
    {
        if (pageID >= 0) {
            AlertDialog.Builder deletePageDialog  = new AlertDialog.Builder(context);
            deletePageDialog .setTitle(context.getResources().getString(R.string.book_delete));
            deletePageDialog .setMessage(context.getResources().getString(R.string.book_delete_message));
            deletePageDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                        // DeletePageMachine removes the local row and, when a server id is known,
                        // queues a remove sync so the server copy goes too.
                        new DeletePageMachine(context, pageID).execute();
                }
            });
            deletePageDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			});
            
            deletePageDialog.show();
        }
    	
    }
    
    /**
     * Lets the user pick one of four image qualities and rewrites every img src in the page
     * content to ask for that size. The radio rows are built by hand, and the listener below keeps
     * at most one of them checked.
     */
    public static void adjustQualityPage(final Context context, final int pageID) {
    	LayoutInflater inflater = LayoutInflater.from(context);
    	final View view = inflater.inflate(R.layout.adjust_quality_dialog, null);
    	final RadioGroup qualityBlock = (RadioGroup) view.findViewById(R.id.quality_select); 
    	// list holds the four labels and itemList the inflated rows, in the same order, so row i
    	// shows label i and carries it as its tag.
    	final ArrayList<String> list = new ArrayList<String>();
    	final ArrayList<View> itemList = new ArrayList<View>();
    	list.add(context.getResources().getString(R.string.img_original));
    	list.add(context.getResources().getString(R.string.img_high));
    	list.add(context.getResources().getString(R.string.img_middle));
    	list.add(context.getResources().getString(R.string.img_low));
    	 AlertDialog.Builder qualityPageDialogBuilder  = new AlertDialog.Builder(context);
    	 qualityPageDialogBuilder.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() 
         {
             @Override
             public void onClick(DialogInterface dialog, int which)
             {
            	 // The checked row is found by scanning the rows; its tag is the displayed label,
            	 // so the label, not an index, decides the quality.
            	 String quality = null;
            	 for (int i = 0; i < itemList.size(); i++)
                 {
            		 RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.img_quality_radio_btn);
     				
         			if(btn.isChecked()){
         				quality = (String) btn.getTag();
         				break;
         			}
                 }
            	 // With nothing checked, OK just closes the dialog and the page is left as it is.
            	 if(quality != null){
            		 // The content is read fresh from the database at press time, so edits made
            		 // while the dialog was open are included.
            		 Cursor initCur = DBUtilityAP.queryPageByPageCID(context, pageID);
            	     initCur.moveToFirst();
            	     String p_content = initCur.getString(initCur.getColumnIndex("p_content"));
            	     initCur.close();
            		
            		 // Labels map to the size keys origin, large, middle and small; a label
            		 // matching none of them changes nothing.
            		 if(quality.equals(context.getResources().getString(R.string.img_original))){
            			 replaceImageQuality(context, pageID, p_content, "origin");
            		 }else if(quality.equals(context.getResources().getString(R.string.img_high))){
            			 replaceImageQuality(context, pageID, p_content, "large");
            		 }else if(quality.equals(context.getResources().getString(R.string.img_middle))){
            			 replaceImageQuality(context, pageID, p_content, "middle");
            		 }else if(quality.equals(context.getResources().getString(R.string.img_low))){
            			 replaceImageQuality(context, pageID, p_content, "small");
            		 }
            		
            	 }
            	 
             }
         });
    	 
    	 
    	 qualityPageDialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface dialog, int which)
 			{
 				
 			}
 		});
    	 
    	 // The dialog is created before the rows exist; its view is attached only after every row
    	 // is added below.
    	 final AlertDialog qualityPageDialog = qualityPageDialogBuilder.create();
    	 qualityPageDialog.setTitle(context.getResources().getString(R.string.img_quality));
    	 
    	 
         
    	 // Keeps the choice exclusive: when any row changes, every other row is unchecked and its
    	 // text unselected, and the text of the changed row is selected.
    	 final  RadioButton.OnCheckedChangeListener onChangeListener = new OnCheckedChangeListener() 
         {  
             @Override
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
             {
             	for (int i = 0; i < list.size(); i++)
                 {
         			RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.img_quality_radio_btn);
         			TextView text = (TextView) itemList.get(i).findViewById(R.id.img_quality_text);
         			
         			if (btn != buttonView)
                     {
         				// The listener is detached while another button is unchecked, so that
         				// setChecked(false) does not call back into this same loop; it is attached
         				// again right after.
         				btn.setOnCheckedChangeListener(null);
         				btn.setChecked(false);
         				btn.setOnCheckedChangeListener(this);
         				text.setSelected(false);
                     }
         			else{
         				text.setSelected(true);
         			}
                 }
             }
         };
         // One row per label, each with its own inflated layout, all sharing the single
         // exclusivity listener.
         for (int i = 0; i < list.size(); i++)
         {
     		final View item = inflater.inflate(R.layout.adjust_quality_item, null);
     		TextView linkText = (TextView) item.findViewById(R.id.img_quality_text);
     		linkText.setText(list.get(i));
     		RadioButton radioBtn = (RadioButton) item.findViewById(R.id.img_quality_radio_btn);
     		radioBtn.setTag(list.get(i));
     		itemList.add(item);
     		radioBtn.setOnCheckedChangeListener(onChangeListener);
     		qualityBlock.addView(item);
         }
         
         qualityPageDialog.setView(view);
         qualityPageDialog.show();
    
    }
    
    /**
     * Parses the page HTML, replaces the query of every img src with type=imgQuality, serializes
     * the tree back, and stores it only when at least one src was found. The changed page is then
     * queued for an edit sync under its server page id.
     */
    protected static void replaceImageQuality(Context context, int pageID, String p_content, String imgQuality){
    	boolean hasImg = false;
		// Null content skips the parse, leaves hasImg false, and so nothing is written.
		if(p_content!= null){
			DomBuilder domBuilder = new DomBuilder();
			Document doc = domBuilder.domBuildFromContent(p_content);
			if(doc!= null){
				NodeList imgNodeList = doc.getElementsByTagName("img");
				
				for(int i = 0; i < imgNodeList.getLength(); i++){
					Node imgNode = imgNodeList.item(i);
					NamedNodeMap attr = imgNode.getAttributes();
					if(attr!= null){
						Node srcNode = attr.getNamedItem("src");
						if(srcNode!=null){
							String imgUrl = srcNode.getNodeValue();
							// Everything from the first "?" on is dropped:
							// "a/b.jpg?type=small&x=1" becomes "a/b.jpg?type=large" for large, and
							// "a/b.jpg" with no query becomes "a/b.jpg?type=large".
							String pureImgUrl[] = imgUrl.split("\\?");
				    		imgUrl = pureImgUrl[0] + "?type=" + imgQuality;
				    		srcNode.setNodeValue(imgUrl);
				    		// Marks that a write-back is needed; pages without a src-bearing img
				    		// keep their stored content untouched.
				    		hasImg = true;
						} 
						
					}
				}
			}
			 // The changed DOM is turned back into the string that is saved into the page.
			 p_content = domBuilder.domtoString(doc);
		}
		 if(hasImg){
    		// modify page content
    		Cursor initCur = DBUtilityAP.queryPageByPageCID(context, pageID);
    		initCur.moveToFirst();
    		// The full row is loaded into PageInfoData so only the content changes when the whole
    		// record is written back.
    		PageInfoData pgInfo = new PageInfoData(initCur);
    		pgInfo.setPageContent(p_content);
    		DBUtilityAP.updatePageByCID(context, pgInfo, true);
    		initCur.close();
            // The sync action names the server page id as a string and the client id, with -1 for
            // the two numeric extras.
            QNoteSyncMachine2.addSyncAction(context, String.valueOf(DBUtilityAP.queryServerPageId(context, pageID)), String.valueOf(pageID), SyncParameter.SYNC_ACTION_EDIT_PAGE, -1, -1);

    	}
        
    
    }
    
    /**
     * Deletes at once without confirmation; ids below zero are ignored.
     */
    public static void instantDeletePage(final Context context, final int pageID)
    {
        if (pageID >= 0)
            new DeletePageMachine(context, pageID).execute();
    }
    
    /**
     * Makes a page public. With no existing link it first asks whether to protect the link with a
     * password; with a link it goes straight to PublicPageMachine, which ends by opening
     * sharePage.
     */
    public static void publicPage(final Context context, final int pageID, String publicLink, String passCode)
    {
        if (pageID >= 0)
        {
            // The literal text "null" counts as no link, as do null and the empty string.
            if (publicLink == null || publicLink.equals("") || publicLink.equals("null")) {
                LayoutInflater factory = LayoutInflater.from(context);
                final RelativeLayout dialogContent = (RelativeLayout)factory.inflate(R.layout.require_password_dialog, null);
                final CheckBox checkbox = (CheckBox)dialogContent.findViewById(R.id.require_password_checkBox);
                final EditText editText = (EditText)dialogContent.findViewById(R.id.password_editText);
                editText.setHint(R.string.enter_password_msg);
                // Masks the typed password; the field's enabled state follows the checkbox from
                // here on.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked)
                            editText.setEnabled(true);
                        else
                            editText.setEnabled(false);
                    }
                });
                final AlertDialog sharePageDialog = new AlertDialog.Builder(context)
                .setView(dialogContent)
                .setTitle(context.getResources().getString(R.string.page_share_public))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).create();
                sharePageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The positive button exists only after the dialog is shown, which is why
                        // its click handler is set inside onShow.
                        Button b = sharePageDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Accepts an empty field or one made only of ASCII characters:
                                // "abc123" passes, while any non-ASCII letter fails and takes the
                                // else branch below.
                                if(editText.getText().toString().equals("") || editText.getText().toString().matches("[\\x00-\\x7F]+")) {
                                    // Hides the soft keyboard before the task's spinner covers the
                                    // screen.
                                    InputMethodManager inputMethodManager=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);                                   
                                    String password = editText.getText().toString();
                                    if(checkbox.isChecked())
                                    {
                                        // With the box checked but the field empty, only a toast
                                        // shows; the dialog is still dismissed below, so no task
                                        // runs.
                                        if(password.equals(""))
                                            Toast.makeText(context, R.string.enter_password_msg, Toast.LENGTH_LONG).show();
                                        else
                                        {
                                            PublicPageWithPasswordMachine publicPasswordMachine = new PublicPageWithPasswordMachine(context, pageID, password);
                                            publicPasswordMachine.execute();
                                        }
                                        
                                    }
                                    else
                                    {
                                        // Unchecked, the page is published without a new password,
                                        // and the passCode given to publicPage is handed on for
                                        // display.
                                        PublicPageMachine publicMachine = new PublicPageMachine(context, pageID, passCode);
                                        publicMachine.execute();
                                    }
                                    // Reached on both checkbox branches, so the dialog closes
                                    // whenever the text passes the pattern.
                                    sharePageDialog.dismiss();
                                }
                                else {
                                    // Failing text is cleared and the dialog stays open, because
                                    // this custom handler does not dismiss it.
                                    editText.setText("");
                                    Toast.makeText(context, R.string.password_pattern, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                sharePageDialog.show();
            }            
            else {
                // An existing link skips the password dialog; the task refreshes the public state
                // and then shows sharePage.
                PublicPageMachine publicMachine = new PublicPageMachine(context, pageID, passCode);
                publicMachine.execute();
            }
        }
    }
    
    /**
     * Lists every URL where the public page can be reached and lets the user share it, copy it, or
     * withdraw the link. Rows come from the DNS names, public IPs and private IPs in network, and
     * the first row starts checked.
     */
    public static void sharePage(final Context context, final int pageID, GetSysNetworkOutput network, final String passCode)
    {
        if (pageID >= 0)
        {
        	GlobalSettingsApplication loginInfo;
            try {
            	// A context that is not an Activity throws ClassCastException and is then taken to
            	// be a Service.
            	loginInfo = (GlobalSettingsApplication)((Activity)context).getApplication();
            } catch (ClassCastException e) {
            	loginInfo = (GlobalSettingsApplication)((Service)context).getApplication();
            }
        	
           	Cursor pgCursor = DBUtilityAP.queryPageByPageCID(context, pageID);
           	// The link code comes from the local page row, so the public-page task must already
           	// have stored it before this runs.
           	final String publicLinkCode = DBUtilityAP.getFieldText(pgCursor, "p_public_link");
           	pgCursor.close();
            LayoutInflater inflater = LayoutInflater.from(context);           
        	
            // Created empty; the title and the inflated view are set on it below, and the button
            // handlers close it through this reference.
            final AlertDialog sharePageDialog = new AlertDialog.Builder(context).create();                
        	
        	
        	sharePageDialog.setTitle(context.getResources().getString(R.string.page_share_public));  
           	
        	final View view = inflater.inflate(R.layout.public_link_dialog, null);
        	
        	final RadioGroup urlBlock = (RadioGroup) view.findViewById(R.id.url_select); 

			Button appLinkBtn = (Button) view.findViewById(R.id.app_share_btn);
			Button copyLinkBtn = (Button) view.findViewById(R.id.clip_btn);
			Button deleteLinkBtn = (Button) view.findViewById(R.id.private_btn);
			
			// Rows are added in DNS, public, private order; the three buttons and the exclusivity
			// listener all scan this list at click time.
			final ArrayList<View> itemList = new ArrayList<View>();
			final ArrayList<String> publicList = network.getPublic_ip_list();
			final ArrayList<String> privateList = network.getPrivate_ip_list();
			final ArrayList<String> dnsList = network.getDns_list();
			LinearLayout pwdLayout = (LinearLayout) view.findViewById(R.id.pwd_block);
			TextView pwdTextView = (TextView) view.findViewById(R.id.pwd_textview);
			// The password block shows only for a real passCode; null, empty and the text "null"
			// hide it.
			if(passCode != null && !passCode.equals("null") && !passCode.equals(""))
			{
				pwdLayout.setVisibility(View.VISIBLE);
				pwdTextView.setText(passCode);
			}
			else {
				pwdLayout.setVisibility(View.GONE);
			}
			
			
			// Sends the checked row's URL as plain text through the system chooser, then closes
			// the link dialog.
			appLinkBtn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{

					String link = null;
        			for (int i = 0; i < itemList.size(); i++)
    				{
    					RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.public_link_radio_btn);
    					if (btn.isChecked())
    					{
    						link = (String) btn.getTag();
    						break;
    					}
    				}
					
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// Asks that the chosen target's activity be cleared if the task is later
					// reset, so the share screen does not linger in this task.
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					shareIntent.putExtra(Intent.EXTRA_TEXT, link);       
					context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.page_share_public)));
					sharePageDialog.dismiss();
				}
			});
			
			copyLinkBtn.setOnClickListener(new View.OnClickListener() 
			{
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v)
				{
					String link = null;
        			for (int i = 0; i < itemList.size(); i++)
    				{
    					RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.public_link_radio_btn);
    					if (btn.isChecked())
    					{
    						link = (String) btn.getTag();
    						break;
    					}
    				}
					
					// Gets a handle to the clipboard service.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
        				// Below Honeycomb only the text-based clipboard service is there; newer
        				// levels take a ClipData item instead.
        				ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        				clipboard.setText(link);
                    }
                    else
                    {
                    	android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE); 
                    	// "Copied Text" is only the clip's label; the clip's text is the chosen
                    	// URL.
                    	ClipData clip = ClipData.newPlainText("Copied Text", link);
                        clipboard.setPrimaryClip(clip);
                        
                    }
                    sharePageDialog.dismiss();    
                    // The toast confirms the copy after the dialog closes; it shows even when no
                    // row was checked.
                    Toast.makeText(context, R.string.page_link_cpoied, Toast.LENGTH_SHORT).show();
					
				}
			});
			
		
			// Withdrawing the link asks for confirmation first; OK closes both dialogs and runs
			// PrivatePageMachine, which clears the link locally and queues a private-page sync.
			deleteLinkBtn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
				
					AlertDialog.Builder deleteLinkDialog = new AlertDialog.Builder(context);
				       	deleteLinkDialog.setTitle(context.getResources().getString(R.string.page_delete_link));
				       	deleteLinkDialog.setMessage(context.getResources().getString(R.string.page_delete_link_msg));
				       	deleteLinkDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() 
				        {
				            @Override
				            public void onClick(DialogInterface dialog, int which)
				            {
				            	sharePageDialog.dismiss();
				            	PrivatePageMachine privateMachine = new PrivatePageMachine(context, pageID);
				    			privateMachine.execute();
				            }
				        });
					 deleteLinkDialog.setNegativeButton(R.string.cancel, null);
					 deleteLinkDialog.show();
				}
			});
        	

			// Same exclusivity scheme as in adjustQualityPage: the changed row's text is selected
			// and every other row is unchecked with the listener detached, so no recursive
			// callback occurs.
			final OnCheckedChangeListener onChangeListener = new OnCheckedChangeListener() 
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					for (int i = 0; i < itemList.size(); i++)
					{
						RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.public_link_radio_btn);
						TextView text = (TextView) itemList.get(i).findViewById(R.id.public_link_text);
						
						if (btn != buttonView)
						{
							btn.setOnCheckedChangeListener(null);
							btn.setChecked(false);
							btn.setOnCheckedChangeListener(this);
							text.setSelected(false);
						}
						else
						{
							text.setSelected(true);
						}
					}
				}
			};
			if(dnsList != null)
			{
				for (int i = 0; i < dnsList.size(); i++)
				{
					View item = inflater.inflate(R.layout.public_link_item, null);
					String link = "http://" + dnsList.get(i) + ":" + network.getExternal_port() + "/qnote/public/page/" + publicLinkCode;
					((TextView) item.findViewById(R.id.public_link_text)).setText(link);
					RadioButton radioBtn = (RadioButton) item.findViewById(R.id.public_link_radio_btn);
					radioBtn.setTag(link);
					itemList.add(item);

					radioBtn.setOnCheckedChangeListener(onChangeListener);
					urlBlock.addView(item);
				}
			}
			// Public IPs are also joined with the external port, since they are reached from
			// outside.
			for (int i = 0; i < publicList.size(); i++)
			{
				View item = inflater.inflate(R.layout.public_link_item, null);
				String link = "http://" + publicList.get(i) + ":" + network.getExternal_port() + "/qnote/public/page/" + publicLinkCode;
				((TextView) item.findViewById(R.id.public_link_text)).setText(link);
				RadioButton radioBtn = (RadioButton) item.findViewById(R.id.public_link_radio_btn);
				radioBtn.setTag(link);
				itemList.add(item);

				radioBtn.setOnCheckedChangeListener(onChangeListener);
				urlBlock.addView(item);
			}
			// Private IPs use the default port instead of the external one, because they are
			// reached on the local network.
			for (int i = 0; i < privateList.size(); i++)
			{
				View item = inflater.inflate(R.layout.public_link_item, null);
				String link = "http://" + privateList.get(i) + ":" + network.getDefault_port()+"/qnote/public/page/" + publicLinkCode;
				((TextView) item.findViewById(R.id.public_link_text)).setText(link);
				RadioButton radioBtn = (RadioButton) item.findViewById(R.id.public_link_radio_btn);
				radioBtn.setTag(link);
				itemList.add(item);

				radioBtn.setOnCheckedChangeListener(onChangeListener);
				urlBlock.addView(item);
			}


			// default selection
			if (itemList.size() > 0)
			{
				// Checking the first row calls the listener, which also selects its text, so a new
				// dialog shows one highlighted choice.
				RadioButton btn = (RadioButton) itemList.get(0).findViewById(R.id.public_link_radio_btn);
				btn.setChecked(true);
			}

			sharePageDialog.setView(view);
	        sharePageDialog.show();
        }
        	
    }
    
    /**
     * Moves a page from position from to position to inside the note with client id cnid, off the
     * UI thread, then queues a sort sync for that note.
     */
    public static void sortBook(final int from, final int to, final int cnid, final Context context)
    {
    	SortPageMachine sortMachine = new SortPageMachine(from, to, cnid, context);
    	sortMachine.execute();
    }
    
    /**
     * Starts the move flow: a spinner, then a book and note picker, then MovePageMachine for the
     * note the user taps.
     */
    public static void movePage(Context context, int curSelectPageCID){
    	
    	StartMoveMachine machine = new StartMoveMachine(context, curSelectPageCID);
        machine.execute();
    	
    }
    
 /**
  * Asks twice for a new password and an optional remember flag, then runs EncryptPageMachine.
  */
 public static void encryptPage(final Context context, final int pageID)
    {
        LayoutInflater factory = LayoutInflater.from(context);
        final View dialoglayout   = factory.inflate(R.layout.add_encrypt_page_dialog, null);
        final EditText pwd_editText = (EditText)dialoglayout.findViewById(R.id.add_encrypt_page_pwd);
        final EditText pwd_editText_confirm = (EditText)dialoglayout.findViewById(R.id.add_encrypt_page_pwd_confirm);
        final CheckBox remember_password_checkBox = (CheckBox)dialoglayout.findViewById(R.id.remember_password_checkBox);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.encrypt_page));
            builder.setView(dialoglayout);
            builder.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String pwd_str = pwd_editText.getText().toString();
                    String pwd_str_confirm = pwd_editText_confirm.getText().toString();
                    // Mismatch is tested first, then emptiness; as the dialog closes on any OK
                    // press, each error toast means the user must reopen it.
                    if(!pwd_str.equals(pwd_str_confirm)){
                        Toast.makeText(context, context.getResources().getString(R.string.pwd_not_equal_msg), Toast.LENGTH_LONG).show();
                    }
                    else if(!pwd_str.equals("") && !pwd_str_confirm.equals("")){
                    	// Passed on to decide whether the password is kept locally or stored as an
                    	// empty string after a successful encrypt.
                    	boolean rememberPassword = false;
                        if(remember_password_checkBox.isChecked())
                        	rememberPassword = true;
                        
                        new EncryptPageMachine(context, pageID, pwd_str, rememberPassword).execute();
                    }
                    else{
                    	Toast.makeText(context, context.getResources().getString(R.string.noPassword), Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            
            AlertDialog dialog = builder.create();
            dialog.show();
    }
    
	/**
	 * Asks for the page password and, if it is not empty, runs DecryptPageMachine, which reports
	 * success or a wrong password by toast.
	 */
	public static void decryptPage(final Context context, final int pageID)
	{

		LayoutInflater factory = LayoutInflater.from(context);
		final View dialoglayout = factory.inflate(R.layout.decrypt_page_dialog, null);
		final EditText pwd_editText = (EditText) dialoglayout.findViewById(R.id.decrypt_page_pwd);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.decrypt));
		builder.setView(dialoglayout);

		builder.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String pwd_str = pwd_editText.getText().toString();

				if (pwd_str.equals(""))
				{
					Toast.makeText(context, context.getResources().getString(R.string.noPassword), Toast.LENGTH_LONG).show();
				}
				else
				{
					DecryptPageMachine waitDialogMachine = new PageUtility.DecryptPageMachine(context, pageID, pwd_str);
					waitDialogMachine.execute();
				}

			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Asks for the old password and the new one twice, then runs ChangePagePasswordMachine.
	 */
	public static void changePagePassword(final Context context, final int pageID)
	{

		LayoutInflater factory = LayoutInflater.from(context);
		final View dialoglayout = factory.inflate(R.layout.change_page_password_dialog, null);
		final EditText old_pwd_editText = (EditText) dialoglayout.findViewById(R.id.old_pwd);
		final EditText pwd_editText = (EditText) dialoglayout.findViewById(R.id.new_pwd);
		final EditText pwd_editText_confirm = (EditText) dialoglayout.findViewById(R.id.new_pwd_confirm);
		final CheckBox remember_password_checkBox = (CheckBox) dialoglayout.findViewById(R.id.remember_password_checkBox);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.encrypt_page));
		builder.setView(dialoglayout);
		// Focus is requested on the old-password field before the dialog exists, so typing starts
		// there once it appears.
		old_pwd_editText.requestFocus();

		builder.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String old_pwd_str = old_pwd_editText.getText().toString();
				String pwd_str = pwd_editText.getText().toString();
				String pwd_str_confirm = pwd_editText_confirm.getText().toString();

				// Checks run in order, mismatch, then any empty field, then old equals new: old
				// "a" with new "a" twice passes the first two and stops at the third.
				if (!pwd_str.equals(pwd_str_confirm))
				{
					Toast.makeText(context, context.getResources().getString(R.string.pwd_not_equal_msg), Toast.LENGTH_LONG).show();
				}
				else if (old_pwd_str.equals("") || pwd_str.equals("") || pwd_str_confirm.equals(""))
				{
					Toast.makeText(context, context.getResources().getString(R.string.noPassword), Toast.LENGTH_LONG).show();
				}
				else if (old_pwd_str.equals(pwd_str))
				{
					Toast.makeText(context, context.getResources().getString(R.string.old_pwd_equals_new_pwd), Toast.LENGTH_LONG).show();
				}
				else
				{
					// Unchecked, the task still changes the password on the server but stores an
					// empty string locally.
					boolean rememberPassword = false;
					if (remember_password_checkBox.isChecked())
					{
						rememberPassword = true;
					}
					ChangePagePasswordMachine changePwdMachine = new PageUtility.ChangePagePasswordMachine(context, pageID, old_pwd_str, pwd_str, rememberPassword);
					changePwdMachine.execute();
				}
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

    
    /**
     * Queues a restore of one page through the sync machine; nothing is sent from here directly.
     */
    public static void restorePage(Context context, int pageId){
    	RestorePageMachine machine = new RestorePageMachine(context, pageId);
    	machine.execute();
    }
    
    /**
     * Asks the server to restore all pages, then queues a refresh of the note list for the given
     * book.
     */
    public static void restoreAllPage(Context context, int cbid){
    	RestoreAllPageMachine machine = new RestoreAllPageMachine(context, cbid);
    	machine.execute();
    }
	
	private static void notifyAllTable(Context context)
	{
		context.getContentResolver().notifyChange(QNoteProvider.uriBookTable, null);
		context.getContentResolver().notifyChange(QNoteProvider.uriNoteTable, null);
		context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
		context.getContentResolver().notifyChange(QNoteProvider.uriTag, null);
		context.getContentResolver().notifyChange(QNoteProvider.uriTodoList, null);	
		context.getContentResolver().notifyChange(QNoteProvider.uriSchedule, null);
	}
	
	 /**
	  * Calls the server's restore-all at once, then queues a note-list sync for book cbid when
	  * that book has a server id. The result is the server status, or -2 when no user is logged
	  * in.
	  */
	 private static class RestoreAllPageMachine extends AsyncTask<Object, Object, Object>
	    {
	    
	        ProgressDialog mDialog = null;
	        Context m_context = null;
	        int cbid;
	        public RestoreAllPageMachine(Context context, int cbid){
                m_context = context;
                this.cbid = cbid;
	        }
	        @Override
	        protected Object doInBackground(Object... params)
	        {
	        	// Same Activity-then-Service fallback used elsewhere to reach the app's login
	        	// settings.
	        	GlobalSettingsApplication loginInfo;
	            try {
	            	loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
	            } catch (ClassCastException e) {
	            	loginInfo = (GlobalSettingsApplication)((Service)m_context).getApplication();
	            }
	        	// -2 is the code this class uses elsewhere for a missing login.
	        	if(loginInfo.getUser_2() == null) return -2;
	        	PageApi pageApi = new PageApi(loginInfo.getHost());
	            // The server is called directly with the session id, not through a queued sync
	            // action.
	            ReturnMessage<?> pageMsg = pageApi.restoreAll(loginInfo.getUser_2().getSid());
				Cursor cur = DBUtilityAP.queryBookByBookCID(m_context, cbid);
				// A book id of zero or less means the book has no server copy, so no note-list
				// sync is queued for it.
				if (DBUtilityAP.getFieldID(cur, "sb_id") > 0)
				{
					int sid = DBUtilityAP.getFieldID(cur, "sb_id");
					int cid = DBUtilityAP.getFieldID(cur, "cb_id");
					QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(sid), String.valueOf(cid), SyncParameter.SYNC_ACTION_GET_NOTE_LIST, -1, -1);
				}
				cur.close();
	            // The returned status is not read by onPostExecute.
	            return pageMsg.getStatus();
	        }
	        @Override
	        protected void onPostExecute(Object result)
	        {
	        	mDialog.dismiss();
	        	PageListActivity.handleSlideDefaultSetting();
	        }
	        @Override
	        protected void onPreExecute()
	        {
	            mDialog = new ProgressDialog(m_context);
	            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
	            mDialog.setCancelable(false);
	            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mDialog.show();
	        }
	    }
	
	/**
	 * Queues a restore for the page's server id, then a metadata dump, both through the sync
	 * machine.
	 */
	private static class RestorePageMachine extends AsyncTask<Object, Object, Object>
    {
    
        ProgressDialog mDialog = null;
        Context m_context = null;
        int mPageID;
        public RestorePageMachine(Context context, int cid){
            mPageID = cid;
            m_context = context;
        }
        @Override
        protected Object doInBackground(Object... params)
        {
        	
        	Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, mPageID);
        	int pageSID = DBUtilityAP.getFieldID(cur, "sp_id");
        	// Both actions are queued only when the stored server page id is zero or more.
        	if(pageSID >= 0){
    		 	// The restore is queued before the metadata dump, so the sync machine handles them
    		 	// in that order if it runs actions first-in first-out.
    		 	QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(pageSID), "-1", SyncParameter.SYNC_ACTION_RESTORE_PAGE, -1, -1);
    		 	QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_DUMP_META, -1, -1);
    		 }
        	
        	cur.close();
            return null;
        }
        @Override
        protected void onPostExecute(Object result)
        {
        	mDialog.dismiss();
        	PageListActivity.handleSlideDefaultSetting();
        	
        }
        @Override
        protected void onPreExecute()
        {
            mDialog = new ProgressDialog(m_context);
            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }
    }
	
	
	 /**
	  * Moves page selPageID into note selNoteID: it appends the page after the note's last page,
	  * updates its book and note columns, and queues a move sync when the target note has a server
	  * id.
	  */
	 private static class MovePageMachine extends AsyncTask<Object, Object, Object>
	    {
		 ProgressDialog mDialog = null;
	        Context m_context = null;
	        /**
	         * Both ids are client ids; -1 is only the value before the constructor assigns them.
	         */
	        int selPageID = -1;
	        int selNoteID = -1;
	        
	        public MovePageMachine(Context context, int selNoteID, int selPageID){
	            m_context = context;
	            this.selPageID = selPageID;
	            this.selNoteID = selNoteID;
	        }
	        
	        
	        @Override
	        protected void onPostExecute(Object result)
	        {
	        	mDialog.dismiss();
				
	        }
	        @Override
	        protected void onPreExecute()
	        {
	            mDialog = new ProgressDialog(m_context);
	            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
	            mDialog.setCancelable(false);
	            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mDialog.show();
	        }
	        
			@Override
			protected Object doInBackground(Object... params)
			{
				
				// The note's book id becomes the page's new book id, and its server id is the
				// target passed to the move sync.
				String projection[] = {"n_bookid","sn_id"};
				Cursor cur = DBUtilityAP.queryNoteByNoteCID(m_context, selNoteID, projection);
				int newBookID = DBUtilityAP.getFieldID(cur, "n_bookid");
				int snid = DBUtilityAP.getFieldID(cur, "sn_id");
				cur.close();
				
				String projection2[] = {"sp_id"};
				cur = DBUtilityAP.queryPageByPageCID(m_context, selPageID, projection2);
				int spid = DBUtilityAP.getFieldID(cur, "sp_id");
				cur.close();
					
					ContentValues cv = new ContentValues();
					// Sorts the page last in the target note: a highest p_sort of 7 there gives
					// the moved page 8.
					cv.put("p_sort", DBUtilityAP.getMaxPageSort(m_context, selNoteID) + 1);
					cv.put("p_bookid", newBookID);
					cv.put("p_noteid", selNoteID);
					DBUtilityAP.updatePageByCID(m_context, cv, selPageID, true);
					
					// Only notes with a server id above zero get a move sync; for others the
					// change stays local.
					if(snid > 0){
						QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(spid), "-1", SyncParameter.SYNC_ACTION_MOVE_PAGE, snid, -1);	
					}
					
				return null;
			}	
			
	    					
	    }
	
	
	/**
	 * Shows the destination picker. All work happens on the UI thread: the list view is made in
	 * onPreExecute, and the books are queried and the dialog shown in onPostExecute.
	 */
	private static class StartMoveMachine extends AsyncTask<Object, Object, Object>
    {
    
        ProgressDialog mDialog = null;
        Context m_context = null;
        int movePageID = -1;
        ExpandableListView listView = null;
        /**
         * Kept as a field so the child-click listener can close the picker; it is set before the
         * dialog is shown, so it is never null when a click arrives.
         */
        AlertDialog dialog = null;
        
        public StartMoveMachine(Context context,int selPageID){
            m_context = context;
            movePageID = selPageID;
        }
        
        
		@Override
		protected Object doInBackground(Object... params)
		{
			
			// Nothing is done off the UI thread; the task only orders spinner, picker and move.
			return null;
		}
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(m_context);
            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
            // The group indicator is removed, so the adapter's own views alone mark groups.
            listView = new ExpandableListView(m_context);
            listView.setGroupIndicator(null);
			
		}
        @Override
        protected void onPostExecute(Object result)
        {
        	AlertDialog.Builder moveNoteDialog = new AlertDialog.Builder(m_context);
        	// Cast only to Activity, so this flow needs an Activity context.
        	GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
        	// Books are listed for the current setting id, and the adapter builds the book and
        	// note tree from that cursor.
        	Cursor cur = DBUtilityAP.queryAllBooksCursorForMove(m_context, loginInfo.getSettingID());
        	BookNoteCursorTreeAdapter adapter = new BookNoteCursorTreeAdapter( cur, m_context);
        	listView.setAdapter(adapter);
        	listView.setOnChildClickListener(new OnChildClickListener() {
				
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
				{
					dialog.dismiss();
					// Only child views tagged with an Integer note id start a move; other taps
					// just close the picker.
					if(v.getTag() instanceof Integer){
						MovePageMachine machine = new MovePageMachine(m_context, (Integer)v.getTag(), movePageID);
						machine.execute();
					}
					
					// Returning false leaves the click unhandled for the list, which does not
					// matter once the dialog is gone.
					return false;
				}
			});
        	
        	moveNoteDialog.setTitle(m_context.getResources().getString(R.string.select_page));
        	moveNoteDialog.setView(listView);
        	moveNoteDialog.setNegativeButton(m_context.getResources().getString(R.string.add_note_cancel), null);
        	dialog =  moveNoteDialog.create();
        	dialog.show();
        	
        	// The spinner closes only after the picker is shown, so the screen is not left blank
        	// in between.
        	mDialog.dismiss();
        }
    }
	
	
	 /**
	  * Moves a page's sort position from index from to index to in note cnid, then queues a sort
	  * sync for the whole note.
	  */
	 private static class SortPageMachine extends AsyncTask<Object, Object, Object>
	    {
	    
	        ProgressDialog mDialog = null;
	        Context m_context = null;
	        int from = -1, to = -1, cnid = -1;
	        
	        public SortPageMachine(int from, int to, int cnid , Context context){
	            this.from = from;
	            this.to = to;
	            this.cnid = cnid;
	            m_context = context;
	        }
	        
	        @Override
	        protected void onPostExecute(Object result)
	        {
	        	mDialog.dismiss();
	        }
	        @Override
	        protected void onPreExecute()
	        {
	            mDialog = new ProgressDialog(m_context);
	            mDialog.setMessage(m_context.getResources().getString(R.string.sort_loading));
	            mDialog.setCancelable(false);
	            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mDialog.show();
	        }
	        
			@Override
			protected Object doInBackground(Object... params)
			{
				// The local reorder is done before the sync is queued, so the sync reads the new
				// order.
				DBUtilityAP.updatePageSort(m_context, from, to, cnid, true);
				// The server id is "-1" here and the note's client id is passed, because the
				// action concerns the note's page order, not one page.
				QNoteSyncMachine2.addSyncAction(m_context, "-1", String.valueOf(cnid), SyncParameter.SYNC_ACTION_SORT_PAGE, -1, -1);
				return null;
			}
	    }
		 /**
		  * Withdraws a page's public link: it empties the link in the local row and queues a
		  * private-page sync when the page has a server id.
		  */
		 private static class PrivatePageMachine extends AsyncTask<Object, Object, Object>
		    {
		        ProgressDialog mDialog = null;
		        Context m_context = null;
		        GetSysNetworkOutput output = null;
		        int cpId;
		        public PrivatePageMachine(Context context, int id){
		            cpId = id;
		            m_context = context;
		        }
		        @Override
		        protected Object doInBackground(Object... params)
		        {
		        	// Stays -100; onPostExecute never reads the result.
		        	int retVal = -100;
		        	Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, cpId);
		            PageInfoData pageInfo = new PageInfoData(pgCur);
		            pgCur.close();
		            // An empty link is what sharePage and publicPage take as not public.
		            pageInfo.setPublicLink("");
		            DBUtilityAP.updatePageByCID(m_context, pageInfo, true);
		            if(pageInfo.getServerPageID() > 0)
		            	QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(pageInfo.getServerPageID()), "-1", SyncParameter.SYNC_ACTION_PRIVATE_PAGE, -1, -1);            
		        	
		        	return retVal;
		        }
		        @Override
		        protected void onPostExecute(Object result)
		        {
		        	mDialog.dismiss();
		        	
		        }
		        @Override
		        protected void onPreExecute()
		        {
		            mDialog = new ProgressDialog(m_context);
		            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
		            mDialog.setCancelable(false);
		            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		            mDialog.show();
		        }
		    }
	 /**
	  * Makes a page public without a new password. It fetches the network info, asks the sync
	  * machine to publish the page, and on STATUS_OK opens sharePage with that network info and
	  * the given passCode; otherwise it shows a failure dialog.
	  */
	 private static class PublicPageMachine extends AsyncTask<Object, Object, Object>
	    {
	        ProgressDialog mDialog = null;
	        Context m_context = null;
	        /**
	         * Set in doInBackground and read in onPostExecute, carrying the network info over to
	         * the UI thread.
	         */
	        GetSysNetworkOutput output = null;
	        String passCode = null;
	        int cpId;
	        public PublicPageMachine(Context context, int id, String passCode){
	            cpId = id;
	            m_context = context;
	            this.passCode = passCode;
	        }
	        @Override
	        protected Object doInBackground(Object... params)
	        {
	        	int retVal = -100;
	            Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, cpId);
	            PageInfoData pageInfo = new PageInfoData(pgCur);
	            pgCur.close();
	            // Pages without a server id above zero are not published, and the result stays
	            // -100, which leads to the failure dialog.
	            if(pageInfo.getServerPageID() > 0)
	            {
	            	output = QNoteSyncMachine2.getSysNetwork(m_context, null);
	                    // Publishing is tried only when the network info has at least one public
	                    // IP, private IP or DNS name, so sharePage will have a URL to list.
	                    if(output != null && (output.getPublic_ip_list().size() >0 || output.getPrivate_ip_list().size() > 0|| output.getDns_list().size() > 0)){
	                		retVal = QNoteSyncMachine2.publicPage(m_context, pageInfo.getServerPageID(), true, null);
	            	}
	            }
	            
	        	
	        	return retVal;
	        }
	        @Override
	        protected void onPostExecute(Object result)
	        {
	        	mDialog.dismiss();
			// Any result other than STATUS_OK, -100 included, shows the failure dialog.
			if ((Integer) result == ServerParameter.STATUS_OK) 
			{
				PageUtility.sharePage(m_context, cpId, output, passCode);
			}
			else
			{
				publicPageFailDialog(m_context);
			}
	        	
	        }
	        @Override
	        protected void onPreExecute()
	        {
	            mDialog = new ProgressDialog(m_context);
	            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
	            mDialog.setCancelable(false);
	            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mDialog.show();
	        }
	        
	        /**
	         * Shows a one-button dialog saying the page could not be made public.
	         */
	        private void publicPageFailDialog(Context context)
	        {
	        	AlertDialog.Builder publicFailedDialog = new AlertDialog.Builder(context);
	        	publicFailedDialog.setTitle(context.getResources().getString(R.string.page_public_fail_title));
	        	publicFailedDialog.setMessage(context.getResources().getString(R.string.page_public_fail_msg));
	        	publicFailedDialog.setPositiveButton(R.string.str_ok, null);
	        	publicFailedDialog.show();
	        }
	    }
	 /**
	  * Publishes a page with a password by posting straight to the server, then stores the
	  * returned link code in the local row. Success or failure is decided in onPostExecute by
	  * whether sharePage throws, not by the result code.
	  */
	 private static class PublicPageWithPasswordMachine extends AsyncTask<Object, Object, Object>
	    {
	        ProgressDialog mDialog = null;
	        Context m_context = null;
	        String mPassword = null;
	        GetSysNetworkOutput output = null;
	        int cpId;
	        public PublicPageWithPasswordMachine(Context context, int id, String password){
	            cpId = id;
	            m_context = context;
	            this.mPassword = password;
	        }
	        @Override
	        protected Object doInBackground(Object... params)
	        {
	        	int retVal = -100;
	            Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, cpId);
	            PageInfoData pageInfo = new PageInfoData(pgCur);
	            pgCur.close();
	            if(pageInfo.getServerPageID() > 0)
	            {
	            	output = QNoteSyncMachine2.getSysNetwork(m_context, null);
	                    if(output != null && (output.getPublic_ip_list().size() >0 || output.getPrivate_ip_list().size() > 0|| output.getDns_list().size() > 0)){
	                		GlobalSettingsApplication loginInfo;
	                        try {
	                        	loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
	                        } catch (ClassCastException e) {
	                        	loginInfo = (GlobalSettingsApplication)((Service)m_context).getApplication();
	                        }
	                        
	                        // The post carries the session id and the chosen password as the
	                        // pass_code field.
	                        HashMap<String, Object> parameters = new HashMap<String, Object>();
	                        parameters.put("sid", loginInfo.getUser_2().getSid());
	                        parameters.put("pass_code", mPassword);
	                        // The URL is the host followed by api/v1/page/item-ID/public, with ID
	                        // the page's server id; the host string must end with a slash for this
	                        // join to form a path.
	                        String postURL = loginInfo.getHost()+"api/v1/page/item-" + pageInfo.getServerPageID() + "/public";
	                        HttpResponseResult response = HttpUtil.doPost(postURL,parameters);
	                        String id = null;
							try {
								// If the reply is not JSON or lacks "public_link", the exception
								// is only printed, id stays null and nothing is stored.
								id = new JSONObject(response.getContent()).getString("public_link");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// On a failed reply output is cleared, so sharePage throws on it later
							// and the failure dialog is shown instead of an empty list.
							if (id == null) {
								output = null;
								return retVal;
							}
	                        // The row is looked up by server page id and setting id before the
	                        // link is stored.
	                        Cursor cur = DBUtilityAP.queryPageByPageSID(m_context, pageInfo.getServerPageID(), loginInfo.getSettingID());
	                        PageInfoData pgInfo = new PageInfoData(cur);
	                        cur.close();
	                        pgInfo.setPublicLink(id);
	                        DBUtilityAP.updatePageByCID(m_context, pgInfo, true);
	                        
	            	}
	            }
	        	// -100 on every path; the result is not used afterwards.
	        	return retVal;
	        }
	        @Override
	        protected void onPostExecute(Object result)
	        {
	        	mDialog.dismiss();
	        	
	        	// sharePage throws when output is null: when the page had no server id, when the
	        	// network info was missing or empty, or when the reply held no link. The catch
	        	// turns any of these into the failure dialog.
	        	try
	        	{
	        		PageUtility.sharePage(m_context, cpId, output, mPassword);
	        	} 
	        	catch (Exception e)
	        	{
	        		publicPageFailDialog(m_context);
	        	}	        	
	        }
	        @Override
	        protected void onPreExecute()
	        {
	            mDialog = new ProgressDialog(m_context);
	            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
	            mDialog.setCancelable(false);
	            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mDialog.show();
	        }
	        
	        private void publicPageFailDialog(Context context)
	        {
	        	AlertDialog.Builder publicFailedDialog = new AlertDialog.Builder(context);
	        	publicFailedDialog.setTitle(context.getResources().getString(R.string.page_public_fail_title));
	        	publicFailedDialog.setMessage(context.getResources().getString(R.string.page_public_fail_msg));
	        	publicFailedDialog.setPositiveButton(R.string.str_ok, null);
	        	publicFailedDialog.show();
	        }
	    }
	
    /**
     * Renames one page locally, marks it for sync, and queues an edit sync when it has a server
     * id.
     */
    private static class RenamePageMachine extends AsyncTask<Object, Object, Object>
    {
    
        ProgressDialog mDialog = null;
        Context m_context = null;
        String mPageName = null;
        int settingID = -1;
        int cpId;
        public RenamePageMachine(Context context, String pageName, int id){
        	// Read here, on the UI thread; the cast needs an Activity context.
        	GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)((Activity)context).getApplication();
            settingID = loginInfo.getSettingID();
            mPageName = pageName;
            cpId = id;
            m_context = context;
        }
        @Override
        protected Object doInBackground(Object... params)
        {
            Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, cpId);
            PageInfoData pageInfo = new PageInfoData(pgCur);
            pgCur.close();
            
            // The update time is stored as milliseconds since the epoch, written as a decimal
            // string.
            Long date = (new Date()).getTime();
            
            pageInfo.setPageName(mPageName);
            pageInfo.setUpdateTime(String.valueOf(date));
            pageInfo.setSettingID(settingID);
            // Clearing the sync-done flag marks the row as changed locally.
            pageInfo.setSyncDone(false);
            
            
            DBUtilityAP.updatePageByCID(m_context, pageInfo, true);
            // Pages with no server id above zero are renamed only locally; no edit sync is queued.
            if(pageInfo.getServerPageID() > 0)
            	 QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(pageInfo.getServerPageID()), "-1", SyncParameter.SYNC_ACTION_EDIT_PAGE, -1, -1);
	        	
            return null;
        }
        @Override
        protected void onPostExecute(Object result)
        {
        	mDialog.dismiss();
        	PageListActivity.handleSlideDefaultSetting();
        }
        @Override
        protected void onPreExecute()
        {
            mDialog = new ProgressDialog(m_context);
            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }
    }
    
    /**
     * Deletes the local page row and, when it has a server id, queues a remove sync for the server
     * copy.
     */
    private static class DeletePageMachine extends AsyncTask<Object, Object, Object>
    {
    
        ProgressDialog mDialog = null;
        Context m_context = null;
        int mPageID;
        public DeletePageMachine(Context context, int cid){
            mPageID = cid;
            m_context = context;
        }
        @Override
        protected Object doInBackground(Object... params)
        {
        	
        	Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, mPageID);
        	// The server id is read before the row is deleted, so the remove sync can still name
        	// the server page.
        	int pageSID = DBUtilityAP.getFieldID(cur, "sp_id");
             DBUtilityAP.deletePageByPageCID(m_context, mPageID);
             // A server id of zero or more queues the remove; below zero the delete stays local.
             if(pageSID >= 0){
     		 	QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(pageSID), "-1", SyncParameter.SYNC_ACTION_REMOVE_PAGE, -1, -1);
     		 }
             cur.close();
            return null;
        }
        @Override
        protected void onPostExecute(Object result)
        {
        	mDialog.dismiss();
        	PageListActivity.handleSlideDefaultSetting();
        	
        }
        @Override
        protected void onPreExecute()
        {
            mDialog = new ProgressDialog(m_context);
            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }
    }
    
    /**
     * Changes a page password on the server through PageApi.set_password, then stores the new
     * password (or an empty string) and the new version locally. onPostExecute turns the status
     * into a toast.
     */
    private static class ChangePagePasswordMachine extends AsyncTask<Object, Object, Object>
    {
    
        ProgressDialog mDialog = null;
        Context m_context = null;
        String password = null;
        String new_password = null;
        boolean rememberPassword = false;
        int cpid;
        public ChangePagePasswordMachine(Context context, int pageid, String password, String new_password, boolean rememberPassword){
            cpid = pageid;
            m_context = context;
            this.password = password;
            this.new_password = new_password;
            this.rememberPassword = rememberPassword;
        }
        @Override
        protected Object doInBackground(Object... params)
        {
        	// Stays -100 when the page has no server id, and -100 matches no case in
        	// onPostExecute, so no toast is shown.
        	int retVal = -100;
        	
        	GlobalSettingsApplication loginInfo;
            try {
            	loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
            } catch (ClassCastException e) {
            	loginInfo = (GlobalSettingsApplication)((Service)m_context).getApplication();
            }
        	// No logged-in user gives -2, which onPostExecute reports as a connection failure.
        	if(loginInfo!=null && loginInfo.getUser_2()!=null)
			{
		    	Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
		    	String sid = loginInfo.getUser_2().getSid();
		    	int pageSID = DBUtilityAP.getFieldID(cur, "sp_id");
		    	cur.close();
		    	// A server id of zero or more is needed to call the server.
		    	if(pageSID >= 0){
		    		PageApi pageApi = new PageApi(loginInfo.getHost());
		    		ReturnMessage<?> pageMsg = pageApi.set_password(sid, pageSID, password, new_password);
		    		retVal = pageMsg.getStatus();
		    		if(retVal == ServerParameter.STATUS_OK){
		    			// Not remembering stores an empty string instead of the new password.
		    			if(!rememberPassword)
		    				new_password = "";
		    			DBUtilityAP.updateEncryptCodeByServerPageId(m_context, pageSID, new_password);
		    			ContentValues cv = new ContentValues();
		    			// The version in the reply is stored with the page, so later syncs compare
		    			// against it.
		    			cv.put("p_ver", pageMsg.getVer());
		    			DBUtilityAP.updatePageBySID(m_context, cv, pageSID, true);
		    			m_context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
		    		}
		    	}
			}
        	else{
        		retVal = -2;
        	}
        	return (Integer)retVal;
        }
        @Override
        protected void onPostExecute(Object result)
        {
        	mDialog.dismiss();
        	// Only STATUS_OK, STATUS_PWD_ERROR and -2 show a toast; any other status closes the
        	// spinner without a message.
        	switch((Integer)result){
	        	case ServerParameter.STATUS_OK:
	        	{
	        		Toast.makeText(m_context, m_context.getResources().getString(R.string.successfully_changed_pwd), Toast.LENGTH_LONG).show();
	        		break;
	        	}
	        	case ServerParameter.STATUS_PWD_ERROR:
	        	{
	        		Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), Toast.LENGTH_LONG).show();
	        		break;
	        	}
	        	case -2:
	        		{
	        		Toast.makeText(m_context, m_context.getResources().getString(R.string.connect_nas_fail), Toast.LENGTH_LONG).show();
	        		break;
	        		}
        	}
        }
        @Override
        protected void onPreExecute()
        {
            mDialog = new ProgressDialog(m_context);
            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }
    }
    
    /**
     * Decrypts a page on the server, then marks the local row as not encrypted, clears its stored
     * password and, if a fresh read works, refreshes summary and cover. Results are reported by
     * toast like the other password tasks.
     */
    private static class DecryptPageMachine extends AsyncTask<Object, Object, Object>
    {
    
        ProgressDialog mDialog = null;
        Context m_context = null;
        String encrypt_code = null;
        int cpid;
        public DecryptPageMachine(Context context, int pageid, String encrypt_code){
            cpid = pageid;
            m_context = context;
            this.encrypt_code = encrypt_code;
        }
        @Override
        protected Object doInBackground(Object... params)
        {
        	int retVal = -100;
        	
        	GlobalSettingsApplication loginInfo;
            try {
            	loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
            } catch (ClassCastException e) {
            	loginInfo = (GlobalSettingsApplication)((Service)m_context).getApplication();
            }
        	if(loginInfo!=null && loginInfo.getUser_2()!=null)
			{
		    	Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
		    	int pageSID = DBUtilityAP.getFieldID(cur, "sp_id");
		    	String sid = loginInfo.getUser_2().getSid();
		    	if(pageSID >= 0){
		    		PageApi pageApi = new PageApi(loginInfo.getHost());
		    		// Calls the same PageApi.encrypt as EncryptPageMachine but with false as the
		    		// last argument.
		    		ReturnMessage<?> pageMsg = pageApi.encrypt(sid, pageSID, encrypt_code, false);
		    		retVal = pageMsg.getStatus();
		    		if(retVal == ServerParameter.STATUS_OK){
		    			
		    			// A second request re-reads the page, since its summary and cover can now
		    			// be shown.
		    			ReturnMessage<ReadPageOutput> pageInfoMsg = pageApi.read(sid, pageSID);
		    			ReadPageOutput pgOutput = pageInfoMsg.getData();
		    			
		    			ContentValues cv = new ContentValues();
		    			cv.put("p_ver", pageMsg.getVer());
		    			cv.put("p_encrypt_code", "");
		    			cv.put("p_encrypt", Parameter.TYPE_NOT_ENCRYPTED_PAGE);
		    			// A failed read still leaves the page marked decrypted; only the summary
		    			// and cover are left as they were.
		    			if(pageInfoMsg.getStatus() == ServerParameter.STATUS_OK){
		    				cv.put("p_summary", pgOutput.getSummary());
		    				cv.put("p_cover_url", pgOutput.getCover_url());
		    			}
		    			
		    			DBUtilityAP.updatePageBySID(m_context, cv, pageSID, true);
		    			m_context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
		    		}
		    	}
		    	// The cursor is closed after the server calls, in both branches of the server-id
		    	// test.
		    	cur.close();
			}
        	else{
        		retVal = -2;
        	}
        	return (Integer)retVal;
        }
        @Override
        protected void onPostExecute(Object result)
        {
        	mDialog.dismiss();
        	switch((Integer)result){
	        	case ServerParameter.STATUS_OK:
	        	{
	        		Toast.makeText(m_context, m_context.getResources().getString(R.string.successfully_decrypted), Toast.LENGTH_LONG).show();
	        		break;
	        	}
	        	case ServerParameter.STATUS_PWD_ERROR:
	        	{
	        		Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), Toast.LENGTH_LONG).show();
	        		break;
	        	}
	        	case -2:
	        		{
	        		Toast.makeText(m_context, m_context.getResources().getString(R.string.connect_nas_fail), Toast.LENGTH_LONG).show();
	        		break;
	        		}
        	}
        }
        @Override
        protected void onPreExecute()
        {
            mDialog = new ProgressDialog(m_context);
            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }
    }
    
    /**
     * Encrypts a page on the server with the given password, then stores the password (or an empty
     * string) and the new version locally. Results are reported by toast.
     */
    private static class EncryptPageMachine extends AsyncTask<Object, Object, Object>
    {
    
        ProgressDialog mDialog = null;
        Context m_context = null;
        String encrypt_code = null;
        boolean rememberPassword = false;
        int cpid;
        public EncryptPageMachine(Context context, int pageid, String encrypt_code, boolean rememberPassword){
            cpid = pageid;
            m_context = context;
            this.encrypt_code = encrypt_code;
            this.rememberPassword = rememberPassword;
        }
        @Override
        protected Object doInBackground(Object... params)
        {
        	int retVal = -100;
        	
        	GlobalSettingsApplication loginInfo;
            try {
            	loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
            } catch (ClassCastException e) {
            	loginInfo = (GlobalSettingsApplication)((Service)m_context).getApplication();
            }
        	if(loginInfo!=null && loginInfo.getUser_2()!=null)
			{
		    	Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
		    	int pageSID = DBUtilityAP.getFieldID(cur, "sp_id");
		    	String sid = loginInfo.getUser_2().getSid();
		    	if(pageSID >= 0){
		    		PageApi pageApi = new PageApi(loginInfo.getHost());
		    		// True as the last argument is what sets this apart from DecryptPageMachine's
		    		// call.
		    		ReturnMessage<?> pageMsg = pageApi.encrypt(sid, pageSID, encrypt_code, true);
		    		retVal = pageMsg.getStatus();
		    		if(retVal == ServerParameter.STATUS_OK){
		    			// Without remember, an empty string is stored, so the password is not kept
		    			// on the device.
		    			if(!rememberPassword)
		    				encrypt_code = "";
		    			DBUtilityAP.updateEncryptPageByServerPageId(m_context, pageSID, encrypt_code);
		    			ContentValues cv = new ContentValues();
		    			cv.put("p_ver", pageMsg.getVer());
		    			DBUtilityAP.updatePageBySID(m_context, cv, pageSID, true);
		    			m_context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
		    		}
		    	}
		    	cur.close();
			}
        	else{
        		retVal = -2;
        	}
        	return (Integer)retVal;
        }
        @Override
        protected void onPostExecute(Object result)
        {
        	mDialog.dismiss();
        	// As with the other password tasks, only STATUS_OK, STATUS_PWD_ERROR and -2 produce a
        	// toast.
        	switch((Integer)result){
	        	case ServerParameter.STATUS_OK:
	        	{
	        		Toast.makeText(m_context, m_context.getResources().getString(R.string.successfully_encrypted), Toast.LENGTH_LONG).show();
	        		break;
	        	}
	        	case ServerParameter.STATUS_PWD_ERROR:
	        	{
	        		Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), Toast.LENGTH_LONG).show();
	        		break;
	        	}
	        	case -2:
	        		{
	        		Toast.makeText(m_context, m_context.getResources().getString(R.string.connect_nas_fail), Toast.LENGTH_LONG).show();
	        		break;
	        		}
        	}
        }
        @Override
        protected void onPreExecute()
        {
            mDialog = new ProgressDialog(m_context);
            mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }
    }
    
    
}
