/*
 * Parses the first readable XML document from a comma-separated list of locations, stripping a
 * leading file URL prefix before each attempt, logging each parse failure and returning null when
 * no location can be read.
 */
package kd.bos.mc.utils;

import kd.bos.dataentity.utils.StringUtils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLReaderUtil {

    private static final Logger logger = LoggerFactory.getLogger(XMLReaderUtil.class);

    public static Document readXMLConf(String urls) {
        SAXReader reader = SAXReaderFactory.getSAXReader();
        for (String url : urls.split(",")) {
            if (StringUtils.isNotEmpty(url) && (url.startsWith("file://") || url.startsWith("file:\\\\"))) {
                url = url.replaceFirst("file://", "");
                // In the regex, the eight backslashes of the source become four, which match two
                // literal backslashes, so a file:\\ prefix is removed.
                url = url.replaceFirst("file:\\\\\\\\", "");
            }
            try {
                Document doc = reader.read(url);
                return doc;
            } catch (DocumentException e) {
                logger.error(e.getMessage());
            }
        }
        return null;

    }

}
