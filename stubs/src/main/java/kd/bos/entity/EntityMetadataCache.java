/*
 * Stand-in for the host platform's metadata cache, not its code: every entity name is a type.
 */
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
