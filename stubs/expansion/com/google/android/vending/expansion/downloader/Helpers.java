// Stand-in for Helpers of the APK expansion-file downloader library
// (com.google.android.vending.expansion.downloader): the storage paths the downloader uses,
// the registered expansion file names, file look-ups and the texts of the download screen.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Helpers {
    /** Storage path slots (primary first), as the activity set them. */
    private static File[] sPaths;
    /** File names registered by the activity, process-wide. */
    private static final List<String> sExtraFiles = new ArrayList<String>();

    public static void setPaths(File[] paths) {
        sPaths = paths;
    }

    /** The path in slot i, or null when there is none. Throws when no paths were set. */
    public static File getStoragePath(int i) {
        if (sPaths == null) {
            throw new IllegalStateException("storage paths not set");
        }
        return i < sPaths.length ? sPaths[i] : null;
    }

    /** The root of the volume holding path: the part before "/Android/", else the path. */
    public static String getVolumePath(String path) {
        int end = path.indexOf("/Android/");
        return end > 0 ? path.substring(0, end) : path;
    }

    public static long getAvailableBytes(String path) {
        return new File(path).getUsableSpace();
    }

    /** Where Play Store saves expansion files: the app's OBB folder on volume i, or null. */
    public static File getPlaystoreSaveFilePath(Context c, int i) {
        File[] dirs = c.getObbDirs();
        return i < dirs.length ? dirs[i] : null;
    }

    public static File getSaveFile(Context c, String fileName) {
        return new File(getPlaystoreSaveFilePath(c, 0), fileName);
    }

    /**
     * The first existing file of that name on the storage paths, then on the Play Store paths;
     * null when there is none.
     */
    public static File getReadFile(Context c, String fileName) {
        List<File> dirs = new ArrayList<File>();
        if (sPaths != null) {
            for (File dir : sPaths) {
                dirs.add(dir);
            }
        }
        for (File dir : c.getObbDirs()) {
            dirs.add(dir);
        }
        for (File dir : dirs) {
            if (dir != null) {
                File file = new File(dir, fileName);
                if (file.exists()) {
                    return file;
                }
            }
        }
        return null;
    }

    /** True when the file is found with exactly fileSize bytes; a wrong size may delete it. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize,
                                        boolean deleteFileOnMismatch) {
        File file = getReadFile(c, fileName);
        if (file == null) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }

    public static void addExtraExpansionFile(String fileName) {
        if (!sExtraFiles.contains(fileName)) {
            sExtraFiles.add(fileName);
        }
    }

    static List<String> getExtraExpansionFiles() {
        return sExtraFiles;
    }

    public static String getAppName(Context c) {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }

    /** Kilobytes per second with two decimals. */
    public static String getSpeedString(float kilobytesPerSecond) {
        return String.format(Locale.ENGLISH, "%.2f", kilobytesPerSecond);
    }

    /** Minutes and seconds, "m:ss". */
    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.ENGLISH, "%.2fMB / %.2fMB",
                overallProgress / (1024.0f * 1024.0f), overallTotal / (1024.0f * 1024.0f));
    }

    /**
     * The text for a service state: 1-3 connecting, 4 downloading, 5 and 21 completed, 8-9
     * waiting for cellular approval, 14 storage unavailable, 15-20 failed, any other paused.
     */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case 1:
            case 2:
            case IDownloaderClient.STATE_CONNECTING:
                return R.string.state_connecting;
            case 4:
                return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
            case 21:
                return R.string.state_completed;
            case 8:
            case 9:
                return R.string.state_paused_cellular;
            case 14:
                return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                return R.string.state_failed;
            default:
                return R.string.state_paused;
        }
    }
}
