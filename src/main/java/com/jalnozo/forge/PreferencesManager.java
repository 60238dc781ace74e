package com.jalnozo.forge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Resolves the app's storage paths, hands them to native code, and seeds the preferences directory
 * from the APK, the guest folder or external overrides.
 */
public class PreferencesManager
{
    private static String TAG                       = "paths";

    // Storage paths (Java context)
    public static File    internalStorage           = null;
    public static File    externalStorage           = null;
    public static String  pdrivePath                = null;
    public static String  prefsPath                 = null;
    public static String  guestPath                 = null;
    public static String  tmpPath                   = null;
    public static String  obbPath                   = null;

    // Internal flags and state information
    private static boolean isFirstRun               = false;
    private static boolean forceOBBUsage            = true;
    private static boolean runTests                 = false;
    private static boolean nukePrefs                = false;
    private static boolean nukeNVSI                 = false;
    private static boolean noDownloader             = false;
    private static boolean noGPGS                   = false;
    private static String[] testSet;

    /**
     * Check to see if a given directory exists, and create it if it does not.
     * @param filePath The full path to ensure exists.
     * @param isDir Whether the last path element is a directory to create as well.
     */
    private static void mkdirs(String filePath, boolean isDir)
    {
        File file = new File(filePath);

        // With isDir false only the parent is created: "/a/b/c.txt" creates "/a/b".
        if( !isDir )
            file = file.getParentFile();

        file.mkdirs();
    }

    /**
     * Copy an entire directory recursively.
     * @param source The path to where the directory is currently located.
     * @param dest The path to where the directory and all of its contents should be copied.
     */
    private static void copyDir( String dest, String source )
    {
        copyDir( dest, source, true );
    }

    /**
     * Copy an entire directory recursively.
     * @param source The path to where the directory is currently located.
     * @param dest The path to where the directory and all of its contents should be copied.
     */
    private static void copyDir( String dest, String source, boolean overwrite )
    {
        File src = new File(source);
        File dst = new File(dest);

        if( src.isDirectory() ) {
            String list[] = src.list();
            int listLen = list.length;
            if( !dst.exists() ) { dst.mkdirs(); }
            for( int i = 0; i < listLen; i++ ) {
                String srcChild = new File(src,list[i]).getAbsolutePath();
                String dstChild = new File( dst, list[i] ).getAbsolutePath();
                copyDir( dstChild, srcChild, overwrite );
            }
        } else {
            String dstPath = dst.getAbsolutePath();
            String srcPath = src.getAbsolutePath();
            copyFile( dstPath, srcPath, overwrite );
        }
    }

    /**
     * Copy a file from one path to another on the Android filesystem.
     * @param dest The desired destination for the file to reside.
     * @param source The current path of the file to be copied.
     * @return True if successful, false otherwise.
     */
    private static boolean copyFile( String dest, String source )
    {
        return copyFile( dest, source, true );
    }

    /**
     * Copy a file from one path to another on the Android filesystem.
     * @param dest The desired destination for the file to reside.
     * @param source The current path of the file to be copied.
     * @param overwrite Whether or not the file should be copied if a copy already exists at this destination.
     * @return True if successful, false otherwise.
     */
    private static boolean copyFile( String dest, String source, boolean overwrite )
    {
        byte buffer[] = new byte[4096];
        boolean retVal = true;
        if( !overwrite ) {
            File fDst = new File( dest );
            // With overwrite off, an existing destination counts as success without being read or
            // compared.
            if( fDst.exists() ) { return true; }
        }
        try
        {
            // Ensure the destination directory exists...
            File fdest = new File(dest);
            File dstDir = fdest.getParentFile();
            // Only the immediate parent is created. If a higher directory is missing, opening the
            // output throws and the method returns false.
            if( !dstDir.exists() )
                dstDir.mkdir();

            // Now create and saturate the streams
            try( InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(dest) )
            {
                int length;
                // Copies in 4096-byte chunks until read reports the end of the stream.
                while( (length = in.read(buffer)) > 0 )
                {
                    out.write( buffer, 0, length );
                }
            }
        }
        catch( IOException e )
        {
            // A missing source throws FileNotFoundException, which lands here.
            Log.e( TAG, "ERROR-> failed to open or access either the source file ('" + source + "') or the destination file ('"+dest+"')\n");
            retVal = false;
        }

        return retVal;
    }

