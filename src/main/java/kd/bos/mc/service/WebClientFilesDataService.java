/*
 * Stores and reads the web client file list for one tenant and keys pair in t_mc_web_client_files,
 * one row per file. saveWebClientFiles replaces the pair's rows: it deletes them, then inserts a
 * row per File and copies the shared header (dcid, isv, tenantid, keys) into each row.
 * getWebClientFilesByKeysAndTenant reverses this, taking the header from the first row and one
 * File from each row. getFiles builds File objects from a list of maps, and WebClientFiles and
 * File are the plain holders passed between these methods.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * web端文件数据服务
 *
 */
public class WebClientFilesDataService {

    
    /**
     * 保存租户和keys下的web端文件，先删除原有记录
     * */
    public static void saveWebClientFiles(WebClientFiles webClientFiles) {
    	// Does nothing for a null holder or a null file list. An empty list still deletes the
    	// pair's existing rows and then saves nothing.
    	if(webClientFiles!=null && webClientFiles.getFiles()!=null) {
    		DeleteServiceHelper.delete("t_mc_web_client_files",
                    new QFilter[]{new QFilter("tenantid", "=", webClientFiles.getTenantId()),
                                  new QFilter("keys", "=", webClientFiles.getKeys())});
    		List<DynamicObject> saveList=new ArrayList<>(100);
        	for(File file:webClientFiles.getFiles()) {
        		final DynamicObject object = BusinessDataServiceHelper.newDynamicObject("t_mc_web_client_files");
        		object.set("dcid",webClientFiles.getDcid());
        		object.set("enable", true);
        		object.set("isv", webClientFiles.getIsv());
        		object.set("tenantid", webClientFiles.getTenantId());
        		object.set("keys", webClientFiles.getKeys());
        		// The upload time is taken per row, so rows from one call can differ slightly.
        		object.set("uploadtime", new  Date());
        		object.set("destPath", file.getDestPath());
        		object.set("fileServerPath", file.getFileServerPath());
        		object.set("serverType", file.getServerType());
        		object.set("needupdate", file.isNeedUpdate());
        		object.set("name", file.getName());
        		saveList.add(object);
        	}
        	// Skips the save call when there are no rows.
        	if(!saveList.isEmpty()) {
        		DynamicObject[] saveArray=new DynamicObject[saveList.size()];
            	SaveServiceHelper.save(saveList.toArray(saveArray));	
            }
    	}
    	
    } 
    
    /**
     * Comma-joined field list used to load rows; it must name every field that
     * getWebClientFilesByKeysAndTenant reads.
     */
    private static String getColumns(){
    	StringBuilder builder=new StringBuilder();
    	builder.append("dcid,");
    	builder.append("enable,");
    	builder.append("isv,");
    	builder.append("keys,");
    	builder.append("needupdate,");
    	builder.append("uploadtime,");
    	builder.append("dcid,");
    	builder.append("fileServerPath,");
    	builder.append("destPath,");
    	builder.append("name,");
    	builder.append("serverType,");
    	builder.append("tenantid");
    	return builder.toString();
    }
    
    /**
     * Takes an untyped value; anything other than a List gives an empty list. Each element is cast
     * to HashMap and read with lowercase keys such as destpath and fileserverpath, so the map keys
     * must be lowercase.
     */
    public static List<File> getFiles(Object object) {
    	List<File> returnList=new ArrayList<>();
    	if (object instanceof  List) {
			List objectList=(List)object;
			for(Object newObj:objectList) {
				Map newMap=(HashMap)newObj;
				File file=new File();
    			file.setDestPath(Tools.getString(newMap.get("destpath"))); 
    			file.setFileServerPath(Tools.getString(newMap.get("fileserverpath")));
    			file.setName(Tools.getString(newMap.get("name")));
    			file.setNeedUpdate(CommonUtils.getBoolean(newMap.get("needupdate")));
    			file.setServerType(Tools.getString(newMap.get("servertype")));
    			returnList.add(file);
			}
		}
    	return returnList;
    }
    
