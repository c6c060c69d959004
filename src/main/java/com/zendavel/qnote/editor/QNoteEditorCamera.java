/*
 * Runs a camera screen that previews on a SurfaceView, captures up to nine photos, saves each
 * under external storage with a thumbnail strip, and returns the saved paths to the caller.
 * Surface callbacks open and release the camera through startCamera and stopCamera. The shutter
 * sets the JPEG rotation from the accelerometer angle kept in m_orientation. takePicture's JPEG
 * callback then starts a TakePicture task that writes the file and posts a thumbnail to
 * imgHandelr, which appends the path and the view in the same order. OK returns pathArray; cancel,
 * and back when no editor fragment is shown, delete the saved files.
 */
package com.zendavel.qnote.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.zendavel.qnote.QFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.utility.CameraImageEditorPagerFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Several fields are static: the camera ids, the current id, the sensor angle, the last JPEG
 * rotation, the preview flag and the display size. They therefore outlive one instance of the
 * activity and are shared by every instance.
 */
public class QNoteEditorCamera extends QFragmentActivity implements SurfaceHolder.Callback {

    private static final String TAG = "QNoteEditorCamera";
    /**
     * Camera ids recorded by getCameraId; -1 means no camera with that facing has been seen. If
     * several cameras share a facing, the one listed last wins.
     */
    private static int FrontCameraId = -1, BackCameraId = -1;
    /**
     * Id that startCamera opens on every surface event and after a switch; -1 makes startCamera
     * show the cannot-open dialog instead.
     */
    private static int m_currentCameraId = -1;
    /**
     * Device tilt in degrees, 0 to 359, written by the accelerometer listener and read by
     * setCameraRotation to choose the JPEG rotation.
     */
    private static int m_orientation = 0;
    /**
     * Rotation last passed to Parameters.setRotation; TakePicture reuses it to turn the decoded
     * bitmap when autoRotateFile is set.
     */
    private static int m_rotation = 0;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private Context m_context;
    private RelativeLayout cameraToolBar;
    private RelativeLayout touchFocus;
    private HorizontalScrollView imageScrollView;
    private LinearLayout imageScrollLayout;
    private RelativeLayout picShowLayout;
    /**
     * Saved file paths in capture order. Index i matches child i of imageScrollLayout, and
     * deleteImage relies on this when it removes a path by its view's index.
     */
    ArrayList<String> pathArray;
    /**
     * Display size in pixels, set in init; THUMB_IMAGE_HEIGHT and the editor fragment's arguments
     * are derived from it.
     */
    static int mWidth = 0, mHeight = 0;
    /**
     * True while the preview runs and no capture is pending. It gates the shutter, switch and tap
     * handlers, so takePicture is not called again before the JPEG callback.
     */
    private static boolean m_bPreview = false;
    private final String outputFileExt = ".jpg";
    private Button btnTakePic, btnCameraSwitch, btnCameraCancel, btnCameraOK;
    private ToggleButton btnShowPic;
    /**
     * Page whose folder receives the photos. It stays -1 only when the launching intent has no
     * extras, which sends files to the temp folder.
     */
    int pageID = -1;
    /**
     * Set by TakePicture while a photo is being saved; onBackPressed does nothing while it is
     * true.
     */
    boolean bTakingPic = false;
    /**
     * Set when leaving by back; a TakePicture task that starts afterwards cancels itself in
     * onPreExecute.
     */
    boolean bBack = false;
    /**
     * When true, saved photos are decoded, rotated by m_rotation and re-encoded. surfaceChanged
     * clears it, so after the first surface change the camera's JPEG bytes are written as they
     * are.
     */
    boolean autoRotateFile = true;
    /**
     * Thumbnail edge in pixels, one twelfth of the display height; for example 1920 / 12 = 160.
     */
    private int THUMB_IMAGE_HEIGHT;
    private SensorManager m_SensorManager;

    private Sensor m_Accelerometer;

    CameraImageEditorPagerFragment fragment;
    /**
     * Display rotation read once in onCreate; the sensor listener picks its icon branch from it.
     */
    int deviceRotation = 0;

