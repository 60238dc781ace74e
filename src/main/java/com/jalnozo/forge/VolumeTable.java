/*
 * Collects OBB volume files whose names follow a prefix_version pattern, mounts them through the
 * Android StorageManager, and reports where each one was mounted. Calls to addVolumeFile sort each
 * file by its first name part into one main, one patch and one engine slot, with any other prefix
 * going to a version-ordered extra list. When volume files are in use without the downloader, only
 * files named in a manifest on external storage are accepted. mountVolumeFiles then freezes the
 * list in the order engine, main, patch, extras and queues the mounts, waitForMounts polls until
 * every slot has a mount path, and the getters read those paths. All state is static and stays set
 * until cleanup.
 */
package com.jalnozo.forge;

import android.content.Context;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static state, so one set of volumes is tracked per process until cleanup resets it.
 */
public class VolumeTable
{
	
	
	
	
	/**
	 * Each error is its own bit so mManifestErrors can record which messages have already been
	 * shown.
	 */
	private static final int MANIFEST_ERROR_NONE = 0x0;
	private static final int MANIFEST_ERROR_PRESENT_WITH_DOWNLOADER = 0x1;
	private static final int MANIFEST_ERROR_MISSING_WITHOUT_DOWNLOADER = 0x2;
	private static final int MANIFEST_ERROR_READ_FAILED = 0x4;
	private static final int MANIFEST_ERROR_DUPLICATE_VOLUMES = 0x8;
	
	
	
	
	private static String TAG = "paths";
	
	
	
	
	private static String mMainPath = null;
	private static String mPatchPath = null;
	private static ArrayList<String> mExtraPaths = null;
	private static String mEnginePath = null;
	/**
	 * The frozen root list. Once it is non-null, addVolumeFile rejects new files and
	 * generateRootList returns at once.
	 */
	private static String mVolumeRoots[] = null;
	/**
	 * Parallel to mVolumeRoots: slot i holds the mount path of mVolumeRoots[i], or null while that
	 * volume is not mounted. The listeners and mountVolumeFiles fill it.
	 */
	private static String mMountedRoots[] = null;
	private static StorageManager mStorageManager = null;
	/**
	 * Manifest lines, or null when the manifest has not been loaded or does not apply.
	 * isFileInManifest treats null as accept all.
	 */
	private static ArrayList<String> mManifest = null;
	/**
	 * Bitmask of the errors already reported by showManifestError.
	 */
	private static int mManifestErrors = MANIFEST_ERROR_NONE;
	

	
	/**
	 * Does not reset mStorageManager, so the system service fetched earlier is reused on the next
	 * cycle.
	 */
	public static void cleanup()
	{
		mMainPath = null;
		mPatchPath = null;
		mExtraPaths = null;
		mEnginePath = null;
		mVolumeRoots = null;
		mMountedRoots = null;
		mManifest = null;
		mManifestErrors = MANIFEST_ERROR_NONE;
		return;
	}
	
	
	
	
	
	/**
	 * Loads the manifest once per cycle. If the downloader is running, it deletes any manifest and
	 * leaves mManifest null, so every file passes. Otherwise it reads the manifest one line at a
	 * time.
	 */
	private static void loadManifest(Context context)
	{
		
		if(mManifest != null) return;
		
		
		if(PreferencesManager.getUseVolumeFiles(context) == false) return;
		
			
		
		File manifestFile = new File(PreferencesManager.externalStorage, "data.manifest");
		
		
		if(PreferencesManager.getDownloaderRunState(context) == true)
		{
			
			if(manifestFile.exists() == true)
			{
				showManifestError(MANIFEST_ERROR_PRESENT_WITH_DOWNLOADER);
				// mManifest stays null on this branch. A later call finds no file and shows
				// nothing more, because the flag is already set.
				manifestFile.delete();
			}
			
			
		}
		else
		{
			
			if(manifestFile.exists() == false)
			{
				showManifestError(MANIFEST_ERROR_MISSING_WITHOUT_DOWNLOADER);
				return;
			}
			
			
			// Allocated before reading, so on a failed read it is reset to null rather than left
			// holding a partial list.
			mManifest = new ArrayList<String>();
			
			
			try(BufferedReader br = new BufferedReader(new FileReader(manifestFile)))
			{
				
				for(;;)
				{
					String line = br.readLine();
					if(line == null) break;
					mManifest.add(line);
				}
				
			}
			catch(Exception e)
			{
				Log.e(TAG, "ERROR-> failed to read the contents of the manifest file '" + manifestFile.toString() + "'. {e = '" + e.toString() + "'}\n");
				showManifestError(MANIFEST_ERROR_READ_FAILED);
				// Left null, so files are accepted without a check and the next call tries the
				// read again. The error flag stops the message from repeating.
				mManifest = null;
				return;
			}
			
			
		}
		
		
		
		return;
	}
	
	
	
	
	
