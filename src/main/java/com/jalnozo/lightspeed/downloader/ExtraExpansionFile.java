package com.jalnozo.lightspeed.downloader;

/**
 * One expansion file of the downloader manifest: where it is served (empty for a Play Store
 * file), its name under the storage path, its size in bytes and its MD5 in hex.
 */
public class ExtraExpansionFile {
    private final String mURL;
    private final String mFileName;
    private final long mFileSize;
    private final String mMD5;
    /** The callers' fifth argument; they always pass null and nothing reads it back. */
    private final Object mExtra;

    public ExtraExpansionFile(String url, String fileName, long fileSize, String md5, Object extra) {
        mURL = url;
        mFileName = fileName;
        mFileSize = fileSize;
        mMD5 = md5;
        mExtra = extra;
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
