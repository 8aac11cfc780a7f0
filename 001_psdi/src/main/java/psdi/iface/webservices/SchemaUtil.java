package psdi.iface.webservices;

import java.rmi.RemoteException;

import psdi.iface.mos.ConversionUtil;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * XML Schema types of attributes.
 */
public class SchemaUtil {

	/**
	 * The schema type of the attribute's column; a query column is always text, since it holds a
	 * search expression.
	 */
	public static String getColumnType(MboValueInfo mvi, boolean queryCol) {
		// This check comes before the type lookup, so a query column is text whatever its
		// attribute type.
		if (queryCol)
			return "xsd:string";
		int type = typeOf(mvi);
		if (ConversionUtil.isMaxTypeDate(type))
			return "xsd:dateTime";
		if (ConversionUtil.isMaxTypeLong(type))
			return "xsd:long";
		if (ConversionUtil.isMaxTypeDouble(type))
			return "xsd:double";
		if (type == MaxType.YORN)
			return "xsd:boolean";
		return "xsd:string";
	}

	/** A column that need not have a value may be sent empty (nil). */
	public static boolean isSchemaElementNillable(MboValueInfo mvi) {
		try {
			return !mvi.isRequired();
		} catch (MXException e) {
			// If the required flag cannot be read, the element is treated as nillable.
			return true;
		} catch (RemoteException e) {
			return true;
		}
	}

	private static int typeOf(MboValueInfo mvi) {
		try {
			return mvi.getTypeAsInt();
		} catch (RemoteException e) {
			// If the type cannot be read, it counts as ALN, so the column becomes xsd:string.
			return MaxType.ALN;
		}
	}
}