	/**
	 * Matches only the bare file name against whole manifest lines, case-sensitively. A line
	 * "main_12.obb" accepts /any/dir/main_12.obb but not MAIN_12.obb.
	 */
	private static boolean isFileInManifest(Context context, File file)
	{
		
		
		
		
		loadManifest(context);
		
		
		if(mManifest == null)
		{
			return true;
		}
		
		
		// Repeats the check loadManifest does, because loadManifest also returns early when the
		// manifest is already loaded.
		if(PreferencesManager.getUseVolumeFiles(context) == false)
		{
			return true;
		}
		
		
		if(mManifest.contains(file.getName()))
		{
			return true;
		}
		
		return false;
	}
	
	
	
	
	
	private static String[] joinArrays(String[] array1, String[] array2)
	{
		String newArray[] = new String[array1.length + array2.length];
		System.arraycopy(array1, 0, newArray, 0, array1.length);
		System.arraycopy(array2, 0, newArray, array1.length, array2.length);
		return newArray;
	}
	
	
	
	
	
	
	// splits "prefix_version_x.ext" into its "_" parts followed by its "." parts
	private static String[] explodeObbName(File obb)
	{
		// For example, "extra_3_1.obb" splits into ["extra_3_1", "obb"], then into ["extra", "3",
		// "1"], and the joined result is ["extra", "3", "1", "obb"]. Index 1 is taken as the
		// version. A name with no "." gives only its underscore parts.
		String pieces[] = obb.getName().split("[.]");
		String main[] = pieces[0].split("[_]");
		String end[] = Arrays.copyOfRange(pieces, 1, pieces.length);
		pieces = joinArrays(main, end);
		return pieces;
	}
	
	
	
	
	
	/**
	 * Compares each extra volume with every later entry once (j starts at i + 1). A pair is
	 * reported as a duplicate when both have the same prefix and version and both third fields
	 * parse to a nonzero value.
	 */
	private static void checkManifestFailure(Context context)
	{
		
		
		if(mVolumeRoots == null) return;
		
		
		if(PreferencesManager.getUseVolumeFiles(context) == false) return;
		
		
		for(int i = 0; i < mVolumeRoots.length; i++)
		{
			
			File obb1 = new File(mVolumeRoots[i]);
			String pieces1[] = explodeObbName(obb1);
			
			
			// Main, patch and engine are skipped because addVolumeFile already reports a second
			// file for those slots.
			if(pieces1[0].equalsIgnoreCase("main"))
			{
				continue;
			}
			else if(pieces1[0].equalsIgnoreCase("patch"))
			{
				continue;
			}
			else if(pieces1[0].equalsIgnoreCase("engine"))
			{
				continue;
			}
			
			
			for(int j = i + 1; j < mVolumeRoots.length; j++)
			{
				
				File obb2 = new File(mVolumeRoots[j]);
				String pieces2[] = explodeObbName(obb2);
				
				
				if(pieces1[0].equals(pieces2[0]) == false) continue;
				
				
				if(parseInt(pieces1[1]) != parseInt(pieces2[1])) continue;
				
				
				if(parseInt(pieces1[2]) == 0) continue;
				
				
				if(parseInt(pieces2[2]) == 0) continue;
				
				
				showManifestError(MANIFEST_ERROR_DUPLICATE_VOLUMES);
				
				
				
			}
			
			
			
		}
		
		
		return;
	}
	
	
	
	
	
