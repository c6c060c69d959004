/*
 * Row view for the scan list that shows a server name, host and model icon. A click posts a
 * Message to the handler set by the adapter, with arg1 set to the stored position. Child views are
 * looked up lazily in init, on the first call to setServerName or setServerHost, and init also
 * installs the click and touch listeners. The touch listener tints the row while it is pressed and
 * restores the normal color on any other event.
 */
package com.zendavel.login.mediacenter.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.login.servermanager.ServerIcon;
import com.zendavel.qnote.R;

public class AutoScanListItem extends LinearLayout {
	private int position ;
	private TextView tv_name_autoscan;
	private TextView tv_hostip;
	private ImageView tv_modle_icon;
	private Handler mClickItemNotifyHandler;
	private View previousTouchItemView;
	/**
	 * Does nothing until a handler is set. Message.obtain hands back a pooled message rather than
	 * allocating a new one.
	 */
	private OnClickListener onClickEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mClickItemNotifyHandler!=null){
				Message msg = Message.obtain();
				if (msg != null) {
				    msg.arg1 = position;
				    mClickItemNotifyHandler.sendMessage(msg);	
				}
			}
		}
	};
	
	/**
	 * This is the inflation constructor; the XML children are attached only after it returns,
	 * which is why view lookup waits for init.
	 */
	public AutoScanListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	/**
	 * Runs the first time a setter finds its view null. Because the listeners are installed here
	 * too, a row that is never given a name or host gets no click or touch handling.
	 */
	private void init(){
		tv_name_autoscan=(TextView)this.findViewById(R.id.tv_name_autoscan);
		tv_hostip=(TextView)this.findViewById(R.id.tv_hostip);
		tv_modle_icon=(ImageView)this.findViewById(R.id.iv_icon_autoscan);
		setOnClickListener(this.onClickEvent);
		setOnTouchListener(new ItemOnTouchListener());

	}

	public void setPosition(int position){
		this.position = position;
	}
	
	public void setServerName(String servername){
		if(tv_name_autoscan==null){
			init();		
		}
		tv_name_autoscan.setText(servername);
	}
	
	public void setServerHost(String serverhostip){
		if(tv_hostip==null){
			init();				
		}
		tv_hostip.setText(serverhostip);
	}
	
	public void setClickItemNotifyHandler(Handler clickHandler){
		this.mClickItemNotifyHandler = clickHandler;
	}
	
	/**
	 * Does not call init, so setServerName or setServerHost must run first, as
	 * AutoScanAdapter.getView does; otherwise tv_modle_icon is still null.
	 */
	public void setServerIcon(String modelName) {
		tv_modle_icon.setBackgroundResource(ServerIcon.getImageIdFromModelName(modelName));
	}
	
	class ItemOnTouchListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_DOWN sets the pressed color and records this row as previousTouchItemView.
			// Every other action, including MOVE, UP and CANCEL, restores the normal color.
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				AutoScanListItem.this.setBackgroundColor(getResources().getColor(R.color.transferItemBackgroundColor_press));
				AutoScanListItem.this.previousTouchItemView = AutoScanListItem.this;
				break;
			default:
				// This depends on an earlier ACTION_DOWN having set previousTouchItemView; that
				// field always points to this same row.
				AutoScanListItem.this.previousTouchItemView.setBackgroundColor(getResources().getColor(R.color.transferItemBackgroundColor));
				AutoScanListItem.this.setBackgroundColor(getResources().getColor(R.color.transferItemBackgroundColor));
				break;	
			}

			// Returning false leaves the event unconsumed, so the click listener still receives
			// the tap.
			return false;
		}
		
	}

}
