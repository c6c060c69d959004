/*
 * Each page builds a bare image view and, when its arguments name an image, starts a LoadTask that
 * decodes and rotates off the main thread, then sets the bitmap or error_img. The task is kept in
 * a field so onDestroyView can cancel it.
 */
package com.zendavel.qnote.utility;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zendavel.qnote.R;

/**
 * One pager page: the image at "image_url", decoded to fit "image_widht" x "image_height" and
 * rotated by "image_rotation" degrees (0 when absent).
 */
public class ImageFragment2 extends Fragment {
	private ImageView imageView;
	private LoadTask task;

	public ImageFragment2() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		imageView = new ImageView(getActivity());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Without arguments or an image_url the view stays empty and no task starts; a missing
		// size key reads as 0.
		if (args != null && args.getString("image_url") != null) {
			float[] size = { args.getInt("image_widht"), args.getInt("image_height") };
			task = new LoadTask(args.getString("image_url"), size, args.getInt("image_rotation", 0));
			task.execute();
		}
		return imageView;
	}

	@Override
	public void onDestroyView() {
		// After cancel, AsyncTask skips onPostExecute, so a page that has left the pager never
		// sets a bitmap on its dropped view.
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroyView();
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final float[] size;
		private final int rotation;
		private final android.content.Context context = getActivity();

		LoadTask(String url, float[] size, int rotation) {
			this.url = url;
			this.size = size;
			this.rotation = rotation;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = new GetImageMachine().getBitmap(context, url, size, null);
			// Multiples of 360 such as 0 or 720 keep the decoded bitmap; 90 or -90 builds a
			// rotated, filtered copy.
			if (bitmap != null && rotation % 360 != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.error_img);
			}
		}
	}
}
