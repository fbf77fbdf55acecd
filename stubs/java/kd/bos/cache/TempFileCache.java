/*
 * Stand-in for the host's kd.bos.cache.TempFileCache: uploaded temporary files kept in memory under a
 * generated url (what the host's upload does: saveAsUrl), read back by the project through getInputStream.
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    /** Keeps the bytes for timeout seconds; returns the url to read them by. */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, new Object[]{data.clone(), System.currentTimeMillis() + timeout * 1000L});
        return url;
    }

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            return saveAsUrl(name, in.readAllBytes(), timeout);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        Object[] file = url == null ? null : files.get(url);
        if (file == null || (long) file[1] < System.currentTimeMillis()) {
            throw new IllegalArgumentException("temp file not found or expired: " + url);
        }
        return new ByteArrayInputStream((byte[]) file[0]);
    }
}
