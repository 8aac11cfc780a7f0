package psdi.webclient.beans.servicedesk;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.ticket.IncidentRemote;
import psdi.app.ticket.ProblemRemote;
import psdi.app.ticket.TKTemplate;
import psdi.app.ticket.TKTemplateSetRemote;
import psdi.app.ticket.TicketRemote;
import psdi.app.ticket.TicketSet;
import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ProfileRemote;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.beans.common.StatefulAppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.RequestHandler;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

/**
 * Application bean for ticket applications (SR, incident, problem) that handles the ticket menu
 * actions. Each action handler returns 1 after reporting errors in a message box, except OWNER,
 * which returns 2.
 */
public class TicketAppBean extends StatefulAppBean
{
	/**
	 * Owner group as it was when the Owner dialog opened, so cancelDialog can put it back.
	 */
	private String previousOwnerGroup;

	//This does the OWNERSHIP for a Ticket
	public int OWNERSHIP() throws MXException, java.rmi.RemoteException
	{
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		// On the list tab the action applies to the results set. Otherwise it applies only to the
		// record open in the main tab.
		if (app.onListTab())
		{
			resultsBean.hasRecordsForAction();
			// only the selected records are processed when the table is in selection mode
			if (resultsBean.getTableStateFlags().isFlagSet(32768L))
			{
				// This loop has no upper bound. It ends at the first index where getMbo returns
				// null, which is one past the last row.
				for (int i = 0; ; i++)
				{
					MboRemote ticket = resultsBean.getMbo(i);
					if (ticket != null)
					{
						if (ticket.isSelected())
						{
							try
							{
								// A failed authorization or ownership call on one ticket is stored
								// as a warning on its set, and the loop moves on. One refused
								// ticket therefore does not stop the rest of the batch.
								ticket.sigOptionAccessAuthorized("OWNERSHIP");
								((TicketRemote) ticket).ownership();
							}
							catch (MXException e)
							{
								((TicketSet) ticket.getThisMboSet()).addWarning(e);
							}
						}
					}
					else
						break;
				}
			}
			else
			{
				// Same as the loop above, but every row is processed because the table is not in
				// selection mode.
				for (int i = 0; ; i++)
				{
					MboRemote ticket = resultsBean.getMbo(i);
					if (ticket != null)
					{
						try
						{
							ticket.sigOptionAccessAuthorized("OWNERSHIP");
							((TicketRemote) ticket).ownership();
						}
						catch (MXException e)
						{
							((TicketSet) ticket.getThisMboSet()).addWarning(e);

						}
					}
					else
						break;
				}
			}
			// Warnings collected during the loop are shown once, as a group. After that, every
			// ticket that did change is saved in one save call.
			TicketSet tkset = (TicketSet) resultsBean.getMboSet();
			clientSession.addMXWarnings(tkset.getWarnings());
			clientSession.handleMXWarnings(false);
			resultsBean.save();
		}
		else if (appBean != null)
		{
			TicketRemote ticketRemote = (TicketRemote) appBean.getMbo();
			ticketRemote.ownership();
			appBean.save();
		}
		sessionContext.queueRefreshEvent();
		return 1;
	}

	//This is used to create a new SR from a ticket
	public int CREATESR() throws MXException, java.rmi.RemoteException
	{
		WebClientEvent event = sessionContext.getCurrentEvent();
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		try
		{
			// Pending edits are saved before the related record is created from the ticket.
			appBean.save();
			TicketRemote ticketRemote = (TicketRemote) appBean.getMbo();
			MboRemote srRemote = ticketRemote.createSR();
			// The new ticket's id is read before reset, while srRemote is still the record just
			// created.
			String parms[] = new String[1];
			parms[0] = srRemote.getString("ticketid");
			appBean.save();
			// Reset reloads the set, and next moves to a current record again, so the screen shows
			// the saved state.
			appBean.reset();
			appBean.next();
			Utility.showMessageBox(event, "ticket", "SRCreated", parms);

			// Only when the user is already in the SR application does the screen switch to the
			// new SR. In other applications it stays on the source ticket.
			if (app.getApp().equalsIgnoreCase("SR"))
			{
				// change app to the new SR
				long uid = srRemote.getInt("ticketuid");
				// The int ticketuid is widened to long for the lookup.
				getMboForUniqueId(uid);
			}
			// Refresh
			sessionContext.queueRefreshEvent();
		}
		catch (MXException mxe)
		{
			Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
		}
		return 1;
	}