    PopupWindow pw = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.qnote_editor_camera);
        m_SensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        m_Accelerometer = m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // With no extras pageID stays -1; with extras that lack the key, getInt yields 0.
        Bundle mBundle = this.getIntent().getExtras();
        if (mBundle != null)
            pageID = mBundle.getInt("pageID");

        // findViews must run before init, because init reads surfaceView, picShowLayout and
        // btnCameraOK, and getCameraId may hide btnCameraSwitch.
        findViews();
        init();
        // m_context is assigned in init, so this lookup has to follow it.
        Display mDisplay = ((WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        deviceRotation = mDisplay.getRotation();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged1");
        // Clears auto-rotation so later captures keep the raw bytes, then reopens the camera so
        // the preview size and orientation match the new surface.
        autoRotateFile = false;
        startCamera(m_currentCameraId);
    }

    @Override
    protected void onPause() {
        super.onPause(); // Always call the superclass method first
        // Sensor updates stop while paused; onResume registers the listener again, so the two
        // calls stay paired.
        unregisterListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerListener();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // Opens the camera chosen by getCameraId during init, or the one last switched to.
        startCamera(m_currentCameraId);
    }

    /**
     * Scans every camera to record the front and back ids and hides the switch button when fewer
     * than two exist. It then picks the starting camera: the back one, or on a single-camera
     * device whichever facing it has. With zero cameras the ids keep their earlier values, -1 on
     * first use, and startCamera then shows the error dialog.
     */
    private void getCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int nCamera = Camera.getNumberOfCameras();

        for (int nId = 0; nId < nCamera; nId++) {
            Camera.getCameraInfo(nId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                FrontCameraId = nId;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                BackCameraId = nId;
            }
        }

        if (nCamera < 2) {
            btnCameraSwitch.setVisibility(View.GONE);
        }
        //switch camera id
        m_currentCameraId = BackCameraId;
        // With one camera, that camera is used even if it faces front; for example, a device whose
        // only camera is id 0 facing front sets m_currentCameraId to 0.
        if (nCamera == 1) {
            if (FrontCameraId != -1)
                m_currentCameraId = FrontCameraId;
            else
                m_currentCameraId = BackCameraId;
        }
    }

    /**
     * Releases any open camera, then opens the given id. It applies continuous-picture focus when
     * supported, a preview size fitted to the surface, JPEG output and zoom 0, binds the preview
     * to surfaceHolder, starts it and sets the display orientation. An IO or runtime failure
     * releases the camera again, leaving camera null and m_bPreview false.
     */
    private void startCamera(int cameraId) {
        Log.d(TAG, "startCamera");
        if (camera != null) {
            stopCamera();
        }

        try {
            // -1 means no usable camera id; the dialog's only button closes the activity.
            if (cameraId == -1) {
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(m_context);
                aBuilder.setTitle(m_context.getResources().getString(R.string.camera))
                        .setMessage(m_context.getResources().getString(R.string.cant_opean_camera))
                        .setNeutralButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            } else {
                camera = Camera.open(cameraId);

                Camera.Parameters parameters = camera.getParameters();
                List<String> modesFocus = parameters.getSupportedFocusModes();
                // Continuous-picture focus is chosen only if the camera lists it; otherwise the
                // default focus mode stays.
                if (modesFocus != null) {
                    if (modesFocus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                }

                // Must run before setParameters so the chosen preview size is included; it also
                // resizes surfaceView as a side effect.
                setOptimalPreviewSize(parameters);
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.setZoom(0);
                camera.setParameters(parameters);
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                m_bPreview = true;
                // Rotates the on-screen preview to match the display; the saved JPEG's rotation is
                // set separately by setCameraRotation.
                setCameraDisplayOrientation(this, cameraId, camera);
            }
        } catch (IOException e) {
            stopCamera();
        } catch (RuntimeException e) {
            stopCamera();
        }

    }

    /**
     * Fits a 4:3 box inside the measured surface and resizes surfaceView. It then picks the
     * supported preview size whose aspect is within 0.10 of that box and whose short side is
     * closest to the box's short side, falling back to the closest short side of any aspect. The
     * chosen size is passed landscape, with the long side as width.
     */
    private void setOptimalPreviewSize(Camera.Parameters parameters) {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "DisplayMetrics " + metrics.widthPixels + "/" + metrics.heightPixels);

        int viewWidth = surfaceView.getMeasuredWidth();
        int viewHeight = surfaceView.getMeasuredHeight();
        Log.d(TAG, "m_surfaceView " + viewWidth + "/" + viewHeight);
        double previewRatio = (double) 4 / (double) 3;
        double surfaceRatio = (double) viewHeight / (double) viewWidth;
        Log.d(TAG, "previewRatio/surfaceRatio " + previewRatio + "/" + surfaceRatio);

        int previewW = viewWidth;
        int previewH = viewHeight;

        // For example, a 1080x1920 surface gives surfaceRatio 1.78 > 1.33, so previewH = 1080 *
        // 4/3 = 1440. A 1080x1200 surface gives 1.11, so previewW = 1200 / (4/3) = 900.
        if (surfaceRatio > previewRatio)
            previewH = (int) ((double) previewW * previewRatio);
        else
            previewW = (int) ((double) previewH / previewRatio);
        Log.d(TAG, "preview " + previewW + "/" + previewH);

        int toolbarHeight = cameraToolBar.getMeasuredHeight();
        Log.d(TAG, "toolbarHeight " + String.valueOf(toolbarHeight));
        int statusBarHeight = 0;
        // Reads the platform status bar height by resource name; it stays 0 when the resource is
        // absent.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        Log.d(TAG, "statusBarHeight " + String.valueOf(statusBarHeight));

        // Both leftovers are added back to the preview size. The layout therefore ends up as the
        // full display width by the display height minus toolbar and status bar. For example, on
        // 1080x1920 with a 200 toolbar and a 60 status bar it is 1080x1660.
        int rightSpaceHeight = metrics.heightPixels - (previewH + toolbarHeight + statusBarHeight);
        int bottomSpaceHeight = metrics.widthPixels - previewW;

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(previewW + bottomSpaceHeight, previewH + rightSpaceHeight);
        surfaceView.setLayoutParams(layoutParams);

        int max = Math.max(previewW, previewH);
        int min = Math.min(previewW, previewH);
        Size optimalSize = null;
        // For example, a 1080x1440 box gives targetRatio 1.333 and targetHeight 1080. A 1440x1080
        // size (ratio 1.333) passes the 0.10 filter, while 1920x1080 (1.778) is skipped.
        double targetRatio = (double) max / (double) min;
        List<Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            double minDiff = Double.MAX_VALUE;
            int targetHeight = min;
            for (Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > 0.10)
                    continue;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            // No size is within the aspect tolerance, so take the one whose height is closest,
            // whatever its shape.
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            Log.d(TAG, "setOptimalPreviewSize " + optimalSize.width + "/" + optimalSize.height);
            // Reorders the sides so width is the longer one, matching how preview sizes are
            // listed.
            int height = Math.min(optimalSize.width, optimalSize.height);
            int width = Math.max(optimalSize.width, optimalSize.height);
            parameters.setPreviewSize(width, height);
        }
    }

    /**
     * Converts the display rotation to degrees and combines it with the sensor's mounting angle:
     * front cameras add and then mirror, back cameras subtract. For example, a back sensor at 90
     * with the display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90. A front sensor at 270 with
     * the display at ROTATION_0 gives 270, mirrored to (360 - 270) % 360 = 90.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Log.d("setCameraDisplayOrientation", "rotation ~ " + rotation);
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {
            Log.d("setCameraDisplayOrientation", "back-facing ~ " + info.orientation);
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);

        Log.d("setCameraDisplayOrientation", "setCameraDisplayOrientation info.orientation ~ " + info.orientation);

        Log.d("setCameraDisplayOrientation", "setCameraDisplayOrientation setDisplayOrientation ~ " + result);
    }

    /**
     * Does nothing when no camera is open. Otherwise it stops the preview, releases the device,
     * and clears camera and m_bPreview so the button handlers see no preview.
     */
    private void stopCamera() {
        Log.d(TAG, "stopCamera");
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            m_bPreview = false;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // The camera is released whenever the surface goes away, for example when the activity is
        // hidden; surfaceCreated opens it again.
        stopCamera();
    }

    /**
     * When the fragment tagged cameraEditor is added, this method takes no action. Otherwise,
     * unless a photo is being saved, it sets bBack, deletes every saved file and leaves through
     * the default back handling.
     */
    public void onBackPressed() {
        CameraImageEditorPagerFragment fragment1 =
                (CameraImageEditorPagerFragment) ((FragmentActivity) m_context).getSupportFragmentManager()
                        .findFragmentByTag("cameraEditor");
        if (fragment1 == null || !fragment1.isAdded()) {
            if (!bTakingPic) {
                bBack = true;
                deleteAllPic();
                super.onBackPressed();
            }
        }
    }

    /**
     * Non-cancelable alert shown when the photo limit is reached; its button only closes it.
     */
    private void showdialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(m_context.getResources().getString(R.string.reach_camara_picture_limit));
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);
        dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dialog.show();
    }

    private void findViews() {
        cameraToolBar = (RelativeLayout) findViewById(R.id.camera_toolbar);
        surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
        // A tap on the preview only fades out the focus hint, and only while a preview is running.
        surfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (camera != null && m_bPreview) {
                    if(touchFocus.getVisibility() == View.VISIBLE)
                    {
                        fadeOut(touchFocus);
                    }
                    Log.d(TAG, "surfaceView");
                }
            }
        });
        touchFocus = (RelativeLayout) findViewById(R.id.touch_focus);
        if (touchFocus != null) {
            // Fades out the focus hint 3000 ms after the views are found, if it is still visible
            // by then.
            touchFocus.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (touchFocus.getVisibility() == View.VISIBLE) {
                        fadeOut(touchFocus);
                    }
                }

            }, 3000);
        }
        imageScrollView = (HorizontalScrollView) findViewById(R.id.camera_image_scroll);
        imageScrollLayout = (LinearLayout) imageScrollView.findViewById(R.id.camera_image_layout);

        picShowLayout = (RelativeLayout) findViewById(R.id.pic_show_block);

        btnTakePic = (Button) findViewById(R.id.camera_take_pic);
        btnCameraSwitch = (Button) findViewById(R.id.camera_switch);
        btnTakePic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With 9 or more paths stored the limit dialog is shown instead of a capture, so
                // at most 9 photos are kept.
                int picCount = pathArray.size();
                if (picCount > 8) {
                    Log.d("picCount", "picCount>8");
                    showdialog();
                } else {
                    Log.d("pathArray", "take pic when:" + pathArray.size());
                    if (m_bPreview) {
                        if(touchFocus.getVisibility() == View.VISIBLE)
                        {
                            fadeOut(touchFocus);
                        }
                        try {
                            if (camera != null) {
                                // The rotation must be set before takePicture so the JPEG carries
                                // it. m_bPreview is cleared right after, so a second tap cannot
                                // start another capture before the JPEG callback.
                                setCameraRotation(m_currentCameraId);
                                camera.takePicture(shutterCallback, null, m_jpegCallback);
                                m_bPreview = false;
                                android.hardware.Camera.CameraInfo cInfo = new android.hardware.Camera.CameraInfo();
                                Camera.getCameraInfo(m_currentCameraId, cInfo);
                                Log.d("btnTakePic", "" + cInfo.orientation);
                            }
                        } catch (Exception e) {
                            // Any failure during capture releases the camera, which leaves no
                            // preview until the next surface event.
                            stopCamera();
                        }
                    }
                }
            }
        });
        btnShowPic = (ToggleButton) findViewById(R.id.show_pic);
        btnShowPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checked hides the thumbnail strip; unchecked shows it and slides the panel in
                // from the right.
                if (btnShowPic.isChecked()) {
                    imageScrollView.setVisibility(View.GONE);
                } else {
                    imageScrollView.setVisibility(View.VISIBLE);
                    Animation am = AnimationUtils.loadAnimation(m_context, R.anim.in_from_right);
                    picShowLayout.setAnimation(am);
                    am.startNow();
                }
            }
        });

        btnCameraCancel = (Button) findViewById(R.id.camera_cancel);
        btnCameraCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel deletes every saved file before closing, and no result intent is set.
                deleteAllPic();
                finish();
            }
        });
        btnCameraOK = (Button) findViewById(R.id.camera_ok);
        btnCameraOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cameraOK(pathArray);
            }
        });

        btnCameraSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching needs both a front and a back id and a running preview. The old camera
                // is released before startCamera opens the other id.
                if (BackCameraId >= 0 && FrontCameraId >= 0) {
                    if (camera != null && m_bPreview) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                        m_currentCameraId = (m_currentCameraId == BackCameraId) ? FrontCameraId : BackCameraId;
                        startCamera(m_currentCameraId);
                    }
                }
            }
        });

    }

    /**
     * Hands the saved paths, in capture order, back to the caller under picPath with RESULT_OK,
     * and closes.
     */
    public void cameraOK(ArrayList<String> pathArray) {
        Intent intent = new Intent(m_context, QNoteEditorActivity.class);
        intent.putExtra("picPath", pathArray);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Rounds the sensor tilt to the nearest multiple of 90 and combines it with the camera's
     * mounting angle. Front cameras subtract, back cameras add. For example, m_orientation 100
     * gives (145) / 90 * 90 = 90. A back camera at 90 then gives (90 + 90) % 360 = 180, and a
     * front camera at 270 gives (270 - 90 + 360) % 360 = 180. Needs camera to be open.
     */
    public void setCameraRotation(int cameraId) {
        Log.d(TAG, "setCameraRotation");
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = (m_orientation + 45) / 90 * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation - rotation + 360) % 360;
        } else {
            rotation = (info.orientation + rotation) % 360;
        }

        Camera.Parameters params = camera.getParameters();
        params.setRotation(rotation);
        camera.setParameters(params);
        m_rotation = rotation;
        Log.i(TAG, "setCameraRotation ~ m_orientation/rotation=" + m_orientation + "/" + rotation);
    }

    /**
     * Sets m_context, which every later helper reads, and creates pathArray before updatePicCount
     * reads it. It registers this activity for surface callbacks, chooses the camera, and places
     * the thumbnail panel above the toolbar at THUMB_IMAGE_HEIGHT plus 20 pixels high.
     */
    private void init() {
        m_context = this;
        pathArray = new ArrayList<String>();
        updatePicCount();
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Older platforms need the push-buffer type for a camera preview surface; newer ones
        // ignore the setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        getCameraId();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        THUMB_IMAGE_HEIGHT = mHeight / 12;
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, THUMB_IMAGE_HEIGHT + 20);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.camera_toolbar);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        picShowLayout.setLayoutParams(layoutParams);
    }

    /**
     * The OK button is shown only when at least one photo is stored.
     */
    public void updatePicCount() {
        if (pathArray.size() > 0)
            btnCameraOK.setVisibility(View.VISIBLE);
        else
            btnCameraOK.setVisibility(View.GONE);
    }

    /**
     * Static, so it returns the width from the most recent init, or 0 before any.
     */
    public static int getWidth() {
        return mWidth;
    }

    /**
     * Saves one captured JPEG. onPreExecute shows a spinner and disables buttons, or cancels if
     * back was pressed. doInBackground writes the file, builds a thumbnail, posts it to imgHandelr
     * and restarts the preview. onPostExecute re-enables buttons and reports low storage.
     */
    class TakePicture extends AsyncTask<Object, Object, Object> {
        Camera camera;
        byte[] data;
        ProgressDialog progressDialog;
        boolean bNoExternalStorage = false;

        public TakePicture(byte[] inputData, Camera inputCamera) {
            data = inputData;
            camera = inputCamera;
        }

        /**
         * Maps the file's EXIF orientation tag to 0, 90, 180 or 270; a missing tag, any other
         * value or a read error gives 0.
         */
        private int getExifOrientation(File f) {
            int degree = 0;
            ExifInterface exif;
            try {
                exif = new ExifInterface(f.getPath());
                int result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                switch (result) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            } catch (Exception e) {
            }

            return degree;
        }

        @Override
        protected Object doInBackground(Object... params) {

            try {
                // Any storage state other than removed is accepted. The photo goes under the
                // external storage directory in Qnotes, then the page id (or temp), then picture.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
                    String dirPath = String.valueOf(pageID);
                    if (pageID < 0)
                        dirPath = "temp";
                    File SDCard = Environment.getExternalStorageDirectory();
                    File SDCardRoot =
                    new File(SDCard.getParent() + "/"
                            + SDCard.getName() + "/Qnotes" + "/" + dirPath
                            + "/picture");
                    if (!SDCardRoot.exists()) {
                        SDCardRoot.mkdirs();
                    }

                    // Milliseconds since the epoch name the file, with the .jpg extension
                    // appended.
                    String fileName = String.valueOf(new Date().getTime()); // take current time as file name
                    File outputFile = new File(SDCardRoot, fileName + outputFileExt);

                    boolean bSDCardChecked = false;
                    if (SDCardRoot.exists()) {
                        // Requires more than 4 MB (4,194,304 bytes) free; otherwise
                        // bNoExternalStorage makes onPostExecute show the low-space dialog.
                        if (SDCardRoot.getFreeSpace() > 4 * 1024 * 1024)// more
                                                                        // than
                                                                        // 4MB
                            bSDCardChecked = true;
                    }

                    if (bSDCardChecked) {
                        // The auto-rotate path decodes the full image, rotates it by m_rotation
                        // and writes it re-encoded as PNG at quality 100; the other path writes
                        // the camera bytes unchanged.
                        if (autoRotateFile) {
                            Bitmap bitmaporg = BitmapFactory.decodeByteArray(data, 0,
                                    data.length);
                            Matrix mainmatrix = new Matrix();
                            mainmatrix.preRotate(m_rotation);
                            bitmaporg = Bitmap.createBitmap(bitmaporg, 0, 0, bitmaporg.getWidth(), bitmaporg.getHeight(),
                                    mainmatrix, true);
                            try {
                                FileOutputStream out = new FileOutputStream(outputFile);
                                bitmaporg.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {

                            FileOutputStream outStream = new FileOutputStream(outputFile);
                            outStream.write(data);
                            outStream.close();
                        }
                        // Two streams on the same file are needed because decoding consumes a
                        // stream: the first decode reads only the bounds, the second decodes
                        // downsampled pixels.
                        InputStream is = new FileInputStream(outputFile.getPath());
                        InputStream imageStream = new FileInputStream(outputFile.getPath());
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        Bitmap bit = BitmapFactory.decodeStream(imageStream, null, opts);
                        imageStream.close();
                        opts.inJustDecodeBounds = false;
                        // calculate sample size
                        int size = (opts.outWidth < opts.outHeight) ? opts.outWidth : opts.outHeight;
                        // The sample size is the short side divided by the thumbnail edge; for
                        // example, 3024 / 160 = 18, which BitmapFactory may round down to a power
                        // of two such as 16.
                        opts.inSampleSize = size / THUMB_IMAGE_HEIGHT;
                        bit = BitmapFactory.decodeStream(is, null, opts);
                        is.close();
                        // graphic buffer exceed pixel buffer size, So resize the
                        // image and recycle bitmap
                        float scaleHeight = (float) THUMB_IMAGE_HEIGHT / (float) bit.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleHeight, scaleHeight);

                        Bitmap thumbImg =
                                Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(),
                                        matrix, true);
                        bit.recycle();

                        // The view is built here and added to the layout by imgHandelr. Its tag
                        // holds the file path that deleteImage, rotationImage and the click
                        // handler match on.
                        ImageView imageView = new ImageView(m_context);
                        LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(THUMB_IMAGE_HEIGHT, THUMB_IMAGE_HEIGHT);
                        layoutParams.setMargins(6, 12, 6, 12);
                        imageView.setLayoutParams(layoutParams);
                        imageView.setScaleType(ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(thumbImg);
                        imageView.setTag(outputFile.getPath());

                        camera.cancelAutoFocus();

                        // The Message carries the view to imgHandelr, which was created on the
                        // activity's main thread and handles it there.
                        Message msg = new Message();
                        msg.obj = imageView;
                        imgHandelr.sendMessage(msg);
                    } else {
                        // no enough space in SDCard
                        bNoExternalStorage = true;
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                System.out.println("FileNotFoundException");
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("IOException");
            }

            progressDialog.dismiss();
            // The camera stops its preview after takePicture, so the preview is restarted here
            // after each save attempt.
            camera.startPreview();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Runs on the main thread after saving: re-enables the buttons, lets back work again,
            // and shows the low-space dialog when needed.
            setAllBtnEnable(true);
            bTakingPic = false;
            if (bNoExternalStorage) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
                dialog.setTitle(m_context.getResources().getString(R.string.sdcard_space_not_enough_title));
                dialog.setMessage(m_context.getResources().getString(R.string.sdcard_space_not_enough));
                dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm),
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                dialog.show();
            }

        }

        @Override
        protected void onPreExecute() {
            // If back was pressed before this task starts, it cancels itself instead of showing
            // the spinner and disabling the buttons.
            if (!bBack) {
                progressDialog = new ProgressDialog(m_context);
                progressDialog.setMessage(m_context.getResources().getString(R.string.waiting));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                bTakingPic = true;
                setAllBtnEnable(false);
                super.onPreExecute();
            } else
                cancel(true);

        }

        @Override
        protected void onProgressUpdate(Object... values) {
        }
    }

    AutoFocusCallback autoFocusCallBack = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d(TAG, "autoFocusCallBack");
        }
    };

    /**
     * Passed to takePicture, where a non-null shutter callback lets the platform play the shutter
     * sound; the callback itself only logs.
     */
    ShutterCallback shutterCallback = new ShutterCallback() {
        public void onShutter() {
            Log.d(TAG, "shutterCallback");
        }
    };

    PictureCallback rawPictureCallback = new PictureCallback() {

        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "rawPictureCallback");
        }
    };

    // define the jpeg picture callback
    PictureCallback m_jpegCallback = new PictureCallback() {
        // m_bPreview becomes true here, so the shutter is accepted again once TakePicture
        // re-enables the buttons.
        public void onPictureTaken(byte[] data, Camera camera) {
            new TakePicture(data, camera)
            .execute();
            m_bPreview = true;
        }
    };

    /**
     * Finds the thumbnail whose tag equals the path, deletes its file, and removes the path at
     * that view's index in pathArray and the view itself. It then updates the OK button. It stops
     * at the first match; an unknown path changes nothing.
     */
    public void deleteImage(String deletePath) {
        for (int index = 0; index < imageScrollLayout.getChildCount(); index++) {
            ImageView imageView = (ImageView) imageScrollLayout.getChildAt(index);
            String tag = (String) imageView.getTag();
            if (tag.equals(deletePath)) {
                File removeFile = new File(tag);
                if (removeFile.exists())
                    removeFile.delete();
                pathArray.remove(
                        imageScrollLayout.indexOfChild(imageView));
                imageScrollLayout.removeView(imageView);
                updatePicCount();
                break;
            }

        }
    }

    /**
     * Turns each matching thumbnail's bitmap by degree and scales it by THUMB_IMAGE_HEIGHT over
     * the bitmap's height before rotation. Only the displayed bitmap changes; the file on disk is
     * not touched.
     */
    public void rotationImage(String rotatePath, int degree) {
        for (int index = 0; index < imageScrollLayout.getChildCount(); index++) {
            ImageView imageView = (ImageView) imageScrollLayout.getChildAt(index);
            String tag = (String) imageView.getTag();
            if (tag.equals(rotatePath)) {
                Bitmap bit = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);

                float scaleHeight = (float) THUMB_IMAGE_HEIGHT / (float) bit.getHeight();
                matrix.postScale(scaleHeight, scaleHeight);
                bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), matrix, true);
                imageView.setImageBitmap(bit);
            }
        }
    }

    /**
     * Passes the flag to the editor fragment tagged cameraEditor, which must be present when this
     * is called.
     */
    public void setFragmentButtonEnable(boolean enable) {
        CameraImageEditorPagerFragment fragment =
                (CameraImageEditorPagerFragment) ((FragmentActivity) m_context).getSupportFragmentManager()
                        .findFragmentByTag("cameraEditor");
        fragment.setButtonEnable(enable);
    }

    /**
     * Covers the shutter, show-photos, cancel and OK buttons; the switch button keeps its current
     * state.
     */
    public void setAllBtnEnable(boolean enable) {
        btnTakePic.setEnabled(enable);
        btnShowPic.setEnabled(enable);
        btnCameraCancel.setEnabled(enable);
        btnCameraOK.setEnabled(enable);
    }

    /**
     * Deletes every saved file but leaves pathArray and the thumbnails as they are; both callers
     * close the activity afterwards.
     */
    private void deleteAllPic() {
        for (int index = 0; index < pathArray.size(); index++) {
            File removeFile = new File(pathArray.get(index));
            if (removeFile.exists())
                removeFile.delete();
        }
    }

    /**
     * Runs on the main thread once per saved photo. It appends the path and the view in the same
     * order, wires the view to open the editor on that photo, and updates the OK button.
     */
    Handler imgHandelr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ImageView imageView = (ImageView) msg.obj;
            String path = (String) imageView.getTag();
            pathArray.add(path);
            imageScrollLayout.addView(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Opens the pager editor in editor_camera_layout with the display size, page
                    // id, every path and the tapped photo's index. The transaction is added to the
                    // back stack, and the buttons stay disabled while the editor shows.
                    FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    CameraImageEditorPagerFragment fragment = new CameraImageEditorPagerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("image_widht", mWidth);
                    bundle.putInt("image_height", mHeight);
                    bundle.putInt("pageID", pageID);
                    bundle.putStringArrayList("image_array", pathArray);
                    // The index is looked up by path, so it matches the current pathArray even
                    // after earlier deletions; if no path matches, image_pos is left unset.
                    for (int index = 0; index < pathArray.size(); index++) {
                        String imgUrl = pathArray.get(index);
                        if (imgUrl.equals(path)) {
                            bundle.putInt("image_pos", index);
                            break;
                        }
                    }

                    fragment.setArguments(bundle);
                    ft.replace(R.id.editor_camera_layout, fragment, "cameraEditor");
                    ft.addToBackStack(null);
                    ft.commit();
                    setAllBtnEnable(false);
                }
            });

            updatePicCount();
        }

    };

    /**
     * Turns accelerometer readings into m_orientation, and switches button icons and rotations to
     * follow how the device is held, per deviceRotation.
     */
    public final android.hardware.SensorEventListener m_SensorListener = new SensorEventListener() {
        // Update window for the angle between gravity and the screen plane: upright gives about 0,
        // lying flat face up about 90. Readings above 65 (nearly flat) or below -10 leave
        // m_orientation unchanged.
        private static final int PIVOT_UPPER = 65;
        private static final int PIVOT_LOWER = -10;
        private static final int _DATA_X = 0;
        private static final int _DATA_Y = 1;
        private static final int _DATA_Z = 2;

        public void onSensorChanged(SensorEvent e) {

            float x = e.values[SensorManager.DATA_X];
            float y = e.values[SensorManager.DATA_Y];
            float z = e.values[SensorManager.DATA_Z];
            float accel;

            float R2D = 180.0f / (float) Math.PI;
            accel = (float) Math.sqrt((x * x) + (y * y) + (z * z));
            float yTemp = (float) Math.asin(z / accel);

            if (yTemp * R2D <= PIVOT_UPPER && yTemp * R2D >= PIVOT_LOWER) {
                // atan2(y, -x) gives the angle of gravity within the screen plane, and 90 minus
                // it, normalized, is the rotation. For example, upright portrait with x=0, y=9.8
                // gives 90, so degrees 0. With x=9.8, y=0 it gives 180, so degrees -90, normalized
                // to 270.
                float orientationRaw = (float) Math.atan2(y, -x);

                int degrees = 90 - Math.round(orientationRaw * R2D);
                // normalize to 0 - 359 range
                while (degrees >= 360)
                    degrees -= 360;
                while (degrees < 0)
                    degrees += 360;
                m_orientation = degrees;
            }

            Log.v("SensorEventListener", "X:" + x + ",Y:" + y);
            // Icons follow fixed thresholds: x at least 5 or at most -5, and y below -7. Each
            // combination picks a background variant and a rotation for the OK button and usually
            // the focus hint.
            if(deviceRotation == Surface.ROTATION_270)
            {
                if( x >= 5)
                {
                    if( y < -7)
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_r);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_r);
                        btnCameraOK.setRotation(270);
                        touchFocus.setRotation(270);

                    }
                    else
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_u);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_u);
                        btnCameraOK.setRotation(180);
                        touchFocus.setRotation(180);
                    }
                }
                else if( x <= -5)
                {
                    if( y < -7)
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_r);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_r);
                        btnCameraOK.setRotation(270);
                        touchFocus.setRotation(270);

                    }
                    else
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take);
                        btnCameraOK.setRotation(0);
                    }
                }
                else
                {
                    if( y < -7)
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_r);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_r);
                        btnCameraOK.setRotation(270);
                        touchFocus.setRotation(270);
                    }
                    else
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_l);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_l);
                        btnCameraOK.setRotation(90);
                        touchFocus.setRotation(90);
                    }
                }
            }
            else if(deviceRotation == Surface.ROTATION_90)
            {
                // The same thresholds as above, with the icon variants matched to a display at
                // ROTATION_90.
                if(x >= 5)
                {
                    if(y < -7)
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_l);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_l);
                        btnCameraOK.setRotation(270);
                        touchFocus.setRotation(270);
                    }
                    else
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take);
                        btnCameraOK.setRotation(180);
                        touchFocus.setRotation(180);
                    }
                }
                else if(x <= -5)
                {
                    if(y < -7)
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_l);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_l);
                        btnCameraOK.setRotation(270);
                        touchFocus.setRotation(270);
                    }
                    else
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_u);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_u);
                        btnCameraOK.setRotation(0);
                    }
                }
                else
                {
                    if(y < -7)
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_l);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_l);
                        btnCameraOK.setRotation(270);
                        touchFocus.setRotation(270);
                    }
                    else
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_r);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_r);
                        btnCameraOK.setRotation(90);
                        touchFocus.setRotation(90);
                    }
                }
            }
            else
            {
                // Any other display rotation, including ROTATION_0 and ROTATION_180, uses this set
                // of variants.
                if(x >= 5)
                {
                    if(y < -7)
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_u);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_u);
                        btnCameraOK.setRotation(180);
                        touchFocus.setRotation(180);
                    }
                    else
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_l);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_l);
                        btnCameraOK.setRotation(90);
                        touchFocus.setRotation(90);
                    }
                }
                else if(x <= -5)
                {
                    if(y < -7)
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_u);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_u);
                        btnCameraOK.setRotation(180);
                        touchFocus.setRotation(180);
                    }
                    else
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_r);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_r);
                        btnCameraOK.setRotation(270);
                        touchFocus.setRotation(270);
                    }
                }
                else
                {
                    if(y < -7)
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_u);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_u);
                        btnCameraOK.setRotation(180);
                        touchFocus.setRotation(180);
                    }
                    else
                    {
                        btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch);
                        btnTakePic.setBackgroundResource(R.drawable.btn_camera_take);
                        btnCameraOK.setRotation(0);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private void registerListener() {
        // Normal delay is enough here, since readings only drive m_orientation and icon changes.
        m_SensorManager.registerListener(m_SensorListener, m_Accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterListener() {
        m_SensorManager.unregisterListener(m_SensorListener);
    }

    /**
     * Plays the platform fade-out and sets the view GONE when it ends, so it stops taking space
     * and the visibility checks skip it afterwards.
     */
    private void fadeOut(final View v) {
        Animation mAnim = AnimationUtils.loadAnimation(m_context, android.R.anim.fade_out);
        mAnim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
        });
        v.startAnimation(mAnim);
    }
}
