/*
 * Remote operations of an asset, grouped into three kinds. One kind walks its hierarchy (children,
 * root parent, setting the parent). Another controls automatic numbering of child assets and PMs.
 * The last applies item structures to create a child or generate spare parts.
 */
package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** An asset: a piece of equipment, with its place in a hierarchy of assets. */
public interface AssetRemote extends MboRemote {
	public MboSetRemote getChildren() throws MXException, RemoteException;
	public void setParent(String parent) throws MXException, RemoteException;
	public void setAssetnumOnRelated() throws MXException, RemoteException;
	public void autoKeyAssetnumForChildSet(boolean autoKeyAssetnum) throws MXException, RemoteException;
	public void autoKeyPmnumForSet(boolean autoKeyPmnum) throws MXException, RemoteException;
	public MboRemote getRootParent() throws MXException, RemoteException;
	public boolean isRotating() throws MXException, RemoteException;
	/**
	 * Takes an item structure row and returns the created child asset; autokey chooses whether its
	 * number is generated.
	 */
	public MboRemote applyIASCreateChild(MboRemote itemStruct, boolean autokey) throws MXException, RemoteException;
	/**
	 * Takes a set of item structure rows and returns a set rather than one row.
	 */
	public MboSetRemote applyIASGenSpareParts(MboSetRemote itemStructSet) throws MXException, RemoteException;
	public void acceptMyNewSet(MboSetRemote myNewSet) throws MXException, RemoteException;
}
