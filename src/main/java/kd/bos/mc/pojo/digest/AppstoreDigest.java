/*
 * Holds three lists of AppstoreFile entries, selected by the keys "bos", "biz" and "trd". Callers
 * can replace a whole list or merge a single file into one list by name. Both key-based methods
 * send the call to the matching list and silently ignore any other key.
 */
package kd.bos.mc.pojo.digest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

public class AppstoreDigest implements Serializable {

    private static final long serialVersionUID = -2253964796751847743L;

    //开发库
    private List<AppstoreFile> bos = new ArrayList<>();

    //平台业务库
    private List<AppstoreFile> biz = new ArrayList<>();

    //第三方库
    private List<AppstoreFile> trd = new ArrayList<>();

    public List<AppstoreFile> getBos() {
        return bos;
    }

    public void setBos(List<AppstoreFile> bos) {
        this.bos = bos;
    }

    public List<AppstoreFile> getBiz() {
        return biz;
    }

    public void setBiz(List<AppstoreFile> biz) {
        this.biz = biz;
    }

    public List<AppstoreFile> getTrd() {
        return trd;
    }

    public void setTrd(List<AppstoreFile> trd) {
        this.trd = trd;
    }

    /**
     * Stores the given list object itself, so later merges through modifyAppstoreFile add to the
     * caller's list.
     */
    public void setAppstoreFiles(String key, List<AppstoreFile> appstoreFiles) {
        switch (key) {
            case "bos":
                setBos(appstoreFiles);
                break;
            case "biz":
                setBiz(appstoreFiles);
                break;
            case "trd":
                setTrd(appstoreFiles);
                break;
            default:
                break;
        }
    }

    public void modifyAppstoreFile(String key, AppstoreFile appstoreFile) {
        switch (key) {
            case "bos":
                modifyAppstoreFile(this.getBos(), appstoreFile);
                break;
            case "biz":
                modifyAppstoreFile(this.getBiz(), appstoreFile);
                break;
            case "trd":
                modifyAppstoreFile(this.getTrd(), appstoreFile);
                break;
            default:
                break;
        }
    }

    /**
     * Searches the list by name, in order, for the first entry whose name matches. On a match it
     * copies digest, lastModified and size into that entry and keeps its position; otherwise it
     * appends the incoming object. Example: merging "a.zip" into [a.zip, b.zip] updates the first
     * entry and the size stays 2, while merging "c.zip" makes it 3.
     */
    private void modifyAppstoreFile(List<AppstoreFile> appstoreFiles, AppstoreFile appstoreFile) {
        String name = appstoreFile.getName();
        boolean isContain = false;
        for (AppstoreFile file : appstoreFiles) {
            String fileName = file.getName();
            if (StringUtils.equals(name, fileName)) {
                file.setDigest(appstoreFile.getDigest());
                file.setLastModified(appstoreFile.getLastModified());
                file.setSize(appstoreFile.getSize());
                isContain = true;
                break;
            }
        }
        if (!isContain) {
            appstoreFiles.add(appstoreFile);
        }
    }
}
