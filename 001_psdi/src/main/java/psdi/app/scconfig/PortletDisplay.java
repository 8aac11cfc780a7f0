package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Hashtable;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A display condition of a result set portlet (PORTLET_DISPLAY): rows whose value meets the
 * expression are shown in the color.
 */
public class PortletDisplay extends Mbo implements PortletDisplayRemote {

	public PortletDisplay(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to PORTLET_DISPLAY. */
	public static class Set extends MboSet implements PortletDisplaySetRemote {

		/**
		 * False by default, so rows are validated unless a template load turns this off.
		 */
		private boolean skipValidation = false;

		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new PortletDisplay(ms);
		}

		/** Rows loaded from a template are taken as they are. */
		public void setSkipValidation(boolean skip) throws RemoteException, MXException {
			skipValidation = skip;
		}

		/**
		 * While skipping, this set's rows go through with no validation at all; setting it back to
		 * false restores it.
		 */
		public void validate() throws MXException, RemoteException {
			if (!skipValidation)
				super.validate();
		}

		/**
		 * The conditions of the portlet, each a table of expression and color (internal values) and
		 * the compared value.
		 */
		public HashSet getConditions(String layoutId) throws RemoteException, MXException {
			HashSet conditions = new HashSet();
			// A separate set is read from the database, so unsaved rows of this set are not among
			// the conditions.
			MboSetRemote rows = getMboServer().getMboSet("PORTLET_DISPLAY", getUserInfo());
			// Exact match, so layout ids that share a prefix do not match.
			rows.setQbeExactMatch(true);
			rows.setQbe("layoutid", layoutId);
			MboRemote row;
			for (int i = 0; (row = rows.getMbo(i)) != null; i++) {
				Hashtable c = new Hashtable();
				// Expression and color are turned into internal values, so callers compare against
				// fixed values whatever the shown synonyms are.
				c.put("expression", getTranslator().toInternalString("EXPRESSION", row.getString("expression")));
				c.put("expvalue", row.getString("expvalue"));
				c.put("color", getTranslator().toInternalString("PORTLETCOLOR", row.getString("color")));
				// Hashtable equality goes by content, so two rows with the same expression, value
				// and color count as one condition.
				conditions.add(c);
			}
			return conditions;
		}
	}
}
