/*
 * Undoes a trial binding off the main thread. A spinner shows while UnBindProcess.unBindNas runs;
 * afterward the Handler, if any, gets message 0 and a dialog reports success.
 */
package com.zendavel.qnote.trial;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.zendavel.qnote.R;

public class UnBindAsyncTask extends AsyncTask<Object, Object, Object>{
    
    Context m_context = null;
    Handler handler = null;
    ProgressDialog mDialog = null;
    
    public UnBindAsyncTask(Context context, Handler handler) {
        m_context = context;
        this.handler = handler;
    } 

    @Override
    protected Object doInBackground(Object... params) {
        UnBindProcess.unBindNas(m_context);
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
    	// mDialog is created in onPreExecute, which Android runs before this method, so it is set
    	// here.
    	mDialog.dismiss();
        if (handler != null) {
            // The message is always 0, since unBindNas returns nothing to report.
            handler.sendEmptyMessage(0);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
        dialog.setTitle(R.string.unbind_title);
        dialog.setMessage(R.string.unbind_success);
        dialog.setPositiveButton(R.string.str_ok, null);
        dialog.show();
    }

    @Override
    protected void onPreExecute() {
		mDialog = new ProgressDialog(m_context);
		mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.show();
    }
}
