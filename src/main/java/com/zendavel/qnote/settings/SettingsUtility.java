/*
 * Builds three settings dialogs: when to apply reduced image quality, which image quality to use,
 * and a download folder. Each choice is saved to preferences and handed back to the context, which
 * every OK handler casts to SettingsActivity. The two radio dialogs share one pattern: one
 * inflated row per label, each radio button tagged with its label, a listener that unchecks the
 * other rows, and an OK handler that maps the checked tag back to a stored number.
 * getImageSettingQuality combines those stored numbers with the active network type to pick a
 * quality keyword. The folder dialog browses storage from the external storage directory and keeps
 * scroll positions in the static listViewStateMap, which is cleared when the dialog is dismissed.
 */
package com.zendavel.qnote.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.utility.StorageList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsUtility {
	// Saved list scroll states of the folder picker, keyed by folder path
	static HashMap<String, Parcelable> listViewStateMap = new HashMap<String, Parcelable>();
	
	/**
	 * nowConnectivity is the index of the row to pre-check: 0 checks the "always" row, 1 the
	 * "cellular" row, and any other value leaves every row unchecked.
	 */
	public static void setConnectivity(final Context m_context, final int nowConnectivity)
	{
		LayoutInflater inflater = LayoutInflater.from(m_context);
		View view = inflater.inflate(R.layout.adjust_quality_dialog, null);
		RadioGroup connectivityBlock = (RadioGroup)view.findViewById(R.id.quality_select);
		// list holds the labels and itemList the inflated rows, in the same order, so index i in
		// one matches index i in the other.
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<View> itemList = new ArrayList<View>();
		list.add(m_context.getResources().getString(R.string.always_str));
		list.add(m_context.getResources().getString(R.string.cellular_str));
		
		AlertDialog.Builder connectivityDialogBuilder = new AlertDialog.Builder(m_context);
		connectivityDialogBuilder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				String connectivity = null;
				// The first checked row wins; its tag is the label string set when the rows were
				// built.
				for(int i=0; i<itemList.size(); i++)
				{
					RadioButton btn = (RadioButton)itemList.get(i).findViewById(R.id.img_quality_radio_btn);
					if(btn.isChecked())
					{
						connectivity = (String)btn.getTag();
						break;
					}
				}
				
				if(connectivity != null)
				{
					// The label is mapped back to a number by comparing it with the same string
					// resources; if nothing matches, the value stays 0.
					int connectivityNum = 0;
					if(connectivity.equals(m_context.getResources().getString(R.string.always_str)))
						connectivityNum = 0;
					else if(connectivity.equals(m_context.getResources().getString(R.string.cellular_str)))
						connectivityNum = 1;
					
					// getImageSettingQuality reads this key, with 0 as its default.
					PreferencesUtility.saveToPreferences(m_context, "connectivity", connectivityNum);
					((SettingsActivity)m_context).setConnectivity(connectivityNum);
				}
			}
		});
		connectivityDialogBuilder.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		});
				
		AlertDialog connectivityDialog = connectivityDialogBuilder.create();
		connectivityDialog.setTitle(m_context.getResources().getString(R.string.connecting_str));
		
		// Keeps only one radio button checked at a time
		CompoundButton.OnCheckedChangeListener onChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				for(int i=0; i<list.size(); i++)
				{
					RadioButton btn = (RadioButton)itemList.get(i).findViewById(R.id.img_quality_radio_btn);
					TextView text = (TextView)itemList.get(i).findViewById(R.id.img_quality_text);
					// Other buttons are unchecked with the listener detached, so that
					// setChecked(false) does not call this method again for each of them; the
					// listener is then put back.
					if(btn != buttonView)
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
		
		for(int i=0; i<list.size(); i++)
		{
			View item = inflater.inflate(R.layout.adjust_quality_item, null);
			TextView linkText = (TextView)item.findViewById(R.id.img_quality_text);
			linkText.setText(list.get(i));
			RadioButton radioBtn = (RadioButton)item.findViewById(R.id.img_quality_radio_btn);
			// The label is stored as the tag so the OK handler can tell which option was chosen
			// without tracking indexes.
			radioBtn.setTag(list.get(i));
			itemList.add(item);
			radioBtn.setOnCheckedChangeListener(onChangeListener);
			connectivityBlock.addView(item);
		}
		
		for(int i=0; i<itemList.size(); i++)
		{
			RadioButton btn = (RadioButton)itemList.get(i).findViewById(R.id.img_quality_radio_btn);
			// Checking the button fires onChangeListener, which also marks that row's text as
			// selected.
			if(i == nowConnectivity)
				btn.setChecked(true);
		}
		
		connectivityDialog.setView(view);
		connectivityDialog.show();
	}
	
	/**
	 * nowQuality is 1-based: 1 original, 2 high, 3 middle, 4 low. It is stored the same way it is
	 * read back.
	 */
	public static void setQuality(final Context m_context, final int nowQuality)
	{
		LayoutInflater inflater = LayoutInflater.from(m_context);
		View view = inflater.inflate(R.layout.adjust_quality_dialog, null);
		RadioGroup qualityBlock = (RadioGroup)view.findViewById(R.id.quality_select);
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<View> itemList = new ArrayList<View>();
		list.add(m_context.getResources().getString(R.string.img_original));
		list.add(m_context.getResources().getString(R.string.img_high));
		list.add(m_context.getResources().getString(R.string.img_middle));
		list.add(m_context.getResources().getString(R.string.img_low));
		
		AlertDialog.Builder qualityDialogBuilder = new AlertDialog.Builder(m_context);
		qualityDialogBuilder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				String quality = null;
				for(int i=0; i<itemList.size(); i++)
				{
					RadioButton btn = (RadioButton)itemList.get(i).findViewById(R.id.img_quality_radio_btn);
					if(btn.isChecked())
					{
						quality = (String)btn.getTag();
						break;
					}
				}
				
				if(quality != null)
				{
					// Defaults to 1 (original) if the checked label matches none of the four
					// strings.
					int qualityNum = 1;
					if(quality.equals(m_context.getResources().getString(R.string.img_original)))
						qualityNum = 1;
					else if(quality.equals(m_context.getResources().getString(R.string.img_high)))
						qualityNum = 2;
					else if(quality.equals(m_context.getResources().getString(R.string.img_middle)))
						qualityNum = 3;
					else if(quality.equals(m_context.getResources().getString(R.string.img_low)))
						qualityNum = 4;
					
					// Stored as 1 to 4 under "quality"; convertQualityNumToString turns it into a
					// keyword later.
					PreferencesUtility.saveToPreferences(m_context, "quality", qualityNum);
					((SettingsActivity)m_context).setQuality(qualityNum);
				}
			}
		});
		qualityDialogBuilder.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		});
				
		AlertDialog qualityDialog = qualityDialogBuilder.create();
		qualityDialog.setTitle(m_context.getResources().getString(R.string.img_quality));
		
		// Keeps only one radio button checked at a time
		CompoundButton.OnCheckedChangeListener onChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				for(int i=0; i<list.size(); i++)
				{
					RadioButton btn = (RadioButton)itemList.get(i).findViewById(R.id.img_quality_radio_btn);
					TextView text = (TextView)itemList.get(i).findViewById(R.id.img_quality_text);
					if(btn != buttonView)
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
		
		for(int i=0; i<list.size(); i++)
		{
			View item = inflater.inflate(R.layout.adjust_quality_item, null);
			TextView linkText = (TextView)item.findViewById(R.id.img_quality_text);
			linkText.setText(list.get(i));
			RadioButton radioBtn = (RadioButton)item.findViewById(R.id.img_quality_radio_btn);
			radioBtn.setTag(list.get(i));
			itemList.add(item);
			radioBtn.setOnCheckedChangeListener(onChangeListener);
			qualityBlock.addView(item);
		}
		
		for(int i=0; i<itemList.size(); i++)
		{
			RadioButton btn = (RadioButton)itemList.get(i).findViewById(R.id.img_quality_radio_btn);
			// The 1-based stored value is turned into a row index; for example, nowQuality 3
			// checks index 2, the "middle" row.
			if(i == (nowQuality-1)) 
				btn.setChecked(true);
		}
		
		qualityDialog.setView(view);
		qualityDialog.show();
	}
	
	/**
	 * If nothing is stored, the defaults are connectivity 0 and quality 1. Example: connectivity 1
	 * and quality 3 give "middle" on a mobile network but "origin" on Wi-Fi. Any connectivity
	 * value other than 0 or 1 gives "origin". A quality outside 1 to 4 makes the result null.
	 */
	public static String getImageSettingQuality(final Context m_context)
	{
		int connectivityNum = PreferencesUtility.readFromPreferences(m_context, "connectivity", 0);
		int qualityNum = PreferencesUtility.readFromPreferences(m_context, "quality", 1);
		String quality = "origin";
				
		ConnectivityManager connectivityManager = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, so the check below
		// tests for null before reading the type.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		
		// connectivityNum 1: apply the chosen quality only on a mobile network
		if(connectivityNum == 1)
		{
			if((activeNetInfo != null) && (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE))
				quality = convertQualityNumToString(qualityNum);
		}
		else if(connectivityNum == 0)
			quality = convertQualityNumToString(qualityNum);
		
		return quality;
	}
	
	/**
	 * Only 1 to 4 are mapped; any other number falls through the switch and returns null.
	 */
	private static String convertQualityNumToString(int qualityNum)
	{
		String quality = null;
		switch (qualityNum) {
		case 1:
			quality = "origin";
			break;
		case 2:
			quality = "large";
			break;
		case 3:
			quality = "middle";
			break;
		case 4:
			quality = "small";
			break;
		}
		
		return quality;
	}
	
	/**
	 * The location TextView holds the current folder, and every handler reads it to know where the
	 * user is. The OK button saves whatever it shows.
	 */
	public static void setDownloadFolder(final Context m_context)
	{		
		LayoutInflater inflater = LayoutInflater.from(m_context);
		View view = inflater.inflate(R.layout.set_downloadfolder_dialog, null);
		final Button back_btn = (Button)view.findViewById(R.id.set_folder_back_btn);
		Button add_btn = (Button)view.findViewById(R.id.set_folder_add_btn);
		final TextView rootLocationText = (TextView)view.findViewById(R.id.set_folder_location_textview);
		final ListView folderList = (ListView)view.findViewById(R.id.set_folder_listview);
		final TextView nullContentText = (TextView)view.findViewById(R.id.set_folder_null_text);
		
		String rootPath = null;
		// When the state is MEDIA_REMOVED, rootPath stays null, the list starts empty and the
		// location text is not set.
		if(Environment.getExternalStorageState() != null && !Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
		{
			rootPath = Environment.getExternalStorageDirectory().toString();
			rootLocationText.setText(rootPath);
		}
		
		AlertDialog.Builder setFolderDialogBuilder = new AlertDialog.Builder(m_context);
		setFolderDialogBuilder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// After Back is pressed at a volume root, the text is "" and that empty string is
				// what gets saved.
				String path = rootLocationText.getText().toString();
				PreferencesUtility.saveToPreferences(m_context, "download_folder", path);
				((SettingsActivity)m_context).setDownloadFolder(path);
			}
		});
		setFolderDialogBuilder.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		});
		
		final AlertDialog setFolderDialog = setFolderDialogBuilder.create();		
		setFolderDialog.setTitle(m_context.getResources().getString(R.string.localFolder));
		
		// The starting list holds every entry directly under the storage directory, files as well
		// as folders.
		final List<File> fileNameList = rootPath != null ? getFileList(rootPath) : new ArrayList<File>();	
		final SetFolderAdapter adapter = new SetFolderAdapter(m_context, R.layout.set_downloadfolder_item, fileNameList);	
		folderList.setAdapter(adapter);
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				nullContentText.setVisibility(View.GONE);
				
				TextView locationText = (TextView)view.findViewById(R.id.folder_name);
				// The current folder's scroll state is saved before the adapter is replaced, so
				// Back can restore it.
				listViewStateMap.put(rootLocationText.getText().toString(), folderList.onSaveInstanceState());
				
				String nowPath = null;
				// A row text starting with "/" is used as the full path, as happens for the
				// volume-root entries. Any other text is joined to the current location.
				if(locationText.getText().toString().startsWith("/"))
					nowPath = locationText.getText().toString();
				else
					nowPath = rootLocationText.getText().toString() + "/" + locationText.getText().toString();
				
				File tmpFile = new File(nowPath);
				// Tapping a plain file changes nothing except the saved state above.
				if(tmpFile.isDirectory())
				{
					back_btn.setEnabled(true);
					List<File> folderNameList = getFileList(nowPath);
					SetFolderAdapter adapter = new SetFolderAdapter(m_context, R.layout.set_downloadfolder_item, folderNameList);
					folderList.setAdapter(adapter);
					rootLocationText.setText(nowPath);
					
					// An empty folder shows the "no content" text on top of the list. Every click
					// and Back press first hides it again.
					if(folderNameList.size() == 0)
					{
						nullContentText.setVisibility(View.VISIBLE);
						nullContentText.bringToFront();
					}
				}
			}
		});
		
		back_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				nullContentText.setVisibility(View.GONE);
				
				String nowPath = rootLocationText.getText().toString();

				// getVolumePaths must return at least one path, because list[0] is read without a
				// length check.
				StorageList storageList = new StorageList((SettingsActivity)m_context);
			    String [] list = storageList.getVolumePaths();
				// The first path is the primary volume; a second volume is used only when
				// getVolumePaths returns two or more paths.
				String mountPath = list[0]; 
				String extSdCardPath = null;
				if(list.length >= 2)
					extSdCardPath = list[1]; 

				// At a volume root: show the list of volumes instead of the parent folder
				if(nowPath.equals(mountPath) || (extSdCardPath != null && nowPath.equals(extSdCardPath)))
				{
					List<File> rootFileList = new ArrayList<File>();
					rootFileList.add(new File(mountPath));
					if(extSdCardPath != null)
						rootFileList.add(new File(extSdCardPath));
					SetFolderAdapter adapter = new SetFolderAdapter(m_context, R.layout.set_downloadfolder_item, rootFileList);
					folderList.setAdapter(adapter);
					rootLocationText.setText("");
					back_btn.setEnabled(false);
				}
				else
				{
					File file = new File(nowPath);
					// The parent folder is listed again and its saved scroll state, if any, is
					// restored. For example, going back from /x/y to /x restores the state saved
					// when the user tapped y.
					File preFile = file.getParentFile();
					String prePath = preFile.getAbsolutePath();
					
					List<File> folderNameList = getFileList(prePath);
					SetFolderAdapter adapter = new SetFolderAdapter(m_context, R.layout.set_downloadfolder_item, folderNameList);
					folderList.setAdapter(adapter);
					rootLocationText.setText(prePath);
					
					Log.d("FolderPicker", "Restore path:"+prePath);
					
					if(listViewStateMap.get(prePath) != null)
						folderList.onRestoreInstanceState(listViewStateMap.get(prePath));
				}
			}
		});
		
		add_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{		
				// The state is saved before the name prompt opens, so this folder can be restored
				// when Back leaves the new folder.
				listViewStateMap.put(rootLocationText.getText().toString(), folderList.onSaveInstanceState());
				
				AlertDialog.Builder addFolderdialog = new AlertDialog.Builder(m_context);
		        final EditText edittext = new EditText(m_context);
		        edittext.setHint(R.string.add_folder);
		        addFolderdialog.setTitle(m_context.getResources().getString(R.string.add_folder));
		        addFolderdialog.setView(edittext);
		        addFolderdialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
		            {	
		            	// The keyboard is hidden on both OK and Cancel, because the EditText may
		            	// still hold focus when the prompt closes.
		            	InputMethodManager imm = (InputMethodManager)((SettingsActivity)m_context).getSystemService(Context.INPUT_METHOD_SERVICE);
		            	imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
		            	
		            	// Names that are empty or only spaces are ignored; otherwise the untrimmed
		            	// text is used as the folder name.
		            	if(!edittext.getText().toString().trim().equals(""))
		            	{	            	
			            	String folderName = edittext.getText().toString();
			            	String nowPath = rootLocationText.getText().toString();
			            	String newPath = nowPath + "/" + folderName;
			            	File file = new File (newPath);
			            	// If a folder with that name already exists, nothing happens. If mkdir
			            	// fails, the handler returns and the view stays where it was.
			            	if(!file.exists())
			            	{
			            		if(!file.mkdir())
			            			return;
			            		
			            		// On success the view moves into the new, empty folder, and its
			            		// state is recorded under its own path.
			            		List<File> fileList = getFileList(newPath);
			            		SetFolderAdapter adapter = new SetFolderAdapter(m_context, R.layout.set_downloadfolder_item, fileList);	
			            		folderList.setAdapter(adapter);
			            		rootLocationText.setText(newPath);
			            		
			            		listViewStateMap.put(newPath, folderList.onSaveInstanceState());
			            	}	            	
		            	}
		            }
		        });
		        
		        addFolderdialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	InputMethodManager imm = (InputMethodManager)((SettingsActivity)m_context).getSystemService(Context.INPUT_METHOD_SERVICE);
		            	imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0); 
		            }
		        });
		        
		        addFolderdialog.show();
			}
		});
		
		// Clearing on dismiss keeps scroll states from one use of the dialog from being restored
		// in the next.
		setFolderDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				listViewStateMap.clear();
			}
		});
		
		// Records the starting folder's state, so Back from its first subfolder has something to
		// restore.
		listViewStateMap.put(rootPath, folderList.onSaveInstanceState());
		setFolderDialog.setView(view);
		setFolderDialog.show();
	}
	
	/**
	 * listFiles returns null when the path is not a readable folder; in that case the result is an
	 * empty list. Files and folders are both included, in the order listFiles gives them.
	 */
	private static List<File> getFileList(String path)
	{
		File rootFile = new File(path);
		File[] files = rootFile.listFiles();	
		List<File> folderNameList = new ArrayList<File>();
		if(files != null)
		{
			for(File file:files)
			{
				folderNameList.add(file);
			}
		}		
		return folderNameList;
	}
}