	private static void showManifestError(int error)
	{
		
		// Each error is shown at most once until cleanup clears mManifestErrors.
		if((mManifestErrors & error) != 0) return;
		
		
		switch(error)
		{
			
			case MANIFEST_ERROR_PRESENT_WITH_DOWNLOADER:
				Log.i(TAG, "****************************************************************************************************\n");
				Log.i(TAG, "the downloader is currently enabled and the manifest file is present.  Deleting the manifest file.\n");
				Log.i(TAG, "This is done because using the downloader on an app that was previously sideloaded could result\n");
				Log.i(TAG, "in undefined behaviour.  If this build was previously sideloaded and the downloader is now being\n");
				Log.i(TAG, "enabled, the original build should be uninstalled first and the new data installed entirely through\n");
				Log.i(TAG, "the downloader instead.\n");
				Log.i(TAG, "\n");
				Log.i(TAG, "If this message is appearing and this was not a sideloaded build, please speak to one of your\n");
				Log.i(TAG, "friendly neighbourhood developers and figure out what has gone wrong with the build.\n");
				Log.i(TAG, "****************************************************************************************************\n");
				MainActivity.addDebugPersistentText("ERROR-> running with the downloader in a sideloaded build!  POTENTIAL UNDEFINED BEHAVIOUR!\n");
				MainActivity.setDebugToastText("POTENTIAL UNDEFINED BEHAVIOUR!\r\nsideloaded build");
				break;
			case MANIFEST_ERROR_MISSING_WITHOUT_DOWNLOADER:
				Log.i(TAG, "****************************************************************************************************\n");
				Log.i(TAG, "the downloader is disabled but the manifest file doesn't exist.  This likely means that this package\n");
				Log.i(TAG, "and its data was installed using the downloader but it has now been disabled for some reason.  This\n");
				Log.i(TAG, "should never be done since it can lead to undefined behaviour.  If the package was originally setup\n");
				Log.i(TAG, "using the downloader, the downloader should remain active.  If the package was originally sideloaded\n");
				Log.i(TAG, "and the downloader was then enabled for some reason, this can still result in undefined behaviour\n");
				Log.i(TAG, "and should also not be done.\n");
				Log.i(TAG, "\n");
				Log.i(TAG, "If this message is appearing and you think it is in error, please speak to one of your friendly\n");
				Log.i(TAG, "neighbourhood developers and figure out what has gone wrong with the build.\n");
				Log.i(TAG, "****************************************************************************************************\n");
				MainActivity.addDebugPersistentText("ERROR-> running without the downloader and the manifest is missing!  POTENTIAL UNDEFINED BEHAVIOUR!\n");
				MainActivity.setDebugToastText("POTENTIAL UNDEFINED BEHAVIOUR!\r\ndownloader disabled and the manifest is missing");
				break;
			case MANIFEST_ERROR_READ_FAILED:
				Log.i(TAG, "****************************************************************************************************\n");
				Log.i(TAG, "failed to read the contents of the manifest file.  Note that this may result in undefined behaviour\n");
				Log.i(TAG, "if multiple versions of some volumes are found and loaded simultaneously.\n");
				Log.i(TAG, "\n");
				Log.i(TAG, "If this message is appearing and you think it is in error, please speak to one of your friendly\n");
				Log.i(TAG, "neighbourhood developers and figure out what has gone wrong with the build.\n");
				Log.i(TAG, "****************************************************************************************************\n");
				MainActivity.addDebugPersistentText("ERROR-> failed to load the manifest.  POTENTIAL UNDEFINED BEHAVIOUR!\n");
				MainActivity.setDebugToastText("Failed to load the data manifest!");
				break;
			case MANIFEST_ERROR_DUPLICATE_VOLUMES:
				Log.i(TAG, "****************************************************************************************************\n");
				Log.i(TAG, "ERROR-> found multiple volume files with the same prefix but different versions.  Running in this\n");
				Log.i(TAG, "setup could result in undefined behaviour.  Please make sure to clear out old data files and either\n");
				Log.i(TAG, "download or sideload new data files.\n");
				Log.i(TAG, "\n");
				Log.i(TAG, "If this message is appearing and you think it is in error, please speak to one of your friendly\n");
				Log.i(TAG, "neighbourhood developers and figure out what has gone wrong with the build.\n");
				Log.i(TAG, "****************************************************************************************************\n");
				MainActivity.addDebugPersistentText("ERROR-> found multiple volumes files with the same prefix.  POTENTIAL UNDEFINED BEHAVIOUR!\n");
				MainActivity.setDebugToastText("POTENTIAL UNDEFINED BEHAVIOUR!\r\nfound multiple volumes files with the same prefix");
				break;
			default:
				break;
		}
		
		
		// The bit is set after the output, so a repeat of the same error returns at the first
		// check.
		mManifestErrors |= error;
		
		
		return;
	}
	

	
	// returns the path whose version number is higher, preferring the first on a tie
	private static String newerFile(String obb1_str, String obb2_str)
	{
		
		// A null second path means the slot was empty, so the new file is taken as it is.
		if(obb2_str == null) return obb1_str;
		
		
		File obb1 = new File(obb1_str);
		File obb2 = new File(obb2_str);
		
		
		String pieces1[] = explodeObbName(obb1);
		String pieces2[] = explodeObbName(obb2);
		
		
		// For example, main_5.obb against main_7.obb gives 7 > 5, so the second path wins. A
		// version that cannot be parsed counts as 0 through parseInt.
		if(parseInt(pieces2[1]) > parseInt(pieces1[1]))
			return obb2_str;
		
		
		return obb1_str;
	}


	
	/**
	 * Builds the root list once. The engine goes first, which getEngineMountPath and
	 * getDataMountPaths rely on when they read index 0. Returns false when there is no data
	 * volume.
	 */
	private static boolean generateRootList(Context context)
	{
		
		
		ArrayList<String> array = new ArrayList<String>();
		
		
		if(mVolumeRoots != null) return true;
		
		
		// An engine volume alone is not enough: at least a main, a patch or an extra volume is
		// required.
		if((mMainPath == null) && (mPatchPath == null) && ((mExtraPaths == null) || (mExtraPaths.size() == 0)))
		{
			Log.e(TAG, "ERROR-> failed to find an engine or data volume!  Startup will fail.\n");
			return false;
		}
		
		
		if(mEnginePath != null)
			array.add(mEnginePath);
		
		
		if(mMainPath != null)
			array.add(mMainPath);
		
		
		if(mPatchPath != null)
			array.add(mPatchPath);
		
		
		if(mExtraPaths != null)
		{
			for(int i = 0; i < mExtraPaths.size(); i++)
			{
				String path = mExtraPaths.get(i);
				array.add(path);
			}
		}
		
		
		mVolumeRoots = array.toArray(new String[array.size()]);
		
		
		return true;
	}
	
	
	
	
	
