/*
 * Stores downloaded image bytes as files in the app's private images directory, one file per URL.
 * store copies a stream to disk, exists and getInputStream read it back, invalidate removes one
 * entry, and clear and cleanup hand off to CacheCleaner.
 */
package com.caldevex.market.client.icon.cache;

import android.content.Context;

import com.caldevex.market.client.util.CacheCleaner;
import com.caldevex.market.client.util.Crypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files under getDir("images"), where CacheCleaner looks. getFile takes the file name as given;
 * the other operations name the file by the Crypt.md5 value of the URL, as ImageDiskCache does.
 */
public class BaseDiskCache implements DiskCache {

    protected Context mContext;
    protected File mDir;

    public BaseDiskCache(Context c) {
        mContext = c;
        // getDir creates the private directory when it is missing.
        mDir = c.getDir("images", Context.MODE_PRIVATE);
    }

    public boolean exists(String url) {
        return getFile(Crypt.md5(url)).isFile();
    }

    public void store(String url, InputStream is) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(getFile(Crypt.md5(url)));
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } catch (IOException e) {
            // A failed copy deletes the partial file, so exists does not find a half-written
            // image.
            invalidate(url);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }
        }
    }

    public void invalidate(String url) {
        getFile(Crypt.md5(url)).delete();
    }

    public void clear() {
        CacheCleaner.deleteAllInDir(mDir);
        // getDir again, so the directory exists for the next store in case the delete removed it
        // too.
        mDir = mContext.getDir("images", Context.MODE_PRIVATE);
    }

    public void cleanup() {
        CacheCleaner.cleanCache(mContext);
    }

    public InputStream getInputStream(String url) throws IOException {
        // Throws FileNotFoundException, an IOException, when nothing is stored for the URL.
        return new FileInputStream(getFile(Crypt.md5(url)));
    }

    /**
     * Plain name under the cache directory; pass an md5 value to reach a URL's entry.
     */
    public File getFile(String fileName) {
        return new File(mDir, fileName);
    }
}
