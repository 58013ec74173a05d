/*
 * Makes sure the bootstrap resources are on external storage before the game launches, as a
 * pre-launch task run by PreLaunchManager. start() runs a ZipInstaller. Its onPreExecute compares
 * the stored bootstrap version with the app version. Its doInBackground checks free space, may
 * move legacy storage into scoped storage, and then re-extracts bootstrap.zip from the assets when
 * needed, saving the new version afterwards. The outcome goes back to the manager through
 * onTaskExecutionCompleted or onTaskExecutionFailed. initialize must run before start, because the
 * inner class reads mTools, mManager and mActivity.
 */
package com.renverel.android.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.ea.games.simsfreeplay_rowpk.R;
import com.renverel.android.main.ndkActivity.NdkActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInstallerTask extends PreLaunchManager.ILaunchTask {
	public class ZipInstaller extends AsyncTask<Void, String, Boolean> {
		/**
		 * A Handler built without a Looper binds to the thread that constructs the ZipInstaller.
		 * Progress sent from doInBackground therefore reaches the activity on that thread, not on
		 * the worker thread.
		 */
		final Handler m_ProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				m_MainActivity.setProgressBarValue(msg.arg1, msg.arg2);
			}
		};
		String m_AppVersion;
		/**
		 * These names are skipped only directly under the legacy root, during sizing, moving and
		 * deletion.
		 */
		String[] m_ExcludeDirsFromMigration = { "files", "cache" };
		long m_ProgressInBytes = 0;
		/**
		 * Total size of the migration source in KB; for example, a 3 MiB source gives 3072.
		 */
		int m_MaxProgressInKbs = 0;

		String m_sPathToInstall;
		/**
		 * True only when the app version ends with ")" and equals the stored version; for example,
		 * "1.2 (3)" against a stored "1.2 (3)".
		 */
		private boolean mbResourcesAlreadyPresent = false;
		/**
		 * When this is set, onPostExecute reports the failure to the manager.
		 */
		private Exception m_Exception;
		NdkActivity m_MainActivity;

		/**
		 * 5 × 1024 × 1024 = 5,242,880 bytes.
		 */
		static final int MINIMUM_BOOTSTRAP_REQUIRED_SPACE_BYTES = 5 * 1024 * 1024;

		public ZipInstaller(NdkActivity mainActivity, String sPathToInstall) {
			m_MainActivity = mainActivity;
			m_sPathToInstall = sPathToInstall;
		}

		/**
		 * Available blocks times block size; for example, 1000 × 4096 = 4,096,000 bytes, which is
		 * below the 5 MiB minimum.
		 */
		private long getAvailableSpace(String path) {
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			return stat.getAvailableBlocks() * blockSize;
		}

		/**
		 * The dialog is posted to the activity's handler because the caller runs on the background
		 * thread. The task counts as failed only once the user dismisses the dialog.
		 */
		private void showInsufficientBootstrapSpaceDialog(String path, long availableSpace) {
			m_MainActivity.getHandler().post(new Runnable() {
				@Override
				public void run() {
					String message = AndroidTools.getActivity().getResources().getString(R.string.bootstrap_device_full);
					AlertDialog alert = new AlertDialog.Builder(m_MainActivity).setMessage(message).create();
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							ZipInstallerTask.this.mManager.onTaskExecutionFailed();
						}
					});
					alert.show();
				}
			});
		}
		
		private boolean checkAvailableBootstrapSpace() {
			String path = mTools.getExternalStorageDir();
			long availableSpace = getAvailableSpace(path);
			Log.i(ZipInstallerTask.class.getSimpleName(), "Available space at " +  path + ": " + availableSpace);
			if (availableSpace < MINIMUM_BOOTSTRAP_REQUIRED_SPACE_BYTES) {
				Log.e(ZipInstallerTask.class.getSimpleName(), "Insufficient space");
				showInsufficientBootstrapSpaceDialog(path, availableSpace);
				return false;
			}
			return true;
		}

		@Override
		protected Boolean doInBackground(Void... info) {
			// This order matters because migration can repoint m_sPathToInstall, and unpacking
			// must then use the new path.
			if (!checkAvailableBootstrapSpace()) {
				// Insufficient space on the device
				return false;
			}
			if (!MigrateLegacyStorage()) {
				// Failed to migrate legacy storage
				return false;
			}

			File FolderToInstallTo = new File(m_sPathToInstall, "published_bootstrap");

			if (! FolderToInstallTo.exists() ) {
				m_MainActivity.getTools().setShouldDeleteAllAssets();
			}

			// The published_bootstrap and dist folders are both cleared before extraction. The
			// version is saved only after a successful unpack, so a failed unpack leaves a
			// mismatch and the next launch extracts again.
			if (!mbResourcesAlreadyPresent || !FolderToInstallTo.exists()) {
				deleteFolder(FolderToInstallTo);
				deleteFolder(new File(m_sPathToInstall, "dist"));
				try {
					_UnpackGameData();
				}
				catch (Exception ex) {
					Log.e(ZipInstallerTask.class.getSimpleName(), "exception", ex);
					m_Exception = ex;
					return false;
				}
				setBootstrapVersionSetting(m_MainActivity, m_AppVersion);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A false result with no exception, as when space runs out, is left for the dialog's
			// dismiss listener to report.
			if (result) {
				ZipInstallerTask.this.mManager.onTaskExecutionCompleted();
			} else if (m_Exception != null) {
				ZipInstallerTask.this.mManager.onTaskExecutionFailed();
			}
		}

		@Override
		protected void onPreExecute() {
			// This runs on the UI thread before doInBackground, so mbResourcesAlreadyPresent is
			// set before the background work reads it.
			m_AppVersion = m_MainActivity.getTools().getAppVersion();
			final String OldVersion = m_MainActivity.getSharedPreferences("GamePrefsFile", Context.MODE_PRIVATE).getString("BootstrapVersion", "");
			final boolean EqualVersions = OldVersion.equals(m_AppVersion);

			Log.i(ZipInstallerTask.class.getSimpleName(), "Existing version: " + OldVersion);
			Log.i(ZipInstallerTask.class.getSimpleName(), "App version: " + m_AppVersion);

			mbResourcesAlreadyPresent = m_AppVersion.endsWith(")") && EqualVersions;

            // Any stored version with the prefix 5.8.0 also drops the cached asset list and marks
            // all assets for deletion.
            if (OldVersion.startsWith("5.8.0"))
            {
                Log.i(ZipInstallerTask.class.getSimpleName(), "Upgrading from 5.8.0, deleting asset list cache");
                File cache = new File(m_sPathToInstall, "asset_list_base.txtCache.txt");
                if (cache.delete()) {
                    Log.i(ZipInstallerTask.class.getSimpleName(), "Successfully deleted asset_list_base.txtCache.txt");
                }

                m_MainActivity.getTools().setShouldDeleteAllAssets();
            }
		}

		private void _UnpackGameData() throws Exception {
			final InputStream AssetInputStream = m_MainActivity.getResources().getAssets().open("bootstrap.zip");
			final ZipInputStream InputZipStream = new ZipInputStream(AssetInputStream);

			ZipEntry zipEntry = null;

			while ((zipEntry = InputZipStream.getNextEntry()) != null) {
				final File NewFile = new File(m_sPathToInstall, zipEntry.getName());

				File parentDir = NewFile.getParentFile();
				{
					Log.i(ZipInstallerTask.class.getSimpleName(), NewFile.toString());

					// A canonical path that does not begin with the install root throws
					// SecurityException. doInBackground catches it and the whole install fails.
					String canonicalPath = NewFile.getCanonicalPath();

					if (!canonicalPath.startsWith(m_sPathToInstall))
					{
						throw new SecurityException(
								String.format("Zip file path has unsecured destination directory %s, expected root %s",
										canonicalPath,
										m_sPathToInstall));
					}
				}

				// Failures here are only logged; the FileOutputStream below then throws if the
				// directory is still missing.
				if (!parentDir.exists() && !parentDir.mkdirs() && !parentDir.isDirectory()) {
					Log.e(ZipInstallerTask.class.getSimpleName(), "Failed to create parent directory " + parentDir.toString() + " exists=" + parentDir.exists());
				}

				if (zipEntry.isDirectory()) {
					if (!NewFile.mkdirs() && !NewFile.isDirectory()) {
						Log.e(ZipInstallerTask.class.getSimpleName(), "Failed to create directory " + NewFile.toString() + " exists=" + NewFile.exists());
					}
					continue;
				}

				final FileOutputStream ZipFileOutputStream = new FileOutputStream(NewFile);

				// create a buffer to improve copy performance later.
				// the buffer size is the default size used by BufferedInputStream
				byte[] buffer = new byte[8192];
				int count;
				try {
					// read returns -1 at the end of the current entry, not at the end of the
					// archive, so each file gets only its own bytes.
					while ((count = InputZipStream.read(buffer)) != -1) {
						ZipFileOutputStream.write(buffer, 0, count);
					}
				} finally {
					// The output file is closed even if the copy throws.
					ZipFileOutputStream.close();
				}
			}		
			InputZipStream.close();
			
			// set the nomedia file to prevent media store from scanning through resources
			new File(m_sPathToInstall, ".nomedia").createNewFile();
		}

		/**
		 * Same as the two-argument form, with nothing excluded.
		 */
		private void deleteFolder(File folder) {
			deleteFolder(folder, new String[] {});
		}
		
		/**
		 * Children are deleted first because File.delete fails on a non-empty directory.
		 * Exclusions apply only at the top level, since the recursion uses the one-argument
		 * overload. An excluded child therefore keeps the top folder from being deleted.
		 */
		private void deleteFolder(File folder, String[] exclusions) {
			File[] files = folder.listFiles(new ExcludeFileNameFilter(exclusions));
			if (files != null) {
				for (File child : files) {
					if (child.isDirectory()) {
						deleteFolder(child);
					} else {
						child.delete();
					}
				}
			}
			folder.delete();
		}
		
		private boolean MigrateLegacyStorage()
		{
			// Migration happens only when the tools report that the legacy directory is in use and
			// the API level is at least Q.
			if (!mTools.shouldUseLegacyExternalStorageDir() || !mActivity.isApiLevelAtLeast(Build.VERSION_CODES.Q)) {
				// No need to migrate storage
				return true;
			}

			String legacyStorageDir = mTools.getLegacyExternalStorageDir();
			String externalStorageDir = mTools.getExternalScopedStorageDir();

			File legacy = new File(legacyStorageDir);
			File scoped = new File(externalStorageDir);

			// For example, 10,485,760 bytes gives 10240 KB; the loading view is shown only when
			// this is above zero.
			m_MaxProgressInKbs = (int)(getFileSystemSize(legacy, m_ExcludeDirsFromMigration) / 1024);
			if (m_MaxProgressInKbs > 0)
			{
				m_MainActivity.setLoadingVisible(true);
			}
			Log.d("LegacyFileMigration", "Migrating from " + legacyStorageDir + " to " + externalStorageDir + " source size in kbs " + m_MaxProgressInKbs);
			try {
				if (!moveFiles(legacy, scoped)) {
					return false;
				}
				deleteFolder(legacy, m_ExcludeDirsFromMigration);
			} catch (IOException e) {
				Log.e("LegacyFileMigration", "Failed to migrate " + legacy +  " exception: " + e);
				m_Exception = e;
				return false;
			}
			Log.d("LegacyFileMigration", "Complete");
			// Clearing the flag and repointing the install path means the unpack writes into
			// scoped storage.
			mTools.UseLegacyExternalStorageDir(false);
			m_sPathToInstall = mTools.getExternalStorageDir() + "/";
			return true;
		}

		/**
		 * Directories are recreated and walked, and files are moved with renameTo. The method
		 * returns false at the first child that fails, and sends progress after each file.
		 */
		private boolean moveFiles(File source, File dest) throws IOException {
			if (source.isDirectory()) {
				if (!dest.exists()) {
					dest.mkdir();
				}
				// Only the legacy folder's own "files" and "cache" stay, as in deleteFolder.
				boolean legacyRoot = source.equals(new File(mTools.getLegacyExternalStorageDir()));
				ExcludeFileNameFilter filter = new ExcludeFileNameFilter(legacyRoot ? m_ExcludeDirsFromMigration : new String[] {});
				String [] children = source.list(filter);
				File[] files = source.listFiles(filter);
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						Log.d("LegacyFileMigration", "Migrating file/dir " + children[i]);
						if (!moveFiles(new File(source, children[i]), new File(dest, children[i])))
						{
							return false;
						}
					}
				}
			} else {
				Log.d("LegacyFileMigration", "Migrating " +  source + " to " + dest);
				//Move file to new destination
				try {
					// The length is added before the rename, because source.length() is 0 once the
					// file has moved.
					m_ProgressInBytes += source.length();
					if (!source.renameTo(dest)) {
						throw new IOException("Failed to move " + source + " to " + dest);
					}
					// For example, 2,621,440 moved bytes send 2560 against the maximum.
					setTaskProgress((int)(m_ProgressInBytes / 1024), m_MaxProgressInKbs);
				} catch (SecurityException e) {
					Log.e("LegacyFileMigration", "Failed to migrate " +  source + " exception: " + e);
					m_Exception = e;
					return false;
				} catch (NullPointerException e) {
					Log.e("LegacyFileMigration", "Failed to migrate " +  source + " exception: " + e);
					m_Exception = e;
					return false;
				}
			}
			return true;
		}
		
		private void setTaskProgress(int valueInKBytes, int maxProgressInKbs) {
			Message m = m_ProgressHandler.obtainMessage();
			m.arg1 = valueInKBytes;
			m.arg2 = maxProgressInKbs;
			m_ProgressHandler.sendMessage(m);
		}
		
		/**
		 * Sums file lengths recursively, skipping excludeDirs names directly under dir. A
		 * directory that cannot be listed adds 0.
		 */
		private long getFileSystemSize(File dir, String[] excludeDirs) {
			long size = 0;
			// Exclusions apply only here; subdirectories recurse with none.
			File[] files = dir.listFiles(new ExcludeFileNameFilter(excludeDirs));
			if (files != null) {
				for (File child : files) {
					if (child.isDirectory()) {
						size += getFileSystemSize(child, new String[] {});
					} else {
						size += child.length();
					}
				}
			}
			return size;
		}
	}

	/**
	 * Set by initialize and read by ZipInstaller through the outer instance.
	 */
	NdkActivity mActivity;
	AndroidTools mTools;
	PreLaunchManager mManager;

	@Override
	public void initialize(PreLaunchManager manager, NdkActivity activity, AndroidTools tools) {
		mActivity = activity;
		mTools = tools;
		mManager = manager;
	}

	@Override
	public void start() {
		// The trailing slash matches the form that MigrateLegacyStorage also uses for
		// m_sPathToInstall.
		String destinationDir = mTools.getExternalStorageDir() + "/";
		new ZipInstaller(mActivity, destinationDir).execute();
	}

	@Override
	public boolean onBackPressed() {
		// Returning true consumes the back press; the app is minimized instead.
		mActivity.getTools().minimize();
		return true;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * commit writes synchronously, which is acceptable here because doInBackground calls this on
	 * the worker thread.
	 */
	public static void setBootstrapVersionSetting(final NdkActivity activity, final String version) {
		SharedPreferences settings = activity.getSharedPreferences("GamePrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("BootstrapVersion", version);

		editor.commit();
	}
	
    /**
     * Rejects any file or directory whose name exactly matches an entry in the list.
     */
    public class ExcludeFileNameFilter implements FilenameFilter {
        private String[] m_ExcludeDirs;
        public ExcludeFileNameFilter(String[] excludeDirs) {
            m_ExcludeDirs = excludeDirs;
        }
        @Override
        public boolean accept(File dir, String filename) {
            for (String excludeDir : m_ExcludeDirs) {
                if (excludeDir.equals(filename)) {
                    return false;
                }
            }
            return true;
        }
    }
}
