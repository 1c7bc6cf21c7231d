package ixos.sec.db;

/**
 * One input or output parameter of a statement: its data type and the attribute name it is bound
 * to by name. The type codes are stored data (dataDictionary.lType), so they are fixed, distinct
 * and never 0; they match LookUpDataTypes.lType where a free-attribute type exists.
 */
public class USRStatementParameter
{
	public static final int STRING = 1;
	public static final int INTEGER = 2;
	public static final int DECIMAL = 3;
	public static final int BOOLEAN = 4;
	public static final int DATE = 5;
	public static final int TIME = 6;
	public static final int DATE_TIME = 7;
	public static final int LONG_STRING = 8;

	private final int _type;
	private final String _name;

	public USRStatementParameter( int type, String name )
	{
		_type = type;
		_name = name;
	}

	public int getType()
	{
		return _type;
	}

	public String getName()
	{
		return _name;
	}

	public String toString()
	{
		return _name + "(" + _type + ")";
	}
}
