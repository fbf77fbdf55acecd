/*
 * Stand-in for the host's kd.bos.dataentity.resource.ResManager: multilingual resources. No resource
 * bundles here: the text given (Chinese) is the message, formatted with the arguments if any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