	//This is used to create a new Problem from a ticket
	public int CREATEPROB() throws MXException, java.rmi.RemoteException
	{
		WebClientEvent event = sessionContext.getCurrentEvent();
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		try
		{
			appBean.save();
			TicketRemote ticketRemote = (TicketRemote) appBean.getMbo();
			// Follows the same save, create, save, reset sequence as CREATESR.
			MboRemote problemRemote = ticketRemote.createProblem();
			String parms[] = new String[1];
			parms[0] = problemRemote.getString("ticketid");
			appBean.save();
			appBean.reset();
			appBean.next();
			Utility.showMessageBox(event, "ticket", "ProblemCreated", parms);

			if (app.getApp().equalsIgnoreCase("PROBLEM"))
			{
				// change app to the new problem
				long uid = problemRemote.getInt("ticketuid");
				getMboForUniqueId(uid);
			}
			// Refresh
			sessionContext.queueRefreshEvent();
		}
		catch (MXException mxe)
		{
			Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
		}
		return 1;
	}

	//This is used to create a new Incident from a ticket
	public int CREATEINC() throws MXException, java.rmi.RemoteException
	{
		WebClientEvent event = sessionContext.getCurrentEvent();
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		try
		{
			appBean.save();
			TicketRemote ticketRemote = (TicketRemote) appBean.getMbo();
			// Follows the same save, create, save, reset sequence as CREATESR.
			MboRemote incidentRemote = ticketRemote.createIncident();
			String parms[] = new String[1];
			parms[0] = incidentRemote.getString("ticketid");
			appBean.save();
			appBean.reset();
			appBean.next();
			Utility.showMessageBox(event, "ticket", "IncidentCreated", parms);

			if (app.getApp().equalsIgnoreCase("INCIDENT"))
			{
				// change app to the new incident
				long uid = incidentRemote.getInt("ticketuid");
				getMboForUniqueId(uid);
			}
			// Refresh
			sessionContext.queueRefreshEvent();
		}
		catch (MXException mxe)
		{
			Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
		}
		return 1;
	}

	//This is used to create Work Order(s) from a ticket
	public int CREATEWO() throws MXException, java.rmi.RemoteException
	{
		WebClientEvent event = sessionContext.getCurrentEvent();
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		try
		{
			appBean.save();
			TicketRemote ticketRemote = (TicketRemote) appBean.getMbo();
			// The returned Vector holds the message parameters as a String array in its first
			// element and a created work order in its last element.
			Vector woRemote = ticketRemote.createWorkorder();
			String parms[] = (String[]) woRemote.firstElement();
			MboRemote woRemoteMbo = (MboRemote) woRemote.lastElement();
			appBean.save();
			appBean.reset();
			appBean.next();

			// With more than one parameter the plural message is used as returned. With exactly
			// one, that single slot is overwritten with the wonum of the last work order.
			if (parms.length > 1)
			{
				Utility.showMessageBox(event, "ticket", "WOsCreated", parms);
			}
			else
			{
				parms[0] = woRemoteMbo.getString("wonum");
				Utility.showMessageBox(event, "ticket", "WOCreated", parms);
			}

			// Refresh
			sessionContext.queueRefreshEvent();
		}
		catch (MXException mxe)
		{
			Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
		}
		return 1;
	}

	//This is used to create a Change(s) from a ticket
	public int CREATECHNG() throws MXException, java.rmi.RemoteException
	{
		WebClientEvent event = sessionContext.getCurrentEvent();
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		try
		{
			appBean.save();
			TicketRemote ticketRemote = (TicketRemote) appBean.getMbo();
			// Uses the same Vector layout as CREATEWO: parameters first, a change record last.
			Vector changeRemote = ticketRemote.createChange();
			String parms[] = (String[]) changeRemote.firstElement();
			MboRemote changeRemoteMbo = (MboRemote) changeRemote.lastElement();
			appBean.save();
			appBean.reset();
			appBean.next();

			if (parms.length > 1)
			{
				Utility.showMessageBox(event, "ticket", "ChangesCreated", parms);
			}
			else
			{
				parms[0] = changeRemoteMbo.getString("wonum");
				Utility.showMessageBox(event, "ticket", "ChangeCreated", parms);
			}

			sessionContext.queueRefreshEvent();
		}
		catch (MXException mxe)
		{
			Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
		}
		return 1;
	}

