package psdi.app.workorder;

/**
 * Remote interface of an activity.
 */
public interface WOActivityRemote extends WORemote {
}
