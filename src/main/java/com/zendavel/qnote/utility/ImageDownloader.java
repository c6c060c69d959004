/*
 * Loads bitmaps into ImageViews on one background thread, so downloads run one at a time, and a
 * placeholder drawable marks each pending request. download links a task to its view through a
 * DownloadedDrawable, cancelling any older task on that view unless it fetches the same URL. The
 * static list records views with outstanding tasks so that cancel can stop them all. Each task
 * fetches through GetImageMachine and may save the result as a PNG plus a 10-pixel-wide thumbnail.
 * On the UI thread it then updates the view only if the view still points at that task.
 */
package com.zendavel.qnote.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendavel.qnote.R;
import com.zendavel.qnote.media.FileUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader 
{
	/**
	 * Shared by all instances. download and cancel touch it only under mutex, and each task
	 * removes its view when it finishes or is cancelled.
	 */
	private static ArrayList<ImageView> list= new ArrayList<ImageView>();
	private static ExecutorService IMAGE_TASK_EXECUTOR = Executors.newFixedThreadPool(1);
	private static Object mutex = new Object();
	/**
	 * Read by this instance's tasks when fetching and when loading the fade-in animation; every
	 * download call overwrites it.
	 */
	Context m_context = null;
	public void download(Context context, String url, ImageView imageView, float imgSize[], int defaultImgID) 
	{
		synchronized(mutex) 
		{
			m_context = context;
			// A false result means the view already has a live task for this URL, so no second
			// task starts.
			if (cancelPotentialDownload(url, imageView)) 
			{
				BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, url, imgSize, defaultImgID);
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
				// Later calls find the view's task through this drawable via getDrawable().
				imageView.setImageDrawable(downloadedDrawable);
	
				task.executeOnExecutor(IMAGE_TASK_EXECUTOR);
			 	
				list.add(imageView);
			}
		}
	}
	
	/**
	 * Views whose tasks have already finished removed themselves from the list, so only pending
	 * tasks get cancelled here.
	 */
	public static void cancel()
	{
		synchronized(mutex) 
		{
			for (int i=0;i<list.size();i++)
			{
				ImageView imageView = list.get(i);
				if (imageView!=null)
				{	
					 BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
					 if (bitmapDownloaderTask != null) 
					 {	
						 bitmapDownloaderTask.cancel(true);
					 }		 				
				}	
			}	
			list.clear();
		}
	}	
	
	public static int getListCount()
	{
		return list.size();
	}
	
	/**
	 * Returns true when a new download should start. If an attached task has another URL, or the
	 * view's downloaded flag is false, that task is cancelled first. A cancelled task sets the
	 * flag to false, so asking again for the same URL restarts it.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) 
	{
		boolean cancel = true;
	    BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

	    if (bitmapDownloaderTask != null) 
	    {
	        String bitmapUrl = bitmapDownloaderTask.url;
	        Boolean bReDownload = (Boolean)imageView.getTag(R.string.img_bitmap_downloaded);
	        if ((bitmapUrl == null) || (!bitmapUrl.equals(url)) || (bReDownload !=null && !bReDownload)) 
	        {
	        	bitmapDownloaderTask.cancel(true);
	        } 
	        else 
	        {
	        	cancel = false;
	        }
	    }
	    return cancel;
	}
	
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) 
	{
	   if (imageView != null) 
	   {
	       Drawable drawable = imageView.getDrawable();
	       // Once a task has shown its bitmap or fallback image, the drawable is no longer a
	       // DownloadedDrawable, so a finished view reports no task.
	       if (drawable instanceof DownloadedDrawable) 
	       {
	           DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
	           return downloadedDrawable.getBitmapDownloaderTask();
	       }
	   }
	   return null;
	}

	static class DownloadedDrawable extends ColorDrawable  
	{
	    /**
	     * Held weakly, so the drawable alone does not keep the task reachable; once the task is
	     * collected, the view counts as having none.
	     */
	    private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

	    public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) 
	    {
	    	boolean bThumb = false;
	    	if (bitmapDownloaderTask.imageViewReference!=null && bitmapDownloaderTask.imageViewReference.get()!=null && bitmapDownloaderTask.bThumbLoaded)
	    		bThumb = bitmapDownloaderTask.bThumbLoaded;
	    	// Grey only when the view's img_thumb_loaded tag was not true.
	    	if (!bThumb)
	    		setColor(Color.GRAY);
	        bitmapDownloaderTaskReference =
	            new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
	    }

	    public BitmapDownloaderTask getBitmapDownloaderTask() 
	    {
	        return bitmapDownloaderTaskReference.get();
	    }
	}
	 
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> 
	{
	    private String url;
	    private float imgSize[];
	    private final WeakReference<ImageView> imageViewReference;
	    GetImageMachine gim = null;
	    String filePath = null;
	    int defaultImgID = -1;
	    
	    boolean bThumbLoaded = false;
	    public BitmapDownloaderTask(ImageView imageView, String url, float imgSize[], int defaultImgID) 
	    {
	    	gim = new GetImageMachine(); 
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        this.imgSize = imgSize;
	        this.defaultImgID = defaultImgID;
	        this.url = url;
	        // When set, the plain tag must be a String path; the downloaded image is saved to that
	        // file.
	        if (imageView.getTag()!=null)
	        	filePath = (String) imageView.getTag();
	        bThumbLoaded = imageView.getTag(R.string.img_thumb_loaded) != null && (boolean)imageView.getTag(R.string.img_thumb_loaded) ? true : false;
	     }
		
		@Override
		protected void onCancelled(Bitmap result)
		{
			super.onCancelled(result);
			if (imageViewReference!=null)
			{
				list.remove(imageViewReference.get());
				if (imageViewReference.get()!=null && this == getBitmapDownloaderTask(imageViewReference.get()))
			    	imageViewReference.get().setTag(R.string.img_bitmap_downloaded, false);
			}
		}
		@Override
		protected Bitmap doInBackground(String... params) 
		{
			// A null screenSize requests a full decode bounded by imgSize rather than a size
			// query.
			Bitmap bitmap = gim.getBitmap(m_context, url, imgSize, null);
	        if (bitmap!=null)
	        {
	        	if (filePath!=null)
	        	{
	        	   
                    boolean bMainSaved = false;
                    try {
                    	FileOutputStream out = new FileOutputStream(filePath);
                        // PNG is lossless, so the quality argument does not change the file.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                        bMainSaved = true;
                        
                        if (imageViewReference.get()!=null)
        	        	{
        	        		String localThumbPath = (String)imageViewReference.get().getTag(R.string.img_local_thumb_url);
        	        		if (localThumbPath!=null)
        	        		{
        	                 FileOutputStream outThumb = new FileOutputStream(localThumbPath);
        	                 
        	                 // Height keeps the aspect ratio and is truncated: a 1000x750 bitmap
        	                 // gives a 10x7 thumbnail.
        	                 Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 10, (int)(bitmap.getHeight()*(10.0/bitmap.getWidth()) ), false);
        	                 thumb.compress(Bitmap.CompressFormat.PNG, 90, outThumb);
        	                 outThumb.close();
        	        		}
        	        	}
                    } catch (FileNotFoundException e) {
                        // Deletes any file left at filePath unless the full image was saved.
                        e.printStackTrace();
    			       File df = new File(filePath);
    			       if (!bMainSaved && df.exists())
    			       {
    			    	   FileUtility.deleteFile(df);    		
    			       }
                    } catch (IOException e) {
						e.printStackTrace();
					}
	        	}
	        }    		
	        return bitmap;
	    }
	    
		@Override
	    protected void onPostExecute(Bitmap bitmap)
	    {
	    	if (isCancelled())
		    { 
			    bitmap=null;
		    }
	    	if (imageViewReference!=null)
	    	{
	    		ImageView imageView = imageViewReference.get();
	        	
	    		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
	    		list.remove(imageView);
	    		// Only the task still attached to the view may change it. A task replaced by a
	    		// newer download leaves the view alone, and so does one whose view was collected,
	    		// since it gets null back.
	    		if (this == bitmapDownloaderTask) 
	    		{
	    			
	                if(!bThumbLoaded){
	                    imageView.setBackgroundResource(0);
	                }
	    			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    			if (bitmap!=null)
	        		{
	    				
	    				// resize imageView
	    				if (imageView.getTag(R.string.img_view_width)!=null && imageView.getTag(R.string.img_view_width) instanceof Integer)
	        			{
	        				int viewWidth = (Integer)imageView.getTag(R.string.img_view_width);
	        				if (viewWidth>0)
	        				{
	        					int viewHeight = -1;
	        					if (imageView.getTag(R.string.img_view_height)!=null && imageView.getTag(R.string.img_view_height) instanceof Integer)
	        						viewHeight = (Integer)imageView.getTag(R.string.img_view_height);
	        					if (viewHeight<0)
	        					{
	        						viewHeight = (int)(bitmap.getHeight()*((double)viewWidth/bitmap.getWidth()));
	        						if (viewHeight<0)
	        							viewHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
	        					}
	        					
	        					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
	        					imageView.setLayoutParams(params);
	        					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	        				}
	        			}
	    				imageView.setImageBitmap(bitmap);
	    				
	    				Animation am = AnimationUtils.loadAnimation(m_context, R.anim.fadein2);
	    		    	imageView.setAnimation(am);
	    		    	am.startNow();
	    				
	    				imageView.setTag(R.string.img_bitmap_downloaded, true);
	        		}
	        		else
	        		{
	        			// Uses the caller's fallback image when one was given, otherwise
	        			// error_img.
	        			if (defaultImgID!=-1)
	        				imageView.setImageResource(defaultImgID);
	        			else
	        				imageView.setImageResource(R.drawable.error_img);
	        			imageView.setTag(R.string.img_bitmap_downloaded, false);
	        		}
	    		}
	    	}
	    }
	}
}