	/**
	 * The captured index ties each callback to its slot, so the result for mVolumeRoots[i] lands
	 * in mMountedRoots[i].
	 */
	private static OnObbStateChangeListener createListener(final int index)
	{
		
		
		OnObbStateChangeListener listener = new OnObbStateChangeListener()
		{
			
			@Override
			public void onObbStateChange(String path, int state)
			{
				
				super.onObbStateChange(path, state);
				
				
				switch(state)
				{
					
					// An already-mounted volume counts as a success, and its existing mount path
					// is recorded.
					case OnObbStateChangeListener.ERROR_ALREADY_MOUNTED:
						mMountedRoots[index] = mStorageManager.getMountedObbPath(path);
						break;
					case OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT:
						// The error cases only log and leave the slot null, so waitForMounts keeps
						// waiting and may queue the mount again.
						Log.e(TAG, "ERROR-> could not mount the volume file '" + path + "'.\n");
						break;
					case OnObbStateChangeListener.ERROR_COULD_NOT_UNMOUNT:
						Log.e(TAG, "ERROR-> could not unmount the volume file '" + path + "'.\n");
						break;
					case OnObbStateChangeListener.ERROR_NOT_MOUNTED:
						Log.e(TAG, "ERROR-> attempted to unmount the volume file '" + path + "' when it was not already mounted.\n");
						break;
					case OnObbStateChangeListener.ERROR_PERMISSION_DENIED:
						Log.e(TAG, "ERROR-> bad permissions while trying to mount the volume file '" + path + "'.\n");
						break;
					case OnObbStateChangeListener.MOUNTED:
						mMountedRoots[index] = mStorageManager.getMountedObbPath(path);
						break;
					case OnObbStateChangeListener.UNMOUNTED:
						// Clearing the slot makes allVolumesMounted false again.
						mMountedRoots[index] = null;
						break;
					case OnObbStateChangeListener.ERROR_INTERNAL:
						Log.e(TAG, "ERROR-> an internal error occurred while mounting the volume file '" + path + "'.\n");
						break;
					default:
						Log.e(TAG, "ERROR-> unknown error while trying to mount the volume file '" + path + "'.\n");
						break;
					
				}
				
				
				
				
				
				return;
			}
			
			
			
		};
		
		
		
		
		
		return listener;
	}
	
	
	
	
	