    /**
     * Get the integer representation of the version number stored in the given file.
     * @param filePath A file containing a version string, or simply nothing at all.
     * @return The integer value of the version string if it exists, and 0 otherwise.
     */
    private static int getPrefVersion( Context ctx, String filePath )
    {
        int version = 0;
        try
        {
            String strVer = getPrefVersionString( ctx, filePath );
            // An empty or missing file yields 0, as does text that is not an int, e.g. "7a".
            if( !strVer.isEmpty() ) {
                version = Integer.parseInt(strVer);
            }
        } catch( NumberFormatException e ) {
            Log.e(TAG, "ERROR-> failed to read the version file '"+filePath+"': '"+e.toString()+"'\n");
            version = 0;
        }

        return version;
    }

    /**
     * Get the string representation of the version stored in the given file.
     * Paths without a '/' are read from the application assets.
     * @param filePath A file containing a version string, or simply nothing at all.
     * @return The version found in the file, or an empty string otherwise.
     */
    private static String getPrefVersionString( Context ctx, String filePath )
    {
        String strVersion = "";

        Scanner sc;

        // A path without '/' is an asset name: "registry_version" is read from the APK, while
        // prefsPath + "/registry_version" is read from disk.
        if( filePath.contains("/") ) {
            File file = new File(filePath);

            if( !file.exists() )
            {
                return strVersion;
            }

            try {
                sc = new Scanner( file );
            } catch( FileNotFoundException e ) {
                Log.e(TAG, "ERROR-> failed to open the version file '"+filePath+"': '"+e.toString()+"'\n");
                return strVersion;
            }
        } else {
            InputStream version = null;
            try {
                version = ctx.getAssets().open( filePath );
                sc = new Scanner(version);
            } catch( IOException ioe ) {
                return strVersion;
            }
        }

        try {
            // Only the first line counts, and a file holding nothing but whitespace reads as
            // empty.
            if( !sc.hasNext() ) {
                strVersion = "";
            } else {
                strVersion = sc.nextLine();
            }
        } catch( IllegalStateException e ) {
            Log.e(TAG, "ERROR-> failed to read from the version file '"+filePath+"': '"+e.toString()+"'\n");
            strVersion = "";
        } catch( NoSuchElementException e ) {
            Log.e(TAG, "ERROR-> failed to read from the version file '"+filePath+"': '"+e.toString()+"'\n");
            strVersion = "";
        }
        sc.close();

        return strVersion;
    }

    /**
     * Updates a freeform, single line text file with a new value.
     * @param ctx Android context
     * @param path Path to the directory containing the text file.
     * @param file Name of the text file (filename only)
     * @param newValue The string to write into the text file.
     * @return true if the file was written, false if it was unchanged or the write failed
     */
    private static boolean updateVersionStringFile( Context ctx, String path, String file, String newValue )
    {
        boolean return_value = false;
        try {
            File filePath = new File( path, file );
            if( filePath.exists() ) {
                String oldValue = getPrefVersionString(ctx, filePath.getAbsolutePath());
                // An existing file holding the same non-empty value is left alone and reports
                // false, while an empty file is always rewritten. Example: stored "123" with
                // newValue "123" gives false; newValue "124" rewrites the file and gives true.
                if( !oldValue.isEmpty() && oldValue.equals(newValue) ) {
                    return return_value;
                }
            }
            FileWriter fw = new FileWriter( filePath );
            fw.write( newValue );
            fw.flush();
            fw.close();
            return_value = true;
        } catch( IOException ioe ) {
            ioe.printStackTrace();
        }

        return return_value;
    }

    private static void checkConfigOverride()
    {
        File cfgOverride = new File(externalStorage, "config");
        File prefsDir    = new File(prefsPath);
        // The override applies only when both externalStorage/config and the prefs directory
        // exist, and it replaces prefsPath/config.
        if( cfgOverride.exists() && prefsDir.exists() )
        {
            copyFile( prefsPath + "/config", cfgOverride.getAbsolutePath() );
        }
    }

