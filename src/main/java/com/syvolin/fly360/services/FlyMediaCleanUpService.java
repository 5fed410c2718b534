/*
 * Deletes exported spherical files once each is at least 30 minutes old, either the one named in
 * the intent or every file in the export directory; intents run one at a time, so each wait delays
 * later ones.
 */
package com.syvolin.fly360.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;

public class FlyMediaCleanUpService extends IntentService {

	public FlyMediaCleanUpService() {
		super("FlyMediaCleanUpService");
		// An intent cut off by the process being killed is delivered again, so a pending deletion
		// is retried.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent wakefulIntent) {
		if (wakefulIntent.hasExtra("SPHERICAL_EXPORT_FILE_NAME_EXTRA")) {
			deleteExportedFile(wakefulIntent.getStringExtra("SPHERICAL_EXPORT_FILE_NAME_EXTRA"));
		}
		else {
			File directory = LibraryCommonUtils.getSphericalExportDir();
			if (directory.exists()) {
				File[] files = directory.listFiles();
				// listFiles returns null when the directory cannot be read, which the condition
				// guards.
				for (int i = 0; files != null && i < files.length; i++) {
					Log.d("FlyMediaCleanUpService", "Looping through exported file: " + files[i].getPath());
					deleteExportedFile(files[i].getPath());
				}
			}
		}
	}


	// Waits until the file was last modified at least 30 minutes ago, then deletes it
	public void deleteExportedFile(String filename) {
		File file = new File(filename);

		// A missing file reports lastModified 0, ending the loop at once; one modified 10 minutes
		// ago sleeps 1,200,000 ms, and a file touched meanwhile waits again.
		while (System.currentTimeMillis() - file.lastModified() < 1800000L) {
			try {
				Log.d("FlyMediaCleanUpService", "exported file sleep for: " + (1800000L - (System.currentTimeMillis() - file.lastModified())));
				Thread.sleep(Math.max(0L, 1800000L - (System.currentTimeMillis() - file.lastModified())));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (file.exists()) {
			Log.d("FlyMediaCleanUpService", "Deleting exported file: " + filename);
			file.delete();
		}
	}
}
