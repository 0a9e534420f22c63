/*
 * Resolves the app's external-storage folders and checks that a folder can be used, creating it if
 * it is missing.
 */
package app.cysarex;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
    /**
     * Filled on the first call to getRootDirectory and reused after that.
     */
    private static String rootDirectory = null;

    public static boolean isWritableDirectory( String path ){
        if(path==null){return false;}
        File file = new File(path);
        boolean result;

        try{
            // Creates any missing folders, parents included; if creation fails, the folder is
            // reported unusable.
            if( !file.exists() && !file.mkdirs() ){return false;}
            if( !file.isDirectory() ){return false;}
            if( !file.canRead() ){return false;}
            result = file.canWrite();
        }catch( Exception ex ){
            // Any exception raised by the file checks counts as not writable.
            return false;
        }
        if( !result ){return false;}
        else{return true;}
    }

    public static String getRootDirectory(){
        if(rootDirectory!=null){
            return rootDirectory;
        } else{
            rootDirectory = Environment.getExternalStorageDirectory()+"/OLYMPUS";
            return rootDirectory;
        }
    }

    public static String getDatabasePath(){
        // The database folder is a dot-named subfolder of the root folder.
        return getRootDirectory()+"/.olydb";
    }
}
