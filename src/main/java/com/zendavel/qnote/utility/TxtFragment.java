/*
 * Shows a text attachment inside a fragment. onCreate reads the attachment path, name and size
 * from the fragment arguments, and onCreateView inflates the layout and keeps the name, content,
 * progress and empty-state views. Each onResume starts a ReadTxtAsyncTask, which switches those
 * views, reads the whole text off the UI thread from an http URL or a local file, and then shows
 * either the text or, if reading failed, the empty-state layout. onCreateView must have run before
 * onResume, because the task uses the views it stored.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class TxtFragment extends Fragment{
	TextView name_textview;
	TextView content_textview;
	Context m_context = null;
	String path,name,attach_ext;
	int size;
	ProgressBar progressBar;
	RelativeLayout web_null_layout;
	GlobalSettingsApplication loginInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_context = getActivity();
		try
		{
			// The context comes from getActivity, so if it is not a Service this cast throws and
			// the catch takes the application from the Activity instead.
			loginInfo = (GlobalSettingsApplication) ((Service) m_context).getApplication();
		}
		catch (ClassCastException e)
		{
			loginInfo = (GlobalSettingsApplication) ((Activity) m_context).getApplication();
		}
		
		Bundle bundle = getArguments();
		// Missing arguments fall back to empty strings and a zero size; an empty path makes
		// onResume skip loading altogether.
		path = bundle.getString("attach_url", "");
		name = bundle.getString("attach_name", "");
		attach_ext = bundle.getString("attach_ext", "");
		size = bundle.getInt("attach_size", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View contentView = inflater.inflate(R.layout.layout_txt_fragment, null);
				
		name_textview = (TextView) contentView.findViewById(R.id.name);
		name_textview.setText(name);
		
		content_textview = (TextView) contentView.findViewById(R.id.content);	
		progressBar = (ProgressBar) contentView.findViewById(R.id.progressbar);
		web_null_layout = (RelativeLayout) contentView.findViewById(R.id.webview_null);
				
		return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		if(!path.equals("")){
			// The sid parameter is appended only when absent, so a later onResume on the same path
			// does not add it twice; local paths are left unchanged.
			if(path.startsWith("http") && !path.contains("?sid=")){
				path += "?sid="+loginInfo.getUser_2().getSid();
			}
			ReadTxtAsyncTask task = new ReadTxtAsyncTask(progressBar,content_textview);
			task.execute(path);
		}
		super.onResume();
	}
	
	 public class ReadTxtAsyncTask extends AsyncTask<String, String, String> {
		
		private ProgressBar mProgressBar = null;
		private TextView mTextView = null;
		
        public ReadTxtAsyncTask(ProgressBar progressBar,TextView textView) {
        	mProgressBar = progressBar;
        	mTextView = textView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
            web_null_layout.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... urlString) {
        	BufferedReader in = null;
        	String content = "";

			try {
				
				// A path starting with http is streamed over the network; anything else is opened
				// as a file from the fragment's path field.
				if(urlString[0].startsWith("http")){
					URL url = new URL(urlString[0]);
					in = new BufferedReader(
							new InputStreamReader(url.openStream()));
				}else{
					File file = new File(path);
					in = new BufferedReader(new FileReader(file));
				}
				
				String inputLine;
				 // Each line is joined back with a newline, so the result ends with one even when
				 // the source does not.
				 while ((inputLine = in.readLine()) != null)
					 content = content + inputLine +"\n";
				in.close();
			}catch (MalformedURLException e) {
				// Any failure turns the result into null, which onPostExecute takes as the signal
				// to show the empty-state layout.
				content = null;
			} catch (IOException e) {
				content = null;
			}catch (Exception e){
				content = null;
			}finally{
				if(in != null){
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			return content;
		}

        @Override
        protected void onPostExecute(String content){
        	super.onPostExecute(content);
        	
        	mProgressBar.setVisibility(View.GONE);
        	
        	if(content == null){
        		web_null_layout.setVisibility(View.VISIBLE);
        	}else{
        		mTextView.setText(content);
        		mTextView.setVisibility(View.VISIBLE);
        	}
        }

    }
}
