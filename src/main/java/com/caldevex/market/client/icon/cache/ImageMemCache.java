/*
 * Provides a bounded drawable cache keyed by Crypt.md5 of the URL, which evicts entries in the
 * order they were first saved.
 */
package com.caldevex.market.client.icon.cache;

import android.graphics.drawable.Drawable;

import com.caldevex.market.client.util.Crypt;

import java.util.HashMap;
import java.util.LinkedList;

public class ImageMemCache {
    
    private int size;
    private LinkedList<String> mKeys = new LinkedList<String>();
    private HashMap<String, Drawable> mCaches = new HashMap<String, Drawable>();
    /**
     * Holds a fallback drawable apart from the entries, so it is never evicted.
     */
    private Drawable drawable;
    
    public ImageMemCache(int size) {
        this.size = size;
    }
    
    /**
     * With size 50, saving a 51st distinct URL evicts the oldest saved one. Re-saving a stored URL
     * replaces its drawable without moving it, and load never reorders entries.
     */
    public synchronized void save(String url, Drawable d) {
        url = Crypt.md5(url);
        if(!mKeys.contains(url)){
            mKeys.add(url);
            if(mKeys.size() > size) {
                String removeKey = mKeys.removeFirst();
                mCaches.remove(removeKey);
            }
        }
        mCaches.put(url, d);
    }
    
    public synchronized Drawable load(String url) {
        url = Crypt.md5(url);
        return mCaches.get(url);
    }

    public Drawable getDefaultDrawable() {
        return drawable;
    }

    public void setDefaultDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
