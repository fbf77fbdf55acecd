/*
 * Keeps the key/value properties of a license file in t_mc_license_prop_entity, linked by
 * licenseid. deleteByFileId removes a file's properties, save inserts a new row for each property,
 * and getLicenseByLicenseID reads them back. Because save always creates new rows, deleting first
 * keeps a file from gaining duplicate properties.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.license.LicenseProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LicensePropertyService {

    /**
     *  删除
     */
    public static void deleteByFileId(String id){
    	// Removes every property row whose licenseid equals id.
    	DeleteServiceHelper.delete("t_mc_license_prop_entity", new QFilter[]{new QFilter("licenseid","=",id)});
    }
    
    /**
     * 保存数据
     * @param properties
     */
    public static void save(List<LicenseProperty> properties){    	
    	// An empty list returns without calling save.
    	if(properties.isEmpty()){ 
    		return;
    	}
		List<DynamicObject> list = new ArrayList<DynamicObject>(properties.size());
		for (LicenseProperty prop : properties) {
			// name and number are stored as empty strings; only licenseid, key and value carry
			// data.
			DynamicObject data = BusinessDataServiceHelper.newDynamicObject("t_mc_license_prop_entity");   
			data.set("licenseid", prop.getLicenseID());
			data.set("name", "");
			data.set("number", "");  
			data.set("key", prop.getKey());
			data.set("value", prop.getValue());
			list.add(data);
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[ properties.size()]));
    }
    
    /**
     * 根据id获取相应license属性信息
     * @param id
     */
	public static List<LicenseProperty> getLicenseByLicenseID(String id) {
		List<LicenseProperty> returnList = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		sb.append("licenseid,key,name,number,id,value");
		DynamicObjectCollection queryList = QueryServiceHelper.query("t_mc_license_prop_entity", sb.toString(),
				new QFilter[] { new QFilter("licenseid", "=", id) });
		// No rows yields an empty list. Each property gets its id, key, value and licenseid, while
		// name and number are not copied.
		if (queryList != null) {
			for (DynamicObject object : queryList) {
				LicenseProperty property = new LicenseProperty();
				property.setId(object.getLong("id"));
				property.setKey(object.getString("key"));
				property.setValue(object.getString("value"));
				property.setLicenseID(object.getString("licenseid"));
				returnList.add(property);
			}
		}
		return returnList;
	}
  

}
