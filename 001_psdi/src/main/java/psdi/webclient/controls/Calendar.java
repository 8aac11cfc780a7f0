/*
 * Drives a month-grid date picker that can also edit time, bound through its "datasrc" property to
 * a data bean whose return component is the field being edited. initialize reads the user's locale
 * and time zone, the server date and any popup hash passed in the opening event, then fills the
 * grid fields. Navigation and time events (changedate, spintime, the two-argument changedate)
 * update the shared month, year, day and time fields and currentCalendar, then mark the control
 * changed. render then runs updateCalendarParts and updateCalendarInfo to recompute the grid and
 * labels. setdate writes the chosen value back and closes the dialog.
 */
package psdi.webclient.controls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.components.CalendarTextBox;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.DataBeanListener;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class Calendar extends DatasrcInstance implements DataBeanListener
{
	/**
	 * Bean named by the "datasrc" property; this control registers as its listener and writes the
	 * picked value back through it.
	 */
	DataBean dataBean = null;
	/**
	 * Date being shown and edited; navigation and time events change it, and setdate reads it.
	 */
	private java.util.Calendar currentCalendar = null;
	/**
	 * Server date in the user's zone, used for the "current date" jump and for marking today's
	 * cell.
	 */
	private java.util.Calendar today = null;
	/**
	 * Holds only the displayed year and month; it is passed to the reflective hours lookup and in
	 * work-period events.
	 */
	private GregorianCalendar gc = new GregorianCalendar();
	
	private String currentDateString = null;
	private String hoursMsg = "";
	private String calendarType = "";
	/**
	 * Month fields are zero-based as in java.util.Calendar, so they can index months directly.
	 */
	private int month = -1;
	private int year = -1;
	private int day = -1;
	private int hours = -1;
	private int minutes = -1;
	private int seconds = -1;
	/**
	 * One-based grid column of the first day of the month, counted from firstDayOfWeek.
	 */
	private int startDay = -1;
	private int daysInMonth = -1;
	private int todaysMonth = -1;
	private int todaysYear = -1;
	private int todaysDay = -1;
	private int firstDayOfWeek = java.util.Calendar.SUNDAY;
	private int dayOfTheWeek = -1;
	private int ampm = -1;
	
	private String months[] = null;
	private String days[] = null;
	/**
	 * Per-day rows returned by the current record: index day-1, column 0 holds hours text and
	 * column 1 holds notes.
	 */
	private String availableHours[][] = null;
	private boolean current = false;
	private boolean supports24Hours = false;
	private boolean includeTime = false;
	private UserInfo userInfo = null;
	private Locale userLocale = null;
	/**
	 * True only while initialize runs its first refresh, so updateCalendarInfo skips the hours
	 * lookup then.
	 */
	private boolean inInitialize = false;
	/**
	 * Data type of the edited field; 4 turns on time editing, and 3 or 4 makes setdate store a
	 * Date, not a string.
	 */
	private int currentDataType = -1;
	/**
	 * Set from the opening event's value when it is a Hashtable; its c_datatype, c_datasrc and
	 * c_attribute keys steer type and write-back.
	 */
	private Hashtable popupInfo = null;
	
	@Override
	public void initialize()
	{
		super.initialize();
		
		try
		{
			// User info supplies locale and time zone for every calendar and formatter made below.
			userInfo = getWebClientSession().getUserInfo();
			userLocale = userInfo.getLocale();
			
			Date serverTime = MXServer.getMXServer().getDate();

			currentCalendar = java.util.Calendar.getInstance(userInfo.getTimeZone(), userInfo.getLocale());	
			today = java.util.Calendar.getInstance(userInfo.getTimeZone(),userInfo.getLocale());
			today.setTime(serverTime);
			
			// make the calendar pieces not lenient to check to see if the hour value is too high - this is for national languages
			if (userInfo.getLocale() != Locale.JAPAN)
			{
				currentCalendar.setLenient(false);
				gc.setLenient(false);
			}
			today.setLenient(false);
			
			Object eventVal = getWebClientSession().getCurrentEvent().getValue();
			if(eventVal != null && eventVal instanceof Hashtable)
				popupInfo = (Hashtable)eventVal;
			
			// With no data bean, no value is read here and setdate writes nothing back.
			dataBean = getWebClientSession().getDataBean(getProperty("datasrc"));
			if(dataBean != null)
			{
				dataBean.addListener(this);
			}
				
			calendarType = getProperty("calendartype");
			// "l" picks full weekday names and a server-date start plus an hours lookup; any other
			// type picks short names and the field's own value.
			months = new DateFormatSymbols(userLocale).getMonths();
			if(calendarType.equals("l"))
				days = new DateFormatSymbols(userLocale).getWeekdays();
			else
				days = new DateFormatSymbols(userLocale).getShortWeekdays();
		
			Date attributeDataValue = null;
			if(dataBean != null)
			{
				BoundComponentInstance component =(BoundComponentInstance)dataBean.getReturnComponent();
				if(component != null)
				{
					currentDataType = component.getDataType();
					// Dates are read only for types 4 and 3; popup info below can still override
					// the type.
					if(currentDataType == 4 || currentDataType == 3)
						attributeDataValue = dataBean.getDate(component.getProperty("dataattribute"));
				}
				
				if(popupInfo != null)
				{
					if(popupInfo.containsKey("c_datatype"))
					{
						if(popupInfo.get("c_datatype").toString().equals("DATE_TIME"))
							currentDataType = 4;
						else if(popupInfo.get("c_datatype").toString().equals("DATE"))
							currentDataType = 3;
					}
				}
			}
			
			if(currentDataType == 4)
				includeTime = true;
				
			if(attributeDataValue != null)
					currentCalendar.setTime(attributeDataValue);
			else
				currentCalendar.setTime(serverTime);
			
			// For type "l" the grid always opens on the server date, even when the bound attribute
			// has a value.
			if(calendarType.equalsIgnoreCase("l"))
			{
				currentCalendar.setTime(serverTime);
			}
			
			supports24Hours = MXFormat.supports24Hours(userLocale);
			if(supports24Hours)
				setProperty("supports24hours", "true");
				
			if(supports24Hours)
				currentCalendar.get(java.util.Calendar.HOUR_OF_DAY);
			else
				currentCalendar.get(java.util.Calendar.HOUR);
				
			// The flag keeps the reflective hours lookup out of this first refresh; later
			// refreshes from render run it.
			inInitialize = true;
			updateCalendarParts();
			updateCalendarInfo();
			inInitialize = false;
		} 
		catch (MXException e) 
		{
			e.printStackTrace();
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies date and time parts out of currentCalendar, works out grid layout, and leaves
	 * currentCalendar on the same day it had on entry.
	 */
	private void updateCalendarParts()
	{
		try
		{
			month = currentCalendar.get(java.util.Calendar.MONTH);	
			year = currentCalendar.get( java.util.Calendar.YEAR);
			day = currentCalendar.get(java.util.Calendar.DATE);
			if(includeTime)
			{
				// In 12-hour locales HOUR gives 0 to 11, so noon and midnight read as 0 here; ampm
				// keeps which half.
				hours = (supports24Hours) ? currentCalendar.get(java.util.Calendar.HOUR_OF_DAY) : currentCalendar.get(java.util.Calendar.HOUR);
				minutes = currentCalendar.get(java.util.Calendar.MINUTE);
				seconds = currentCalendar.get(java.util.Calendar.SECOND);
				ampm = currentCalendar.get(java.util.Calendar.AM_PM);
			}
			gc.set(java.util.Calendar.YEAR, year);
			gc.set(java.util.Calendar.MONTH, month);
			todaysMonth = today.get(java.util.Calendar.MONTH);
			todaysYear = today.get( java.util.Calendar.YEAR);
			todaysDay = today.get( java.util.Calendar.DATE);
		}
		catch (IllegalArgumentException e)
		{
			String error = e.getMessage();
			e.printStackTrace();
			System.out.println("Error in Calendar " + error);
			
			//this preps our state back to a good place for time only locales like japan
			if(error != null && error.indexOf("HOUR") > -1)
			{
				if(includeTime)
				{	
					if(supports24Hours)
					{
						currentCalendar.set(java.util.Calendar.HOUR_OF_DAY, 1);
						currentCalendar.get(java.util.Calendar.HOUR_OF_DAY);
					}
					else
						currentCalendar.set(java.util.Calendar.HOUR, 1);
					hours = (supports24Hours) ? currentCalendar.get(java.util.Calendar.HOUR_OF_DAY) : currentCalendar.get(java.util.Calendar.HOUR);
					minutes = currentCalendar.get(java.util.Calendar.MINUTE);
					seconds = currentCalendar.get(java.util.Calendar.SECOND);
					ampm = currentCalendar.get(java.util.Calendar.AM_PM);
				}
				month = currentCalendar.get(java.util.Calendar.MONTH);	
				year = currentCalendar.get( java.util.Calendar.YEAR);
				day = currentCalendar.get(java.util.Calendar.DATE);
				gc.set(java.util.Calendar.YEAR, year);
				gc.set(java.util.Calendar.MONTH, month);
				todaysMonth = today.get(java.util.Calendar.MONTH);
				todaysYear = today.get( java.util.Calendar.YEAR);
				todaysDay = today.get( java.util.Calendar.DATE);
			}
		}
		// current is true when the shown month is today's month, so the grid can mark today's
		// cell.
		if(month == todaysMonth && year == todaysYear)
			current = true;
		else
			current = false;
		
		daysInMonth = currentCalendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
		// Moving to the 1st gives the weekday the month starts on; the saved day is restored
		// below.
		currentCalendar.set(java.util.Calendar.DATE, 1);
		// do not change the locale of the calendar - we need to extract the information as is.
		dayOfTheWeek = currentCalendar.get(java.util.Calendar.DAY_OF_WEEK);
		// An empty "weekstart" property uses the locale's first weekday; otherwise it must parse
		// as a Calendar day constant (1 = Sunday).
		String fdow = getProperty("weekstart");
		if(fdow.equals(""))
			firstDayOfWeek = currentCalendar.getFirstDayOfWeek();
		else
			firstDayOfWeek = Integer.parseInt (fdow);
			
		// Example: the month starts on Wednesday (4). With Sunday (1) first, 1+((4-1+7)%7)=4, so
		// the 1st is in column 4. With Monday (2) first it is column 3. Adding 7 keeps the
		// remainder non-negative.
		startDay = 1+ ((dayOfTheWeek - firstDayOfWeek + 7)% 7);
		
		currentCalendar.set(java.util.Calendar.DATE, day);
	}

	/**
	 * Pushes month, year and time texts into properties for rendering; fixed labels are set only
	 * when the control is not flagged as changed.
	 */
	private void updateCalendarInfo()
	{
		setProperty("currentmonthtext", months[month]);
		setProperty("currentyeartext", Integer.toString(year));
		
		if(includeTime)
		{	
			String hourText = "";
			// %tM, %tS and %Tp format from the calendar object itself, so they give two-digit
			// minute and second and an upper-case AM/PM marker.
			String minText = String.format(userInfo.getLocale(), "%1$tM", currentCalendar);
			String secText = String.format(userInfo.getLocale(), "%1$tS", currentCalendar);
			String ampmText = String.format(userInfo.getLocale(), "%1$Tp", currentCalendar);
			
			if(supports24Hours)
				hourText = String.format(userInfo.getLocale(), "%1$tH", currentCalendar);
			else
				hourText = String.format(userInfo.getLocale(), "%1$tI", currentCalendar);
				
			setProperty("currenthourstext", hourText);
			
			setProperty("currentminutestext", minText);
			setProperty("currentsecondstext", secText);

			setProperty("currentampmtext", ampmText);
			
			setProperty("hourstitle", getWebClientSession().getMessage("ui", "hourtooltip", new String[]{hourText} ));
			setProperty("minutestitle", getWebClientSession().getMessage("ui", "mintooltip", new String[]{minText} ));
			setProperty("secondstitle", getWebClientSession().getMessage("ui", "sectooltip", new String[]{secText} ));
		}
		
		if(!hasChanged())
		{
			if(includeTime)
				setProperty("displaytime", "true");
				
			setProperty("nextmonthtext", getWebClientSession().getMessage("jspmessages", "nextmonth"));
			setProperty("previousmonthtext", getWebClientSession().getMessage("jspmessages", "prevmonth"));
			setProperty("nextyeartext", getWebClientSession().getMessage("jspmessages", "nextyear"));
			setProperty("previousyeartext", getWebClientSession().getMessage("jspmessages", "prevyear"));
			
			if(calendarType.equals("l"))
			{
				setProperty("currentdatetext", getCurrentDateString());
				setProperty("gotodatetext", getWebClientSession().getMessage("wallcalendar", "changecurrent"));
				// Wall calendars take the per-day label key from "daycellmsgkey", falling back to
				// "hours"; getHours puts each day's hours into that message.
				String daycelllabel = getProperty("daycellmsgkey");
				if(WebClientRuntime.isNull(daycelllabel))
					daycelllabel = "hours";
				hoursMsg =	getWebClientSession().getMessage("wallcalendar", daycelllabel);
			}
			else
			{
				setProperty("timeuptext", getWebClientSession().getMessage("jspmessages", "timeup"));
				setProperty("timedowntext", getWebClientSession().getMessage("jspmessages", "timedown"));
			}
		}
		if(calendarType.equals("l") && !inInitialize)
			getAvailableHours();
	}
	
	/**
	 * Handles a day or dialog button event. A "canceldialog" value closes at once; otherwise
	 * changedate applies the event first, so the written value is already updated.
	 */
	public int setdate()
	{
		try
		{
			if(getWebClientSession().getCurrentEvent().getValue().equals("canceldialog"))
			{
				getWebClientSession().queueEvent(new WebClientEvent("dialogclose", getParentInstance().getProperty("id"), null, getWebClientSession()));	
				return 1;
			}
			changedate();				
			// The value is written and the dialog closed only with a data bean and either
			// "closeondayselect" true or a "closedialog" event; otherwise the picker stays open.
			if (dataBean!=null&&(getProperty("closeondayselect").equals("true")||getWebClientSession().getCurrentEvent().getValue().equals("closedialog")))
			{

				// Popup calls name their own target bean and attribute; the value goes there as a
				// formatted string, and with no such bean only a console message is printed.
				if(popupInfo != null && popupInfo.containsKey("c_attribute"))
				{
					String dateValue = dateString();
					DataBean targetDatabean = null;
					if(popupInfo.containsKey("c_datasrc"))
					{
						targetDatabean = getWebClientSession().getDataBean(popupInfo.get("c_datasrc").toString());
					}
					
					if(targetDatabean != null)
					{
						String attrib =popupInfo.get("c_attribute").toString();
						targetDatabean.setValue(attrib, dateValue);
					}
					else
					{
						System.out.println("System could not find a data source to set the value for attribute : " + popupInfo.get("c_attribute").toString());
					}
				}
				else
				{
					// Non-date return fields get a locale-formatted string; date and date-time
					// fields get the Date itself.
					if (currentDataType!=4 && currentDataType!=3)
					{	
						String dateValue = dateString();
						dataBean.setValue(dataBean.getReturnComponentId(), dateValue);
					}
					else
					{
						dataBean.setDate(dataBean.getReturnComponentId(), currentCalendar.getTime());
					}
				}
				getWebClientSession().queueEvent(new WebClientEvent("dialogclose", getParentInstance().getProperty("id"), null, getWebClientSession()));
			}
		} 
		catch (MXException e) 
		{
			getWebClientSession().showMessageBox(getWebClientSession().getCurrentEvent(), e);
			e.printStackTrace();
		}
		return 1;
	}
	
	/*
	 * works out which day was selected in a work calendar and passes it on
	 * in a new event of the same type for the current application
	*/
	public int thisdayworkperiods()
	{
		// The event value is the clicked day of the shown month; the Gregorian calendar carrying
		// year, month and that day goes to the current app in a new event.
		String dayValue = getWebClientSession().getCurrentEvent().getValueString();		
		if(dayValue != null && !dayValue.equals(""))
		{
			gc.set(GregorianCalendar.YEAR, year);
			gc.set(GregorianCalendar.MONTH, month);
			gc.set(GregorianCalendar.DAY_OF_MONTH, Integer.parseInt(dayValue));
			getWebClientSession().queueEvent(new WebClientEvent(getWebClientSession().getCurrentEvent().getType(), 
						getWebClientSession().getCurrentAppId(), gc, getWebClientSession()) );
		}
		return 1;
	}

	/**
	 * Applies one navigation event to the month, year and day fields, keeps the day valid for the
	 * new month, writes everything back into currentCalendar and marks the control changed. Empty
	 * event values change nothing.
	 */
	public int changedate()
	{
		//changedate fires a bunch if you don't do the following steps
		//this is due to invalid dates being thrown in the calendar (april 31, feb 30 & 31 etc)

		int oldmonth = month;
		int oldday = day;
		int oldyear = year;
		String eventValue = getWebClientSession().getCurrentEvent().getValueString();

		if(WebClientRuntime.isNull(eventValue))
		{
			//do nothing and bypass for null based events
		}
		else
		{
			if(eventValue.startsWith("day"))
			{
				// Day events look like "day:15"; the number after the colon becomes the selected
				// day.
				day = Integer.parseInt(eventValue.substring(eventValue.indexOf(":") + 1, eventValue.length()));
			}
			else if(eventValue.equals("previousmonth"))
			{
				if(month != java.util.Calendar.JANUARY)
				{
					month --;
				}
				else
				{
					month = java.util.Calendar.DECEMBER;
					year --;
				}
			}
			else if(eventValue.equals("nextmonth"))
			{
				if(month != java.util.Calendar.DECEMBER)
					month ++;
				else
				{
					month = java.util.Calendar.JANUARY;
					year++;
				}
			}
			else if(eventValue.equals("previousyear"))
				year --;
			else if(eventValue.equals("nextyear"))
				year ++;
			else if(eventValue.equals("currentdate"))
			{
				month = todaysMonth;
				year = todaysYear;
				day = todaysDay;
			}
			else if(eventValue.startsWith("time"))
			{
				// Time buttons act on whichever text box has focus; its "valuepart" names the part
				// and an empty one shows a prompt.
				String currentFocusField = getWebClientSession().getCurrentApp().getCurrentPage().get("currentfocusid").toString();
				ComponentInstance ctb = getComponent(currentFocusField);
				String valuepart = ctb.getProperty("valuepart");
				if(valuepart.equals(""))
				{
					getWebClientSession().showMessageBox(getWebClientSession().getCurrentEvent(), "jspmessages",  "selecttimepart" ,null);
					return 1;
				}
				
				if(eventValue.equals("timeup"))
				{
					((CalendarTextBox)ctb).increment();
					return 1;
				}
				else if(eventValue.equals("timedown"))
				{
					((CalendarTextBox)ctb).decrement();
					return 1;
				}
				else
				{
					if(valuepart.equals("ampm"))
					{
						if(currentCalendar.get(java.util.Calendar.AM_PM) == java.util.Calendar.AM)
							ampm = java.util.Calendar.PM;
						else
							ampm = java.util.Calendar.AM;
					}
				}
			}
			
			// Example: on 31 January 2023, "nextmonth" gives February, which has 28 days, so day
			// becomes 28. The February test also catches 29 February 2024 then "nextyear": month
			// is unchanged but 2025 has 28 days.
			if(oldmonth != month || month == java.util.Calendar.FEBRUARY && oldyear != year)
			{
				GregorianCalendar gctemp = new GregorianCalendar(year, month, 1);
				int maxdays = gctemp.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
				
				if(day > maxdays)
					day = maxdays;
			}
			//have to reset the calendars here
			currentCalendar.set(java.util.Calendar.DATE, day);				
			currentCalendar.set(java.util.Calendar.YEAR, year);
			currentCalendar.set(java.util.Calendar.MONTH, month);

			gc.set(java.util.Calendar.YEAR, year);
			gc.set(java.util.Calendar.MONTH, month);
			
			if(includeTime)
			{	
				if(supports24Hours)
				{
					// The get makes the calendar recompute now, so a bad hour is found here rather
					// than at a later read.
					currentCalendar.set(java.util.Calendar.HOUR_OF_DAY, hours);
					currentCalendar.get(java.util.Calendar.HOUR_OF_DAY);
				}
				else
				{
					// HOUR takes 0 to 11, so 12 becomes 0 and AM_PM below picks noon or midnight.
					if(hours == 12)
						hours = 0;
					currentCalendar.set(java.util.Calendar.HOUR, hours);
					currentCalendar.get(java.util.Calendar.HOUR);
				}
					
				currentCalendar.set(java.util.Calendar.MINUTE, minutes);
				currentCalendar.set(java.util.Calendar.SECOND, seconds);
				if(!supports24Hours)
					currentCalendar.set(java.util.Calendar.AM_PM, ampm);
			}
			setChangedFlag();
		}
		return 1;
		
	}
	
	/**
	 * Applies a typed value to hours, minutes, seconds or year; an empty value counts as "00".
	 * Other types change nothing but still resync the time parts and year.
	 */
	public void changedate(String type, String valueTyped)
	{
		if(WebClientRuntime.isNull(valueTyped))
			valueTyped = "00";
		
		if(type.equals("hours"))
			hours = Integer.parseInt(valueTyped);
		else if(type.equals("minutes"))
			minutes = Integer.parseInt(valueTyped);
		else if(type.equals("seconds"))
			seconds = Integer.parseInt(valueTyped);
		else if(type.equals("year"))
			year = Integer.parseInt(valueTyped);
		if(includeTime)
		{
			// A rejected hour or AM/PM setting is ignored, and minutes and seconds are still
			// applied.
			try
			{
				if(supports24Hours)
				{
					currentCalendar.set(java.util.Calendar.HOUR_OF_DAY, hours);
					currentCalendar.get(java.util.Calendar.HOUR_OF_DAY);
				}
				else
				{	
					if(hours == 12)
						hours = 0;
					currentCalendar.set(java.util.Calendar.HOUR, hours);
				}
					
				if(!supports24Hours)
					currentCalendar.set(java.util.Calendar.AM_PM, ampm);
			}
			catch (IllegalArgumentException ia)
			{
			}
		
			currentCalendar.set(java.util.Calendar.MINUTE, minutes);
			currentCalendar.set(java.util.Calendar.SECOND, seconds);
		}	
		currentCalendar.set(java.util.Calendar.YEAR, year);
		setChangedFlag();
	}

	/**
	 * Steps one time part with wraparound, then writes the time back into currentCalendar. Any
	 * type other than hours or minutes reads seconds as its start value.
	 */
	public void spintime(String type, boolean increment)
	{
		int time = -1;
		if(type.equals("hours"))
			time = hours;
		else if(type.equals("minutes"))
			time = minutes;
		else
			time = seconds;
		
		if(type.equals("hours"))
		{
			if(increment)
			{
				if(supports24Hours)
				{
					// In 24-hour mode the hour wraps 23 to 0 going up and 0 to 23 going down.
					if(time == 23)
						time = 0;
					else
						time++;
				}
				else
				{	
					// In 12-hour mode 12 and 0 both step up to 1, and going down 1 becomes 12 and
					// 0 becomes 11; a 12 is stored as 0 in HOUR below.
					if(time == 12 || time == 0)
						time = 1;
					else
						time ++;
				}
			}
			else
			{		
				if(supports24Hours)
				{			
					if(time == 0)
						time = 23;
					else
						time--;
				}
				else
				{	
					if(time == 0)
						time = 11;
					else if(time == 1)
						time = 12;
					else
						time --;
				}
			}
			
			hours = time;
			
		}
		else if(type.equals("minutes") || type.equals("seconds"))
		{
			if(increment)
			{
				// Minutes and seconds wrap between 59 and 0 in both directions.
				if(time == 59)
					time = 0;
				else
					time++;
			}
			else
			{
				if(time == 0)
					time = 59;
				else
					time--;
			}
			if(type.equals("minutes"))
				minutes = time;
			else
				seconds = time;
		}
		else if(type.equals("ampm"))
		{
			// AM/PM flips against the calendar's current half, not the cached ampm field.
			if(currentCalendar.get(java.util.Calendar.AM_PM) == java.util.Calendar.AM)
				ampm = java.util.Calendar.PM;
			else
				ampm = java.util.Calendar.AM;
		}
		
		if(includeTime)
		{
			try
			{			
				if(supports24Hours)
				{
					currentCalendar.set(java.util.Calendar.HOUR_OF_DAY, hours);
					currentCalendar.get(java.util.Calendar.HOUR_OF_DAY);
				}
				else
				{
					if(hours == 12)
						hours = 0;
					currentCalendar.set(java.util.Calendar.HOUR, hours);
				}
					
				if(!supports24Hours)
					currentCalendar.set(java.util.Calendar.AM_PM, ampm);
			}
			catch (IllegalArgumentException ia)
			{
			}
		
			currentCalendar.set(java.util.Calendar.MINUTE, minutes);
			currentCalendar.set(java.util.Calendar.SECOND, seconds);
		}
		setChangedFlag();
	}
	
	/**
	 * Shows the typed year that was refused, passed as the message parameter.
	 */
	public int invalidyear()
	{
		String eventValue = getWebClientSession().getCurrentEvent().getValueString();
		String params[] = new String[1];
		params[0] = eventValue;
		getWebClientSession().showMessageBox(getWebClientSession().getCurrentEvent(), "wallcalendar", "invalidyear", params);
		return 1;
	}
	
	/**
	 * Gets a month of per-day hours from the current app's record by calling its
	 * getMonthsAvailbleHours(GregorianCalendar) method through reflection with gc. It runs again
	 * only when the control changed or no data exists yet. Every failure is printed and leaves the
	 * old array in place.
	 */
	private void getAvailableHours()
	{
		try
		{
			if(hasChanged() || availableHours == null)
			{
				MboRemote currMbo = getWebClientSession().getCurrentApp().getAppBean().getMbo();
				
				if(currMbo != null)
				{
					Class sourceClass = currMbo.getClass();
					
					Class<?>[]  parameterClasses = { Class.forName("java.util.GregorianCalendar") };
					Object [] parameters = new Object[] { gc };
					Method m = sourceClass.getMethod("getMonthsAvailbleHours", parameterClasses);
					Object returnValue = m.invoke(currMbo,  parameters);
					// Results of any other type are ignored, so the array stays null or keeps its
					// earlier month.
					if(returnValue instanceof String[][])
					{	
						availableHours = (String[][])returnValue;
					}
				}
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		} 
		catch (MXException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} 
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		} 
		catch (InvocationTargetException e) 
		{
			e.printStackTrace();
		} 
	}

	/**
	 * Formats today's server date in the user's full date style and zone, with number grouping on,
	 * and puts it into the "currentdate" message.
	 */
	public String getCurrentDateString()
	{
		DateFormat formatter = DateFormat.getDateInstance(DateFormat.FULL, userLocale);
		formatter.setTimeZone(userInfo.getTimeZone());
		NumberFormat fmt = NumberFormat.getNumberInstance(userLocale);
		fmt.setGroupingUsed(true);
		formatter.setNumberFormat(fmt);
		
		currentDateString = formatter.format(today.getTime());
		String[] dateParams = new String[1];
		dateParams[0] = currentDateString;
		
		currentDateString =  WebClientRuntime.replaceParams(getWebClientSession().getMessage("wallcalendar", "currentdate"), dateParams);
		return currentDateString;
	}
	
	
	/**
	 * Refreshes the grid and labels only when something marked the control changed, so a plain
	 * redraw reuses the computed fields.
	 */
	@Override
	public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(hasChanged())
		{
			updateCalendarParts();
			updateCalendarInfo();
		}
		if(needsRender())
		{
			setChangedFlag();
		}
		return super.render();
	}
	
	/**
	 * dayNum is 1-based and indexes row dayNum-1; with no lookup data, or blank notes, it returns
	 * an empty string.
	 */
	public String getHTMLNotes(int dayNum)
	{
		if( availableHours == null)
			getAvailableHours();
		if (availableHours == null)
			return "";
		String notes = availableHours[dayNum - 1][1];
		if(notes == null || notes.equals(""))
			return "";	
		
		return notes;
	}
	
	/**
	 * Puts a day's hours text into the day-cell label message; missing data or blank hours give an
	 * empty string.
	 */
	public String getHours(int dayNum)
	{
		if( availableHours == null)
			getAvailableHours();
		if (availableHours == null)
			return "";
		String hours = availableHours[dayNum - 1][0];
		if(hours == null || hours.equals(""))
			return "";
		
		return WebClientRuntime.replaceParams(hoursMsg, new String[]{hours} );
	}

	
	/**
	 * Any data or structure change from the bound bean only marks the control changed; the refresh
	 * happens on the next render.
	 */
	public void dataChangedEvent(DataBean speaker)
	{
		structureChangedEvent(speaker);
	}

	public void structureChangedEvent(DataBean speaker)
	{
		setChangedFlag();
	}

	public java.util.Calendar getToday()
	{
		return today;
	}
	
	public boolean isCurrent()
	{
		return current;
	}
	
	public int getDaysInMonth()
	{
		return daysInMonth;
	}
	
	public int getFirstDayOfWeek()
	{
		return firstDayOfWeek;
	}
	
	public int getTodaysMonth()
	{
		return todaysMonth;
	}
	
	public int getTodaysYear()
	{
		return todaysYear;
	}
	
	public int getTodaysDay()
	{
		return todaysDay;
	}
	
	public int getStartDay()
	{
		return startDay;
	}
	
	public int getMonth()
	{
		return month;
	}
	
	public int getYear()
	{
		return year;
	}
	
	public int getDay()
	{
		return day;
	}
	
	public String[] getDays()
	{	
		return days;
	}
	
	public String[] getMonths()
	{
		return months;
	}
	
	public String getStartDateAttribute()
	{
		return getProperty("startdateattribute");
	}
	
	public String getEndDateAttribute()
	{
		return getProperty("enddateattribute");
	}
	
	/**
	 * Reads the month from the live calendar, so it can differ from the month field until the next
	 * refresh.
	 */
	public String getCurrentMonth()
	{
		return months[currentCalendar.get(java.util.Calendar.MONTH)];
	}
	
	/**
	 * Formats currentCalendar as date and time or date only, depending on includeTime, in the
	 * user's locale; only the date-time form also uses the time zone.
	 */
	private String dateString()
	{
		String dateValue = null;
		if(includeTime)
			dateValue = MXFormat.dateTimeToString(currentCalendar.getTime(), getWebClientSession().getUserInfo().getLocale(), getWebClientSession().getUserInfo().getTimeZone());
		else
			dateValue = MXFormat.dateToString(currentCalendar.getTime(), getWebClientSession().getUserInfo().getLocale());
		return dateValue;
	}

}
