/*
 * JAXB-bound node of the release configuration XML: the name and nameCN attributes and the
 * repeated field elements are bound through the annotated setters. Products order by name.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * @Description: release configuration xml node,
 * implements the interface Comparable, sort elements by name
 */
public class Product implements Comparable<Product> {

	private String name;
	private String nameCN;
	private List<Field> fields;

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

	public List<Field> getFields() {
		return fields;
	}

	@XmlElement(name="field")
	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	@Override
	public int compareTo(Product o) {
		// Throws NullPointerException when either product has no name attribute; the order is
		// case-sensitive String order, so "Zeta" sorts before "alpha".
		return getName().compareTo(o.getName());
	}
}
