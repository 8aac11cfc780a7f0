package psdi.mbo;

/**
 * Marks an object whose rows link to rows of other objects.
 */
public interface LinkedMboRemote extends MboRemote {
}
