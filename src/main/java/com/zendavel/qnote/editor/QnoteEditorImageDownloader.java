/*
 * Loads bitmaps into editor image views on one background thread. Each view gets a placeholder
 * drawable that weakly references its task, so a later call can find that task and either keep it
 * or cancel it. download() runs under a shared lock: it cancels any stale task, installs the
 * placeholder, shows the item's progress view and queues the new task. The static list records
 * views with a running task, so cancel() can stop all of them. A task decodes through
 * GetImageMachine and, when the view's tags give paths, saves the bitmap and a thumbnail. It then
 * applies the result only if the view still holds that same task.
 */
package com.zendavel.qnote.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendavel.qnote.R;
import com.zendavel.qnote.media.FileUtility;
import com.zendavel.qnote.utility.GetImageMachine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The editor's own image loader, with the same view-tag protocol as utility.ImageDownloader but
 * its own task list, so cancel() here and ImageDownloader.cancel() do not touch each other's
 * downloads. The item's progress view shows while a download runs.
 */
public class QnoteEditorImageDownloader
{
	/**
	 * Views whose task was started by download(). A view leaves this list when its task finishes
	 * or is cancelled, and cancel() empties it. The list is static, so every instance shares it.
	 */
	private static ArrayList<ImageView> list = new ArrayList<ImageView>();
	/**
	 * A single thread, so image tasks run one at a time in the order they were queued.
	 */
	private static ExecutorService IMAGE_TASK_EXECUTOR = Executors.newFixedThreadPool(1);
	private static Object mutex = new Object();
	/**
	 * Set again on every download() call. Tasks are inner instances, so they read the latest value
	 * of the downloader that created them.
	 */
	Context m_context = null;

