/*
 * Facade for the user store: a process-wide instance that, once start() has run, forwards reads,
 * writes and relation or attribute changes to a USRService built at startup, and type metadata
 * queries to the USRDBBase singleton. start() must come before any data method, because _usr and
 * _dbBase are null until then and again after close(). close() shuts the database base down,
 * clears all state and drops the static instance, so the next getInstance() builds a fresh,
 * uninitialised object.
 */
package ixos.sec.db;

import ixos.base.log4j.Log;
import ixos.db.BaseDBException;
import ixos.sec.util.DetailedAttribute;

import java.util.List;

/**
 * This class implements the USR API.
 */
public class USRDBService
{
	private static final Log.Context LC = new Log.Context(
		"ixos.sec.db.USRDBService" );

	/**
	 * True only between a successful start() and close(); it makes a second start() fail.
	 */
	private boolean _initStatus;
	private USRDBBase _dbBase;
	private USRService _usr;

	/**
	 * Created when the class loads; getInstance only recreates it after close() has set it to
	 * null.
	 */
	private static USRDBService _instance = new USRDBService();
	private USRDBService()
	{
		if( LC.enterOn() ) LC.enter( "<init>" );
		_initStatus = false;
		if( LC.leaveOn() ) LC.leave( "<init>" );
	}