    /**
     * Populate the transgaming folder with configuration files and registries.
     */
    private static void copyPreferences( Context ctx, boolean overwrite )
    {
        // initPaths sets guestPath to "", so tgDir becomes "/transgaming".
        String tgDir = guestPath + "/transgaming";
        File tgLocal = new File(prefsPath);
        if( !tgLocal.exists() )
        {
            // A missing prefs directory marks a first run, and every file is copied without a
            // version check.
            setFirstRun(true);
            tgLocal.mkdirs();

            // The arguments are (dest, source), so this copies from the guest transgaming folder
            // into prefsPath, not the other way.
            copyFile( prefsPath + "/config",            tgDir + "/config" );
            copyFile( prefsPath + "/user.reg",          tgDir + "/user.reg" );
            copyFile( prefsPath + "/userdef.reg",       tgDir + "/userdef.reg" );
            copyFile( prefsPath + "/system.reg",        tgDir + "/system.reg" );
            copyFile( prefsPath + "/dyndata.reg",       tgDir + "/dyndata.reg" );
            copyFile( prefsPath + "/registry_version",  tgDir + "/registry_version" );
            checkConfigOverride();
        } else {
            int loadedVer = getPrefVersion(ctx, tgDir + "/registry_version");
            int currVer   = getPrefVersion(ctx, prefsPath + "/registry_version");

            copyFile( prefsPath + "/config",            tgDir + "/config" );
            // Registries are refreshed only when the guest version is higher than the one in
            // prefsPath, or when forced. A missing or non-numeric version file counts as 0.
            if( loadedVer > currVer || overwrite ) {
                copyFile( prefsPath + "/user.reg",          tgDir + "/user.reg" );
                copyFile( prefsPath + "/userdef.reg",       tgDir + "/userdef.reg" );
                copyFile( prefsPath + "/system.reg",        tgDir + "/system.reg" );
                copyFile( prefsPath + "/dyndata.reg",       tgDir + "/dyndata.reg" );
                // registry_version is copied after the registries, so an interrupted run leaves
                // the old version and retries next time.
                copyFile( prefsPath + "/registry_version",  tgDir + "/registry_version" );
            }
            checkConfigOverride();
        }
    }

