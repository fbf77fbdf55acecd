/*
 * Maps one release-configuration XML node: JAXB fills the name and nameCN attributes through the
 * annotated setters and gathers each patch child element into a sorted set.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * @Description: release configuration xml node
 */
public class Field {

	private String name;
	private String nameCN;
	/**
	 * TreeSet orders patches by Patch.compareTo, highest version first; two patches with equal
	 * versions compare as 0, so the set keeps only one of them.
	 */
	private TreeSet<Patch> patches;
	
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
	public TreeSet<Patch> getPatches() {
		return patches;
	}
	@XmlElement(name="patch")
	public void setPatches(TreeSet<Patch> patches) {
		this.patches = patches;
	}
}
