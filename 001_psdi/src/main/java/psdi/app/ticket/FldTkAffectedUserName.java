package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * <p>Title: FldTkAffectedUserName</p>
 * <p>Description: Invoked on change of field Affected username in dialog. </p>
 */
public class FldTkAffectedUserName extends MAXTableDomain {
	/**
	 * Field class for the affected user name; it resolves a typed display name to an active
	 * person.
	 */
	private String errorGroup = "person";
	private String errorKey = "InvalidPerson";

	public FldTkAffectedUserName(MboValue mbv) throws MXException,RemoteException  {
		super(mbv);
		String thisAttr = getMboValue().getAttributeName();
		// Only persons whose status maps to ACTIVE match the relationship.
		setRelationship("PERSON", "displayname=:"
				+ thisAttr + " and status in (select value from synonymdomain where maxvalue='ACTIVE' and domainid='PERSONSTATUS')");
		setErrorMessage(errorGroup, errorKey);
		String[] target = { "affectedusername", "affectedpersonid" };
		String[] source = { "displayname", "personid" };
		// A chosen lookup row fills the affected user name and person id from display name and
		// person id, in that order.
		setLookupKeyMapInOrder(target, source);
	}

	public void initValue() throws MXException, RemoteException {
		MboValue name = getMboValue();
		// Shows the related person's display name, falling back to the stored affected person
		// value when there is none.
		name.setValue(name.getMbo().getString("affectedperson.displayname"),
				11L);
		if (name.isNull())
			name.setValue(name.getMbo().getString("affectedperson"),
					11L);
		
	}

	/*
	 * This method checks for inactive persons. If yes, does not allow user to enter value in username field
	 * It does not actually invalidate anything, just throws the error
	 */
	@Override
	public void validate() throws MXException, RemoteException {
		if (!getMboValue().isNull()) {
			// No active match: if a person with this display name still exists, it must be
			// inactive, so the value is rejected; a name matching no person passes.
			if (getMboSet().isEmpty()) {
				String name = getMboValue().getString();
				
				SqlFormat sqlFmt = new SqlFormat(getMboValue().getMbo(),
						"displayname= :1"); 
				sqlFmt
						.setObject(1, "person", "displayname", name);
				MboSetRemote inactivePersonSet = getMboSet(sqlFmt
						.format());
				
				if (!inactivePersonSet.isEmpty()) {
					Object params[] = { getMboValue().getColumnTitle(),
							getMboValue().getCurrentValue().toString() };
					throw new MXApplicationException(errorGroup, errorKey,
							params);
					}
			}
			
		}
	}

	@Override
	public void action () throws MXException, RemoteException  {
		MboRemote ticketMbo = getMboValue().getMbo();
		MboSetRemote personSet = getMboSet();
		
		// A name that matches an active person needs no cleanup.
		if (!getMboValue().isNull() && !personSet.isEmpty())
			return;

		//If AffectedUsername is empty or matches no person, only the typed name is kept as the affected person
		ticketMbo.setValueNull("AffectedPersonId", 11L);
		ticketMbo.setValue("AffectedPerson", ticketMbo.getString("AffectedUsername"), 11L);
		ticketMbo.setValueNull("AffectedPhone", 11L);
		// Phone and email are cleared since they cannot belong to a free-text name.
		ticketMbo.setValueNull("AffectedEmail", 11L);
	}
}
