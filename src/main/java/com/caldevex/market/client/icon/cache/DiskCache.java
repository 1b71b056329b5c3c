package com.caldevex.market.client.icon.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cache operations keyed by the original URL string; getFile takes the stored file's name.
 */
public interface DiskCache {
    boolean exists(String url);
    void store(String url, InputStream is);
    void invalidate(String url);
    void clear();
    void cleanup();
    InputStream getInputStream(String url) throws IOException;
    File getFile(String fileName);
}
