package psdi.app.scconfig;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a start center template (SCTEMPLATE).
 */
public interface StartCenterTemplateRemote extends MboRemote {
}
