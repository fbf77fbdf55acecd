/*
 * Root sepReleaseList element whose product children unmarshal into a TreeSet, so they are kept
 * sorted and any two that compare equal keep only one entry.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * @Description: release configuration xml root node
 */
@XmlRootElement(name = "sepReleaseList")
public class SepReleaseList {

	private TreeSet<Product> products;

	public TreeSet<Product> getProducts() {
		return products;
	}


	@XmlElement(name = "product")
	public void setProducts(TreeSet<Product> products) {
		this.products = products;
	}


}
