package psdi.iface.stax;

import psdi.util.MXException;

/**
 * Receives the documents that EventStAXSplitter cuts out of an XML stream.
 */
public interface XMLSplitListener {

	public void splitStart() throws MXException;

	/**
	 * One document, numbered from 1; false stops the splitting.
	 */
	public boolean splitPerformed(byte[] data, int index) throws MXException;

	public void splitEnd() throws MXException;
}
