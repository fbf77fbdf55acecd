/*
 * Loads a single inte_timezone record matching the given id, fetching only the fixed column list
 * that getColumns supplies.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TimeZoneService {

	/**
	 * Comma-separated field list passed to the query as its selected columns.
	 */
	private static String getColumns() {
		return "id,name,number,simplecode,timedif,tzstandard,description";
	}
	
	public static DynamicObject getTimeZoneDynamic(long id){
		return BusinessDataServiceHelper.loadSingle("inte_timezone", getColumns(), new QFilter[]{new QFilter("id", "=", id)});
	}
}
