/*
 * Supplies the month list for a date-selector field and resets the day of month when the month
 * changes. getList fetches DATESELECTORMONTH rows through a relationship that binds this field's
 * own name. When no row matches, it returns the set's getMonths instead.
 */
package psdi.common.dateselector.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

public class FldMonthsOfYear extends MboValueAdapter
{

    public FldMonthsOfYear(MboValue mbv) throws MXException
    {
        super(mbv);
    }

    @Override
    public MboSetRemote getList() throws MXException, RemoteException
    {
        String relationship = "month = :" + this.getMboValue().getName();
        MboSetRemote ms = getMboValue().getMbo().getMboSet("$DATESELECTORMONTH", "DATESELECTORMONTH", relationship);
        if (ms.isEmpty())
        {
            DateSelectorMonthSet set = (DateSelectorMonthSet) ms;
            ms = set.getMonths();
        }
        return ms;
    }

    @Override
    public boolean hasList()
    {
        return true;
    }

    /*
     * If Month of Year is modified, reset day of month to '01'
     */
    @Override
    public void action() throws MXException, RemoteException
    {
        MboRemote mbo = getMboValue().getMbo();
        if (getMboValue().isModified())
        {
            // The day resets to "01" on any modification, so a day such as 31 cannot remain after
            // switching to a shorter month.
            mbo.setValue("yearmonthday", "01", 11L);
        }
    }
}