	/**
	 * Starts up the database layer.
	 */
	public void start() throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "start()" );

		// A second start on the same instance fails with DB:000002 instead of starting the base
		// layer twice.
		if( _initStatus )
			throw new USRDBException(
				"DB:000002", "Unknown ({0}): {1}", new Object[] {
					"startup", "USRDatabase layer already initialized ..." }, null );

		// The base layer is started before the USRService is built; if either step throws,
		// _initStatus stays false and start() is not blocked from being called again.
		_dbBase = USRDBBase.getInstance();
        _dbBase.start();
		
		try
		{ // instantiate user service
			_usr = new USRService();
		}
		catch( BaseDBException e )
		{
			throw e;
		}

		// Set last, so isInitialised() reports true only after both layers are up.
		_initStatus = true;
		if( LC.leaveOn() ) LC.leave( "start()" );
	}

	/**
	 * Retrieves the singleton instance of this class.
	 * @return  This class' singleton.
	 */
	public static USRDBService getInstance()
	{
		if( LC.enterOn() ) LC.enter( "getInstance()" );
		// Null only after close(); a new, uninitialised instance then replaces it, and start()
		// must be called on that one.
		if( _instance == null )
			_instance = new USRDBService();
		if( LC.leaveOn() )
			LC.leave( "getInstance()", _instance );

		return _instance;
	}

	/**
	 * Gets the initialisation state.
	 * @return  <code>true</code> if this instance is initialized.
	 */
	public boolean isInitialised()
	{
		return _initStatus;
	}

	/**
	 * Closes this instance. This instance cannot be used again after calling
	 * this method unless it is restarted.
	 */
	public void close()
	{
		if( LC.enterOn() ) LC.enter( "close()" );

		// Null when start() never ran or close() already ran, so a repeated close() does not touch
		// the base layer.
		if( _dbBase != null )
			_dbBase.close();

		_usr = null;
		_dbBase = null;
		_initStatus = false;
		// Callers that keep the old reference hold a closed object; they must go through
		// getInstance() and start() again.
		_instance = null;

		if( LC.leaveOn() ) LC.leave( "close()" );
	}

	public List get( String type, String[] ids, String name ) throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "get()" );
		// The argument order changes here: type and ids are swapped when passed on to
		// USRService.get.
		List ret = _usr.get( ids, type, name );
		if( LC.leaveOn() ) LC.leave( "get()",  ret );
		
		return ret;
	}

	/**
	 * Unlike the other readers, this wraps any BaseDBException in a USRDBException through the
	 * copy constructor, keeping its key, format, parameters and cause.
	 */
	public List getAttributesForIds( String[] ids, String type ) throws USRDBException
	{
		if( LC.enterOn() ) LC.enter( "getAttributesForIds()" );
		List atts = null;
		try
		{
			atts = _usr.getAttributesForIds( ids, type );
		}
		catch ( BaseDBException e )
		{
			throw new USRDBException( e );
		}
		if( LC.leaveOn() ) LC.leave( "getAttributesForIds()", atts );
		return atts;
	}

	public List getMemberships( String name ) throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "getMemberships()" );
		// Reads the "parents" relation of the named entry; getMembers below makes the same call
		// with "members".
		List memberships = _usr.getRelations( name, "parents" );
		if( LC.leaveOn() ) LC.leave( "getMemberships()" );
		return memberships;
	}

	public List getMembers( String name ) throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "getMembers()" );
		List members = _usr.getRelations( name, "members" );
		if( LC.leaveOn() ) LC.leave( "getMembers()" );
		return members;
	}

	public List getAttributes( String name ) throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "getAttributes()" );
		List attributes = _usr.getAttributes( name );
		if( LC.leaveOn() ) LC.leave( "getAttributes()" );
		return attributes;
	}

	/**
	 * Served by USRDBBase directly instead of USRService, so only _dbBase must be set; the log
	 * tags reuse the getAttributes name.
	 */
	public List getAttributesForType( String type )
	{
		if( LC.enterOn() ) LC.enter( "getAttributes()" );
		List attributes = _dbBase.getAttributesForType( type );
		if( LC.leaveOn() ) LC.leave( "getAttributes()" );
		return attributes;
	}

	public String getDataTypeForAttribute( String attributeName, String type )
	{
		// Maps the numeric parameter type to a display name: STRING gives "String", INTEGER gives
		// "Number", and any other code gives null.
		int dataType = _usr.getDataTypeForAttribute( attributeName, type ); 
		
		if( dataType == USRStatementParameter.STRING )
			return "String";
		else if( dataType == USRStatementParameter.INTEGER )
			return "Number";
		else
			return null;
	}

	public void add( String type, String[] values, String[] filter )
		throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "add()" );
		// values and type are swapped when passed to USRService; delete and modify below pass them
		// in the same swapped order.
		_usr.add( values, type, filter );
		if( LC.leaveOn() ) LC.leave( "add()" );
	}

	public void delete( String type, String[] values, String[] filter )
		throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "delete()" );
		_usr.delete( values, type, filter );
		if( LC.leaveOn() ) LC.leave( "delete()" );
	}

	public void modify( String type, String[] values, String[] filter )
		throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "modify()" );
		// modify is carried out by USRService.update.
		_usr.update( values, type, filter );
		if( LC.leaveOn() ) LC.leave( "modify()" );
	}

	public void addRelation( String NameFrom, String NameTo, String Relation, String[] Type )
		throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "addRelation()" );
		_usr.addRelation(NameFrom, NameTo, Relation, Type);
		if( LC.leaveOn() ) LC.leave( "addRelation()" );
	}

	public void deleteRelation( String NameFrom, String NameTo, String Relation, String[] Type )
		throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "deleteRelation()" );
		_usr.deleteRelation(NameFrom,NameTo,Relation, Type);
		if( LC.leaveOn() ) LC.leave( "deleteRelation()" );
	}

	public void addAttribute( String NameTo, DetailedAttribute att, String[] NameFrom )
		throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "addAttribute()" );
		// Arguments keep their order: target name, attribute, then the NameFrom array.
		_usr.addAttribute(NameTo, att, NameFrom);
		if( LC.leaveOn() ) LC.leave( "addAttribute()" );
	}

	public void deleteAttributes( String Name, String AttributeName, String[] Type )
		throws BaseDBException
	{
		if( LC.enterOn() ) LC.enter( "deleteAttributes()" );
		_usr.deleteAttributes(Name, AttributeName, Type);
		if( LC.leaveOn() ) LC.leave( "deleteAttributes()" );
	}
}
