/*
 * Builds a square thumbnail view for an attachment and posts it to handler as Message.obj. Images
 * are handed to GetImageMachine with a frameWidth-by-frameWidth size, and this method then sends
 * nothing itself; every other type gets a fixed icon chosen by attachTag.type, with any unlisted
 * type getting the "others" icon.
 */
package com.zendavel.qnote.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendavel.qnote.R;

public class GetAttachFileMachine {

    public static void getAttach(Context context,Handler handler,int frameWidth,Parameter.AttachTag attachTag)
    {
        String absPath=attachTag.path;
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout edit = (RelativeLayout) inflater.inflate(R.layout.edit_attachment, null);
        ImageView ic_main_img = (ImageView)edit.findViewById(R.id.ic_main_img);
        // frameWidth is used for both width and height, with 6-pixel margins on the left and
        // right.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frameWidth, frameWidth);
        layoutParams.setMargins(6, 0, 6, 0);
        ic_main_img.setLayoutParams(layoutParams);
        ic_main_img.setScaleType(ImageView.ScaleType.CENTER_CROP);

        switch (attachTag.type) {
		case Parameter.ATTACH_TYPE_IMG:{
			// images are loaded and delivered by GetImageMachine
			int Size=frameWidth;
			float[] Size_Array={Size,Size};
			GetImageMachine.getImage(context, absPath, handler,Size_Array,attachTag);
			}
			return;
			
		case Parameter.ATTACH_TYPE_AUDIO:
			ic_main_img.setImageResource(R.drawable.ic_attach_music);
			break;
		case Parameter.ATTACH_TYPE_VIDEO:
			ic_main_img.setImageResource(R.drawable.ic_attach_video);
			break;
		case Parameter.ATTACH_TYPE_FILE:
			ic_main_img.setImageResource(R.drawable.ic_attach_document);
			break;
		case Parameter.ATTACH_TYPE_TXT:
			ic_main_img.setImageResource(R.drawable.ic_attach_document);
			break;
		default:
			ic_main_img.setImageResource(R.drawable.ic_attach_others);
			break;
		}
        // The tag lets the receiver recover the attachment's path and type from the view; the
        // message's what stays at its default of 0.
        edit.setTag(attachTag);
        Message msg=new Message();
    	msg.obj=edit;
    	handler.sendMessage(msg);
    }
}
