/*
 * Plays one audio attachment inside a fragment, with a play/pause toggle, elapsed and total time
 * labels, and a progress bar shown while loading. onCreate reads the path, display name and a
 * prepare flag from the arguments, and adds the user's sid as a query parameter to any path that
 * does not start with "/". onResume calls prepareAudio only while doPrepare is set. prepareAudio
 * builds a MediaPlayer, prepares it asynchronously, and reveals the controls once it is prepared
 * or fails; it touches the views directly, so onCreateView must already have run. onPause,
 * pauseAudio and onDestroyView stop playback, release audio focus and cancel the repeating time
 * update.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.media.AudioUtility;

public class AudioFragment extends Fragment{
    // Media Player
    MediaPlayer mp = null;
    /**
     * These views are bound in onCreateView and are written by prepareAudio and its listeners, so
     * they stay null until the view exists.
     */
    TextView current_time,total_time;
    ToggleButton btnPlay;
    TextView name;
    ProgressBar progressBar;
    RelativeLayout playLayout;
    /**
     * Both are created in prepareAudio; the runnable refreshes the elapsed-time label and reposts
     * itself every 500 ms until removeCallbacks is called with it.
     */
    Handler handler;
    Runnable runnable;
    
    /**
     * Only the prepared listener sets this true; while it is false the toggle refuses to play and
     * shows the media error toast instead.
     */
    boolean prepareOk = false;
    
    Context m_context;
    String path;
    String fileName;
    GlobalSettingsApplication loginInfo;
    
    /**
     * Starts from the attach_prepare argument and is set again by onDestroyView after the player
     * is released, so the next onResume prepares a fresh player.
     */
    boolean doPrepare = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        m_context = getActivity();
        try
        {
            // If the host context is not a Service, the cast throws ClassCastException and the
            // catch uses the Activity cast to reach the application object.
            loginInfo = (GlobalSettingsApplication) ((Service)m_context).getApplication();
        }
        catch (ClassCastException e)
        {
            loginInfo = (GlobalSettingsApplication) ((Activity)m_context).getApplication();
        }
        
        Bundle bundle = this.getArguments();
        // Missing arguments default to empty strings; an empty path does not start with "/", so it
        // is handled like a remote path below.
        path = bundle.getString("attach_url","");
        fileName = bundle.getString("attach_name","");
        doPrepare = bundle.getBoolean("attach_prepare", false);
        // A path beginning with "/" is read as a local file; any other path gets "?sid=" plus the
        // user's sid appended, and only when both the user and its sid are non-null.
        if(!path.startsWith("/"))
        {
            if( loginInfo.getUser_2() != null && loginInfo.getUser_2().getSid() != null )
                path = path+"?sid="+loginInfo.getUser_2().getSid();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_audio_fragment, null);
        playLayout = (RelativeLayout) v.findViewById(R.id.play_layout);
        // The controls stay hidden and the progress bar visible until the prepared or error
        // listener in prepareAudio swaps them.
        playLayout.setVisibility(View.GONE);
        
        current_time = (TextView) v.findViewById(R.id.current_time);
        total_time = (TextView) v.findViewById(R.id.total_time);
        btnPlay = (ToggleButton) v.findViewById(R.id.btn_play);
        name = (TextView) v.findViewById(R.id.name);
        name.setText(fileName);
        
        progressBar = (ProgressBar)v.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.VISIBLE);
        return v;
    }
    
    public void prepareAudio()
    {
        playLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        prepareOk = false;
        
        // The previous player is released first so that repeated calls do not keep old native
        // players alive.
        if(mp != null)
            mp.release();
        mp = new MediaPlayer();
        
        handler = new Handler();
        runnable = new Runnable() {
                public void run() {
                    // Milliseconds are turned into zero-padded minutes and seconds. For example,
                    // 125000 ms is 125 s, which is 2 minutes and 5 seconds, shown as "02:05";
                    // minutes of 100 or more show as three digits.
                    int curTime = mp.getCurrentPosition();

                    int cSec = curTime / 1000 % 60;
                    int cMin = curTime / 1000 / 60;
                    String cSecDisplay = String.valueOf(cSec);
                    if( cSecDisplay.length() == 1 )
                        cSecDisplay = "0" + cSecDisplay;
                    
                    String cMinDisplay = String.valueOf(cMin);
                    if( cMinDisplay.length() == 1 )
                        cMinDisplay = "0" + cMinDisplay;
                    current_time.setText(cMinDisplay+":"+cSecDisplay);
                    // Reposting keeps the label updating twice a second while playing; every stop
                    // path removes this same runnable.
                    handler.postDelayed(this, 500);
                }
          };
        
            
        current_time.setText("00:00");
        total_time.setText("00:00");
        
        try
        {
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mp != null && prepareOk)
                    {
                        // The checked state means paused. The toggle has already flipped when
                        // onClick runs, so becoming checked pauses and gives up audio focus, while
                        // becoming unchecked requests focus and starts.
                        if (btnPlay.isChecked()) {
                            mp.pause();
                            AudioUtility.releaseAudioFocus(m_context);
                            handler.removeCallbacks(runnable);
                        }else{
                            AudioUtility.requestAudioFocus(m_context);
                            mp.start();
                            handler.post(runnable);
                        }
                    }
                    else
                    {
                     Toast.makeText(m_context, m_context.getString(R.string.media_error), Toast.LENGTH_SHORT).show();   
                    }
                }
            });
            
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Returning the toggle to its checked, paused state lets the next click start
                    // playback again.
                    btnPlay.setChecked(true);
                }
            });
            
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    int duration = mp.getDuration();
                    int tSec = duration / 1000 % 60;
                    int tMin = duration / 1000 / 60;
                    String tSecDisplay = String.valueOf(tSec);
                    if( tSecDisplay.length() == 1 )
                        tSecDisplay = "0" + tSecDisplay;
                    
                    String tMinDisplay = String.valueOf(tMin);
                    if( tMinDisplay.length() == 1 )
                        tMinDisplay = "0" + tMinDisplay;
                    
                    total_time.setText(tMinDisplay+":"+tSecDisplay);
                    // Playback is allowed only from here on. The duration is formatted the same
                    // way as the elapsed time, so 65000 ms shows as "01:05".
                    prepareOk = true;
                    progressBar.setVisibility(View.GONE);
                    playLayout.setVisibility(View.VISIBLE);
                }
            });
            
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.v("AudioFragment", "onError:"+fileName );
                    prepareOk = false;
                    progressBar.setVisibility(View.GONE);
                    playLayout.setVisibility(View.VISIBLE);
                    // Returning false lets MediaPlayer go on to call the completion listener,
                    // which resets the toggle.
                    return false;
                }
            });
            
            mp.setDataSource(path);
            // prepareAsync returns at once and reports only through the listeners, which is why
            // they are registered before this call.
            mp.prepareAsync();
        }
        catch(Exception e)
        {
            // Failures from setDataSource or the setup above land here and show the controls with
            // playback disabled.
            prepareOk = false;
            progressBar.setVisibility(View.GONE);
            playLayout.setVisibility(View.VISIBLE);
        }
    }
    
    public void pauseAudio()
    {
        if(mp != null)
        {
            btnPlay.setChecked(true);
            mp.pause();
            // reset returns the player to its idle state and drops the data source, so playing
            // again needs another prepareAudio call.
            mp.reset();
            AudioUtility.releaseAudioFocus(m_context);
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    public void onDestroyView() { 
        super.onDestroyView(); 
        if(mp != null)
        {
            if(mp.isPlaying())
            {
                mp.pause();
                mp.stop();
            }
            mp.release();
            mp = null;
            // This is set only when a player existed, so a view destroyed before any preparation
            // keeps its original flag.
            doPrepare = true;
            AudioUtility.releaseAudioFocus(m_context);
            handler.removeCallbacks(runnable);
        }
        
        Log.v("AudioFragment", "onDestroyView:"+fileName );
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Prepares once per view. The flag is cleared so later resumes do not build another player.
        if(doPrepare)
        {
            prepareAudio();
            doPrepare = false;
        }
        
        Log.v("AudioFragment", "onResume:"+fileName );
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        if(mp != null)
        {
            Log.v("AudioFragment", "onPause:"+fileName );
            
            // Unlike pauseAudio, this does not reset the player, so pressing play afterwards
            // resumes from the same position.
            btnPlay.setChecked(true);
            
            if(mp.isPlaying())
                mp.pause();
            AudioUtility.releaseAudioFocus(m_context);
            handler.removeCallbacks(runnable);
        }
    }
}
