/*
 * Mutable holder for an include-prefix string and an exclude-prefix string, each kept as one
 * string rather than a list; toString prints both in quotes and shows an unset value as null.
 */
package kd.bos.mc.upgrade.pojo;

public class CustomizedPriority {
    private String includePrefixes;
    private String excludePrefixes;

    public String getIncludePrefixes() {
        return includePrefixes;
    }

    public void setIncludePrefixes(String includePrefixes) {
        this.includePrefixes = includePrefixes;
    }

    public String getExcludePrefixes() {
        return excludePrefixes;
    }

    public void setExcludePrefixes(String excludePrefixes) {
        this.excludePrefixes = excludePrefixes;
    }

    @Override
    public String toString() {
        return "CustomizedPriority{" +
                "includePrefixes='" + includePrefixes + '\'' +
                ", excludePrefixes='" + excludePrefixes + '\'' +
                '}';
    }
}
