/*
 * Builds a full-screen black frame and fills its image view with a background decode through
 * GetImageMachine, scaled to the given width and height. Only the constructor with arguments sets
 * the context and path that onCreateView and the decode depend on.
 */
package com.zendavel.qnote.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zendavel.qnote.R;

/**
 * Shows one image, a local path or a remote URL, over the host screen. The host removes it on
 * back.
 */
public class ImageFragment extends Fragment {
	private Context m_context;
	private String path;
	private int width;
	private int height;

	/**
	 * Android recreates fragments through this constructor, which leaves m_context null;
	 * onCreateView then removes the fragment rather than showing an empty frame.
	 */
	public ImageFragment() {
	}

	public ImageFragment(Context context, String path, int width, int height) {
		this.m_context = context;
		this.path = path;
		this.width = width;
		this.height = height;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (m_context == null) {
			getFragmentManager().beginTransaction().remove(this).commit();
			return null;
		}
		FrameLayout layout = new FrameLayout(m_context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(Color.BLACK);
		// swallow touches so the screen below does not react
		layout.setClickable(true);

		final ImageView imageView = new ImageView(m_context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// The requested box is passed to getBitmap as a two-element array; a null result
				// shows error_img in onPostExecute.
				float[] size = { width, height };
				return new GetImageMachine().getBitmap(m_context, path, size, null);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageResource(R.drawable.error_img);
				}
			}
		}.execute();
		return layout;
	}
}
