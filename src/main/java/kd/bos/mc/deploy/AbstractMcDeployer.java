/*
 * Contract for every deployer: collect its custom config keys, deploy, then report. The static
 * helpers join report lines and turn key varargs into a list.
 */
package kd.bos.mc.deploy;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;

public abstract class AbstractMcDeployer {

    public abstract Set<String> initCustomKeys();

    public abstract void doDeploy() throws Exception;

    public abstract String doReport();

    /**
     * Joins report lines with newlines, so ["a","b"] gives "a\nb"; an empty list gives
     * StringUtils.getEmpty().
     */
    static String doReport(List<String> reports) {
        return reports.isEmpty() ? StringUtils.getEmpty() : String.join("\n", reports);
    }

    static List<String> getCustomKeys(String... keys) {
        return Arrays.stream(keys).collect(Collectors.toList());
    }

    interface McDeployHandler {

        void handle(AbstractMcDeployer deployer) throws Exception;

    }

}
