/*
 * Acts as the singleton front end for image loading: it owns the ImageFetcher, the disk cache and
 * a 50-entry memory cache with a default drawable. loadImage records a listener with its URL and
 * queues the fetch. FetcherObserver, registered on the fetcher, calls each listener whose URL
 * matches a finished Fetcher and then unregisters it.
 */
package com.caldevex.market.client.icon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.caldevex.market.client.R;
import com.caldevex.market.client.icon.cache.ImageDiskCache;
import com.caldevex.market.client.icon.cache.ImageMemCache;
import com.caldevex.market.client.util.Log;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class ImageManager {
    
    public static final String TAG = "ImageManager";
    /**
     * Stays null until initInstance runs. getInstance, which ImageFetcher's tasks also call,
     * returns it unchecked.
     */
    private static ImageManager sManager = null;
    private ImageFetcher mFetcher;
    private Context mContext;
    private ImageDiskCache mDiskCache;
    private ImageMemCache mMemCache;
    private FetcherObserver mObserver = new FetcherObserver();
    /**
     * Each listener tracks one URL: calling loadImage again with the same listener replaces its
     * URL, so it is not told about the earlier image.
     */
    private ConcurrentHashMap<OnLoadImageListener, String> mListeners = new ConcurrentHashMap<OnLoadImageListener, String>();

    private int iconDip = 57;
    public float MAX_ICON_DIMENSION;
    public int MAX_PRESCREEN_WIDTH;
    public int MAX_PRESCREEN_HEIGHT;
    
    private ImageManager(Context context) {
        this.mContext = context;
        mFetcher = new ImageFetcher(context);
        mFetcher.addObserver(mObserver);
        mDiskCache = new ImageDiskCache(context);
        mMemCache = new ImageMemCache(50);
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.icon);
        mMemCache.setDefaultDrawable(drawable);
        // Converts 57 dip to pixels, e.g. 114 at density 2.0.
        MAX_ICON_DIMENSION = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconDip, context.getResources().getDisplayMetrics());
    }
    
    /**
     * Synchronized so that concurrent first calls create one instance. Later calls ignore their
     * context.
     */
    public static synchronized ImageManager initInstance(Context context) {
        if(sManager == null) {
            sManager = new ImageManager(context);
        }
        return sManager;
    }
    
    public static ImageManager getInstance() {
        return sManager;
    }
    
    public void loadImage(String url, OnLoadImageListener listener, boolean cached, int type) {
        Log.i(TAG, "load image:" + url);
        Log.i(TAG, "hascode:" + listener.hashCode());
        // The listener is registered before the fetch is queued, so an immediate result still
        // finds it. Listeners that share a URL are all served by one deduplicated download.
        mListeners.put(listener, url);
        mFetcher.loadImage(url, cached, type);
    }
    
    public void removeListener(OnLoadImageListener listener) {
        mListeners.remove(listener);
    }

    public void shutdown() {
        mFetcher.shutdown();
    }
    
    public ImageDiskCache diskCache() {
        return mDiskCache;
    }
    
    public ImageMemCache memCache() {
        return mMemCache;
    }
    
    public interface OnLoadImageListener {
        public void onLoad(Drawable drawable);
    }
    
    private class FetcherObserver implements Observer {

        public void update(Observable observable, Object data) {
            ImageFetcher.Fetcher fetcher = (ImageFetcher.Fetcher) data;
            Log.i(TAG, "image loaded:" + fetcher.url);
            // Runs on the fetch worker thread, so onLoad does too, with a null drawable after a
            // failed fetch. This enumeration tolerates the removals made below.
            Enumeration<OnLoadImageListener> listeners = mListeners.keys();
            while(listeners.hasMoreElements()) {
                OnLoadImageListener listener = listeners.nextElement();
                String url = mListeners.get(listener);
                // url is null once another thread has removed the listener
                if(url != null && url.equals(fetcher.url)) {
                    Log.i(TAG, "notify:" + listener.hashCode());
                    listener.onLoad(fetcher.getDrawable());
                    // only this URL's registration: one made meanwhile for a new URL stays
                    mListeners.remove(listener, url);
                }
            }
        }
        
    }
}