	//This is used to create Release WO's from a Ticket
	public int CREATEREL() throws MXException, java.rmi.RemoteException
	{
		WebClientEvent event = sessionContext.getCurrentEvent();
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		try
		{
			appBean.save();
			TicketRemote ticketRemote = (TicketRemote) appBean.getMbo();
			// Uses the same Vector layout as CREATEWO: parameters first, a release record last.
			Vector releaseRemote = ticketRemote.createRelease();
			String parms[] = (String[]) releaseRemote.firstElement();
			MboRemote releaseRemoteMbo = (MboRemote) releaseRemote.lastElement();
			appBean.save();
			appBean.reset();
			appBean.next();

			if (parms.length > 1)
			{
				Utility.showMessageBox(event, "ticket", "ReleasesCreated", parms);
			}
			else
			{
				parms[0] = releaseRemoteMbo.getString("wonum");
				Utility.showMessageBox(event, "ticket", "ReleaseCreated", parms);
			}

			sessionContext.queueRefreshEvent();
		}
		catch (MXException mxe)
		{
			Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
		}
		return 1;
	}

	//This is used to create a solution from a ticket
	public int CREATESOL() throws MXException, java.rmi.RemoteException
	{
		WebClientEvent event = sessionContext.getCurrentEvent();
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		try
		{
			appBean.save();
			TicketRemote ticketRemote = (TicketRemote) appBean.getMbo();
			// Unlike the other create actions, there is no reset here, so the ticket stays
			// current.
			MboRemote solutionRemote = ticketRemote.createSolution();
			String parms[] = new String[1];
			parms[0] = solutionRemote.getString("solution");
			appBean.save();
			Utility.showMessageBox(event, "ticket", "SolutionCreated", parms);
			// Refresh
			sessionContext.queueRefreshEvent();
		}
		catch (MXException mxe)
		{
			Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
		}
		return 1;
	}

	//This is used to apply a ticket template to a ticket
	public int TEMPLATE() throws MXException, java.rmi.RemoteException
	{
		WebClientEvent event = sessionContext.getCurrentEvent();
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		String status = ((TicketRemote) getMbo()).ticketStatus();

		// When the ticket has no related templates, a message matched to the ticket type is shown
		// and nothing else is done.
		if ((((TicketRemote) getMbo()).getMboSet("TKTEMPLATE").count()) == 0)
		{
			WebClientSession wcs = this.app.getWebClientSession();
			TicketRemote tk = (TicketRemote) appBean.getMbo();
			if (tk instanceof ProblemRemote)
			{

				wcs.showMessageBox(event, "ticket", "NoProbTemplate", null);
			}
			else if (tk instanceof IncidentRemote)
			{
				wcs.showMessageBox(event, "ticket", "NoIncTemplate", null);
			}
			else
			{
				wcs.showMessageBox(event, "ticket", "NoSRTemplate", null);
			}

			return 1;
		}
		// A history ticket is refused before any template dialog opens.
		String tempid = appBean.getString("TEMPLATEID");
		boolean history = appBean.getBoolean("HISTORYFLAG");
		if (status.equals("RESOLVED") || status.equals("CLOSED") || history)
		{
			Utility.showMessageBox(event, "ticket", "TicketStatus", null);
			sessionContext.queueRefreshEvent();
			return 1;
		}
		if (tempid == null || tempid.equals(""))
		{
			RequestHandler.showDialog(sessionContext, "tktemplates");
			return 1;
		}
		else
		{
			// The template is already set on the ticket, so only a confirmation matched to the
			// ticket type is shown.
			MboRemote tkMbo = appBean.getMbo();

			if (tkMbo instanceof ProblemRemote)
			{
				Utility.showMessageBox(event, "ticket", "TemplateAppliedProb", null);
			}
			else if (tkMbo instanceof IncidentRemote)
			{
				Utility.showMessageBox(event, "ticket", "TemplateAppliedInc", null);
			}
			else
			{
				Utility.showMessageBox(event, "ticket", "TemplateAppliedSR", null);
			}

			sessionContext.queueRefreshEvent();
			return 1;
		}
	}

	/**
	 * This is used to start the timer on a ticket
	 */
	public int STARTTIMER() throws MXException, java.rmi.RemoteException
	{
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		MXSession mxs = this.getMXSession();
		ProfileRemote userInfo = mxs.getProfile();

		TicketRemote tkRemote = (TicketRemote) appBean.getMbo();

		try
		{
			// Assign a siteid to the ticket if one doesn't already exist
			if ((tkRemote.getString("siteid")) == null || (tkRemote.getString("siteid").equals("")))
			{
				tkRemote.setValue("SiteID", userInfo.getDefaultSite());
			}

			tkRemote.startTimer();
			appBean.save();
		}
		catch (MXException mxe)
		{
			Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
			// After a failure, both events are fired so the screen shows the ticket's current
			// state.
			structureChangedEvent(this);
			dataChangedEvent(this);
		}
		sessionContext.queueRefreshEvent();
		return 1;
	}