	private static boolean allVolumesMounted()
	{
		
		
		// Returns false before mountVolumeFiles has created the array.
		if(mMountedRoots == null) return false;
		
		
		for(int i = 0; i < mMountedRoots.length; i++)
		{
			
			if(mMountedRoots[i] == null)
				return false;
			
		}
		
		
		return true;
	}
	
	
	
	
	
	/**
	 * Must run before mountVolumeFiles, since after that the root list is frozen. The checks run
	 * in order: manifest, frozen list, existence, name shape, then prefix. A file that fails any
	 * of them is dropped.
	 */
	public static void addVolumeFile(Context context, File obb)
	{
		
		
		if(isFileInManifest(context, obb) == false)
		{
			Log.e(TAG, "the volume file '" + obb.getAbsolutePath() + "' is not listed in the manifest.  Ignoring...\n");
			return;
		}
		
		
		if(mVolumeRoots != null)
		{
			Log.e(TAG, "ERROR-> attempted to add the volume file '" + obb.getAbsolutePath() + "' after starting the mount process.\n");
			return;
		}
		
		
		String pieces[] = explodeObbName(obb);
		
		
		if(obb.exists() == false)
		{
			Log.e(TAG, "ERROR-> the file '" + obb.getAbsolutePath() + "' was set as a volume file but it doesn't exist.  Ignoring...\n");
			return;
		}
		
		
		// Only a name with no "." and no "_" splits into a single piece, for example "data".
		if(pieces.length < 2)
			return;
		
		// Only files whose last "." part is "obb", in any case, are kept.
		if(pieces[pieces.length - 1].equalsIgnoreCase("obb") == false)
			return;
		
		
		
		
		if(pieces[0].equalsIgnoreCase("main"))
		{
			// A second main file is reported as a duplicate, but the newer of the two is still
			// kept.
			if(mMainPath != null)
				showManifestError(MANIFEST_ERROR_DUPLICATE_VOLUMES);
			mMainPath = newerFile(obb.getAbsolutePath(), mMainPath);
			return;
		}
		else if(pieces[0].equalsIgnoreCase("patch"))
		{
			if(mPatchPath != null)
				showManifestError(MANIFEST_ERROR_DUPLICATE_VOLUMES);
			mPatchPath = newerFile(obb.getAbsolutePath(), mPatchPath);
			return;
		}
		else if(pieces[0].equalsIgnoreCase("engine"))
		{
			if(mEnginePath != null)
				showManifestError(MANIFEST_ERROR_DUPLICATE_VOLUMES);
			mEnginePath = newerFile(obb.getAbsolutePath(), mEnginePath);
			return;
		}
		
		
		
		
		if(mExtraPaths == null)
			mExtraPaths = new ArrayList<String>();
		
		
		// keep the extra volumes sorted by version number
		int i = 0;
		// Stops at the first entry whose version is at least the new one and inserts before it.
		// With versions [2, 5], adding a 5 gives [2, new 5, old 5], and adding a 9 runs to the end
		// and appends.
		for(i = 0; i < mExtraPaths.size(); i++)
		{
			File file2 = new File(mExtraPaths.get(i));
			String pieces2[] = explodeObbName(file2);
			if(parseInt(pieces2[1]) >= parseInt(pieces[1]))
				break;
		}
		
		
		
		
		mExtraPaths.add(i, obb.getAbsolutePath());
		
		
		return;
	}
	
	
	
	
	
