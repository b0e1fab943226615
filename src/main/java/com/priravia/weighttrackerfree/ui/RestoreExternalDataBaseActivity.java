/*
 * Restores the app's database from a backup file passed in by an ACTION_VIEW intent. onCreate
 * keeps the intent's data URI in mUriToRestore and, if external storage is available, runs
 * RestoreDatabaseFileTask; otherwise it only shows an alert. The task copies the backup beside the
 * live database as "_restored", renames the live file to "_copy", then renames the restored file
 * into its place. Afterwards the database is reopened and the main activity is started.
 */
package com.priravia.weighttrackerfree.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.priravia.base.BaseActivity;
import com.priravia.base.BaseAsyncTask;
import com.priravia.base.util.Tools;
import com.priravia.weighttrackerfree.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class RestoreExternalDataBaseActivity extends BaseActivity {

	private static final String TAG = "RestoreExternalDataBaseActivity";

	protected Uri mUriToRestore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set xml file
		setContentView(R.layout.lay_activity_restoreexternaldatabase);

		String strAction = getIntent().getAction();
		// Any other launch, or one with no action at all, leaves the activity on its layout with
		// nothing restored.
		if (strAction != null) {
			Log.i(TAG, "strAction: " + strAction);
			if (strAction.equals(Intent.ACTION_VIEW)) {
				mUriToRestore = getIntent().getData();
				Log.i(TAG, "mUriToRestore: " + mUriToRestore.toString());

				if (Tools.isExternalStorageAvailable()) {
					(new RestoreDatabaseFileTask(this,
							R.string.Restoring,
							R.string.RestoreOK,
							R.string.RestoreFailed,
							1, true)).execute();
				} else {
					Tools.showAlertDialog(RestoreExternalDataBaseActivity.this,
							R.string.NoExternalStorageForBackup);
				}
			}
		}
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	private class RestoreDatabaseFileTask extends BaseAsyncTask {

		public RestoreDatabaseFileTask(Context context,
				int resIdPreExecuteMessage, int resIdTaskSucceeded,
				int resIdTaskFailed, int progressType,
				boolean showPositiveConfirmation) {
			super(context, resIdPreExecuteMessage, resIdTaskSucceeded,
					resIdTaskFailed, progressType, showPositiveConfirmation);
		}

		@Override
		protected Integer doInBackground(Object... params) {

			File dbFileToRestoreDestination = new File(
					I7WeightTrackerActivity.DATABASE_DIRECTORY
							+ "/" + mDbHelper.getDatabaseName()
							+ "_restored");
			File dbFileOriginal = new File(I7WeightTrackerActivity.DATABASE_DIRECTORY
					+ "/" + mDbHelper.getDatabaseName());
			File dbFileOriginalCopy = new File(I7WeightTrackerActivity.DATABASE_DIRECTORY
					+ "/" + mDbHelper.getDatabaseName() + "_copy");
			File dbFileToRestoreSource = new File(mUriToRestore.getPath());

			try {
				// Only a backup in the app's working folder replaces the database.
				if (!new File(I7WeightTrackerActivity.WORKING_DIRECTORY).getCanonicalPath().equals(
						dbFileToRestoreSource.getCanonicalFile().getParent()))
					return -1;
				dbFileToRestoreDestination.delete();
				dbFileToRestoreDestination.createNewFile();

				// The copy comes before any rename, so if it throws, -1 is returned with the live
				// database still under its own name.
				copyFile(dbFileToRestoreSource, dbFileToRestoreDestination);

				// keep the current database as a "_copy" file
				dbFileOriginal.renameTo(dbFileOriginalCopy);

				// use _restored file for opening the database next time
				dbFileToRestoreDestination.renameTo(dbFileOriginal);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				return -1;
			}

			Log.d(TAG, "Restored " + mUriToRestore.toString());

			return 0;
		}

		@Override
		protected void onPostExecute(Integer returnCode) {
			// This runs for every return code, so the helper is reopened and the main screen
			// restarted even after a refused or failed restore.
			super.onPostExecute(returnCode);
			mDbHelper.reopen();
			Tools.setDBReRead(true);
			startActivity(new Intent(getApplicationContext(),
					I7WeightTrackerActivity.class));
			finish();
		}

		/**
		 * Copies the whole source with one transferTo from position 0; the finally block closes
		 * both channels even if the transfer throws.
		 */
		private void copyFile(File src, File dst) throws IOException {
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();
			try {
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} finally {
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			}
		}
	}
}
