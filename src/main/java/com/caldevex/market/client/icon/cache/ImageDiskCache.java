/*
 * Stores images as PNG files named from Crypt.md5 of their URL and decodes them back into bitmaps
 * with the same reduced-memory options the fetcher uses. File locations come from BaseDiskCache's
 * getFile.
 */
package com.caldevex.market.client.icon.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.caldevex.market.client.util.Crypt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class ImageDiskCache extends BaseDiskCache {

    public ImageDiskCache(Context c) {
        super(c);
    }

    /**
     * Returns null when no regular file exists for the URL, when the file is gone before it is
     * opened, or when its contents cannot be decoded. The stream is closed in every case.
     */
    public Bitmap load(String url) {
        url = Crypt.md5(url);
        InputStream is = null;
        Bitmap bmp = null;
        try {

            File f = getFile(url);
            if (!f.exists() || !f.isFile()) {
                return bmp;
            }
            is = new FileInputStream(f);
            Options opt = new Options();
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            // ARGB_4444 keeps two bytes per pixel, half of ARGB_8888.
            opt.inPreferredConfig = Config.ARGB_4444;
            try {
                Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
                field.setBoolean(opt, true);
            } catch (Exception e) {
                // field not present on this platform version
            }
            bmp = BitmapFactory.decodeStream(is, null, opt);
        } catch (FileNotFoundException e) {
            return bmp;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore close failure
            }
        }

        return bmp;
    }
    
    @SuppressWarnings("unused")
    private int getBmpWidth(InputStream is) {
        Options o = new Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, o);
        return o.outWidth;
    }

    /**
     * Overwrites any existing file for the URL and returns compress's result, or false when the
     * file can't be opened. PNG is lossless, so the quality value 80 has no effect.
     */
    public boolean save(String url, Bitmap b) {       
        url = Crypt.md5(url);
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(getFile(url)));
            return b.compress(CompressFormat.PNG, 80, os);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }
        }
        return false;
    }
}
