/*
 * Defines int codes, byte widths and upper-case names for column types, and converts between name
 * and code both ways. For the ten known types, str2int and int2str are inverses. Any other input
 * falls back to -1 or "UNKNOWN". main only writes sizes to the log.
 */
package bririvio.db.element;

import bririvio.util.Util;

public class DataType
{
	
	/**
	 * Codes run from 1 to 10 without gaps, and int2str has a case for each one; -1 from str2int
	 * lies outside this range.
	 */
	static public final int TYPE_BYTE = 1;	
	static public final int TYPE_SHORT = 2;
	static public final int TYPE_CHAR = 3;
	static public final int TYPE_INT = 4;
	static public final int TYPE_LONG = 5;
	static public final int TYPE_FLOAT = 6;
	static public final int TYPE_DOUBLE = 7;
	static public final int TYPE_VARCHAR = 8;
	static public final int TYPE_UINT = 9;
	static public final int TYPE_DATE = 10;
	
	
	/**
	 * Widths in bytes come from the Java bit size divided by 8, so Long.SIZE 64 / 8 gives 8 bytes
	 * for LONG and DATE, and UINT takes 4 like INT.
	 */
	static public final int SIZE_BYTE = Byte.SIZE / 8;
	static public final int SIZE_SHORT = Short.SIZE / 8;
	/**
	 * CHAR and VARCHAR have no fixed width here; both sizes are 0.
	 */
	static public final int SIZE_CHAR = 0;
	static public final int SIZE_INT = Integer.SIZE / 8;
	static public final int SIZE_LONG = Long.SIZE / 8;
	static public final int SIZE_FLOAT = Float.SIZE / 8;
	static public final int SIZE_DOUBLE = Double.SIZE / 8;
	static public final int SIZE_VARCHAR = 0;
	static public final int SIZE_UINT = Integer.SIZE / 8;
	static public final int SIZE_DATE = Long.SIZE / 8;
	
	static public final String T_BYTE = "BYTE";	
	static public final String T_SHORT = "SHORT";
	static public final String T_CHAR = "CHAR";
	static public final String T_INT = "INT";
	static public final String T_LONG = "LONG";
	static public final String T_FLOAT = "FLOAT";
	static public final String T_DOUBLE = "DOUBLE";
	static public final String T_VARCHAR = "VARCHAR";
	static public final String T_UINT = "UINT";
	static public final String T_DATE = "DATE";
	
	public DataType()
	{
		
	}
	
	/**
	 * Matches exact, case-sensitive names only, so "INT" gives 4 and "int" gives -1. A null
	 * argument throws NullPointerException from equals.
	 */
	public static int str2int(String type)
	{
		int iType = -1;
		if( type.equals(T_BYTE) )
		{
			iType = DataType.TYPE_BYTE;
		}
		else if( type.equals(T_SHORT) )
		{
			iType = DataType.TYPE_SHORT;
		}
		else if( type.equals(T_CHAR) )
		{
			iType = DataType.TYPE_CHAR;
		}
		else if( type.equals(T_INT) )
		{
			iType = DataType.TYPE_INT;
		}
		else if( type.equals(T_LONG) )
		{
			iType = DataType.TYPE_LONG;
		}
		else if( type.equals(T_FLOAT) )
		{
			iType = DataType.TYPE_FLOAT;
		}
		else if( type.equals(T_DOUBLE) )
		{
			iType = DataType.TYPE_DOUBLE;
		}
		else if( type.equals(T_VARCHAR) )
		{
			iType = DataType.TYPE_VARCHAR;
		}
		else if( type.equals(T_UINT) )
		{
			iType = DataType.TYPE_UINT;
		}
		else if( type.equals(T_DATE) )
		{
			iType = DataType.TYPE_DATE;
		}
		return iType;
	}
	
	/**
	 * Codes with no case, such as 0 or the -1 from a failed str2int, keep the default "UNKNOWN".
	 */
	public static String int2str(int n)
	{
		String type = "UNKNOWN";
		switch(n)
		{
		case DataType.TYPE_BYTE:
			type = T_BYTE;
			break;
		case DataType.TYPE_SHORT:
			type = T_SHORT;
			break;
		case DataType.TYPE_CHAR:
			type = T_CHAR;
			break;
		case DataType.TYPE_INT:
			type = T_INT;
			break;
		case DataType.TYPE_LONG:
			type = T_LONG;
			break;
		case DataType.TYPE_FLOAT:
			type = T_FLOAT;
			break;
		case DataType.TYPE_DOUBLE:
			type = T_DOUBLE;
			break;
		case DataType.TYPE_VARCHAR:
			type = T_VARCHAR;
			break;
		case DataType.TYPE_UINT:
			type = T_UINT;
			break;
		case DataType.TYPE_DATE:
			type = T_DATE;
			break;
		}
		return type;
	}
	
	/**
	 * Because it is static and takes an int, this overloads rather than overrides
	 * Object.toString().
	 */
	public static String toString(int n)
	{
		return int2str(n);
	}
	

	public static void main(String[] args)
	{
		Util.log(byte.class+">>"+DataType.SIZE_BYTE);
		Util.log(byte.class+">>"+DataType.SIZE_SHORT);
		Util.log(int.class+">>"+DataType.SIZE_INT);
		Util.log(char.class+">>"+DataType.SIZE_SHORT);
		Util.log(long.class+">>"+DataType.SIZE_LONG);
		Util.log(float.class+">>"+DataType.SIZE_FLOAT);
		Util.log(double.class+">>"+DataType.SIZE_DOUBLE);

		// Class.toString() of a primitive class is its bare name, so this check logs "ok".
		if( byte.class.toString().equals("byte") == true )
		{
			Util.log("ok");
		}
		Util.log("i know sizes of java data type now.");	
	}

}
