/*
 * Rejects a zip entry when any path segment, split on / or \, contains "..". For example, "a/../b"
 * and "x..y/z" return true, and "a/b.c" returns false.
 */
package kd.bos.mc.filter;

import java.util.Arrays;

import org.apache.tools.zip.ZipEntry;

/**
 * <h1>文件名安全过滤</h1>
 */
public class NameFilter implements ZipFileFilter {

    @Override
    public boolean doFilter(ZipEntry entry) {
        String[] split = entry.getName().split("[\\\\/]");
        return Arrays.stream(split).anyMatch(s -> s.contains(".."));
    }

}