	/**
	 * A true result means the mounts were queued, not that they finished. Call waitForMounts next
	 * to wait for them.
	 */
	public static boolean mountVolumeFiles(Context context)
	{
		
		
		if(generateRootList(context) == false)
			return false;
		
		// The first call sets both up; the retries from waitForMounts pass no context.
		if(mStorageManager == null) mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if(mMountedRoots == null) mMountedRoots = new String[mVolumeRoots.length];
		
		for(int i = 0; i < mVolumeRoots.length; i++)
		{
			
			
			
			// Slots that already have a path are skipped, so a retry only queues the volumes still
			// missing.
			if(mMountedRoots[i] != null) continue;
			
			
			// A volume that is already mounted gets its path right away instead of through a
			// listener.
			if(mStorageManager.isObbMounted(mVolumeRoots[i]))
			{
				
				
				mMountedRoots[i] = mStorageManager.getMountedObbPath(mVolumeRoots[i]);
				
				
				continue;
			}
			
			
			// Mounts with a null key. If one queue request fails, the rest of the list is not
			// attempted and false is returned.
			if(mStorageManager.mountObb(mVolumeRoots[i], null, createListener(i)) == false)
			{
				Log.e(TAG, "ERROR-> failed to queue the mount operation for the volume file '" + mVolumeRoots[i] + "'.\n");
				return false;
			}
			
		}
		
		
		
		
		return true;
	}
	
	
	
	
	
	/**
	 * Runs attemptCount + 1 rounds. For example, attemptCount 2 with a 3000 ms timeout gives up to
	 * three rounds of 3000 ms each, polling every 500 ms and requeuing missing mounts between
	 * rounds.
	 */
	public static boolean waitForMounts(int attemptCount, final long timeout_ms)
	{
		
		
		
		
		// The poll interval is at most 500 ms. With a 200 ms timeout it polls every 200 ms.
		final long checkDelay_ms = (timeout_ms < 500) ? timeout_ms : 500;
		
		
		while(attemptCount >= 0)
		{
			
			
			long endTime_ms = System.currentTimeMillis() + timeout_ms;
			
				
			while(System.currentTimeMillis() < endTime_ms)
			{
				
				
				if(allVolumesMounted()) return true;
				
				
				try
				{
					Thread.sleep(checkDelay_ms);
				}
				catch(InterruptedException e)
				{
					// The interrupt is swallowed, and polling continues until the deadline.
					e.printStackTrace();
				}
				
				
			}
			
			
			// A last check after the deadline catches mounts that finished during the final sleep.
			if(allVolumesMounted()) return true;
			
			
			attemptCount--;
			
			
			if(attemptCount >= 0)
			{
				
				
				Log.e(TAG, "ERROR-> timed out waiting for the volume files to mount.  Trying again...\n");
				
				
				// The context is null here, which relies on mStorageManager and mVolumeRoots
				// having been set by the first mountVolumeFiles call.
				mountVolumeFiles(null);
				
				
			}
			
			
		}
		
		
		return false;
	}
	
	
	
	
	
	/**
	 * Index 0 is the engine because generateRootList puts it first. Returns null until mounting
	 * has started, when there is no engine, or while the engine slot is unmounted.
	 */
	public static String getEngineMountPath()
	{
		if((mMountedRoots == null) || (mEnginePath == null)) return null;
		return mMountedRoots[0];
	}
	
	
	
	
	
	public static String[] getDataMountPaths()
	{
		
		
		// Returns the mount paths of the data volumes (the engine volume left out), in root-list
		// order, or null before mounting or when no data volume was added.
		if(generateRootList(null) && (mMountedRoots != null))
			return Arrays.copyOfRange(mMountedRoots, (mEnginePath != null) ? 1 : 0, mMountedRoots.length);
		
		
		return null;
	}
	
	
	
	
	
	/**
	 * Any unparseable input returns 0, including null, because Integer.parseInt(null) throws
	 * NumberFormatException. Such a version sorts before every positive one.
	 */
	public static int parseInt(String str)
	{
		try
		{
			return Integer.parseInt(str);
		}
		catch(NumberFormatException e)
		{
			Log.e(TAG, "failed to parse and integer from the string '" + str + "'.\n");
			return 0;
		}
	}
	
	
}
