/*
 * Supplies list rows for a list of FileInfoData entries by inflating file_item_layout and caching
 * its four child views in a ViewHolder, which is stored as the row's tag so that recycled rows
 * skip findViewById. Each row shows the entry's name and an icon chosen by its type; image entries
 * get a thumbnail fetched through ImageDownloader. Rows that are not folders also show a size in
 * KB and a formatted modification time. The adapter keeps the list passed to the constructor, so
 * getCount and getView always read that list's current contents.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.utility.FileInfoData;
import com.zendavel.qnote.utility.ImageDownloader;
import com.zendavel.qnote.utility.Parameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileAdapter extends BaseAdapter{

	private Context m_context = null;	
	private ArrayList<FileInfoData> mArrayList = null;
	private int THUMB_IMAGE_HEIGHT;
	
	/**
	 * One two-element array is created once and passed to every image download rather than built
	 * per row.
	 */
	float[] imgSize = null;
	
	public FileAdapter(Context context, ArrayList<FileInfoData> arrayList){
		m_context = context;
		mArrayList = arrayList;
		// The dimension resource is read in pixels and used for both entries of imgSize, so
		// thumbnails get a square bound.
		THUMB_IMAGE_HEIGHT = context.getResources().getDimensionPixelSize(R.dimen.file_thumb_pic_size);
		imgSize = new float [2];
		imgSize[0] = THUMB_IMAGE_HEIGHT;
		imgSize[1] = THUMB_IMAGE_HEIGHT;
	}
	
	private class ViewHolder{
		
		ImageView imageView;
		TextView fileTittle;
		TextView fileSize;
		TextView fileTime;
		
	}
	
	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = (RelativeLayout) inflater.inflate(R.layout.file_item_layout, parent, false);
			
			holder.imageView = (ImageView) convertView.findViewById(R.id.type_imageView);
			holder.fileTittle = (TextView) convertView.findViewById(R.id.fileTitle);
			holder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
			holder.fileTime = (TextView) convertView.findViewById(R.id.fileTime);
		}
		else {
			// The tag is always set at the end of getView, so any row this adapter returned
			// earlier carries its holder.
			holder = (ViewHolder) convertView.getTag();
		}
		
		FileInfoData infoData = mArrayList.get(position);
		holder.fileTittle.setText(infoData.getName());
		// A TextView only scrolls marquee text while it is selected, so the title is selected on
		// every bind.
		holder.fileTittle.setSelected(true);
		
		int type = infoData.getType();
		
		switch (type) {
			case Parameter.ATTACH_TYPE_IMG: //Image
				new ImageDownloader().download(m_context, infoData.getPath(), holder.imageView, imgSize, -1);
				break;
				
			case Parameter.ATTACH_TYPE_AUDIO: //Audio
				holder.imageView.setImageResource(R.drawable.ico_file_audio);
				break;
				
			case Parameter.ATTACH_TYPE_FOLDER: //Folder
				holder.imageView.setImageResource(R.drawable.ico_folder);
				break;
				
			default: //Unknown
				holder.imageView.setImageResource(R.drawable.ico_file_undefined);
				break;
		}
		
		
		//Folders show no file size and update time
		if (type == Parameter.ATTACH_TYPE_FOLDER)
		{
			// Rows are recycled, so both branches must set visibility; otherwise a folder row's
			// GONE state would carry into a file row.
			holder.fileSize.setVisibility(View.GONE);
			holder.fileTime.setVisibility(View.GONE);
		}
		else
		{
			// The size string is parsed as bytes, divided by 1024 and truncated, so "2560" shows
			// as 2 KB and anything under 1024 shows as 0 KB. A non-numeric string throws
			// NumberFormatException.
			int fileSize = (int) (Double.parseDouble(infoData.getSize()) / 1024);
			
			// The time string is read as milliseconds since the epoch and formatted in the default
			// time zone.
			Date lastModDate = new Date(Long.parseLong(infoData.getTime()));
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");  
			String fileLastModDate = df.format(lastModDate);
			
			holder.fileSize.setText(fileSize+" KB");
			holder.fileTime.setText(fileLastModDate);
			
			holder.fileSize.setVisibility(View.VISIBLE);
			holder.fileTime.setVisibility(View.VISIBLE);
		}
			
		convertView.setTag(holder);
		
		return convertView;
	}

}
