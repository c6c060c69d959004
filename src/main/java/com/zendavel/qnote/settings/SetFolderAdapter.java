/*
 * Lists files and folders for a settings screen, giving each row an icon and a title. The icon is
 * chosen from the file's extension, except that directories always get the folder icon and images
 * get a thumbnail loaded by ImageDownloader. Storage-volume roots are titled with their full path,
 * while other entries show only their name. Rows are recycled through a ViewHolder stored in each
 * view's tag.
 */
package com.zendavel.qnote.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.utility.ImageDownloader;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.StorageList;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Adapter for the file list shown in the settings screen.
 */
public class SetFolderAdapter extends ArrayAdapter<File>
{
	Context m_context;
	private List<File> fileList;  
	/**
	 * Read from the file_thumb_pic_size dimension and copied into both entries of imgSize, so
	 * thumbnails are requested as squares of that pixel size.
	 */
	private int THUMB_IMAGE_HEIGHT = 0;
	float[] imgSize;
	
	public SetFolderAdapter(Context context, int textViewResourceId, List<File> data) {
		super(context, textViewResourceId, data);
		this.m_context = context;
		this.fileList = data;

		THUMB_IMAGE_HEIGHT = m_context.getResources().getDimensionPixelSize(R.dimen.file_thumb_pic_size);
		imgSize = new float[2];
		imgSize[0] = THUMB_IMAGE_HEIGHT;
		imgSize[1] = THUMB_IMAGE_HEIGHT;
	}
	
	@Override
	public int getCount() {
        // Counts the list passed to the constructor directly. Changes made to that list show up
        // here once the adapter is notified.
        return fileList.size();
    }
 
	@Override
	public File getItem(int position) {
		return fileList.get(position);
	}

	@Override
    public View getView(final int position, View view, ViewGroup parent) { 
		ViewHolder holder;
		// A fresh row is inflated only when no recycled view is passed in. The holder is attached
		// by setTag further down, which must happen before a recycled view comes back here.
		if (view == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.set_downloadfolder_item, parent, false);
			holder.imageView = (ImageView) view.findViewById(R.id.file_kind);
			holder.fileTittle = (TextView) view.findViewById(R.id.folder_name);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Marks the title selected, which a TextView needs for marquee scrolling if its layout
		// sets that ellipsize mode.
		holder.fileTittle.setSelected(true);
		
		File file = getItem(position);
		String ext = FilenameUtils.getExtension(file.getAbsolutePath());
		// The extension sets the type first, and the directory check below overrides it. A folder
		// whose name ends like an image therefore still gets the folder icon.
		int type = QNoteSyncMachine2.getFileType(ext);
		
		// directories are shown with the folder icon
		if(file.isDirectory()) {
			type = Parameter.ATTACH_TYPE_FOLDER;
		}
		
		switch(type) {
		case Parameter.ATTACH_TYPE_IMG:
			ImageDownloader imgDown = new ImageDownloader();
			imgDown.download(m_context, file.getAbsolutePath(), holder.imageView, imgSize, -1);
			break;
		case Parameter.ATTACH_TYPE_FOLDER:
			holder.imageView.setImageResource(R.drawable.ic_folder);
			break;
		case Parameter.ATTACH_TYPE_AUDIO:
			holder.imageView.setImageResource(R.drawable.ico_file_audio);
			break;
		default:
			holder.imageView.setImageResource(R.drawable.ico_file_undefined);
			break;
		}
		
		// m_context is cast to SettingsActivity, so rows can only be rendered when the adapter was
		// created with that activity.
		StorageList storageList = new StorageList((SettingsActivity)m_context);
        String[] list = storageList.getVolumePaths();
        // The first volume path is treated as the main storage and the second, if present, as the
        // external card. Entries equal to either are titled with their full path.
        String amountPath = list[0];
        String extSdCardPath = null;
        if(list.length >= 2)
        	extSdCardPath = list[1];
		// set text format
		if (file.getAbsolutePath().equals(amountPath) || (extSdCardPath != null && file.getAbsolutePath().equals(extSdCardPath)))
			holder.fileTittle.setText(file.getAbsolutePath());
		else
			holder.fileTittle.setText(file.getName());

		view.setTag(holder);

		return view;
    }
	
	private class ViewHolder {
		ImageView imageView;
		TextView fileTittle;
	}
	
}
