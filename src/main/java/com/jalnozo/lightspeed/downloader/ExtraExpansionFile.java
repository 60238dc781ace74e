package com.jalnozo.lightspeed.downloader;

/**
 * One expansion file of the downloader manifest: its name under the storage path, its size in
 * bytes and its MD5 in hex.
 */
public class ExtraExpansionFile {
    private final String mFileName;
    private final long mFileSize;
    private final String mMD5;

    /** The URL and the fifth argument (always null from the callers) are not read back. */
    public ExtraExpansionFile(String url, String fileName, long fileSize, String md5, Object extra) {
        mFileName = fileName;
        mFileSize = fileSize;
        mMD5 = md5;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getMD5() {
        return mMD5;
    }
}