    // Reads and clears a flag stored by the downloader.
    private static boolean getDownloaderState(Context context, String key) {
        final String PREFS_NAME = context.getPackageName() + ".DOWNLOADER.DATABASE";
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, 0);
        // The flag is removed as soon as it is read, so only the first caller sees a stored true.
        // Later calls see false until the downloader sets it again.
        boolean rv = sp.getBoolean(key, false);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove(key);
        ed.apply();
        return rv;
    }

    /**
     * Populate the preferences folder with shader cache files.
     */
    private static void copyCacheFiles( Context ctx, boolean overwrite )
    {
        String tgDir = guestPath + "/transgaming";
        File tgLocal = new File(prefsPath);
        if( !tgLocal.exists() )
            tgLocal.mkdirs();

        int loadedVer = getPrefVersion(ctx, tgDir + "/shader_cache_version");
        int currVer   = getPrefVersion(ctx, prefsPath + "/shader_cache_version");
        if( loadedVer > currVer || overwrite ) {
            copyFile( prefsPath + "/nv_shaderstate.po",         tgDir + "/nv_shaderstate.po" );
            copyFile( prefsPath + "/nv_shaderstate.ps",         tgDir + "/nv_shaderstate.ps" );
            copyFile( prefsPath + "/nv_shaderstate.vs",         tgDir + "/nv_shaderstate.vs" );
            copyFile( prefsPath + "/shader_cache_version",      tgDir + "/shader_cache_version" );
            copyFile( prefsPath + "/forge_shadercache.po",      tgDir + "/forge_shadercache.po" );
            copyFile( prefsPath + "/forge_shadercache.ca",      tgDir + "/forge_shadercache.ca" );
        } else {
            copyFile( prefsPath + "/nv_shaderstate.po",         tgDir + "/nv_shaderstate.po", false );
            copyFile( prefsPath + "/nv_shaderstate.ps",         tgDir + "/nv_shaderstate.ps", false );
            copyFile( prefsPath + "/nv_shaderstate.vs",         tgDir + "/nv_shaderstate.vs", false );
            copyFile( prefsPath + "/shader_cache_version",      tgDir + "/shader_cache_version", false );
            copyFile( prefsPath + "/forge_shadercache.po",      tgDir + "/forge_shadercache.po", false );
            copyFile( prefsPath + "/forge_shadercache.ca",      tgDir + "/forge_shadercache.ca", false );
        }

        // Force shader copy if the OS changes
        boolean os_version_changed  = updateVersionStringFile( ctx, prefsPath, "forge_os_version", Build.VERSION.INCREMENTAL );
        // Check if new shaders were downloaded
        boolean filesWereDownloaded = getDownloaderState( ctx, "FilesHaveChanged" );
        // The binary cache is copied only when the guest folder has a shader cache version above
        // 0. Then a newer version, a forced copy, an OS build change or a downloader change each
        // trigger it.
        if( loadedVer > 0 && (loadedVer > currVer || overwrite || os_version_changed || filesWereDownloaded) ) {
            String bincache_os_dir = "cache_" + Build.VERSION.INCREMENTAL;
            Log.i(TAG, "Binary cache folder for current OS: '" + bincache_os_dir + "'\n");

            // Lightweight binary cache
            copyFile( prefsPath + "/forge_shadercache.pbl", tgDir + bincache_os_dir + "/forge_shadercache.pbl", true );

            // Binary cache shader blobs
            copyDir( prefsPath + "/forge_pb", tgDir + bincache_os_dir + "/forge_pb", true );
        }
    }

    /**
     * Copy a file from the application Assets into a destination directory.
     * @param ctx      A reference to the current application context for accessing assets.
     * @param source  The relative pathname of the file inside of the assets folder.
     * @param dest    The destination directory of the copied file.
     * @param overwrite Whether or not an existing file should be overwritten, if found.
     * @param append_source Whether the destination keeps the source's relative path or only its file name.
     */
    private static void copyFileFromAssets( Context ctx, String source, String dest, boolean overwrite, boolean append_source )
    {
        copyFileFromAssets( ctx, source, dest, overwrite, append_source, null );
    }
    /**
     * Copy a file from the application Assets into a destination directory.
     * @param ctx      A reference to the current application context for accessing assets.
     * @param source  The relative pathname of the file inside of the assets folder.
     * @param dest    The destination directory of the copied file.
     * @param overwrite Whether or not an existing file should be overwritten, if found.
     * @param append_source Whether the destination keeps the source's relative path or only its file name.
     * @param alternateSrc Directory to copy the file from if it is not among the assets, or null.
     */
    private static void copyFileFromAssets( Context ctx, String source, String dest, boolean overwrite, boolean append_source,
                                            String alternateSrc )
    {
        // With append_source, the asset's relative path is kept under dest; otherwise only the
        // file name is. Example: "cache_X/forge_shadercache.pbl" with append_source false lands at
        // dest/forge_shadercache.pbl.
        File file = new File( dest, append_source ? source : new File(source).getName() );

        if( !file.exists() || overwrite )
        {
            try
            {
                File parDir = file.getParentFile();
                // The parent is created before the asset is opened, so it exists even when the
                // asset is missing.
                parDir.mkdirs();

                InputStream inStream = ctx.getAssets().open( source );

                int size = inStream.available();
                byte[] buffer = new byte[size];
                inStream.read( buffer );
                inStream.close();

                BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(file));
                outStream.write( buffer );
                outStream.flush();
                outStream.close();
            } catch( IOException ioe ) {
                // Any IOException, including an asset that is not packaged, falls back to
                // alternateSrc plus the full relative source path, with the same overwrite rule.
                if( alternateSrc != null  ) {
                    copyFile( file.getPath(), alternateSrc + "/" + source, overwrite );
                } else {
                    Log.e( TAG, "ERROR-> failed to copy the asset file '" + source + "'.\n" );
                }
            }
        }
    }

    /**
     * Copy a folder from the assets directory.
     * @param ctx Reference to the application context.
     * @param source Must be an exact pathname of a folder inside of the assets directory.
     * @param dest Where to copy the folder.
     * @param append_source Whether the copied files keep the source's relative path.
     */
    private static void copyFolderFromAssets( Context ctx, String source, String dest, boolean append_source )
    {
        copyFolderFromAssets( ctx, source, dest, append_source, null );
    }
    /**
     * Copy a folder from the assets directory.
     * @param ctx Reference to the application context.
     * @param source Must be an exact pathname of a folder inside of the assets directory.
     * @param dest Where to copy the folder.
     * @param append_source Whether the copied files keep the source's relative path.
     * @param alternateSrc Directory to look in if the folder is not among the assets.
     */
    private static void copyFolderFromAssets( Context ctx, String source, String dest, boolean append_source, String alternateSrc )
    {
        try
        {
            String[] files = ctx.getAssets().list( source );
            // An empty listing sends the copy to the alternate directory.
            if(files.length > 0) {
                for( String file : files )
                    copyFileFromAssets( ctx, source + "/" + file, dest, true, append_source );
            } else {
                File alternateDir = new File( alternateSrc, source );
                String alternateFiles[] = alternateDir.list();
                if( alternateFiles != null && alternateFiles.length > 0 ) {
                    for( String file : alternateFiles )
                        copyFile( dest + "/" + file, alternateDir.getPath() + "/" + file, true );
                }
            }
        }
        catch( IOException ioe )
        {
            // Missing asset folders are ignored
        }

    }

    /**
     * Populate the preferences folder with configuration files, registries and shader caches from the APK.
     */
    private static void copyPrefsFilesFromAPK( Context ctx, boolean overwrite )
    {
        // The config is always overwritten
        copyFileFromAssets( ctx, "config", prefsPath, true, true );

        // Asset and stored versions are compared as integers. Asset 7 against stored 6 copies;
        // against stored 7 it does not, unless forced. An APK without registry_version reads as 0
        // and never copies registries.
        int loadedVer = getPrefVersion(ctx, "registry_version");
        int currVer   = getPrefVersion(ctx, prefsPath + "/registry_version");
        if( loadedVer > 0 && (loadedVer > currVer || overwrite) )
        {
            copyFileFromAssets( ctx, "user.reg",          prefsPath, true, true );
            copyFileFromAssets( ctx, "userdef.reg",       prefsPath, true, true );
            copyFileFromAssets( ctx, "system.reg",        prefsPath, true, true );
            copyFileFromAssets( ctx, "dyndata.reg",       prefsPath, true, true );
            // The version file goes last, so if the process ends partway the old version stays and
            // the next run compares again.
            copyFileFromAssets( ctx, "registry_version",  prefsPath, true, true );
        }

        // Shader Cache
        loadedVer           = getPrefVersion(ctx, "shader_cache_version");
        currVer             = getPrefVersion(ctx, prefsPath + "/shader_cache_version");
        // As in copyCacheFiles, the build is recorded before the check, so an OS change is seen
        // once only.
        boolean os_version_changed  = updateVersionStringFile( ctx, prefsPath, "forge_os_version", Build.VERSION.INCREMENTAL );
        String alternatePath      = externalStorage + "/shadercache/";
        boolean filesWereDownloaded = getDownloaderState( ctx, "FilesHaveChanged" );
        // Only this block passes alternatePath, so the binary cache can come from
        // externalStorage/shadercache when the APK lacks it.
        if( loadedVer > 0 && (loadedVer > currVer || overwrite || os_version_changed || filesWereDownloaded) )
        {
            String bincache_os_dir = "cache_" + Build.VERSION.INCREMENTAL;
            Log.i(TAG, "Binary cache folder for current OS: '" + bincache_os_dir + "'\n");

            // Lightweight binary cache
            copyFileFromAssets( ctx, bincache_os_dir + "/forge_shadercache.pbl", prefsPath, true, false, alternatePath );
            // Binary cache shader blobs
            copyFolderFromAssets( ctx, bincache_os_dir + "/forge_pb", prefsPath + "/forge_pb", false, alternatePath );
        }
        // Both shader blocks test the loadedVer and currVer read above, so writing
        // shader_cache_version here does not alter the earlier decision.
        if( loadedVer > 0 && (loadedVer > currVer || overwrite) ) {
            copyFileFromAssets( ctx, "nv_shaderstate.po",        prefsPath, true, true );
            copyFileFromAssets( ctx, "nv_shaderstate.ps",        prefsPath, true, true );
            copyFileFromAssets( ctx, "nv_shaderstate.vs",        prefsPath, true, true );
            copyFileFromAssets( ctx, "forge_shadercache.po",     prefsPath, true, true );
            copyFileFromAssets( ctx, "forge_shadercache.ca",     prefsPath, true, true );
            copyFileFromAssets( ctx, "shader_cache_version",     prefsPath, true, true );
        }

        loadedVer = getPrefVersion(ctx, "shader_bc_version");
        currVer   = getPrefVersion(ctx, prefsPath + "/shader_bc_version");

        if( loadedVer > 0 && (loadedVer > currVer || overwrite) )
        {
            // Shader Blobs
            copyFolderFromAssets( ctx, "forge_bc",               prefsPath, true );

            copyFileFromAssets( ctx, "shader_bc_version",        prefsPath, true, true );
        }
    }

    private static void initPDrive()
    {
        File p_drive     = new File( pdrivePath );
        File keep_sdcard = new File( guestPath, "transgaming/p_drive" );

        // Old p_drive contents are copied only when the new directory is first created, and
        // existing files are never overwritten.
        if( !p_drive.exists() ) {
            p_drive.mkdirs();
            if( keep_sdcard.exists() && keep_sdcard.isDirectory() ) {
                copyDir( pdrivePath, keep_sdcard.getAbsolutePath(), false );
            }
        }
    }

    /**
     * Passthrough for runTests flag.
     * @return Status of the runTests member, to determine if tests should run.
     */
    public static boolean shouldRunTests() { return runTests; }

    /**
     * @return The set of tests to run.
     */
    public static String[] getTestRunSet() { return testSet; }

    /**
     * Extracts the first line of a file.
     * @param file Full or relative path to a file.
     * @return The first line of the file, or null if it could not be read.
     */
    public static String readLineFromFile( File file ) {
        FileReader fr;
        String ret_val = null;
        try {
            fr = new FileReader( file );
            BufferedReader reader = new BufferedReader( fr );
            // An empty file also yields null, the same as a read failure.
            ret_val = reader.readLine();
            reader.close();
        } catch( Exception e ) {
            Debug.msg( TAG, "ERROR-> failed to read the contents of the file '"+file.toString()+"'. {e = '"+e.toString()+"'}\n" );
        }
        return ret_val;
    }

    /**
     * Extracts the first line of an InputStream (usually an asset file).
     * @param file An Asset file
     * @return The first line of the file.
     */
    public static String readLineFromInputStream( InputStream file ) {
        BufferedReader reader = null;
        String ret_value = null;
        try {
            reader = new BufferedReader( new InputStreamReader( file ) );
            // The stream is left open, so closing it stays with the caller. A stream already at
            // its end yields null.
            ret_value = reader.readLine();
        } catch( IOException ioe ) {
            Debug.msg( TAG, "ERROR-> failed to read the contents of the InputStream '"+file+"'. {e = '"+ioe.toString()+"'}\n" );
        }
        return ret_value;
    }

    // Flags the NVSI cache for removal when the snippet resources' MD5 differs from the stored one.
    private static void checkSecurityOverride( Context ctx )
    {
        Resources r  = ctx.getResources();
        int codeResID = r.getIdentifier( "nvsi_snippet_code", "raw", ctx.getPackageName() );
        int dataResID = r.getIdentifier( "nvsi_snippet_data", "raw", ctx.getPackageName() );

        // getIdentifier returns 0 for a missing resource. Without both snippet resources no check
        // is made, and nukeNVSI is left as it is.
        if( codeResID == 0 || dataResID == 0 )
        {
            return;
        }

        InputStream srcCode = r.openRawResource(codeResID);
        InputStream srcData = r.openRawResource(dataResID);
        try( srcCode; srcData ) {
            MessageDigest md5crypt = MessageDigest.getInstance("MD5");

            int codelen = srcCode.available();
            int datalen = srcData.available();

            // One buffer sized to the larger reported length serves both reads. Each resource is
            // read once and hashed in order, code first then data, so swapping them changes the
            // sum.
            byte[] datastream = new byte[(codelen > datalen) ? codelen : datalen];
            int readlen = srcCode.read(datastream);
            if (readlen > 0) md5crypt.update(datastream, 0, readlen);
            readlen = srcData.read(datastream);
            if (readlen > 0) md5crypt.update(datastream, 0, readlen);

            datastream = md5crypt.digest();
            // The 16 digest bytes give 32 lowercase hex digits. Formatter renders a negative byte
            // unsigned, so each byte is two digits, e.g. -1 becomes "ff".
            String md5sum = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
                    datastream[0], datastream[1], datastream[2], datastream[3], datastream[4],  datastream[5],
                    datastream[6], datastream[7], datastream[8], datastream[9], datastream[10], datastream[11],
                    datastream[12],datastream[13],datastream[14],datastream[15]);

            File    verFile    = new File(internalStorage, "snippet_version");
            // A missing file is not a mismatch: the first run only records the sum. An empty file
            // reads as null and counts as a mismatch.
            if( verFile.exists() ) {
                String md5version = readLineFromFile( verFile );
                if( !md5sum.equals(md5version) )
                    nukeNVSI = true;
            }

            // Write the checksum if the file is missing or the snippet changed.
            if( nukeNVSI || !verFile.exists() ) {
                FileWriter out = new FileWriter(verFile);
                out.write( md5sum, 0, md5sum.length() );
                out.close();
            }

        } catch( Exception e ) {
            Debug.msg( TAG, "ERROR-> failed to read the source files {error = '"+e.toString()+"'}\n" );
            return;
        }
    }

    /**
     * Remove the specified file if it exists.
     * @param dir The directory the file resides in.
     * @param fileName The name of the file.
     */
    private static void deleteFile( File dir, String fileName )
    {
        File f = new File( dir, fileName );
        if( f.exists() )
            f.delete();
    }

    private static void nukeNVSICache()
    {
        deleteFile( internalStorage, "boot.img"    );
        deleteFile( internalStorage, "boot.sig"    );
        deleteFile( internalStorage, "snippet.img" );
        deleteFile( internalStorage, "snippet.sig" );
        deleteFile( internalStorage, "snippet.iv"  );
        deleteFile( internalStorage, "data.img"    );
        deleteFile( internalStorage, "data.sig"    );
        deleteFile( internalStorage, "data.iv"     );
    }

    public static boolean checkForMarkerFile( Context context, String marker ) {
        // externalStorage is filled in here if initPaths has not run yet.
        if( externalStorage == null ) { externalStorage = context.getExternalFilesDir( null ); }
        File state = new File(externalStorage, marker);
        return state.exists();
    }

    public static boolean getDownloaderRunState(Context ctx) {
        // check for a developer override file
        return !checkForMarkerFile(ctx, ".nodownloader") && !checkForMarkerFile(ctx, ".skipdownloader");
    }

    public static boolean getUseVolumeFiles(Context ctx) {
        return false;
    }

    private static void getOverrideState( Context ctx )
    {
        File nukePrefsFile = new File( externalStorage, ".nukeprefs" );
        File nukeNVSIFile  = new File( externalStorage, ".nukenvsi"  );
        // The flags are OR-ed in, so once set they stay set for the process.
        nukePrefs  |= nukePrefsFile.exists();
        nukeNVSI   |= nukeNVSIFile.exists();

        noDownloader = !getDownloaderRunState(ctx);
        noGPGS = checkForMarkerFile(ctx, ".nogpgs");

        // Deleting the marker makes it act on this launch only.
        if( nukePrefs ) { nukePrefsFile.delete(); }
        if( nukeNVSI  ) { nukeNVSIFile.delete(); }
    }

    public static void setupOBBs(final Context context)
    {
        if( forceOBBUsage ) {
            // Mounting runs on its own thread, and a failure ends the whole process with status 1.
            Thread t = new Thread() {
                @Override
                public void run() {
                    if (!VolumeTable.mountVolumeFiles(context)) {
                        Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        Log.e(TAG, "!!!!!!                                        !!!!!");
                        Log.e(TAG, "!!!!!!      COULD NOT SET UP VOLUME FILES     !!!!!");
                        Log.e(TAG, "!!!!!!   potentially misnamed resource files  !!!!!");
                        Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                        System.exit(1);
                    }
                }
            };
            t.setName("setup volumes");
            t.start();
        }
    }

    private static boolean checkLooseModeValid(Context context)
    {
        // File places the leading-slash child under externalStorage, giving externalStorage/guest.
        // Loose mode needs externalStorage, guest and c_drive all present.
        File guestCheck = new File(externalStorage, "/guest");
        File cDriveCheck = new File(externalStorage, "/c_drive");
        if (!externalStorage.exists() || !guestCheck.exists() || !cDriveCheck.exists()) {
            Log.e(TAG, "loose mode files not found");
            return false;
        }

        return true;
    }

    public static boolean waitForOBBs(final Context context) {
        // forceOBBUsage starts true and nothing in this class clears it, so this branch is reached
        // only if that changes.
        if( !forceOBBUsage ) {
            return checkLooseModeValid(context);
        } else {
            if( !VolumeTable.waitForMounts(3, 30000L) ) {
                Log.e(TAG, "failed to mount volume files.\n");
                return false;
            }
        }

        return true;
    }

    private static void setupLooseCDrive()
    {
        File cdrive = new File(externalStorage, "c_drive");
        if( cdrive.exists() ) {
            validatePath(cdrive.getAbsolutePath(), "STORAGE_CDRIVE", 0);
        }
        int numberedDriveIndex = 1;
        // Numbered drives are scanned from c_drive_1 upward and stop at the first gap. With
        // c_drive, c_drive_1 and c_drive_3 present, only indexes 0 and 1 are registered. Without
        // c_drive, no numbered drive is checked.
        while( cdrive.exists() ) {
            cdrive = new File(externalStorage, "c_drive_" + numberedDriveIndex);
            if( cdrive.exists() ) {
                validatePath(cdrive.getAbsolutePath(), "STORAGE_CDRIVE", numberedDriveIndex);
            }
            numberedDriveIndex++;
        }
    }

    /**
     * Determine system storage paths that will be used for the savedata,
     * p_drive, temp and data directories.
     */
    public static void initPaths( Context ctx, boolean volumeMode )
    {
        internalStorage = ctx.getFilesDir();

        externalStorage = ctx.getExternalFilesDir( null );
        if( externalStorage != null ) externalStorage.mkdirs();
        // Override markers are read before the security check, so both a .nukenvsi marker and a
        // changed snippet hash lead to nukeNVSICache.
        getOverrideState( ctx );
        if( !volumeMode )
        {
            checkSecurityOverride( ctx );
            if( nukeNVSI ) { nukeNVSICache(); }
        }

        tmpPath = ctx.getExternalCacheDir().getAbsolutePath();
        obbPath = ctx.getObbDir().getAbsolutePath();

        pdrivePath  = externalStorage.getAbsolutePath() + "/p_drive";
        prefsPath   = internalStorage.getAbsolutePath() + "/preferences";

        if( volumeMode ) {
            String dataMounts[] = VolumeTable.getDataMountPaths();
            if( dataMounts == null ) {
                Debug.err(TAG, "dataMounts is null\n");
            } else {
                for( int i = 0; i < dataMounts.length; i++ )
                    validatePath(dataMounts[i], "STORAGE_CDRIVE", i);
            }
        }
        guestPath   = "";
        // This replaces the p_drive path set above. pdrivePath ends as externalStorage/saveData,
        // which is created below and passed as FORGELIB_LOG_PATH.
        pdrivePath  = externalStorage.getAbsolutePath() + "/saveData";

        // Hack for external preferences
        if( checkForMarkerFile(ctx, ".forceprefsexternal") )
            prefsPath  = externalStorage.getAbsolutePath() + "/preferences";

        File configPath = new File( prefsPath );
        // First run is decided after the external-prefs choice, so it reflects whichever prefs
        // directory is in use.
        if ( !configPath.exists() ) isFirstRun = true;

        mkdirs( pdrivePath, true );
        mkdirs( tmpPath, true );
        mkdirs( prefsPath, true );
        mkdirs( obbPath, true );

        if( !volumeMode ) {
            // nukePrefs forces the registry and shader copies. checkConfigOverride runs after it,
            // so an external config wins over the APK config.
            copyPrefsFilesFromAPK( ctx, nukePrefs );
            checkConfigOverride();
        } else
            setFirstRun(isFirstRun);   // pass the first run state obtained above to native code

        // The native setenv and path calls below need this library loaded.
        System.loadLibrary("java_util");
        // This is set after prefsPath is final, so native code sees the external location when
        // .forceprefsexternal is present.
        setenv("FORGELIB_CONFIG_PATH", prefsPath + "/config", true);
        setenv("FORGELIB_LOG_PATH", pdrivePath, true);

        if( volumeMode )
            validateAndSetPaths(internalStorage.getAbsolutePath(), externalStorage.getAbsolutePath(), pdrivePath, prefsPath, guestPath, tmpPath, obbPath);

        if( volumeMode ) {

            setupInternalPaths();

            VolumeTable.cleanup();
        }
    }

    public static boolean isX1OrHigher() {
        String abi = getprop("ro.product.cpu.abilist64").toLowerCase();
        // True only when the 64-bit ABI list names arm64-v8a.
        if( abi.contains("arm64-v8a") )
            return true;

        return false;
    }

    private static void validatePath( String path, String identifier, int index )
    {
        // Check for NULL prior to validation, and exit at the first sign of error.
        if( path == null ) {
            Debug.err( TAG, "invalid system path '" + identifier + "'.\n" );
            // A null path ends the process at once rather than reaching native code.
            System.exit( 1 );
        }

        setPath( identifier, index, path );
    }

    private static void validateAndSetPaths( String int_store, String ext_store, String p_drive, String prefs, String guest, String temp, String obbs )
    {
        validatePath( int_store, "STORAGE_INTERNAL", 0 );
        validatePath( ext_store, "STORAGE_EXTERNAL", 0 );
        validatePath( p_drive,   "STORAGE_PDRIVE",   0 );
        validatePath( prefs,     "STORAGE_PREFS",    0 );
        validatePath( guest,     "STORAGE_GUEST",    0 );
        validatePath( temp,      "STORAGE_TMP",      0 );
        validatePath( obbs,      "STORAGE_OBBS",     0 );
    }

    public static void addVolumePath( Context ctx, File volumePath ) {
        // Directories and missing paths are logged and skipped.
        if( !volumePath.isFile() ) {
            Log.e(TAG, "ERROR-> the volume file '" +volumePath+ "' is not a file.\n");
        } else {
            VolumeTable.addVolumeFile( ctx, volumePath );
        }
    }

    /**
     * Looks up a resource identifier by name at runtime.
     * @param ctx A valid reference to an Android context.
     * @param objectName Resource name in the form "type/name".
     * @return 0 if resource was not found, and the resource identifier otherwise.
     */
    public static int getResource( Context ctx, String objectName ) {
        int ret = 0;

        // Type and package are passed as null, so objectName must carry the type.
        // "raw/nvsi_snippet_code" is looked up as the package name followed by
        // ":raw/nvsi_snippet_code".
        ret = ctx.getResources().getIdentifier( ctx.getPackageName()+":"+objectName, null, null );

        if( ret == 0 )
            Log.e( TAG, "getResource: failed to get " +objectName+ " resource" );

        return ret;
    }

    public static native String getprop( String name );
    public static native void setFirstRun( boolean firstRun );
    public static native void setPath( String id, int driveNum, String path );
    public static native void setenv( String envName, String envVal, boolean overwrite );
    public static native void setupInternalPaths();
}
