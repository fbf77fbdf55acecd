package kd.bos.mc.xml.seppkg.releasefile;

import javax.xml.bind.annotation.XmlAttribute;

import kd.bos.mc.common.utils.Tools;

/**
 * @Description: release configuration xml node,
 * implements the interface Comparable, sort elements by version in descending order
 */
public class Patch implements Comparable<Patch>{

	private String ver;
	private String dependOn;
	private String modifyTime;

	public String getVer() {
		return ver;
	}

	@XmlAttribute(name="ver")
	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getDependOn() {
		return dependOn;
	}

	@XmlAttribute(name="dependOn")
	public void setDependOn(String dependOn) {
		this.dependOn = dependOn;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	@XmlAttribute(name="modifyTime")
	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	@Override
	public int compareTo(Patch o) {
		// Arguments are swapped so that a higher version compares as smaller, giving descending
		// order, e.g. 2.0 before 1.5.
		int verCompare = Tools.compareVersion(o.getVer(), this.getVer());
		//if compare result is 0, the version is the same; then, copy this modifyTime to the other patch
		if(verCompare == 0){
			// Comparing changes o, so even a TreeSet lookup or a duplicate insert can overwrite a
			// stored modifyTime.
			o.setModifyTime(this.getModifyTime());
		}
		return verCompare;
	}
}
