/*
 * Turns database failures of the user store into a BaseDBException subtype, using message keys
 * paired with default texts. fromSQLException sorts a SQLException by the class of its SQLState. A
 * class 23 integrity error whose lowercased message contains one of the CONSTRAINTS entries
 * becomes a not-unique-name error filled with the caller's parameters. Any other error is
 * converted by the base class with the vendor interface of the USRDBBase singleton, and a class 08
 * state also marks the result as a lost connection.
 */
package ixos.sec.db;

import ixos.base.log4j.Log;
import ixos.db.BaseDBException;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * DBException
 */
public class USRDBException extends BaseDBException
{
	/*
	 * Logging
	 */
	private static final Log.Context LC = new Log.Context( "ixos.sec.db.USRDBException" );

	/*
	 * keys/messages
	 */
	public static final String PREFIX_INTERNAL_EXCEPTION = "UMSDB:00";
	/**
	 * Each *_STR text is the default format paired with the key declared just before it.
	 */
	public static final String PREFIX_PARAMETER_EXCEPTION = "UMSDB:01";
	public static final String DB_ERROR_ID_SET = "UMSDB:010001";
	public static final String DB_ERROR_ID_SET_STR = "id must be set  ''{0}''";
	public static final String DB_ERROR_ID_NOTSET = "UMSDB:010002";
	public static final String DB_ERROR_ID_NOTSET_STR = "id must not be set  ''{0}''";
	public static final String DB_ERROR_NULL = "UMSDB:010003";
	public static final String DB_ERROR_NULL_STR = "null value not allowed";
	public static final String DB_ERROR_LENGTH = "UMSDB:010004";
	public static final String DB_ERROR_LENGTH_STR = "''{0}'' attribute too long for type";
	public static final String DB_ERROR_ATTR_SET = "UMSDB:010005";
	public static final String DB_ERROR_ATTR_SET_STR = "attribute must be set  ''{0}''";
	public static final String DB_ERROR_NOT_FOUND = "UMSDB:010006";
	public static final String DB_ERROR_NOT_FOUND_STR = "Entity ''{0}'' not found!";
	public static final String DB_ERROR_INCONSISTENCY = "UMSDB:010007";
	public static final String DB_ERROR_INCONSISTENCY_STR = "Entity ''{0}'' inconsistent!";
	public static final String DB_ERROR_INCONS = "UMSDB:000001";
	public static final String DB_ERROR_INCONS_STR = "Error while reading data dictionary ''{0}''";
	
	/**
	 * Constraint names searched for inside SQL error messages; they are stored lowercased so that
	 * the match against the lowercased message ignores case.
	 */
	public static final Set CONSTRAINTS;
	
	static
	{
		CONSTRAINTS = new HashSet();
		CONSTRAINTS.add("U_Cmpy".toLowerCase());
		CONSTRAINTS.add("U_Domain".toLowerCase());
		CONSTRAINTS.add("U_Configuration".toLowerCase());
		CONSTRAINTS.add("U_Department".toLowerCase());
		CONSTRAINTS.add("U_Group".toLowerCase());
		CONSTRAINTS.add("U_Object".toLowerCase());
		CONSTRAINTS.add("U_PosDepProj".toLowerCase());
		CONSTRAINTS.add("U_Pos".toLowerCase());
		CONSTRAINTS.add("U_PosUser".toLowerCase());
		CONSTRAINTS.add("U_Role".toLowerCase());
		CONSTRAINTS.add("U_Security".toLowerCase());
		CONSTRAINTS.add("U_UserName".toLowerCase());
	}
	/**
	 * Constructor
	 */
	public USRDBException( String key, String defaultFormat, Object[] parameters,
						   Throwable cause )
	{
		super( key, defaultFormat, parameters, cause );
	}

	/**
	 * Copies the key, default format, parameters and cause of an existing base exception, so
	 * callers can rethrow it under this type.
	 */
	public USRDBException(BaseDBException bde)
	{
		super(bde.getKey(), bde.getDefaultFormat(), bde.getParameters(), bde.getCause());
	}

	/**
	 * @param   exception the SQLException
	 * @return  The created object
	 */
	public static USRDBException fromSQLException( SQLException exception )
	{
		// Delegates with null message parameters.
		return fromSQLException(exception, null);
	}
	
	/**
	 * creates an USRDBException.
	 * @param   exception the SQLException
	 * @param messageParameter message parameters
	 * @return  the exception.
	 */
	public static USRDBException fromSQLException( SQLException exception, Object[] messageParameter)
	{
		// Only the vendor interface of this instance is used, for the generic conversion further
		// down.
		USRDBBase db = USRDBBase.getInstance();
		// A null argument yields a generic DB:000002 error whose second parameter is the text
		// "null" produced by String.valueOf.
		if( exception == null )
			return new USRDBException( "DB:000002", "Unknown ({0}): {1}",
										 new Object[]{ "Not a SQLException!", String.valueOf( exception ) },
										 exception );


		String state = exception.getSQLState();

		if( LC.debugOn() )
		{
			LC.debug( "fromSQLException", exception.getClass().getName()+": "+exception.getMessage() );
			LC.debug( "fromSQLException", "state: "+state+", vendor error: "+exception.getErrorCode() );
		}
		// Integrity violation
		if( state != null && state.startsWith("23") )
		{
			// Matching is by substring, e.g. a message containing "U_UserName" lowercases to
			// contain "u_username" and returns JSEC:03067. Every entry yields the same key, so
			// iteration order does not matter. messageParameter fills placeholders {0} to {3}
			// (organization, domain, name, type), and no cause is attached. If no entry matches,
			// the error falls through to the generic mapping.
			String msg = exception.getMessage().toLowerCase();
			for( Iterator iter=CONSTRAINTS.iterator(); iter.hasNext(); )
				if( msg.indexOf((String)iter.next()) > -1 )
					return new  USRDBException("JSEC:03067",
									"Not unique name {2} of type {3} in domain {1} of organization {0}",
									messageParameter, null );
		}
		
		// All errors that are not uniqueness errors go to the base class conversion, which
		// receives the vendor interface of the database layer.
		USRDBException ret =  new USRDBException(BaseDBException.fromSQLException(exception, db.getVendorInterface()));

		// connection failure
		if( state != null && state.startsWith("08") )
			ret.setLostConnection(true);
		
		return ret;

	}

}