	public void download(Context context, String url, ImageView imageView, float imgSize[], int defaultImgID)
	{
		synchronized(mutex)
		{
			m_context = context;
			// Goes on only when no task for this same URL is still loading into the view;
			// otherwise that task keeps running.
			if (cancelPotentialDownload(url, imageView))
			{
				BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, url, imgSize, defaultImgID);
				// The placeholder is how getBitmapDownloaderTask finds this task. It is set before
				// the task is queued, so the identity check in onPostExecute can match it.
				imageView.setImageDrawable(new DownloadedDrawable(task));
				setProgress(imageView, true);
				task.executeOnExecutor(IMAGE_TASK_EXECUTOR);
				list.add(imageView);
			}
		}
	}

	public static void cancel()
	{
		synchronized(mutex)
		{
			for (int i = 0; i < list.size(); i++)
			{
				BitmapDownloaderTask task = getBitmapDownloaderTask(list.get(i));
				if (task != null)
				{
					task.cancel(true);
				}
			}
			list.clear();
		}
	}

	/**
	 * False only when the same URL is still loading into this view. A view that has finished
	 * loading holds its bitmap, not a task; its caller skips it by the img_bitmap_downloaded tag.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView)
	{
		BitmapDownloaderTask task = getBitmapDownloaderTask(imageView);
		if (task != null)
		{
			Boolean bReDownload = (Boolean)imageView.getTag(R.string.img_bitmap_downloaded);
			// Cancels when the URL is different or null. An explicit false in the downloaded tag
			// also forces a restart for the same URL; a missing tag does not.
			if (task.url == null || !task.url.equals(url) || (bReDownload != null && !bReDownload))
			{
				task.cancel(true);
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView)
	{
		if (imageView != null && imageView.getDrawable() instanceof DownloadedDrawable)
		{
			return ((DownloadedDrawable)imageView.getDrawable()).getBitmapDownloaderTask();
		}
		return null;
	}

	/**
	 * Shows or hides the progress view of the editor item holding this image.
	 */
	private static void setProgress(View view, boolean isProgress)
	{
		ViewParent parent = view != null ? view.getParent() : null;
		// Climbs to the nearest QNoteEditorEditItemLayout. A null view, or one outside such a
		// layout, changes nothing.
		while (parent != null && !(parent instanceof QNoteEditorEditItemLayout))
		{
			parent = parent.getParent();
		}
		if (parent != null)
		{
			((QNoteEditorEditItemLayout)parent).setProgress(isProgress);
		}
	}

	static class DownloadedDrawable extends ColorDrawable
	{
		/**
		 * Weak, so the drawable does not keep the task alive. When the task is gone, get() returns
		 * null and callers treat that as no task.
		 */
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask)
		{
			// Gray only when no thumbnail is showing; otherwise the drawable keeps ColorDrawable's
			// default color.
			if (!bitmapDownloaderTask.bThumbLoaded)
				setColor(Color.GRAY);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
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
		GetImageMachine gim = new GetImageMachine();
		String filePath = null;
		String thumbPath = null;
		int defaultImgID = -1;
		boolean bThumbLoaded = false;

		public BitmapDownloaderTask(ImageView imageView, String url, float imgSize[], int defaultImgID)
		{
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.imgSize = imgSize;
			this.defaultImgID = defaultImgID;
			this.url = url;
			// The plain tag, if set, is the path the decoded bitmap is saved to.
			if (imageView.getTag() instanceof String)
				filePath = (String) imageView.getTag();
			thumbPath = (String) imageView.getTag(R.string.img_local_thumb_url);
			// Only Boolean.TRUE counts; a null tag or a tag of another type leaves this false.
			bThumbLoaded = Boolean.TRUE.equals(imageView.getTag(R.string.img_thumb_loaded));
		}

		@Override
		protected void onCancelled(Bitmap result)
		{
			super.onCancelled(result);
			ImageView imageView = imageViewReference.get();
			list.remove(imageView);
			// Only the view's current task resets it, so a stale cancelled task cannot hide a
			// newer task's progress.
			if (imageView != null && this == getBitmapDownloaderTask(imageView))
			{
				imageView.setTag(R.string.img_bitmap_downloaded, false);
				setProgress(imageView, false);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			// With a null bitmap nothing is saved, and onPostExecute shows the default image.
			Bitmap bitmap = gim.getBitmap(m_context, url, imgSize, null);
			if (bitmap != null && filePath != null)
			{
				boolean saved = false;
				try {
					FileOutputStream out = new FileOutputStream(filePath);
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.close();
					// Set before the thumbnail is written, so a failure on the thumbnail leaves
					// the full image file in place.
					saved = true;
					if (thumbPath != null)
					{
						// a 10 px wide thumbnail shown while the full image is released
						FileOutputStream outThumb = new FileOutputStream(thumbPath);
						// A 400x300 bitmap gives 10 x 7, since 300*(10/400) = 7.5 truncates to 7.
						// Math.max keeps very wide images at least 1 px tall: 1000x50 gives 0.5,
						// which becomes 1.
						Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 10, Math.max(1, (int)(bitmap.getHeight()*(10.0/bitmap.getWidth()))), false);
						thumb.compress(Bitmap.CompressFormat.PNG, 90, outThumb);
						outThumb.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (!saved)
						FileUtility.deleteFile(new java.io.File(filePath));
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			ImageView imageView = imageViewReference.get();
			list.remove(imageView);
			// The result is stale when the view was collected or now holds another task's
			// placeholder, so the view is left alone.
			if (imageView == null || this != getBitmapDownloaderTask(imageView))
			{
				return;
			}
			setProgress(imageView, false);
			if (!bThumbLoaded)
			{
				imageView.setBackgroundResource(0);
			}
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (bitmap != null && !isCancelled())
			{
				Object w = imageView.getTag(R.string.img_view_width);
				// A positive width tag fixes the view size and uses FIT_XY. A missing or negative
				// height keeps the aspect ratio: width 300 on a 600x400 bitmap gives 400*(300/600)
				// = 200.
				if (w instanceof Integer && (Integer)w > 0)
				{
					int viewWidth = (Integer)w;
					Object h = imageView.getTag(R.string.img_view_height);
					int viewHeight = h instanceof Integer ? (Integer)h : -1;
					if (viewHeight < 0)
					{
						viewHeight = (int)(bitmap.getHeight()*((double)viewWidth/bitmap.getWidth()));
					}
					imageView.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, viewHeight));
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				imageView.setImageBitmap(bitmap);
				Animation am = AnimationUtils.loadAnimation(m_context, R.anim.fadein2);
				imageView.setAnimation(am);
				am.startNow();
				imageView.setTag(R.string.img_bitmap_downloaded, true);
			}
			else
			{
				// A defaultImgID of -1 means none was given, so error_img is used. The false tag
				// lets the next download() of the same URL restart.
				imageView.setImageResource(defaultImgID != -1 ? defaultImgID : R.drawable.error_img);
				imageView.setTag(R.string.img_bitmap_downloaded, false);
			}
		}
	}
}
