/*
 * Root ptcList element whose ptc children unmarshal into a TreeSet ordered by Ptc.compareTo, so
 * entries with equal name and version collapse into one.
 */
package kd.bos.mc.xml.seppkg.ptc;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * @Description: ptcList xml root node
 */
@XmlRootElement(name = "ptcList")
public class PtcList {

	private TreeSet<Ptc> items;
	
	public TreeSet<Ptc> getItems() {
		return items;
	}

	@XmlElement(name = "ptc")
	public void setItems(TreeSet<Ptc> items) {
		this.items = items;
	}

}