	/**
	 * This stops the timer on a ticket
	 */
	public int STOPTIMER() throws MXException, java.rmi.RemoteException
	{
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		try
		{

			TicketRemote tkRemote = (TicketRemote) appBean.getMbo();

			// The first stop call runs first because needPopupOnStopTimer is checked right after
			// it. Only when no popup is needed is the full stopTimer run and the ticket saved.
			tkRemote.stopTimer(null, false);

			if (tkRemote.needPopupOnStopTimer())
				/*
				 * Labor Transaction dialog.  If the TimeSpent attribute
				 * is enabled for autoentry, and the labor tran record has not been
				 * manually entered, prompt the user as to whether or not they wish
				 * to have a Labor Timer Transaction record created.
				 */
				RequestHandler.showDialog(sessionContext, "confirmlabtrans");
			else
			{
				tkRemote.stopTimer();
				appBean.save();
			}
		}
		catch (MXException mxe)
		{
			Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
		}
		sessionContext.queueRefreshEvent();
		return 1;
	}

	/**
	 * This loads the Ticket Costs dialog for a ticket
	 */
	public int VIEWCOSTS() throws MXException, RemoteException
	{
		RequestHandler.showDialog(sessionContext, "costs");
		return 1;
	}

	/**
	 * This edits the labor history for a ticket
	 */
	public int EDITHIST() throws MXException, java.rmi.RemoteException
	{
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		try
		{
			TicketRemote ticketRemote = (TicketRemote) appBean.getMbo();
			ticketRemote.editHistory();
			// No save is done here. The edit is left pending for the user.
			appBean.fireDataChangedEvent();
		}
		catch (MXException mxe)
		{
			Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
		}
		sessionContext.queueRefreshEvent();
		return 1;

	}

	/**
	 * Duplicate a record
	 */
	public int DUPLICATE() throws MXException, java.rmi.RemoteException
	{
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		try
		{
			// The hasactivity flag decides whether duplication can happen at once or needs the
			// user to choose how.
			MboRemote ticketMbo = appBean.getMbo();
			/*
			 * If the ticket has no activity, we duplicate the record immediately;
			 * otherwise we prompt the user to determine how to duplicate
			 */
			if (!ticketMbo.getBoolean("hasactivity"))
			{
				appBean.duplicateMbo();
				Utility.showMessageBox(sessionContext.getCurrentEvent(), "system", "duprecord", null);
				// Refesh
				sessionContext.queueRefreshEvent();
			}
			else
			{
				// For a history ticket, clear flag 7 on the ticket and its activities before duplicating
				if (ticketMbo.getBoolean("historyflag"))
				{
					// Flag 7 is cleared on the ticket and on its WOACTIVITY set before the
					// duplicate dialog opens.
					ticketMbo.setFlag(7L, false);
					ticketMbo.getMboSet("WOACTIVITY").setFlag(7L, false);
					fireDataChangedEvent();
				}
				// Prompt user how to duplicate multiple records
				RequestHandler.showDialog(sessionContext, "duplicate");
			}
		}
		catch (MXException mxe)
		{
			Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
		}

		return 1;
	}

