/*
 * Records one ownership change of a work order. On add, a new row copies the owning work order's
 * number, class, owner group, owner, site and org, and stamps the date and the user who made the
 * change.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

public class OwnerHistory extends Mbo
    implements OwnerHistoryRemote
{

    public OwnerHistory(MboSet ms)
        throws MXException, RemoteException
    {
        super(ms);
    }

    public void init()
        throws MXException
    {
        setFlag(7L, true);
        super.init();
    }

    public void add()
        throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        Date currentDate = MXServer.getMXServer().getDate();
        setValue("WONUM", owner.getString("WONUM"), 2L);
        setValue("WOCLASS", owner.getString("WOCLASS"), 2L);
        setValue("OWNERGROUP", owner.getString("OWNERGROUP"), 2L);
        setValue("OWNER", owner.getString("OWNER"), 2L);
        // OWNDATE takes the server date either way; only the flag passed differs between a work
        // order still being added and an existing one.
        if(owner.toBeAdded())
            setValue("OWNDATE", currentDate, 3L);
        else
            setValue("OWNDATE", currentDate, 2L);
        setValue("SITEID", owner.getString("SITEID"), 2L);
        setValue("ORGID", owner.getString("ORGID"), 2L);
        setValue("OWNERCHANGEBY", getUserInfo().getUserName(), 2L);
    }
}
