/*
 * Shows a list of image files in a ViewPager, lets the user rotate one image or all of them by
 * quarter turns and delete the current one, then saves the results. The arguments bundle supplies
 * the paths, the display size and the starting page. m_angleList holds one angle for each entry of
 * m_urlList, at the same index. Every change rebuilds the adapter from both lists and returns to
 * the page that was showing. The back and OK buttons each ask for confirmation, then start
 * RotatedImageOutputMachine, which rewrites the rotated files off the UI thread, reports the
 * results to the hosting QNoteEditorCamera and removes this fragment.
 */
package com.zendavel.qnote.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.MenuAdapter;
import com.zendavel.qnote.editor.QNoteEditorCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraImageEditorPagerFragment extends Fragment {
	Button rotationBtn_left, rotationBtn_right, deleteBtn, backBtn,
			editedOKBtn, settingBtn;
	private ViewPager viewPager = null;
	/**
	 * Holds this fragment so RotatedImageOutputMachine can remove it when it finishes.
	 */
	private Fragment mFragment = this;
	Context context = null;
	CameraImageAdapter adapter = null;
	View view = null;
	LayoutInflater inflater;
	PopupWindow pw = null;
	TextView imageCountText;
	RelativeLayout titleBar;
	RelativeLayout toolLayout;
	/**
	 * Set only by the page-change listener, so it stays 0 until a page is selected.
	 */
	int viewPagerCurrentPosition;
	int m_width;
	int m_height;
	ArrayList<String> m_urlList;
	DownloadThread thread = null;
	ViewGroup container;
	String bodyXmlString;
	int currentPos;
	int pageID;
	int verCompare = -2;
	GlobalSettingsApplication loginInfo = null;
	/**
	 * Holds one angle for each path in m_urlList, at the same index, always 0, 90, 180 or 270; the
	 * adapter gets this same list on every rebuild.
	 */
	ArrayList<Integer> m_angleList = new ArrayList<Integer>();
	boolean isEditing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		ArrayList<String> urlList = bundle.getStringArrayList("image_array");
		int width = bundle.getInt("image_widht", 0);
		int height = bundle.getInt("image_height", 0);
		int pos = bundle.getInt("image_pos", -1);
		pageID = bundle.getInt("pageID", -1);
		this.inflater = inflater;
		this.container = container;
		m_urlList = urlList;
		m_width = width;
		m_height = height;
		// Must run after m_urlList is assigned and before the adapter is built, so that every path
		// starts with an angle of 0.
		initList();
		view = inflater.inflate(R.layout.camera_image_editor_viewpager_fragment,
				container, false);
		context = getActivity();

		// setViews assigns the buttons and layouts that fitToolButtonsLocation reads, so it has to
		// run first.
		setViews();
		fitToolButtonsLocation();

		viewPager = (ViewPager) view.findViewById(R.id.image_viewpager);
		adapter = new CameraImageAdapter(getChildFragmentManager(), context, m_width,
				m_height, m_urlList, m_angleList);
		viewPager.setAdapter(adapter);
		viewPager.setClipChildren(false);
		// Keeps up to three pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(3);
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int position) {
						viewPagerCurrentPosition = position;
						imageCountText
								.setText((viewPagerCurrentPosition + 1) + " / "
										+ m_urlList.size());
					}
				});
		// The default of -1 means no start position was given, and the pager stays on the first
		// page.
		if (pos >= 0) {
			viewPager.setCurrentItem(pos);
		}
		imageCountText.setText((viewPagerCurrentPosition + 1) + " / "
				+ m_urlList.size());
		return view;
	}

	private void setViews() {
		imageCountText = (TextView) view.findViewById(R.id.counter_text);
		titleBar = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
		settingBtn = (Button) view.findViewById(R.id.img_setting_btn);
		settingBtn.setOnClickListener(getMenuClickListener());
		toolLayout = (RelativeLayout) view.findViewById(R.id.toolbar_layout);
		rotationBtn_right = (Button) view.findViewById(R.id.rotate_btn_right);
		rotationBtn_right.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				int currentPos = viewPager.getCurrentItem();
				// Turning right from 270 gives 360, which wraps to 0.
				int rotationAngle = m_angleList.get(currentPos) + 90;
				if (rotationAngle == 360) {
					rotationAngle = 0;
				}
				m_angleList.set(currentPos, rotationAngle);
				// The adapter is rebuilt and the old page views are dropped so the new angle is
				// drawn; setAdapter moves the pager back to page 0, so the saved position is
				// reapplied afterwards.
				adapter = new CameraImageAdapter(getChildFragmentManager(), context,
						m_width, m_height, m_urlList, m_angleList);
				viewPager.removeAllViews();
				viewPager.setAdapter(adapter);
				viewPager.setClipChildren(false);
				viewPager.setOffscreenPageLimit(3);
				viewPager.setCurrentItem(currentPos);
			}
		});
		rotationBtn_left = (Button) view.findViewById(R.id.rotate_btn_left);
		rotationBtn_left.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				int currentPos = viewPager.getCurrentItem();
				// Turning left from 0 gives -90, which wraps to 270.
				int rotationAngle = m_angleList.get(currentPos) - 90;
				if (rotationAngle < 0) {
					rotationAngle = 270;
				}
				m_angleList.set(currentPos, rotationAngle);

				adapter = new CameraImageAdapter(getChildFragmentManager(), context,
						m_width, m_height, m_urlList, m_angleList);
				viewPager.removeAllViews();
				viewPager.setAdapter(adapter);
				viewPager.setClipChildren(false);
				viewPager.setOffscreenPageLimit(3);
				viewPager.setCurrentItem(currentPos);

			}
		});
		deleteBtn = (Button) view.findViewById(R.id.remove_btn);
		deleteBtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(context.getResources().getString(R.string.delete_img_title));
				dialog.setMessage(context.getResources().getString(
                        R.string.delete_img_message));
				dialog.setPositiveButton(context.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								int current = viewPager.getCurrentItem();
								// The path is read before anything is removed, so the host deletes
								// the file that is on screen.
								String deletePath = m_urlList.get(current);
								((QNoteEditorCamera) context)
										.deleteImage(deletePath);
								m_urlList.remove(deletePath);
								// current is an int, so this removes by index and keeps the angle
								// list aligned with the path list.
								m_angleList.remove(current);

								adapter = new CameraImageAdapter(getChildFragmentManager(),
										context, m_width, m_height, m_urlList,
										m_angleList);
								viewPager.removeAllViews();
								viewPager.setAdapter(adapter);
								viewPager.setClipChildren(false);
								viewPager.setOffscreenPageLimit(3);
								// Example: deleting index 2 of 3 images leaves 2, clamped to the
								// new last index 1. When the list becomes empty the result is -1.
								if (current >= m_urlList.size()) {
									current = m_urlList.size() - 1;
								}
								viewPager.setCurrentItem(current);
								imageCountText
										.setText((current + 1) + " / "
												+ m_urlList.size());
								// When the last image is gone, the "0 / 0" counter is cleared and
								// every button is disabled except back, so the user can still
								// leave the editor.
								if(m_urlList.size()==0){
									imageCountText.setText("");
									setButtonEnable(false);
									backBtn.setEnabled(true);
								}
							}

						});
				dialog.setNegativeButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}

						});
				dialog.show();
			}
		});
		backBtn = (Button) view.findViewById(R.id.edit_back);
		backBtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(context.getResources().getString(
						R.string.save_handle_title));
				dialog.setMessage(context.getResources().getString(
                        R.string.back_to_camera_msg));
				dialog.setPositiveButton(context.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// true selects back mode, in which onPostExecute reports each
								// angle to the host instead of calling cameraOK.
								new RotatedImageOutputMachine(true).execute();

							}
						});
				dialog.setNegativeButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
				dialog.show();
			}
		});
		editedOKBtn = (Button) view.findViewById(R.id.edit_ok_btn);
		editedOKBtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(context.getResources().getString(
						R.string.add_photo));
				dialog.setMessage(context.getResources().getString(
                        R.string.exit_camera_editor_msg));
				dialog.setPositiveButton(context.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// false selects the mode in which onPostExecute passes the
								// remaining paths to the host's cameraOK.
								new RotatedImageOutputMachine(false).execute();
							}
						});
				dialog.setNegativeButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						});
				dialog.show();

			}
		});
	}

	// Spreads the toolbar buttons evenly across the available width.
	private void fitToolButtonsLocation() {
		RelativeLayout.LayoutParams rotationBtn_rightParams = (RelativeLayout.LayoutParams) rotationBtn_right
				.getLayoutParams();
		// Every button is taken to share the width of the right-rotate button.
		int buttonWidth = rotationBtn_rightParams.width;

		// Example: m_width 720 and 6 children each 100 wide give (720 - 600) / 5 = 24 pixels for
		// each gap.
		int spaceWidth = (m_width - toolLayout.getChildCount() * buttonWidth)
				/ (toolLayout.getChildCount() - 1);

		RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) rotationBtn_left
				.getLayoutParams();
		// Only the left margin of the left-rotate button and the right margin of the delete button
		// are set here.
		leftParams.setMargins(spaceWidth, leftParams.topMargin,
				leftParams.rightMargin, leftParams.bottomMargin);
		rotationBtn_left.setLayoutParams(leftParams);
		rotationBtn_left.requestLayout();

		RelativeLayout.LayoutParams deleteParams = (RelativeLayout.LayoutParams) deleteBtn
				.getLayoutParams();
		deleteParams.setMargins(deleteParams.leftMargin, deleteParams.topMargin,
				spaceWidth, deleteParams.bottomMargin);
		deleteBtn.setLayoutParams(deleteParams);
		deleteBtn.requestLayout();
	}

	private void initList() {
		for (int i = 0; i < m_urlList.size(); i++) {
			m_angleList.add(0);
		}
	}

	public int getToolbarHeight() {
		// Measured heights are 0 until the layout has been measured.
		int bottomHeight = toolLayout.getMeasuredHeight();
		int topHeight = titleBar.getMeasuredHeight();
		return bottomHeight + topHeight;
	}

	public void setButtonEnable(boolean enabled) {
		rotationBtn_right.setEnabled(enabled);
		rotationBtn_left.setEnabled(enabled);
		deleteBtn.setEnabled(enabled);
		editedOKBtn.setEnabled(enabled);
		backBtn.setEnabled(enabled);
		settingBtn.setEnabled(enabled);
	}

	private View.OnClickListener getMenuClickListener() {
		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				// Items are string resource ids, and the click handler matches the row's tag
				// against the same ids.
				ListView menu = (ListView) LayoutInflater.from(context).inflate(
						R.layout.custom_menu, null);

				List<Integer> list = new ArrayList<Integer>();
				list.add(R.string.all_rotate_right);
				list.add(R.string.all_rotate_left);
				MenuAdapter adapter = new MenuAdapter(context,
						R.layout.custom_menu_item, R.id.item_text, list);
				menu.setAdapter(adapter);
				menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long arg3) {
						pw.dismiss();
						// The row's tag must be an Integer holding one of the listed string ids;
						// any other id does nothing.
						int action = (Integer) view.getTag();
						switch (action) {
						case R.string.all_rotate_right:
							allRotateAngle(0);
							break;
						case R.string.all_rotate_left:
							allRotateAngle(1);
							break;
						}
					}
				});
				// The popup is 60% of the width reported by QNoteEditorCamera and is focusable.
				pw = new PopupWindow(menu,
						(int) (QNoteEditorCamera.getWidth() * 0.6),
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
				// A background drawable is set so that touches outside the popup dismiss it.
				pw.setBackgroundDrawable(new BitmapDrawable());
				pw.setOutsideTouchable(true);
				pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

					public void onDismiss() {
					}
				});
				pw.showAsDropDown(settingBtn);
			}
		};
		return ocl;
	}

	/**
	 * action 0 turns every image right and 1 turns every image left, with the same wrap rules as
	 * the single-image buttons; any other value leaves the angles unchanged but still rebuilds the
	 * pager.
	 */
	private void allRotateAngle(int action) {
		switch (action) {
		case 0:
			for (int i = 0; i < m_angleList.size(); i++) {
				int angle = m_angleList.get(i);
				angle += 90;
				if (angle == 360) {
					angle = 0;
				}
				m_angleList.set(i, angle);
			}
			break;
		case 1:
			for (int i = 0; i < m_angleList.size(); i++) {
				int angle = m_angleList.get(i);
				angle -= 90;
				if (angle < 0) {
					angle = 270;
				}
				m_angleList.set(i, angle);
			}
			break;
		}
		int current = viewPager.getCurrentItem();
		adapter = new CameraImageAdapter(getChildFragmentManager(), context, m_width,
				m_height, m_urlList, m_angleList);
		viewPager.removeAllViews();
		viewPager.setAdapter(adapter);
		viewPager.setClipChildren(false);
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(current);
	}

	/**
	 * onPreExecute shows a progress dialog with one step per image, doInBackground rewrites the
	 * rotated files, and onPostExecute reports to the host and removes the fragment. writeFailed
	 * is set on the worker thread and read afterwards in onPostExecute.
	 */
	private class RotatedImageOutputMachine extends
			AsyncTask<Object, Integer, Object> {

		private ProgressDialog pDialog;
		private boolean backmode = false;
		private boolean writeFailed = false;

		public RotatedImageOutputMachine(boolean backmode) {
			this.backmode = backmode;
		}

		@Override
		protected Object doInBackground(Object... params) {
			for (int i = 0; i < m_angleList.size(); i++) {
				float sizes[] = new float[2];
				// The bitmap is loaded to fit 98% of the fragment's width and height.
				sizes[0] = (float) (m_width * 0.98);
				sizes[1] = (float) (m_height * 0.98);
				// Images with angle 0 are skipped, and their files are left untouched.
				if (m_angleList.get(i) != 0) {
					// Progress is the zero-based index of the image being handled, and each
					// rotated image adds a 300 ms pause.
					publishProgress(i);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					GetImageMachine gim = new GetImageMachine();
					Bitmap tempBitmap = gim.getBitmap(context,
							m_urlList.get(i), sizes, null);
					// If the bitmap can't be loaded, the image is skipped without setting
					// writeFailed.
					if (tempBitmap != null) {
						Matrix outputMatrix = new Matrix();
						outputMatrix.postRotate(m_angleList.get(i));
						// With filtering on, createBitmap sizes the output to the rotated bounds,
						// so a 90 or 270 degree turn swaps width and height.
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,
								tempBitmap.getWidth(), tempBitmap.getHeight(),
								outputMatrix, true);
						File imgFile = new File(m_urlList.get(i));
						// The rotated bitmap is written as PNG beside the old file and then renamed
						// over it, so a failed write keeps the old file. PNG is lossless, so the
						// quality value 100 has no effect.
						File rotatedFile = new File(imgFile.getPath() + ".tmp");
						boolean written = false;

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// The output is PNG whatever the original file format was.
						tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
						byte[] bitmapdata = bos.toByteArray();
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(rotatedFile);
							fos.write(bitmapdata);
							written = true;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									written = false;
									e.printStackTrace();
								}
							}
						}
						// If either the write or the rename fails, the temporary file is removed
						// and the failure is shown as a toast in onPostExecute.
						if (!written || !rotatedFile.renameTo(imgFile)) {
							rotatedFile.delete();
							writeFailed = true;
						}
						// Frees the rotated copy's pixels once it has been written.
						tempBitmap.recycle();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(context.getResources().getString(R.string.Processing));
			pDialog.setIndeterminate(false);
			pDialog.setMax(m_urlList.size());
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (writeFailed) {
				Toast.makeText(context, R.string.image_rotate_fail, Toast.LENGTH_LONG).show();
			}
			// In back mode the host gets every path with its angle, including angle 0; otherwise
			// it gets the whole remaining path list.
			if (backmode) {
				for (int i = 0; i < m_urlList.size(); i++) {
					((QNoteEditorCamera) context).rotationImage(
							m_urlList.get(i), m_angleList.get(i));
				}
			} else {
				((QNoteEditorCamera) context).cameraOK(m_urlList);
			}

			pDialog.dismiss();
			// context must be both a FragmentActivity and a QNoteEditorCamera for these casts to
			// work.
			FragmentManager fragmentManager = ((FragmentActivity) context)
					.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.remove(mFragment);
			fragmentTransaction.commit();
			((QNoteEditorCamera) context).setAllBtnEnable(true);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The bar shows the index of the image being handled, against a maximum equal to the
			// image count.
			pDialog.setProgress(progress[0]);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
