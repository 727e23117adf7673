/*
 * Stand-in for the host platform's import context, not its code: the entity imported into and the
 * import options (importtype: new, override, overridenew).
 */
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
    private final String entityName;
    private final Map<String, Object> option;

    public ImportContext(String entityName, Map<String, Object> option) {
        this.entityName = entityName;
        this.option = option;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
