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
 * <p>Title: FldTkReportedByName</p>
 * <p>Description: Invoked on change of field Reported by name in dialog. </p>
 */
public class FldTkReportedByName extends MAXTableDomain {
	/**
	 * Field class for the reported-by name; it resolves a typed display name to an active person.
	 */
	private String errorGroup = "person";
	private String errorKey = "InvalidPerson";

	public FldTkReportedByName(MboValue mbv) throws RemoteException, MXException  {
		super(mbv);
		String thisAttr = getMboValue().getAttributeName();
		// Only persons whose status maps to ACTIVE match the relationship.
		setRelationship("PERSON", "displayname=:"
				+ thisAttr + 
				" and status in (select value from synonymdomain where " +
				"maxvalue='ACTIVE' and domainid='PERSONSTATUS')");
		setErrorMessage(errorGroup, errorKey);
		// A chosen lookup row fills reported-by name and id from display name and person id, in
		// that order.
		String[] target = { "reportedbyname", "reportedbyid" };
		String[] source = { "displayname", "personid" };
		setLookupKeyMapInOrder(target, source);
	}

	public void initValue() throws MXException, RemoteException {
		MboValue name = getMboValue();
		// Shows the related person's display name, falling back to the stored ReportedBy value.
		name.setValue(name.getMbo().getString("person.displayname"),
				11L);
		if (name.isNull())
			name.setValue(name.getMbo().getString("ReportedBy"),
					11L);
		
	}

	/*
	 * This method checks for inactive persons. If yes, does not allow user to enter value in username field
	 * It does not actually invalidate anything, just throws the error
	 */
	@Override
	public void validate() throws MXException, RemoteException {
		// A name shared only by inactive persons is rejected; a name matching no person is
		// accepted as free text.
		if (!getMboValue().isNull() && getMboSet().isEmpty()) {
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

	@Override
	public void action () throws MXException, RemoteException  {
		MboRemote ticketMbo = getMboValue().getMbo();
		MboSetRemote personSet = getMboSet();
		// An active match keeps the lookup values as they are.
		if (!getMboValue().isNull() && !personSet.isEmpty())
			return;

		//If ReportedByName is empty or matches no person, only the typed name is kept as the reported by person
		ticketMbo.setValueNull("ReportedById", 11L);
		ticketMbo.setValue("ReportedBy", ticketMbo.getString("reportedbyname"), 11L);
		ticketMbo.setValueNull("ReportedPhone", 11L);
		// Phone and email are cleared because a free-text name has no contact record.
		ticketMbo.setValueNull("ReportedEmail", 11L);
		
	}
}
