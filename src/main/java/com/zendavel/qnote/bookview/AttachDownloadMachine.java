/*
 * Downloads one attachment on a background thread into a fixed folder on external storage, with a
 * cancellable progress dialog on the UI thread. doInBackground checks storage, free space and the
 * target name, rewrites the URL's last path segment to the encoded file name, then copies the
 * stream to disk. It records its outcome only in the shared status and path fields. onPostExecute
 * maps status to a message and either sends status, message and path to the supplied Handler or
 * shows an alert that can open FileActivity.
 */
package com.zendavel.qnote.bookview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.media.FileUtility;
import com.zendavel.qnote.utility.VersionUtility;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class AttachDownloadMachine extends AsyncTask<String, String, String> {
    private ProgressDialog pDialog;
    Context m_context;
    /**
     * Outcome code read by onPostExecute: -1 error, 0 done, 1 no external storage, 2 folder
     * missing or not enough free space, 3 cancelled, 4 URL already names a local file.
     */
    int status;
    int size;
    String fileName;
    private final String dlFolder = "/Qnotes/localfolder";
    String path;
    /**
     * Volatile because the Cancel button clears it on the UI thread while the copy loop reads it
     * on the worker thread.
     */
    private volatile boolean isDownload = false;
    private Handler doneHandler;

    public AttachDownloadMachine(Context context, int size, String fileName) {
        path = "";
        status = -1;
        this.size = 0;
        this.fileName = "";
        // The defaults above are overwritten by the argument assignments below.
        doneHandler = null;

        m_context = context;
        this.size = size;
        this.fileName = fileName;
    }

    public AttachDownloadMachine(Context context, int size, String fileName, Handler handler) {
        path = "";
        status = -1;
        this.size = 0;
        this.fileName = "";
        doneHandler = null;

        m_context = context;
        this.size = size;
        this.fileName = fileName;
        doneHandler = handler;
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        Log.v("AttachDownloadMachine", "f_url[0]:" + f_url[0]);
        // Split pieces of the storage root; for "/storage/emulated/0", element 1 is "storage",
        // which is used below to spot URLs that are already local paths.
        String[] rootpath = null;
        if (Environment.getExternalStorageDirectory() != null) {
            String s = Environment.getExternalStorageDirectory().toString();

            rootpath = s.split("/");

        }
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_REMOVED) == false) {
            File SDCard = Environment.getExternalStorageDirectory();
            File folder = new File(SDCard.getPath() + "/" + dlFolder);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            if (folder.exists()) {
                // Compares the byte count passed to the constructor with the free space reported
                // for the folder; being short ends with status 2 and no network access.
                if (folder.getFreeSpace() < size) {
                    status = 2;
                } else if (rootpath[1] != null && f_url[0].startsWith("/" + rootpath[1])) {
                    // the URL is already a local path on external storage
                    status = 4;

                } else if (!isInsideFolder(folder, new File(folder.getPath() + "/" + fileName))) {
                    // The canonical target path must lie under the download folder, so a name such
                    // as "../x" that resolves elsewhere is refused and reported as a generic
                    // error.
                    status = -1;
                } else {
                    int startIdx = f_url[0].lastIndexOf("/") + 1;
                    int endIdx = 0;
                    if (f_url[0].lastIndexOf("?") > 0) {
                        endIdx = f_url[0].lastIndexOf("?");
                    } else {
                        endIdx = f_url[0].length();
                    }
                    path = folder.getPath() + "/" + fileName;
                    File file = new File(path);
                    // Any earlier copy is removed first so the new download fully replaces it.
                    if (file.exists()) {
                        FileUtility.deleteFile(file);
                    }
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        String NSversion = VersionUtility.getNoteStationVer(m_context);

                        VersionUtility.versionCompare(NSversion, "2.0.0");
                        fileName = URLEncoder.encode(fileName, "UTF-8");
                        // URLEncoder encodes spaces as '+', which is form encoding; a URL path
                        // needs "%20".
                        fileName = fileName.replace("+", "%20");
                        f_url[0] = f_url[0].substring(0, startIdx) + fileName + f_url[0].substring(endIdx);
                        URL url = new URL(f_url[0]);
                        URLConnection conection = url.openConnection();
                        conection.connect();

                        // May be -1 when the server gives no length, so progress is then not
                        // published.
                        int lenghtOfFile = conection.getContentLength();
                        // The data is read from the same connection that supplies the length.
                        input = new BufferedInputStream(conection.getInputStream(), 8192);

                        output = new FileOutputStream(path);

                        byte data[] = new byte[1024];

                        long total = 0;

                        isDownload = true;
                        // The flag is tested after each read, so a cancel discards at most the
                        // chunk just read.
                        while ((count = input.read(data)) != -1 && isDownload) {
                            total += count;
                            if (lenghtOfFile > 0) {
                                // Percent done, e.g. 512 of 2048 bytes gives 25; the product is
                                // taken in long to avoid overflow.
                                publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                            }
                            output.write(data, 0, count);
                        }
                        output.flush();
                        output.close();
                        input.close();

                        if (isDownload) {
                            status = 0;
                        } else {
                            // On a cancelled download the partial file is deleted.
                            status = 3;
                            if (file.exists()) {
                                FileUtility.deleteFile(file);
                            }

                        }
                    } catch (Exception e) {
                        // On any failure status keeps its initial -1, the streams are closed and
                        // the partial file is removed.
                        Log.e("Error: ", String.valueOf(e.getMessage()));
                        closeQuietly(output);
                        closeQuietly(input);
                        if (file.exists()) {
                            FileUtility.deleteFile(file);
                        }
                    }
                }
            } else {
                status = 2;
            }
        } else {
            status = 1;
        }
        return null;
    }

    /**
     * Closes a stream left open by an exception and swallows a second failure, so cleanup can
     * continue.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so that a sibling such as "localfolder2" does not count as
            // inside "localfolder".
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        pDialog = new ProgressDialog(m_context);
        pDialog.setMessage(m_context.getResources().getString(R.string.attach_download_wait));
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancellable by back or an outside tap; only the Cancel button stops the download, by
        // clearing isDownload.
        pDialog.setCancelable(false);
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                isDownload = false;
                dialog.dismiss();

            }
        });
        pDialog.show();
    }

    @Override
    protected void onPostExecute(String file_url) {
        // Runs on the UI thread after doInBackground; the dialog was created in onPreExecute.
        pDialog.dismiss();

        String msg = "";

        switch (status) {
            case -1:
                msg = m_context.getResources().getString(R.string.attach_download_error);
                break;
            case 0:
                msg = m_context.getResources().getString(R.string.attach_download_ok) + "\n" + path;
                break;
            case 1:
                msg = m_context.getResources().getString(R.string.no_sdcard_for_camera_title);
                break;
            case 2:
                msg = m_context.getResources().getString(R.string.sdcard_space_not_enough);
                break;
            case 3:
                msg = m_context.getResources().getString(R.string.attach_download_cancel);
                break;
            case 4:
                msg = m_context.getResources().getString(R.string.attach_file_exists);
                break;
            default:
                break;
        }

        // With a handler the caller gets the bundle keys "dl_status", "dl_msg" and "dl_local_path"
        // instead of a dialog.
        if (doneHandler != null) {
            Message mg = new Message();
            Bundle bd = new Bundle();
            bd.putInt("dl_status", status);
            bd.putString("dl_msg", msg);
            bd.putString("dl_local_path", path);
            mg.setData(bd);
            doneHandler.sendMessage(mg);
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
            dialog.setTitle(m_context.getResources().getString(R.string.attach_function_title));
            dialog.setMessage(msg);

            dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setNegativeButton(m_context.getResources().getString(R.string.view_downloads), new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The context must be a SlidingFragmentActivity for this cast; when it already
                    // is FileActivity no new screen is started.
                    if (((SlidingFragmentActivity) m_context).getClass().equals(FileActivity.class) != true) {
                        Intent i = new Intent(m_context, FileActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        m_context.startActivity(i);
                    }
                }

            });
            dialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Each value is an integer percent string from doInBackground, matching the dialog maximum
        // of 100.
        pDialog.setProgress(Integer.parseInt(progress[0]));

    }
}
