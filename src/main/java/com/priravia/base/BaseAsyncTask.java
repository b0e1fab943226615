package com.priravia.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Base of the app's background tasks. A progress dialog shows while the task runs, and the result
 * is told with a Toast: 0 is success, any other value failure. Most tasks are inner classes of
 * activities that use the activity's fields and methods by their simple names, so this class
 * declares no other accessible member that could hide one of them.
 */
public abstract class BaseAsyncTask extends AsyncTask<Object, Integer, Integer> {

  protected final Context mContext;
  protected final ProgressDialog mDialProgress;
  protected final int mResIdTaskFailed;
  private final int mResIdTaskSucceeded;
  private final boolean mShowPositiveConfirmation;

  /**
   * Progress type 1 is a spinner; type 2 is a bar whose maximum the task sets and whose progress
   * is the last count it published. The dialog exists whatever the flag, which only decides
   * whether success is told.
   */
  public BaseAsyncTask(Context context, int resIdPreExecuteMessage, int resIdTaskSucceeded,
      int resIdTaskFailed, int progressType, boolean showPositiveConfirmation) {
    mContext = context;
    mResIdTaskSucceeded = resIdTaskSucceeded;
    mResIdTaskFailed = resIdTaskFailed;
    mShowPositiveConfirmation = showPositiveConfirmation;
    mDialProgress = new ProgressDialog(context);
    mDialProgress.setProgressStyle(progressType == 2 ? ProgressDialog.STYLE_HORIZONTAL
        : ProgressDialog.STYLE_SPINNER);
    mDialProgress.setMessage(context.getString(resIdPreExecuteMessage));
    mDialProgress.setCancelable(false);
  }

  @Override
  protected void onPreExecute() {
    mDialProgress.show();
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    mDialProgress.setProgress(progress[0]);
  }

  @Override
  protected void onPostExecute(Integer result) {
    mDialProgress.dismiss();
    if (result != 0 || mShowPositiveConfirmation) {
      Toast.makeText(mContext, result != 0 ? mResIdTaskFailed : mResIdTaskSucceeded,
          Toast.LENGTH_LONG).show();
    }
  }
}
