package psdi.dm;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a migration package definition.
 */
public interface DMPackageDefRemote extends MboRemote {
}
