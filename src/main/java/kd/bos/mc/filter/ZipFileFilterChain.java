/*
 * Runs ZipFileFilter checks in list order against one zip entry; a filter that returns true
 * rejects the entry.
 */
package kd.bos.mc.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.tools.zip.ZipEntry;

/**
 * <h1>责任链过滤器</h1>
 */
public class ZipFileFilterChain {

    private List<ZipFileFilter> filters;

    private ZipEntry entry;

    public ZipFileFilterChain(ZipEntry entry) {
        this.entry = entry;
    }

    public ZipFileFilterChain(ZipEntry entry, List<ZipFileFilter> filters) {
        this.entry = entry;
        this.filters = filters;
    }

    /**
     * Creates the list on first use. After the two-argument constructor, it appends to the
     * caller's own list.
     */
    public void add(ZipFileFilter filter) {
        if (Objects.isNull(filters)) {
            filters = new ArrayList<>();
        }
        this.filters.add(filter);
    }


    /**
     * 是否通过验证
     *
     * @return 通过为true，反之为false
     */
    public boolean doFilter() {
        // Stops at the first filter that returns true, so later filters don't run. Filters must be
        // supplied by the constructor or add beforehand, because a null list fails here.
        for (ZipFileFilter filter : filters) {
            if (filter.doFilter(entry)) {
                return false;
            }
        }
        return true;
    }


}
