package psdi.iface.mos;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * An object structure (MAXINTOBJECT and its details): the objects it holds, the class that
 * processes its inbound messages, and its flat-file support.
 */
public class MosInfo {

	private String name;
	private String useWith;
	private boolean flatSupported;
	private boolean selfReferencing;
	private String processClass;
	private String defClass;
	/**
	 * Filled by the cache while loading, in objectorder. The primary object is first and each
	 * object comes after its parent.
	 */
	List<MosDetailInfo> details = new Vector<MosDetailInfo>();

	/**
	 * The flags arrive already read from "1" for true.
	 */
	MosInfo(String name, String useWith, boolean flatSupported, boolean selfReferencing, String processClass, String defClass) {
		this.name = name;
		this.useWith = useWith;
		this.flatSupported = flatSupported;
		this.selfReferencing = selfReferencing;
		this.processClass = processClass;
		this.defClass = defClass;
	}

	public String getName() {
		return name;
	}

	public boolean isSelfReferencing() {
		return selfReferencing;
	}

	public MosDetailInfo getPrimaryMosDetailInfo() {
		// The cache never returns a structure without details, so this index is present.
		return details.get(0);
	}

	/** The primary object first, then each object after its parent. */
	public List<MosDetailInfo> getMosDetailList() {
		return details;
	}

	public MosDetailInfo getMosDetailInfo(String objectName) {
		for (MosDetailInfo d : details)
			if (d.getObjectName().equalsIgnoreCase(objectName))
				return d;
		return null;
	}

	/** The application the structure is meant for (domain INTUSEWITH), null for any. */
	public String getUseWithApp() {
		return useWith;
	}

	public boolean isFlatSupported() {
		return flatSupported;
	}

	/**
	 * True when two objects of the structure have a column of the same name, so that a flat record
	 * could not tell them apart.
	 */
	public boolean hasAliasConflict() {
		// Compares names across all objects, as PERSON.DESCRIPTION against PHONE.DESCRIPTION.
		// Within one object the names are unique map keys.
		Set<String> seen = new HashSet<String>();
		for (MosDetailInfo d : details)
			for (Iterator<String> it = d.getColumns().keySet().iterator(); it.hasNext();)
				if (!seen.add(it.next()))
					return true;
		return false;
	}

	/** The inbound processing class, null for the default processing. */
	public String getProcessClass() {
		return processClass;
	}

	/** The class that writes the structure's definition for deployment packages. */
	public String getDefClass() {
		return defClass;
	}
}
