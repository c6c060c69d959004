/*
 * Backs a list view with one AutoScanListItem row per map in serverlist, filled from the keys
 * ItemTitle, ItemHost and ItemModel. getView reuses a recycled row when one is passed in and
 * stores the row's position on it. It then hands the row the click handler, so a click on the row
 * posts a Message whose arg1 is that position. Only rows bound after setClickItemNotifyHandler is
 * called receive the handler.
 */
package com.zendavel.login.mediacenter.component;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.qnote.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AutoScanAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> serverlist;
	private Context context;
	private Handler mClickItemNotifyHandler;
	
	public AutoScanAdapter(Context context, ArrayList<HashMap<String, Object>> data,int resource, String[] from, int[] to) {
		this.context = context;
		this.serverlist = data;
		this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AutoScanListItem item ;
		if(convertView == null){
			// The layout's root view must be an AutoScanListItem or this cast throws. Inflating
			// with a null parent also drops the root's layout parameters.
			item = (AutoScanListItem)mInflater.inflate(R.layout.qnap_login_listview_item_autoscan, null);
		}else{
			item = (AutoScanListItem)convertView;
		}
		
		
		if (item!=null){
			// Each map must hold all three keys, because a missing one makes toString throw
			// NullPointerException.
			item.setPosition(position);
			//server name
			item.setServerName(serverlist.get(position).get("ItemTitle").toString());
			//server host
			item.setServerHost(serverlist.get(position).get("ItemHost").toString());
			//server icon
			item.setServerIcon(serverlist.get(position).get("ItemModel").toString());
			item.setClickItemNotifyHandler(this.mClickItemNotifyHandler);
		}
		
		return item;
	}

	@Override
	public int getCount() {
		return serverlist.size();
	}

	@Override
	public Object getItem(int position) {
		return serverlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's ID is simply its position.
		return position;
	}

	
	public void setClickItemNotifyHandler(Handler	mClickItemNotifyHandler){
		this.mClickItemNotifyHandler = mClickItemNotifyHandler;
	}
}
