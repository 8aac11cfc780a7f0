package psdi.common.dateselector.virtual;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;

import psdi.common.dateselector.DateSelectorUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * Prevents a user from entering a day of month that does not exist.
 */
public class FldDaysOfMonth extends MboValueAdapter
{
    public FldDaysOfMonth(MboValue mbv) throws MXException
    {
        super(mbv);
    }

    @Override
    public MboSetRemote getList() throws MXException, RemoteException
    {
        String relationship = "dayofmonth = :" + this.getMboValue().getName();
        // Looks for a row matching the current value first; when there is none, the full list of
        // days is built from DateSelectorDOMSet.
        MboSetRemote ms = getMboValue().getMbo().getMboSet("$DATESELECTORDOM", "DATESELECTORDOM", relationship);
        if (ms.isEmpty())
        {
            DateSelectorDOMSet set = (DateSelectorDOMSet) ms;
            ms = set.getDatesForMonth();
        }
        return ms;
    }

    @Override
    public boolean hasList()
    {
        return true;
    }

    /*
     * For a selected month and selected DayOfMonth, make sure a valid Day can be entered. Check if there are as many
     * days as the DOM. Some months have less than 31 days. Examples: Feb => 28 Nov => 30
     */
    @Override
    public void validate() throws MXException, RemoteException
    {
        MboValue thisValue = getMboValue();

        // An empty value is allowed and skips all checks.
        if (thisValue.isNull())
            return;

        int dom = MXFormat.stringToInt(thisValue.getString());

        // Allows 0 through 31, so 0 passes the range check.
        if (dom < 0 || dom > 31)
            throw new MXApplicationException("dateselector", "invaliddom");

        MboRemote mbo = thisValue.getMbo();

        if (!mbo.isNull("yearmonth"))
        {
            int monthAsInt = DateSelectorUtil.getMonthAsInt(mbo.getUserInfo().getLocale(),
                    mbo.getString("yearmonth"));
            // Non-lenient, so an out-of-range field throws instead of rolling into the next month.
            Calendar c = Calendar.getInstance();
            c.setLenient(false);
            // The month's length is taken in the current year, so February allows 29 only in a
            // leap year.
            c.setTime(new Date());
            c.set(Calendar.MONTH, monthAsInt);
            // The day is set to 1 before reading the maximum, so a current day of 31 cannot push a
            // short month forward.
            c.set(Calendar.DATE, 1);
            int maxDOM = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (dom > maxDOM)
                throw new MXApplicationException("dateselector", "invaliddom");

        }

    }
}
