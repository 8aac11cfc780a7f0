package psdi.mbo;

/**
 * Marks an object whose rows form a parent/child hierarchy of the same object.
 */
public interface HierarchicalMboRemote extends MboRemote {
}
