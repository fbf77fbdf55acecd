/*
 * Plain holder for one time zone's number, city name, UTC label, standard label, offset,
 * daylight-saving value, description and simple code, with localized text kept as ILocaleString.
 */
package kd.bos.mc.mode;

import kd.bos.dataentity.entity.ILocaleString;

public class TimeZone {
    private Long id;
    // 缩写
    private String number;
    // 城市名称
    private ILocaleString cityName;
    // 0时区转换 北京 +8:00
    private String utc;
    // 标准时间 UTC+0800
    private String standard;
    // 时区转换
    private int timeDif;
    // 夏令时
    private Long dst = 0L;
    // 描述
    private ILocaleString description;
    // 简码
    private ILocaleString simpleCode;

    public TimeZone() {
    }

    /**
     * The parameter order (cityName, utc, number, standard) differs from the field order, so
     * callers must follow this signature, not the field list.
     */
    public TimeZone(Long id, ILocaleString cityName, String utc, String number, String standard, int timeDif, Long dst, ILocaleString description, ILocaleString simpleCode) {
        this.id = id;
        this.cityName = cityName;
        this.utc = utc;
        this.number = number;
        this.standard = standard;
        this.timeDif = timeDif;
        this.dst = dst;
        this.description = description;
        this.simpleCode = simpleCode;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ILocaleString getCityName() {
        return cityName;
    }

    public void setCityName(ILocaleString cityName) {
        this.cityName = cityName;
    }

    public String getUtc() {
        return utc;
    }

    public void setUtc(String utc) {
        this.utc = utc;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStandard() {
        return standard;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    /**
     * Returned as a primitive int, so an unset offset reads as 0.
     */
    public int getTimeDif() {
        return timeDif;
    }

    public void setTimeDif(int timeDif) {
        this.timeDif = timeDif;
    }

    public Long getDst() {
        return dst;
    }

    public void setDst(Long dst) {
        this.dst = dst;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public ILocaleString getSimpleCode() {
        return simpleCode;
    }

    public void setSimpleCode(ILocaleString simpleCode) {
        this.simpleCode = simpleCode;
    }
}
