/*
 * Maps one ptc XML element's name, nameCN, ver and displayName attributes onto fields through the
 * annotated setters, and orders instances by name and then version so that sorted sets of them
 * stay ordered.
 */
package kd.bos.mc.xml.seppkg.ptc;

import javax.xml.bind.annotation.XmlAttribute;

public class Ptc implements Comparable<Ptc> {

	private String name;
	private String nameCN;
	private String version;
	private String displayName;

	public String getName() {
		return name;
	}

	@XmlAttribute(name="name")
	public void setName(String name) {
		this.name = name;
	}
	public String getNameCN() {
		return nameCN;
	}

	@XmlAttribute(name="nameCN")
	public void setNameCN(String nameCN) {
		this.nameCN = nameCN;
	}

	public String getVersion() {
		return version;
	}

	@XmlAttribute(name="ver")
	public void setVersion(String version) {
		this.version = version;
	}

	public String getDisplayName() {
		return displayName;
	}

	@XmlAttribute(name="displayName")
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public int compareTo(Ptc o) {
		// This is a plain string comparison, so "1.10" sorts before "1.9", and a null name or
		// version throws NullPointerException.
		int nameCompare = getName().compareTo(o.getName());
		if(nameCompare == 0){
			return getVersion().compareTo(o.getVersion());
		}
		return nameCompare;
	}

}
