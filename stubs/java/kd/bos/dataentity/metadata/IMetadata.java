/*
 * Stand-in for the host's kd.bos.dataentity.metadata.IMetadata: anything in the entity metadata that has a name.
 */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
