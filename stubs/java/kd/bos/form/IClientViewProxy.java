/*
 * Stand-in for the host's kd.bos.form.IClientViewProxy: the actions a page sends to the browser,
 * kept in order (name, parameter) so a run can read them.
 */
package kd.bos.form;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IClientViewProxy {

    private final List<Map.Entry<String, Object>> actions = new ArrayList<>();

    public void addAction(String name, Object param) {
        actions.add(new AbstractMap.SimpleEntry<>(name, param));
    }

    public List<Map.Entry<String, Object>> getActions() {
        return actions;
    }
}
