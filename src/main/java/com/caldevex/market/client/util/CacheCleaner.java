/*
 * Deletes app files from storage: cleanOldVersionCache empties three fixed directories under
 * external storage, and cleanCache prunes the private images directory first by age, then by
 * count.
 */
package com.caldevex.market.client.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CacheCleaner {
    private static final String OLD_CACHE_DIR = "caldevex/cache";
    private static final String OLD_IMAGE_DIR = "caldevex/image";
    private static final String OLD_DOWNLOAD_DIR = "caldevex/download";
    private static final String CACHE_DIR = "images";
    private static final int MAX_CACHE_COUNT = 100;
    
    public static void cleanOldVersionCache(){
        File oldDir = new File(Environment.getExternalStorageDirectory(), OLD_CACHE_DIR);
        deleteAllInDir(oldDir);
        File oldImageDir = new File(Environment.getExternalStorageDirectory(), OLD_IMAGE_DIR);
        deleteAllInDir(oldImageDir);
        File oldDownloadDir = new File(Environment.getExternalStorageDirectory(), OLD_DOWNLOAD_DIR);
        deleteAllInDir(oldDownloadDir);
    }
    /**
     * Deletes only the regular files directly inside dir, then dir itself. Subdirectories are left
     * in place, and because File.delete fails on a non-empty directory, dir then stays as well. A
     * missing path or a plain file is ignored.
     */
    public static void deleteAllInDir(File dir){
        if(!dir.exists() || !dir.isDirectory())
            return;
        File[] files = dir.listFiles();
        if(files != null){
            for(File f : files){
                if(!f.exists() || !f.isFile())
                    continue;
                f.delete();
            }
        }
        dir.delete();
    }

    /**
     * Removes cached images older than two days and trims the cache to at most
     * MAX_CACHE_COUNT files, oldest first.
     *
     * @param ctx
     * use context.getDir(name, Context.MODE_PRIVATE)
     */
    public static void cleanCache(Context ctx) {
        // getDir creates the directory when it is absent, so the check below only rejects a path
        // that exists but is not a directory.
        File dir = ctx.getDir(CACHE_DIR, Context.MODE_PRIVATE);

        if (!dir.exists() || !dir.isDirectory())
            return;
        
        // 2*1000*60*60*24 is 172,800,000 ms, which fits in an int, so the product does not
        // overflow before the long subtraction.
        final long twoDaysAgo = System.currentTimeMillis() - 2*1000*60*60*24;
        File[] files = dir.listFiles(new FileFilter() {
            
            @Override
            public boolean accept(File pathname) {
                return pathname.lastModified() < twoDaysAgo;
            }
        });

        if (files != null) {
            for (File f : files) {
                if (f.exists() && f.isFile()) {
                    f.delete();
                }
            }
        }
        
        // Lists the directory again so that files already removed by age are not counted.
        files = dir.listFiles();
        if(files !=null && files.length>MAX_CACHE_COUNT){
            // Arrays.asList is backed by files, so sorting fs also puts files in oldest-first
            // order.
            List<File> fs = Arrays.asList(files);
            Collections.sort(fs, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return (int) (f1.lastModified() - f2.lastModified());
                }
            });
            
            // For example, 130 remaining entries give delCount 30, so the 30 oldest go. Entries
            // that are not files still decrement the count without being deleted.
            int delCount = files.length - MAX_CACHE_COUNT;
            for(File f : fs){
                if (f.exists() && f.isFile()) {
                    f.delete();
                }
                
                delCount--;
                if(delCount <=0)
                    break;
            }
        }

       
    }

}
