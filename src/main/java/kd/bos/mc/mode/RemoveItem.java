/*
 * Describes one item to remove by type, name and output path, with an optional map of RemoveClass
 * lists set separately.
 */
package kd.bos.mc.mode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RemoveItem {

    public static final String TYPE_JAR = "jar";
    public static final String TYPE_CLASS = "class";

    /**
     * Arrays.asList gives a fixed-size list: add or remove throws UnsupportedOperationException.
     * The constructor does not check a type against it.
     */
    public static final List<String> REMOVE_TYPE = Arrays.asList(TYPE_JAR, TYPE_CLASS);

    private String type;
    private String name;
    private String outputPath;
    /**
     * Stays null until setClasses is called.
     */
    private Map<String, List<RemoveClass>> classes;

    public RemoveItem(String type, String name, String outputPath) {
        this.type = type;
        this.name = name;
        this.outputPath = outputPath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public Map<String, List<RemoveClass>> getClasses() {
        return classes;
    }

    public void setClasses(Map<String, List<RemoveClass>> classes) {
        this.classes = classes;
    }
}
