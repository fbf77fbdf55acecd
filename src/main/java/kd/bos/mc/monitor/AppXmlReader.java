/*
 * Reads an XML document from a URI and collects the text of every non-empty zip element inside a
 * zips element, where zips is either the root itself or a direct child of the root. A lazily
 * created single instance holds one SAXReader from SAXReaderFactory, and read hands the parsed
 * document to the static getLibs, which callers can also use directly on a document they have
 * already parsed.
 */
package kd.bos.mc.monitor;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.util.StringUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;

public class AppXmlReader {

    private static final Logger logger = LoggerBuilder.getLogger(AppXmlReader.class);

    private final SAXReader saxReader;

    /**
     * The nested Holder class builds the instance on the first call, and class initialization
     * ensures it is created once.
     */
    public static AppXmlReader getInstance() {
        return AppXmlReader.Holder.instance;
    }

    private AppXmlReader() {
        this.saxReader = SAXReaderFactory.getSAXReader();
    }

    private static final class Holder {

        private static final AppXmlReader instance = new AppXmlReader();
    }

    /**
     * Any parse or I/O failure is logged with the URI and gives an empty set, so a failed read
     * looks the same as a file with no zip entries.
     */
    public Set<String> read(String xmlUri) {
        try {
            Document doc = saxReader.read(xmlUri);
            return getLibs(doc);
        } catch (Exception e) {
            logger.error("read xml file error, xml url is {}", xmlUri, e);
            return Collections.EMPTY_SET;
        }
    }

    public static Set<String> getLibs(Document doc) {
        Set<String> result = new HashSet<>();
        Element root = doc.getRootElement();
        String rootName = root.getName();
        // 定义当前根节点元素
        List<Element> zipsElements = root.elements("zips");
        // When the root itself is zips, its own children are scanned instead of looking one level
        // down, e.g. <app><zips><zip>a.jar</zip></zips></app> and <zips><zip>a.jar</zip></zips>
        // both yield {a.jar}.
        if (rootName.equals("zips")) {
            zipsElements = Collections.singletonList(root);
        }
        for (Element zipsElement : zipsElements) {
            // 获取当前元素的所有子节点
            List<Element> zipElements = zipsElement.elements("zip");
            // 遍历所有节点
            for (Element e : zipElements) {
                String name = e.getName();
                String text = e.getText();
                if (name.equals("zip") && StringUtils.isNotEmpty(text)) {
                    result.add(text);
                }
            }
        }
        return result;
    }


}
