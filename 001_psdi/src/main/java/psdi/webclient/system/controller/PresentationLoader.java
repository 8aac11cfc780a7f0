package psdi.webclient.system.controller;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * Imports an application presentation given as XML text; the web client uses it for the
 * application of its id from then on.
 */
public class PresentationLoader {

	public PresentationLoader() {
	}

	public void importApp(WebClientSession wcs, String xml) throws MXException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
			WebClientRuntime.getWebClientRuntime().addPresentation(root.getAttribute("id"), xml);
		} catch (Exception e) {
			throw new MXApplicationException("designer", "importerror", new Object[] { e.getMessage() }, e);
		}
	}
}
