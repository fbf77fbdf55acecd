/*
 * Builds a dom4j SAXReader whose parser features refuse DOCTYPE declarations and do not load
 * external entities or external DTDs.
 */
package kd.bos.mc.utils;

import kd.bos.mc.common.log.LoggerBuilder;

import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * XML 读取器：禁用 DTD 与外部实体（防 XXE）
 */
public class SAXReaderFactory {

    private static final Logger LOGGER = LoggerBuilder.getLogger(SAXReaderFactory.class);

    private SAXReaderFactory() {
    }

    public static SAXReader getSAXReader() {
        SAXReader reader = new SAXReader();
        try {
            // Features are applied in order. If the parser rejects one, the error is only logged,
            // the later features are skipped, and the reader is still returned.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            LOGGER.error("Set SAXReader feature failed.", e);
        }
        return reader;
    }
}
