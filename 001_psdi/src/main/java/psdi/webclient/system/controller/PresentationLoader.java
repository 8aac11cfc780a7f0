package psdi.webclient.system.controller;

import java.io.StringReader;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * Imports an application presentation (or a library) given as XML text; it is kept in
 * MAXPRESENTATION and the web client uses it for the id from then on.
 */
public class PresentationLoader {

	public PresentationLoader() {
	}

	public void importApp(WebClientSession wcs, String xml) throws MXException {
		try {
			Element root = WebClientRuntime.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
			MboSetRemote presentations = wcs.getMXSession().getMboSet("MAXPRESENTATION");
			SqlFormat sqf = new SqlFormat(wcs.getUserInfo(), "app = :1");
			// The id is bound as a parameter of MAXPRESENTATION.APP rather than pasted into the
			// where clause.
			sqf.setObject(1, "MAXPRESENTATION", "APP", root.getAttribute("id"));
			presentations.setWhere(sqf.format());
			MboRemote row = presentations.getMbo(0);
			// When the id has no presentation yet, a new row is added for it.
			if (row == null) {
				row = presentations.add();
				row.setValue("app", root.getAttribute("id"));
			}
			row.setValue("presentation", xml);
			presentations.save();
			// The runtime receives the XML only after the save succeeds.
			WebClientRuntime.getWebClientRuntime().addPresentation(root.getAttribute("id"), xml);
		} catch (Exception e) {
			// Any failure, in parsing or saving, becomes one designer importerror that carries the
			// cause's message.
			throw new MXApplicationException("designer", "importerror", new Object[] { e.getMessage() }, e);
		}
	}
}
