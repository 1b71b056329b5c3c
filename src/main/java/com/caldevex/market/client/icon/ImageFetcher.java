/*
 * Downloads images on a two-thread pool, decodes them, stores them in the disk and memory caches
 * owned by the ImageManager singleton, and announces each finished request to Observers. loadImage
 * submits a task only if no request for the same URL is pending in mFetcherMap. The task reads the
 * disk cache first and otherwise fetches over HTTP with gzip support. Whether it succeeds or
 * fails, the task's finally block drops the map entry and passes the Fetcher to observers on the
 * worker thread, with its drawable set only on success.
 */
package com.caldevex.market.client.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.caldevex.market.client.util.ImageProcessor;
import com.caldevex.market.client.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageFetcher extends Observable {

    public static final String TAG = "ImageFetcher";
    private HttpClient mHttpClient;
    protected ExecutorService mExecutor;
    /**
     * Holds the pending requests. Fetcher equality is by URL alone, and the stored task is never
     * read back.
     */
    protected ConcurrentHashMap<Fetcher, Callable<Fetcher>> mFetcherMap = new ConcurrentHashMap<Fetcher, Callable<Fetcher>>();
    protected Context mContext;
    
    public ImageFetcher(Context context) {
        mContext = context;
        mHttpClient = createHttpClient();
        mExecutor = Executors.newFixedThreadPool(2);
    }

    public void shutdown() {
        mExecutor.shutdown();
    }
    
    /**
     * Observable delivers only when its changed flag is set, so setting the flag first makes every
     * call reach the observers.
     */
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
    
    /**
     * Returns null when a request for the URL is already pending. That caller still hears of the
     * result through the shared observer notification.
     */
    protected Future<Fetcher> loadImage(String url, boolean cached, int type) {
        Fetcher fetcher = new Fetcher(url, cached, type);
        Callable<Fetcher> caller = newFetcherCall(fetcher);
        Future<Fetcher> future = null;
        Log.d(TAG, "queue size:" + mFetcherMap.size());
        // putIfAbsent makes the check and the insert one atomic step, so simultaneous requests for
        // one URL submit a single task.
        if(mFetcherMap.putIfAbsent(fetcher, caller) == null) {
            Log.i(TAG, "fetch url:" + url);
            future = mExecutor.submit(caller);
        }
        return future;
    }
    
    private Callable<Fetcher> newFetcherCall(final Fetcher fetcher) {
        return new Callable<Fetcher>() {
            
            public Fetcher call() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    Bitmap bmp = null;
                    // The disk cache is checked even when cached is false, so such a request may
                    // be served from an earlier download.
                    bmp = ImageManager.getInstance().diskCache().load(fetcher.url);
                    if(bmp == null) {
                        Log.i(TAG, "fetcher on net:" + fetcher.url);
                        HttpGet getRequest = new HttpGet(fetcher.url);
                        getRequest.addHeader("Accept-Encoding", "gzip");
                        HttpResponse resp = mHttpClient.execute(getRequest);
                        HttpEntity entity = resp.getEntity();
                        // The body is decompressed only when the response declares gzip, which the
                        // header above asks for.
                        InputStream is = getUngzippedContent(entity);
                        Options opt = new Options();
                        opt.inPurgeable = true;
                        opt.inInputShareable = true;
                        // ARGB_4444 uses two bytes per pixel. ImageDiskCache.load decodes with the
                        // same options.
                        opt.inPreferredConfig = Config.ARGB_4444;
                        try {
                            Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
                            field.setBoolean(opt, true);
                        } catch (Exception e) {
                            // field not present on this platform version
                        }
                        // A body that cannot be decoded gives null, which skips both the disk save
                        // and the delivery.
                        bmp = BitmapFactory.decodeStream(is, null, opt);
                        if(bmp != null && fetcher.cached) {
                            Log.i(TAG, "save to disk:" + fetcher.url);
                            // Snapshots always go through ImageProcessor.genSnapShotBitmap. Icons
                            // are scaled only when wider than MAX_ICON_DIMENSION, regardless of
                            // height, and smaller icons are stored as decoded.
                            if(fetcher.type == Fetcher.TYPE_SNAPSHOT) {
                                Bitmap resizeBmp = ImageProcessor.genSnapShotBitmap(bmp);
                                ImageManager.getInstance().diskCache().save(fetcher.url, resizeBmp);
                                bmp.recycle();
                                // If the resize returned bmp itself, that bitmap is already
                                // recycled here.
                                if(!resizeBmp.isRecycled()) {
                                    resizeBmp.recycle();
                                }
                                // The delivered bitmap is reloaded from the saved file after both
                                // in-memory copies are freed, so a failed save can leave it null.
                                bmp = ImageManager.getInstance().diskCache().load(fetcher.url);
                                
                            } else if(bmp.getWidth() > ImageManager.getInstance().MAX_ICON_DIMENSION) {
                                Bitmap resizeBmp = scaleIcon(bmp);
                                ImageManager.getInstance().diskCache().save(fetcher.url, resizeBmp);
                                bmp.recycle();
                                if(!resizeBmp.isRecycled()) {
                                    resizeBmp.recycle();
                                }
                                bmp = ImageManager.getInstance().diskCache().load(fetcher.url);
                            } else {
                                ImageManager.getInstance().diskCache().save(fetcher.url, bmp);
                            }
                        }
                        is.close();
                    }
                    // Images requested with cached false are saved to neither cache but are still
                    // delivered.
                    if(bmp != null) {
                        Drawable d = new BitmapDrawable(mContext.getResources(), bmp);
                        if(fetcher.cached) {
                            ImageManager.getInstance().memCache().save(fetcher.url, d);
                            Log.i(TAG, "save to mem:" + fetcher.url);
                        }
                        fetcher.setDrawable(d);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.gc();
                } finally {
                    Log.i(TAG, "fetcher notify:"+ fetcher.url);
                    // Removing the entry before notifying lets an observer request the same URL
                    // again and have it queued.
                    mFetcherMap.remove(fetcher);
                    notifyObservers(fetcher);
                }
                return fetcher;
            }
            
            // Scales both axes by the limit divided by the width, which keeps the aspect ratio:
            // with a 114-pixel limit, a 228 by 300 bitmap gets scale 0.5 and becomes 114 by 150.
            private Bitmap scaleIcon(Bitmap bmp) {
                Matrix m = new Matrix();
                float dimension = ImageManager.getInstance().MAX_ICON_DIMENSION;
                float scale = dimension / bmp.getWidth();
                m.postScale(scale, scale);
                return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
        };
    }
    
    /**
     * Serves as both request key and result holder. The worker thread sets the drawable before
     * observers are notified.
     */
    public static class Fetcher {
        
        public static final int TYPE_ICON = 1; 
        public static final int TYPE_SNAPSHOT = 2; 
        
        public String url;
        public boolean cached;
        public int type = TYPE_ICON;
        private Drawable drawable;
        
        public Fetcher(String url, boolean cached) {
            this.url = url;
            this.cached = cached;
        }
        
        public Fetcher(String url, boolean cached, int type) {
            this.url = url;
            this.cached = cached;
            this.type = type;
        }
        
        /**
         * Only url is hashed and compared, so requests that differ in cached or type count as
         * duplicates.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Fetcher other = (Fetcher) obj;
            if (url == null) {
                if (other.url != null)
                    return false;
            } else if (!url.equals(other.url))
                return false;
            return true;
        }
        
        public Drawable getDrawable() {
            return drawable;
        }
        
        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }
    }
    
    /**
     * Wraps the body in GZIPInputStream when the Content-Encoding value contains gzip, which
     * x-gzip also matches. A null body is returned as null, and a missing header or value leaves
     * the stream unwrapped.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream responseStream = entity.getContent();
        if (responseStream == null)
            return responseStream;
        Header header = entity.getContentEncoding();
        if (header == null)
            return responseStream;
        String contentEncoding = header.getValue();
        if (contentEncoding == null)
            return responseStream;
        if (contentEncoding.contains("gzip"))
            responseStream = new GZIPInputStream(responseStream);
        return responseStream;
    }
    
    /**
     * Registers only http on port 80, so only plain http URLs can be fetched. Connecting and each
     * read wait at most 10 seconds, and pooled connections are reused without a stale check.
     */
    public static final DefaultHttpClient createHttpClient() {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
        HttpConnectionParams.setSoTimeout(params, 10 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        Scheme httpScheme = new Scheme("http", sf, 80);
        supportedSchemes.register(httpScheme);
        // The manager must be thread-safe because both pool threads execute requests on this one
        // client at the same time.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);
        return new DefaultHttpClient(ccm, params);
    }
}
