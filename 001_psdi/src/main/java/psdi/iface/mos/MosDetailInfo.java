package psdi.iface.mos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One object of an object structure: its place in the tree (parent, relationship from the
 * parent, children) and its columns.
 */
public class MosDetailInfo {

	private String objectName;
	private String relation;
	private MosDetailInfo parentInfo;
	private List<MosDetailInfo> children;
	/**
	 * A LinkedHashMap, so columns keep the order in which they were added.
	 */
	private Map<String, IfaceColumnInfo> columns = new LinkedHashMap<String, IfaceColumnInfo>();

	/**
	 * Adds itself to its parent's children, so the parent must be built first.
	 */
	MosDetailInfo(String objectName, String relation, MosDetailInfo parentInfo) {
		this.objectName = objectName;
		this.relation = relation;
		this.parentInfo = parentInfo;
		if (parentInfo != null) {
			// Created on the first child, so a leaf object's list stays null.
			if (parentInfo.children == null)
				parentInfo.children = new ArrayList<MosDetailInfo>();
			parentInfo.children.add(this);
		}
	}

	/** The child objects, null when there are none. */
	public List getChildren() {
		return children;
	}

	public String getObjectName() {
		return objectName;
	}

	/** The relationship of the parent object that gives this object's rows; null for the primary object. */
	public String getRelation() {
		return relation;
	}

	/** The parent object; the primary object is its own parent. */
	public MosDetailInfo getParentInfo() {
		// Because the primary object returns itself, a walk up the tree must stop when
		// getParentInfo() returns this.
		return parentInfo == null ? this : parentInfo;
	}

	/** The path of object names from the primary object, as PERSON/PHONE. */
	public String getObjectPath() {
		// Built recursively from the primary object downward.
		return parentInfo == null ? objectName : parentInfo.getObjectPath() + "/" + objectName;
	}

	/** The columns by attribute name, in attribute order. */
	public Map<String, IfaceColumnInfo> getColumns() {
		return columns;
	}
}
