/*
 * Records a voice note from the microphone into an AMR file in the current page's folder on
 * external storage, then hands the finished file to the attachment pipeline. doVoiceRecord checks
 * the storage state, prepares a MediaRecorder, starts a chronometer and the recording, and then
 * shows a dialog that can only be closed with one of its two buttons. Confirm stops and releases
 * the recorder and passes an audio AttachTag to GetAttachFileMachine, using the handler and image
 * size given to the constructor. Cancel releases the recorder and deletes the file. Each failure
 * path handled here releases audio focus.
 */
package com.zendavel.qnote.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.widget.Chronometer;
import android.widget.RelativeLayout;

import com.zendavel.qnote.R;
import com.zendavel.qnote.media.AudioUtility;
import com.zendavel.qnote.utility.GetAttachFileMachine;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class QNoteEditorAudioRecoder {
	private Context m_context = null;
	private PageInfoData mPageInfo = null;
	/**
	 * Offset in milliseconds added to the chronometer base; it is reset to 0 for each recording,
	 * so the timer shows elapsed time from zero.
	 */
	private long escapeTime = 0;
	private Handler m_attachHandler = null;
	/**
	 * Passed unchanged to GetAttachFileMachine.getAttach when a recording is confirmed.
	 */
	private int mImgSize = -1;
	public QNoteEditorAudioRecoder( Context context, PageInfoData pageInfo, Handler attachHandler, int imgSize ) {
		m_context = context;
		mPageInfo = pageInfo;
		m_attachHandler = attachHandler;
		mImgSize = imgSize;
	}
	
	public void doVoiceRecord() {
		String state = android.os.Environment.getExternalStorageState();
		// Only MEDIA_REMOVED takes the no-storage branch; any other state goes on to try
		// recording.
		if(state.equals(android.os.Environment.MEDIA_REMOVED))
		{
			AudioUtility.releaseAudioFocus( m_context );
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(m_context.getResources().getString(R.string.no_sdcard_for_camera_title));
			dialog.setMessage(m_context.getResources().getString(R.string.no_sdcard_for_camera_message));
			// The button has no action beyond dismissing the dialog.
			dialog.setPositiveButton(m_context.getResources().getString(R.string.no_sdcard_for_camera_confirm), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		}
		else
		{
			try {
	        	String strLocalFolderName = String.valueOf( mPageInfo.getPageID() );
	        	// A negative page id records into the shared "temp" folder instead of a numeric
	        	// one, so page id -1 uses Qnotes/temp/record and page 12 uses Qnotes/12/record.
	        	if( mPageInfo.getPageID() < 0 ) strLocalFolderName = "temp";
	
	    		
	            File SDCard = Environment.getExternalStorageDirectory(); 
	            // Joining the parent and the name rebuilds the storage directory's own path, and
	            // the page subfolders are appended to it.
	            File currentFilePath = new File( SDCard.getParent()+"/"+SDCard.getName() + "/Qnotes/"+strLocalFolderName+"/record" );
	            
	            if( !currentFilePath.exists() )  currentFilePath.mkdirs();
	            // The file is named after the current time in milliseconds, with an .amr extension
	            // added below.
	            String filename = String.valueOf( new Date().getTime() );
	            final File recordFile = new File( currentFilePath, filename+".amr" );
	            final MediaRecorder mediaRecorder = new MediaRecorder();
	            // MediaRecorder needs the source, then the output format, then the encoder and
	            // output file, all set before prepare; a different order throws
	            // IllegalStateException, which the outer catch handles.
	            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
	            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	            mediaRecorder.setOutputFile( recordFile.getAbsolutePath() );
	            try {
	                mediaRecorder.prepare();
	            } catch (IOException e) {
	                // The recorder is released before rethrowing, so the IOException reaches the
	                // outer catch without leaving the recorder open.
	                mediaRecorder.release();
	                throw e;
	            }
	
	            AlertDialog.Builder dialog = new AlertDialog.Builder( m_context );
	            
	            LayoutInflater inflater = LayoutInflater.from( m_context );
	            final RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.qnote_editor_recoder, null, false);
	            final Chronometer chronometer = (Chronometer) contentView.findViewById( R.id.record_time );
	            
	            AudioUtility.requestAudioFocus(m_context);
	            
				// The chronometer is stopped and re-based to the current time plus escapeTime (0),
				// so the display starts at zero when start is called.
				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.stop();
				escapeTime = 0;
	            chronometer.setBase(SystemClock.elapsedRealtime() + escapeTime);
	            chronometer.start();
	            try {
	                // If recording cannot start, the timer, recorder and audio focus are undone
	                // and the method returns without showing the dialog.
	                mediaRecorder.start();
	            } catch (RuntimeException e) {
	                e.printStackTrace();
	                chronometer.stop();
	                mediaRecorder.release();
	                AudioUtility.releaseAudioFocus( m_context );
	                return;
	            }
	            
	            dialog.setTitle( R.string.voice_record_title );
	            dialog.setView(contentView);
	            dialog.setPositiveButton( R.string.voice_record_confirm, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	chronometer.stop();
	                	try {
	                		// MediaRecorder.stop throws RuntimeException when no valid audio was
	                		// captured, for example when it is stopped right after starting; the
	                		// partial file is then deleted and nothing is attached.
	                		mediaRecorder.stop();
	                	} catch (RuntimeException e) {
	                		e.printStackTrace();
	                		mediaRecorder.release();
	                		if( recordFile.exists() ) {
	                			recordFile.delete();
	                		}
	                		AudioUtility.releaseAudioFocus( m_context );
	                		return;
	                	}
	                	mediaRecorder.release();
	
	                	Parameter.AttachTag attachTag = new Parameter.AttachTag();
	                	attachTag.bAttached = true; 
	                	attachTag.path = recordFile.getPath();
	                	attachTag.type = Parameter.ATTACH_TYPE_AUDIO;
	                	// The size in bytes is read after the recorder has stopped, so it
	                	// describes the finished file.
	                	attachTag.size = (int)recordFile.length();
	                	GetAttachFileMachine.getAttach( m_context, m_attachHandler, mImgSize , attachTag );
	                	AudioUtility.releaseAudioFocus( m_context );
	                }
	            });
	            dialog.setNegativeButton( R.string.voice_record_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The recorder is reset before release, and the unwanted recording is
						// deleted so no orphan file stays in the page folder.
						if( mediaRecorder != null ) {
							mediaRecorder.reset();
							mediaRecorder.release();
						}
						
						if( recordFile.exists() ) {
							recordFile.delete();
						}
						AudioUtility.releaseAudioFocus( m_context );
					}
				});
	            // Back and outside touches cannot dismiss the dialog; otherwise neither button
	            // would run and the recorder and audio focus would never be released.
	            dialog.setCancelable( false );
	            dialog.show();
	        
	        } catch (IllegalStateException e) {
	            e.printStackTrace();
	            AudioUtility.releaseAudioFocus( m_context );
	        } catch (IOException e) {
	            e.printStackTrace();
	            AudioUtility.releaseAudioFocus( m_context );
	        }
		}
	}
}
