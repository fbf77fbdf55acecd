/*
 * Exports an entity's rows as a JSON array and uploads the result as a file. The caller builds it
 * with an entity name and field list, then sets filters, encryption, filename, extra values and an
 * after-upload handler, and runs it. run builds the text with getContent, uploads it through
 * FileDownloadUtil, stores the returned URL and passes that URL to the handler. getContent can
 * also be called alone, and it records the row count that getFetchSize returns.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.common.utils.FileDownloadUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

/**
 * 归档工具
 *
 */
public class ArchiveHelper implements Runnable {

    /**
     * 实体名
     */
    private String entityName;

    /**
     * 查询字段
     */
    private String[] fields;

    /**
     * 过滤条件
     */
    private QFilter[] filters = null;
    /**
     * 是否加密
     */
    private boolean encrypted = false;

    /**
     * 上传后处理器
     */
    private AfterUploadHandler afterUploadHandler;

    /**
     * 查询出来的条数
     */
    private int fetchSize;

    /**
     * Upload file name; when it is empty, upload replaces it with a timestamp-based name and keeps
     * that name for later runs.
     */
    private String filename;

    /**
     * 上传的地址
     */
    private String url;

    /**
     * Extra key-value pairs, written as the last element of the exported array.
     */
    private JSONObject extra = new JSONObject();

    public ArchiveHelper(String entityName, String[] fields) {
        this.entityName = entityName;
        this.fields = fields;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * 设置额外参数
     *
     * @param key   KEY
     * @param value 属性值
     */
    public void setExtra(String key, Object value) {
        extra.put(key, value);
    }

    public void setAfterUploadHandler(AfterUploadHandler afterUploadHandler) {
        this.afterUploadHandler = afterUploadHandler;
    }

    public void setRemoveAfterHandle(boolean removeAfterHandle) {
    }

    public String getUrl() {
        return url;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public void run() {
        String content = getContent();
        // With no rows nothing is uploaded, the handler is not called and url keeps its earlier
        // value.
        if (StringUtils.isEmpty(content)) {
            return;
        }

        url = upload(IOUtils.toInputStream(content));
        // The handler must be set before run, because it is called without a null check.
        afterUploadHandler.handle(url);
    }

    public String getContent() {
        // Fields are joined with commas to form the select list, so each entry must be a field
        // name of the entity.
        DynamicObjectCollection list = QueryServiceHelper.query(entityName, String.join(",", fields), filters);
        if (list.isEmpty()) {
            return StringUtils.getEmpty();
        }
        // fetchSize is only updated when rows exist, so an empty query leaves the earlier count in
        // place.
        this.fetchSize = list.size();

        JSONArray rs = new JSONArray();
        // The array starts with the field-name header, then holds one array per row in field
        // order, then the extra object. For example, fields [a,b] with two rows give
        // [[a,b],[..],[..],{...}].
        rs.add(fields);

        for (DynamicObject dy : list) {
            Object[] data = new Object[fields.length];

            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                Object value = dy.get(field);
                if (value instanceof String) {
                    // Every string value goes through Encrypters.decode before it is exported.
                    value = Encrypters.decode((String) value);
                }
                data[i] = value;
            }

            rs.add(data);
        }

        rs.add(extra);

        // When encryption is on, the whole JSON text is encoded as one string.
        if (encrypted) {
            return Encrypters.encode(rs.toJSONString());
        }
        return rs.toJSONString();
    }

    private static String getDefaultName() {
        // 文件名超过50字符时截断，保留后缀
        String filename = DateUtils.formatDate(new Date(), "yyyyMMddHHmmsssss");
        if (filename.length() > 50) {
            int trimLength = filename.length() - 50;
            int suffixIndex = filename.lastIndexOf('.');
            String suffix = filename.substring(suffixIndex);
            filename = filename.substring(0, filename.length() - trimLength - suffix.length()) + suffix;
        }

        return filename;
    }

    private String upload(InputStream is) {
        if (StringUtils.isEmpty(filename)) {
            filename = getDefaultName();
        }

        return FileDownloadUtil.upload(is, filename);
    }

    /**
     * Counts matching entity rows through a new ORM instance without loading them. It uses no
     * instance state.
     */
    public static int count(String entityName, QFilter[] filters) {
        ORM orm = ORM.create();
        return orm.count("QueryServiceHelper", entityName, filters);
    }

    /**
     * Callback that receives the URL returned by the upload.
     */
    public interface AfterUploadHandler {
        /**
         * 上传后处理文件
         *
         * @param url 文件URL
         */
        void handle(String url);
    }
}