	/**
	 * Duplicates and saves the current ticket record, then closes the dialog
	 */
	public int DUPLICATECHECK() throws MXException, java.rmi.RemoteException
	{
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		// The duplicate is saved right away, and the dialog is closed with a dialogclose event for
		// the current page.
		appBean.duplicateMbo();
		appBean.save();
		// close the dialog
		Utility.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, sessionContext));
		// Refesh
		sessionContext.queueRefreshEvent();
		return 1;
	}

	/** Shows a dialog on Create Similar tickets.
	 * It is one of two dialogs depending on whether the record
	 * is global or not.
	 */
	public int SIMILARTKT() throws MXException, java.rmi.RemoteException
	{
		DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
		// The global and non-global cases use different dialog ids.
		if (appBean.getBoolean("ISGLOBAL"))
		{
			RequestHandler.showDialog(sessionContext, "similartkt-global");
		}
		else
		{
			RequestHandler.showDialog(sessionContext, "similartkt");
		}
		return 1;
	}

	/**
	 * a new INSERT method that will do extra processing when in QuickInsert mode
	 */
	public int INSERT() throws MXException, RemoteException
	{
		// Runs only when the bean has no table data and the user agrees to the save prompt for
		// pending changes.
		if (!hasTableData)
		{
			if (saveYesNoInteractionCheck())
			{
				setAppDefaults();
				insert();
				// Set after insert so the new record is not reset.
				resetRemote = false;
				gotoTab(clientSession, "insert");
				// In quick insert mode, apply the template whose id is passed with the event
				String templateid = null;
				// The additional event value is taken as a template id. When it is absent, a plain
				// insert is done.
				templateid = clientSession.getCurrentEvent().getAdditionalEventValue();
				if (templateid != null)
				{
					DataBean appBean = Utility.getDataSource(sessionContext, app.getAppHandler());
					try
					{
						TicketRemote ticketRemote = (TicketRemote) appBean.getMbo();
						// A template matches only when its id equals the one given and its status
						// is a synonym of ACTIVE in the TEMPLATESTATUS domain.
						SqlFormat sqf = new SqlFormat("templateid = :1 and status in (select value from synonymdomain where domainid='TEMPLATESTATUS' and maxvalue='ACTIVE')");
						sqf.setObject(1, "TKTEMPLATE", "templateid", templateid );
						TKTemplateSetRemote tktemplateSetMbo = (TKTemplateSetRemote)ticketRemote.getMboSet("QITKTEMPLATE", "TKTEMPLATE", sqf.format());
						// Exactly one match is applied. No match and several matches each show
						// their own message, and nothing is applied.
						if (tktemplateSetMbo.count() == 1)
						{
							ticketRemote.applyTemplate((TKTemplate)tktemplateSetMbo.getMbo(0));
							appBean.fireDataChangedEvent();
						}
						else if (tktemplateSetMbo.count() == 0)
						{
							Utility.showMessageBox(this.sessionContext.getCurrentEvent(), "ticket", "qiticketnotemplatematchfound", null);
							sessionContext.queueRefreshEvent();
						}
						else
						{
							Utility.showMessageBox(this.sessionContext.getCurrentEvent(), "ticket", "qiticketmutltipletemplate", null);
							sessionContext.queueRefreshEvent();
						}
						
					}
					catch(MXException mxe)
					{
						Utility.showMessageBox(this.sessionContext.getCurrentEvent(), mxe);
					}
				}
			}
		}
		return 1;
	}

	/*
	 When the owner is changed, the previous owner group is cached so that if the Owner dialog is cancelled, the owner group
	 returns to its value prior to the change
	 */
	public int OWNER() throws MXException, java.rmi.RemoteException
	{
		// The cached value is read before the dialog opens. If there is no current record, the
		// previous value is kept.
		if (this.getMbo() != null)
		{
			previousOwnerGroup = this.getMbo().getString("ownergroup");
		}
		return 2;
	}

	/*
	  If the dialog is cancelled on the list tab, the results set is reset; if it is the Owner dialog
	  and the owner group was changed, the owner group is restored to its cached value
	 */
	@Override
	public int cancelDialog() throws MXException, java.rmi.RemoteException
	{
		if (this.app.onListTab())
		{
			if (this.app.getResultsBean() != null && this.app.getResultsBean().getMboSet() != null)
			{
				// On the list tab, cancelling resets the whole results set, which drops unsaved
				// changes made to any of those rows.
				this.app.getResultsBean().getMboSet().reset();
			}
		}
		else if (this.getMbo() != null && this.getMbo().getThisMboSet() != null && this.getMbo().isModified("ownergroup"))
		{
			// The owner group is restored only when the dialog being cancelled is the Owner page
			// and ownergroup was modified.
			if ("owner".equalsIgnoreCase(this.app.getCurrentPage().getId()))
				this.getMbo().setValue("ownergroup", this.previousOwnerGroup);
		}
		this.fireDataChangedEvent();
		return 1;
	}

	/**
	 * When the solutions tab is clicked, the Self-Service flag may need to get enabled for the current
	 * user.  The ticket is asked to allow self-service solution access and a data changed event
	 * is fired to update the UI
	 */
	public int solutionsTabChanged() throws RemoteException, MXException
	{
		TicketRemote ticket = (TicketRemote) this.getMbo();

		if (ticket != null)
		{			
			// Self-service solution access is granted each time the tab is shown, and the screen
			// is then refreshed.
			ticket.allowSelfServiceSolutionAccess();
			this.fireDataChangedEvent();
		}

		return 1;
	}
}
