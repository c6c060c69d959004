/*
 * Fragment that shows one attachment's name with a button that opens it. Its arguments supply a
 * URL or local path, a name, an extension and a size. On click, a path starting with "http" is
 * passed to an AttachDownloadMachine together with downloadHandler, while any other path is opened
 * at once through AttachUtility.startAnotherApp. downloadHandler reads the status, message and
 * local-path keys defined in AttachUtility, opens the file on DL_STATUS_OK, and otherwise shows
 * any non-empty message as a toast.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.AttachDownloadMachine;

public class AttachFragment extends Fragment{
	Context m_context;
	GlobalSettingsApplication loginInfo;
	String path;
	String name;
	int size;
	String attach_ext;
	TextView name_textview;
	Button attach_button;
	
	/**
	 * Missing keys fall back to status -1 and empty strings, so a message that carries no status
	 * lands in the default branch.
	 */
	private Handler downloadHandler = new Handler() {
			
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle;
			bundle = msg.getData();
			if (bundle != null) {
				int status = bundle.getInt(
						AttachUtility.DL_STATUS, -1);
				String message = bundle.getString(
						AttachUtility.DL_MSG, "");
				String loaclPath = bundle.getString(
						AttachUtility.DL_LOCAL_PATH, "");
				
				
				switch (status) {
					case AttachUtility.DL_STATUS_OK:
						AttachUtility.startAnotherApp(m_context, loaclPath, attach_ext);
						break;
					default:
						if (!message.equals("")) {
							Toast.makeText(m_context, message,
									Toast.LENGTH_SHORT).show();
						}
						break;
				}
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host is normally an Activity, so the Service cast throws ClassCastException and the
		// catch branch runs instead; in both branches loginInfo is the application object.
		m_context = getActivity();
		try{
			loginInfo = (GlobalSettingsApplication)((Service)m_context).getApplication();
		}catch(ClassCastException e){
			loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
		}
		Bundle bundle = this.getArguments();
		// These defaults keep path, name and ext non-null for the string checks in the click
		// handler.
		path = bundle.getString("attach_url", "");
		name = bundle.getString("attach_name", "");
		attach_ext = bundle.getString("attach_ext", "");
		size = bundle.getInt("attach_size", 0);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.layout_attach_fragment, null);
		name_textview = (TextView) contentView.findViewById(R.id.name);
		name_textview.setText(name);
		attach_button = (Button) contentView.findViewById(R.id.attach_button);
		

		attach_button.setOnClickListener(new View.OnClickListener()
		{
			
			
			@Override
			public void onClick(View v) {

				if(path.startsWith("http"))
				{
					// The sid is appended to the path field itself, so the contains check stops a
					// second click from adding it twice; an empty extension leaves the URL
					// unchanged.
					if(attach_ext!=null && !attach_ext.equals("") && !path.contains("?sid="))
			        	path = path + "?sid="+ loginInfo.getUser_2().getSid();
					
					AttachDownloadMachine attachDownloadMachine = new AttachDownloadMachine(m_context, size, name, downloadHandler);
					attachDownloadMachine.execute(path);
				}else{
					AttachUtility.startAnotherApp(m_context, path, attach_ext);
				}
		
			}
		});

		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
	}	
    

}
