/*
 * Holds the entity name and the three field keys of the API statistics records as string
 * constants.
 */
package kd.bos.mc.entity;

/**
 *
 * @Deacription: API统计实体
 */
public class ApiStatisticsEntity {

    public static final String ENTITY_NAME = "mc_api_statistics";
    public static final String NAME = "name";
    public static final String DATE = "date";
    public static final String TIMES = "times";
}
