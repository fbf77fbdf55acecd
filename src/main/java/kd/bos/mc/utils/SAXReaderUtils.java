/*
 * Parses XML into dom4j Documents from a string, a URL or a File. Each call takes a reader from
 * SAXReaderFactory. The read overloads for a URL or File let DocumentException propagate. The
 * string read and the tryRead variants log a warning and return null on a parse failure, so their
 * callers must check for null.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.StringReader;

import kd.bos.mc.common.log.LoggerBuilder;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;

public class SAXReaderUtils {

    private static final Logger logger = LoggerBuilder.getLogger(SAXReaderUtils.class);

    private SAXReaderUtils() {
    }

    /**
     * Parses content itself; filePath is used only in the warning text, and nothing is read from
     * it.
     */
    public static Document read(String filePath, String content) {
        SAXReader saxReader = SAXReaderFactory.getSAXReader();
        try {
            return saxReader.read(new StringReader(content));
        } catch (DocumentException e) {
            logger.warn("try read file failure. filePath is : {}", filePath);
        }
        return null;
    }

    public static Document read(String url) throws DocumentException {
        SAXReader saxReader = SAXReaderFactory.getSAXReader();
        return saxReader.read(url);
    }

    public static Document read(File file) throws DocumentException {
        SAXReader saxReader = SAXReaderFactory.getSAXReader();
        return saxReader.read(file);
    }

    /**
     * Returns null instead of throwing when the URL cannot be read or parsed.
     */
    public static Document tryRead(String url) {
        SAXReader saxReader = SAXReaderFactory.getSAXReader();
        try {
            return saxReader.read(url);
        } catch (DocumentException e) {
            logger.warn("try read file failure. url is : {}", url);
        }
        return null;
    }

    /**
     * Returns null instead of throwing; the warning shows the absolute path.
     */
    public static Document tryRead(File file) {
        SAXReader saxReader = SAXReaderFactory.getSAXReader();
        try {
            return saxReader.read(file);
        } catch (DocumentException e) {
            logger.warn("try read file failure. file is : {}", file.getAbsolutePath());
        }
        return null;
    }
}
