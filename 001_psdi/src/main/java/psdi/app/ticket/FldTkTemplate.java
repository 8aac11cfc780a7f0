package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Validates the ticket template id and applies the template to the ticket.
 */
public class FldTkTemplate extends MAXTableDomain {
	/**
	 * Field class for the ticket template id.
	 */
	String tickettemplateid = "";
	/**
	 * Filled when the field object is made, from the ticket that owns this value.
	 */
	Mbo ticketMbo = getMboValue().getMbo();

	/**
	 * Title: FldTkTemplate Description: Initializes Construtor
	 */
	public FldTkTemplate(MboValue mbv) throws MXException {
		super(mbv);
	}

	/**
	 * Validational Description: This will validate the template id value.
	 */
	@Override
	public void validate() throws MXException, RemoteException {
		MboSetRemote tktemplateSet = getMboValue().getMbo().getMboSet(
				"TKTEMPLATE");
		tickettemplateid = getMboValue().getString();

		// The id must match a row of the TKTEMPLATE relationship, or the value is refused.
		tktemplateSet.setQbe("templateid", tickettemplateid);
		tktemplateSet.reset();
		if (tktemplateSet.isEmpty()) {
			// the template dialog lists the relationship again without this id
			tktemplateSet.setQbe("templateid", "");
			tktemplateSet.reset();
			throw new MXApplicationException("escalation", "badtempid");
		}
	}

	/**
	 * Initialization Description: Sets the templateid flag when a template is present.
	 */
	public void init() throws MXException, RemoteException {
		if (!getMboValue().isNull()) {
			// Once a template id is set, flag 7 is put on the templateid field.
			getMboValue().getMbo()
					.setFieldFlag("templateid", 7L, true);
		}
	}

	/**
	 * Action for templateid Description: This will apply the template on
	 * the ticket
	 */
	@Override
	public void action() throws MXException, RemoteException {
		if (!getMboValue().isNull())
			getMboValue().getMbo().setFieldFlag(
					"templateid", 7L, true);
		tickettemplateid = getMboValue().getString();
		// An empty id applies nothing.
		if (tickettemplateid == null || tickettemplateid.equals(""))
			return;
		MboSetRemote tktemplateSet = getMboValue().getMbo().getMboSet(
				"TKTEMPLATE");

		tktemplateSet.setQbe("templateid", tickettemplateid);
		MboRemote templateMbo = tktemplateSet.getMbo(0);
		if (templateMbo != null) {
			((Ticket) ticketMbo).applyTemplate(templateMbo);
		}
	}
}