    /**
     * 根据keys和租户获取web端文件配置列表
     * */
  public static WebClientFiles getWebClientFilesByKeysAndTenant(String keys,String tenantId) {
	  // With no matching rows the result is this empty holder, with every field null including
	  // files, never null itself.
	  WebClientFiles webClientFiles=new WebClientFiles();
	  DynamicObject[] objectList= BusinessDataServiceHelper.load("t_mc_web_client_files", getColumns(),new QFilter[] {new QFilter("tenantid", "=", tenantId),
			  new QFilter("keys", "=", keys)});
	  if(objectList!=null && objectList.length>0) {
		 List<File> fileList=new ArrayList<>(10);
		 for (int i= 0;i <objectList.length;i++) {
			 DynamicObject object=objectList[i];
			// The filter makes every row share tenantid and keys, and dcid and isv are taken from
			// the first row only.
			if (i==0) {
				webClientFiles=new WebClientFiles();
				webClientFiles.setDcid(Tools.getString(object.get("dcid")));
				webClientFiles.setIsv(Tools.getString(object.get("isv")));
				webClientFiles.setTenantId(Tools.getString(object.get("tenantid")));
				webClientFiles.setKeys(Tools.getString(object.get("keys")));
			}
			File file=new File();
			file.setNeedUpdate(CommonUtils.getBoolean(object.get("needupdate")));
			file.setDestPath(Tools.getString(object.getString("destPath")));
			file.setName(Tools.getString(object.getString("name")));
			file.setServerType(Tools.getString(object.getString("serverType")));
			file.setFileServerPath(Tools.getString(object.getString("fileServerPath")));
			fileList.add(file);
		}
		 webClientFiles.setFiles(fileList);
	  }
	  return webClientFiles;
  }


    /**
     * Header of one file set plus its files; the file list is copied on get and set, so changing a
     * returned list does not change the holder.
     */
    public static class WebClientFiles {
    	private String keys;
    	private String isv;
    	private String tenantId;
    	private String dcid;
    	private List<File> files;
		
		public String getKeys() {
			return keys;
		}
		public void setKeys(String keys) {
			this.keys = keys;
		}
		public String getIsv() {
			return isv;
		}
		public void setIsv(String isv) {
			this.isv = isv;
		}
		public String getTenantId() {
			return tenantId;
		}
		public void setTenantId(String tenantId) {
			this.tenantId = tenantId;
		}
		public String getDcid() {
			return dcid;
		}
		public void setDcid(String dcid) {
			this.dcid = dcid;
		}
		public List<File> getFiles() {
			return Objects.isNull(files)? null:new ArrayList<>(files);
		}
		public void setFiles(List<File> files) {
			// A null argument is ignored and leaves the previous list in place.
			if(Objects.nonNull(files)) {
				this.files = new ArrayList<>(files);
			}
		}
    	
    }
 /**
  * One file entry; saving stores needUpdate as needupdate, and reading restores it through
  * CommonUtils.getBoolean.
  */
 public static class File{
	    private String name;
	    private String  fileServerPath;
	    private String serverType;
	    private String destPath;
	    private boolean needUpdate;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getFileServerPath() {
			return fileServerPath;
		}
		public void setFileServerPath(String fileServerPath) {
			this.fileServerPath = fileServerPath;
		}
		public String getServerType() {
			return serverType;
		}
		public void setServerType(String serverType) {
			this.serverType = serverType;
		}
		public String getDestPath() {
			return destPath;
		}
		public void setDestPath(String destPath) {
			this.destPath = destPath;
		}
		public boolean isNeedUpdate() {
			return needUpdate;
		}
		public void setNeedUpdate(boolean needUpdate) {
			this.needUpdate = needUpdate;
		}
	    
    }

}
