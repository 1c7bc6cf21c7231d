/*
 * Reads and writes entities, relations and free attributes through named prepared statements that
 * USRDBBase supplies, keyed by type strings such as "ixSession", "ixConfiguration" and
 * "changeLog". Read methods take the shared lock and use transaction mode 1, then call getRows,
 * which binds inputs by name and turns each result row into a String[] or "name=value" strings;
 * for the "full" variant getAllProperties appends each object's free attributes. Write methods
 * take the exclusive lock and use mode 2, then fill parallel arrays of statements and parameter
 * arrays whose slots 0 and 1 are reserved for change-log rows; putRows runs the slots in order
 * before a single commit. Every public database method reruns its whole body after a lost
 * connection, up to the configured reconnect limit. The constructor must finish loading the
 * type-id map that add() reads.
 */
package ixos.sec.db;

import ixos.base.log4j.Log;
import ixos.db.BaseDBException;
import ixos.db.DBVendorInterface;
import ixos.db.PreparedStatementWrapper;
import ixos.db.ThreadConnection;
import ixos.sec.util.DetailedAttribute;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance holds statement names and a type-id map that are fixed once the constructor has
 * run; the shared lock, the exclusive lock and the per-thread connections all come from the
 * USRDBBase instance.
 */
public class USRService {
	/** default Log4j logger */
	private final static Log.Context LC = new Log.Context(USRService.class.getName());

	/**
	 * Field initializers run before the constructor body, so _dbBase is already set when the
	 * constructor asks it for statement names.
	 */
	private USRDBBase _dbBase = USRDBBase.getInstance();
	/**
	 * Taken from the same base at construction and visible to subclasses; the methods here call
	 * _dbBase.getVendorInterface() again whenever they convert an SQLException.
	 */
	protected DBVendorInterface _vendor = _dbBase.getVendorInterface();

	/**
	 * Statements that getAllProperties runs for each fetched object, in this order: short free
	 * attributes first, then long free attributes, whose chunked rows are joined per key.
	 */
	private String[]_fullFetchStatements;
	/**
	 * Extra delete statements that delete() runs for a non-session object, in this order, after
	 * the type-specific delete and before the final ixAny delete; each is bound to the same single
	 * id value.
	 */
	private String[]_fullDeleteStatements;
	/**
	 * Maps a type name to its type id as text, filled once by getTypeIds; add() reads it to build
	 * the ixAny Insert row of a new object.
	 */
	private HashMap _idForType = new HashMap();

/**
 * Create new instance of service
 * @throws BaseDBException
 */
	public USRService() throws BaseDBException {

		// Array order matters: getAllProperties appends the short-attribute rows before the
		// long-attribute rows, so that is the order in which they reach the caller's row.
		_fullFetchStatements = new String[] {
			_dbBase.getStatementName("FetchUsr", "ixAny", "KV_freeattributes"),
			_dbBase.getStatementName("FetchUsr", "ixAny", "KV_freeattributeslong")
		};

		// delete() binds all four statements to the same id and runs them in array order, so free
		// attributes, members and parents go before the ixAny mapping row, which is removed last.
		_fullDeleteStatements = new String[] {
			_dbBase.getStatementName("StoreUsr", "ixAny", "DeleteAllFreeattributes"),
			_dbBase.getStatementName("StoreUsr", "ixAny", "DeleteAllFreeattributesLong"),
			_dbBase.getStatementName("StoreUsr", "ixAny", "DeleteMembers"),
			_dbBase.getStatementName("StoreUsr", "ixAny", "DeleteParents")
		};

		// Runs a query during construction, so building the service needs a working database and
		// fails with BaseDBException if the type ids cannot be read.
		getTypeIds();
	}

	/**
	 * Get one or more users, groups or configuration objects
	 * that match the given fitler criteria,
	 * also get all properties of users, groups and roles and relations
	 * @param objFilter filter for objects
	 * @param type type of objects
	 * @param variant use full for all properties or basic for only basic properties
	 * @return list of objects (ixSession: one properties per row, order corresponds to order in dto!)
	 * @throws BaseDBException
	 */
	public List get (String [] objFilter, String type, String variant) throws BaseDBException {
		if (LC.enterOn()) LC.enter("get()");

		String statementName = null;
		// By default the caller's filter is bound unchanged; only the ixConfiguration "null" case
		// below swaps in a reduced array.
		String[] params = objFilter;
		List results = null;
		PreparedStatementWrapper psw = null;
		// A session fetch runs two more queries after the main one and merges their group ids into
		// the result.
		boolean sessionOnly = type.equals("ixSession");
		int reconnectAttempts = 0;

		// The shared lock is taken before the thread connection is fetched; the outer finally
		// releases both, even when an exception escapes the retry loop.
		_dbBase.acquireSharedLock();
		try {
			ThreadConnection tc = _dbBase.getThreadConnection();
			// Each pass reruns the whole fetch from the start. A pass ends with break on success,
			// continue after a reconnect, or a throw.
			while (true) {
				try {
					// All read methods here use mode 1 and all write methods use mode 2; the mode
					// is set again on every pass because a retry may be running on a reconnected
					// connection.
					tc.setTransactionMode(1);
					if (type.equals("ixConfiguration")) {
						// objFilter must hold at least two "key=value" entries; confValue is the
						// text after the first '=' of element 1. For "x=null" the type+"null"
						// statement is used, for "x=%" the plain type statement, and for any other
						// value the type+"noleft" statement.
						String confValue = objFilter[1].substring(objFilter[1].indexOf("=")+1);
						if (confValue.compareTo("null") == 0) {
							statementName = _dbBase.getStatementName("FetchUsr", type+"null", variant);
							// The "null" statement gets only elements 0 and 2, so objFilter needs
							// three entries here; they stay in "key=value" form because getRows
							// binds them by name.
							params = new String[2];
							params[0] = objFilter[0];
							params[1] = objFilter[2];
						} else if (confValue.compareTo("%") == 0) {
							statementName = _dbBase.getStatementName("FetchUsr", type, variant);
						} else {
							statementName = _dbBase.getStatementName("FetchUsr", type+"noleft", variant);
						}
					} else {
						statementName = _dbBase.getStatementName("FetchUsr", type, variant);
					}

					psw = tc.getStatementWrapper("FetchUsr", statementName);
					// With fetchAllProperties true and the "full" variant, getRows also appends
					// each object's free attributes; for "ixSession" it instead ends every session
					// row with a null marker.
					results = getRows(params, tc, psw, type, variant, true);

					// Both group-id queries reuse the caller's filter and pass false, so their
					// rows come back as one flat list of "name=value" strings with no null
					// markers; mergeSessionDataWithGroupIds then fits them in after the matching
					// session rows.
					if (sessionOnly) {
						statementName = _dbBase.getStatementName("FetchUsr", "sessionGroupId", variant);
						psw = tc.getStatementWrapper("FetchUsr", statementName);
						List sessionGroupIdData = getRows(params, tc, psw, type, variant, false);

						statementName = _dbBase.getStatementName("FetchUsr", "sessionRepGroupId", variant);
						psw = tc.getStatementWrapper("FetchUsr", statementName);
						List sessionRepGroupIdData = getRows(params, tc, psw, type, variant, false);

						results = mergeSessionDataWithGroupIds(results, sessionGroupIdData, sessionRepGroupIdData);
					}

					// break leaves the loop, but the finally below still commits the read
					// transaction first.
					break;
				} catch (SQLException e) {
					// The connection's statements are removed before the exception is converted,
					// so a retry prepares them again on the new connection.
					tc.removeAllStatements();
					BaseDBException ex = BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					if(tc.isNotConnected()) {
						// This counts attempts used so far. The retry stops once it exceeds
						// getMaxReconnects.
						reconnectAttempts++;
						// A reconnect() that returns false also ends the retries at once. Example:
						// with a limit of 2, the first and second losses retry and the third is
						// rethrown.
						if(reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("get()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("get()", "Finally lost connection to database");
					}
					// The rollback runs before the finally below, which then commits on the same
					// connection before the exception leaves; if that commit throws an
					// SQLException, its converted exception is the one that propagates.
					tc.catchedRollback();
					throw ex;
				} catch (BaseDBException e) {
					// No statement removal here, because getRows and bindInputFromParams already
					// remove statements before they turn an SQLException into a BaseDBException.
					if(tc.isNotConnected()) {
						reconnectAttempts++;
						if(reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("get()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("get()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw e;
				} finally {
					try{
						// This commit runs after every pass, including one that ends in continue,
						// so each retry starts a new transaction.
						tc.commit();
					} catch (SQLException e) {
						tc.removeAllStatements();
						throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					}
				}
			}
		} finally {
			_dbBase.releaseSharedLock();
			// The thread connection is released after the shared lock.
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn()) LC.leave("get()", results);
		return results;
	}

	/**
	 * Get the attributes to the given ids
	 * @param ids to fetch
	 * @param variant full or basic properties
	 * @return list of attribute lists
	 * @throws BaseDBException
	 */
	public List getAttributesForIds(String[] ids, String variant) throws BaseDBException {
		if (LC.enterOn()) LC.enter("getAttributesForIds()");

		int reconnectAttempts = 0;

		// Results are collected in the order of the ids given, one attribute row per id.
		List results = new ArrayList();

		_dbBase.acquireSharedLock();
		try {
			ThreadConnection tc = _dbBase.getThreadConnection();
			while (true) {
				try {
					tc.setTransactionMode(1);
					String[] params = new String[1];
					// Each id takes two queries: one finds the entity's type, and one fetches the
					// type-specific attribute row.
					for (int i = 0; i < ids.length; i++) {
						params[0] = ids[i];
						// The id is bound by position, not by name: getRows binds with fromKV
						// true, but here that path receives a bare value.
						PreparedStatementWrapper psw = tc.getStatementWrapper("FetchUsr", _dbBase.getStatementName("FetchUsr", "ixAny", "typeForId"));

						//what type is this id
						List typeForId = getRows(params, tc, psw, "ixAny", "basic", true);
						// An id with no type row stops the whole call; attribute rows already
						// collected for earlier ids are not returned.
						if (typeForId.size() == 0)
							throw new USRDBException("UMSDB:010006", "Entity ''{0}'' not found!", new Object[] { params[0] }, null);

						//get attributes
						String type = ((String[]) typeForId.get(0))[0];
						// The statement name is built from the stored type name. Example: a type
						// "T" selects the FetchUsr statement named after "TID_" and the caller's
						// variant.
						String fetchAttribs = type + "ID_";
						PreparedStatementWrapper psw2 = tc.getStatementWrapper("FetchUsr", _dbBase.getStatementName("FetchUsr", fetchAttribs, variant));

						// The built name is also passed as getRows' type, so the session branch
						// never applies; for the "full" variant the row is extended with free
						// attributes and ends up as a String[].
						List attribRows = getRows(params, tc, psw2, fetchAttribs, variant, true);
						if (attribRows.size() == 0) {
							if (LC.devOn())
								LC.devdbg("getAttributesForIds()", new StringBuffer().append("Inconsistent ID: ").append(params[0]).append(" ").append(fetchAttribs).toString());
							throw new USRDBException("UMSDB:010007", "Entity ''{0}'' inconsistent!", new Object[] { params[0] }, null);
						}
						// Only the first row is kept, even if the query returns more.
						results.add(attribRows.get(0));
					}//for
					break;
				} catch (SQLException e) {
					tc.removeAllStatements();
					BaseDBException ex = BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					if(tc.isNotConnected()) {
						reconnectAttempts++;
						if(reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("getAttributesForIds()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("getAttributesForIds()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw ex;
				} catch (BaseDBException e) {
					if(tc.isNotConnected()) {
						reconnectAttempts++;
						if(reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("getAttributesForIds()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("getAttributesForIds()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw e;
				} finally {
					try{
						tc.commit();
					} catch (SQLException e) {
						tc.removeAllStatements();
						throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					}
				}
			}
		} finally {
			_dbBase.releaseSharedLock();
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn()) LC.leave("getAttributesForIds()", results);
		return results;
	}

	/**
	 * Get all relations for an given objects of type role or group
	 * @param objFilter objFilter to use in InputGroup
	 * @param variant statement variant
	 * @return List of objects (full: one properties per row)
	 * @throws BaseDBException
	 */
	public List getRelations(String objFilter, String variant) throws BaseDBException {
		if (LC.enterOn())
			LC.enter("getRelations()");
		List results = new ArrayList();
		PreparedStatementWrapper psw = null;
		String params[] = new String[1];
		int reconnectAttempts = 0;

		_dbBase.acquireSharedLock();
		try {
			ThreadConnection tc = _dbBase.getThreadConnection();
			while (true) {
				try {
					tc.setTransactionMode(1);
					params[0] = objFilter;
					// The caller's variant picks which ixAny statement runs, so one method serves
					// several relation queries.
					psw = tc.getStatementWrapper("FetchUsr", _dbBase.getStatementName("FetchUsr", "ixAny", variant));

					// "basic" is passed whatever the statement variant, so each row is a String[]
					// of the statement's output columns and no free attributes are added;
					// objFilter must be "name=value" matching the statement's input name.
					results = getRows(params, tc, psw, "ixAny", "basic", true);
					break;
				} catch (SQLException e) {
					tc.removeAllStatements();
					BaseDBException ex = BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					if(tc.isNotConnected()) {
						reconnectAttempts++;
						if(reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("getRelations()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("getRelations()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw ex;
				} catch (BaseDBException e) {
					if(tc.isNotConnected()) {
						reconnectAttempts++;
						if(reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("getRelations()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("getRelations()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw e;
				} finally {
					try{
						tc.commit();
					} catch (SQLException e) {
						tc.removeAllStatements();
						throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					}
				}
			}
		} finally {
			_dbBase.releaseSharedLock();
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn())
			LC.leave("getRelations()", results);
		return results;
	}

	/**
	 * Returns attributes for a given uuid of any kind of entity
	 * @param uuid unique identifier of entity
	 * @return list with DetailedAttributes, empty if none found
	 * @throws BaseDBException
	 */
	public List getAttributes(String uuid) throws BaseDBException {
		if (LC.enterOn()) LC.enter("getAttributes()");
		List result = new ArrayList();
		PreparedStatementWrapper psw = null;
		ResultSet resultSet = null;
		int reconnectAttempts = 0;

		_dbBase.acquireSharedLock();
		try {
			ThreadConnection tc = _dbBase.getThreadConnection();
			while (true) {
				try {
					tc.setTransactionMode(1);

					// The query returns (name, value, type) rows. Consecutive rows with the same
					// name are grouped into one DetailedAttribute with value positions 0, 1, 2 and
					// so on. Example: (a,1),(a,2),(b,x) yields a=[1,2] and b=[x]. If a name
					// appears in two separate runs, it yields two objects.
					psw = tc.getStatementWrapper("FetchUsr", _dbBase.getStatementName("FetchUsr", "ixAny", "KV_freeattributeswithtype"));
					// The uuid is bound by position; if the statement input is a string type, a
					// null or empty uuid raises IllegalArgumentException in bindInputFromParams.
					resultSet = bindInputFromParams(new String[] { uuid }, tc, psw, false);
					String key = null;
					String value = null;
					String type = "String";
					DetailedAttribute dAttribute = null;
					int attrPos = 0; // to keep order of values

					while (resultSet.next()) {
						key = (String) _dbBase.getParameter(resultSet, 1, USRStatementParameter.STRING, 0);
						value = (String) _dbBase.getParameter(resultSet, 2, USRStatementParameter.STRING, 0);
						type = (String) _dbBase.getParameter(resultSet, 3, USRStatementParameter.STRING, 0);

						if (LC.devOn())
							LC.devdbg("getAttributes()", "Got name: " + key + " type: " + type + " value: " + value);

						// A new name starts a new attribute: the previous one is stored and the
						// position counter restarts at 0.
						if ((dAttribute == null) || !dAttribute.getID().equals(key)) {
							if (dAttribute != null) {
								result.add(dAttribute);
							}
							dAttribute = new DetailedAttribute(key);
							attrPos = 0;
							dAttribute.setType(type);
						}
						dAttribute.add(attrPos++, value);
					}
					// The last group is never followed by a differing name, so it is stored after
					// the loop.
					if (dAttribute != null)
						result.add(dAttribute);

					// The first result set is closed before the variable is reused for the
					// long-value query; the finally only closes the one the variable holds when
					// the pass ends.
					ThreadConnection.closeResultSet(resultSet);
					// Long values are stored in chunks: every row of one name is joined in the
					// order returned into one value at position 0. Example: (d,"ab"),(d,"cd")
					// yields d=["abcd"].
					psw = tc.getStatementWrapper("FetchUsr", _dbBase.getStatementName("FetchUsr", "ixAny", "KV_freeattributeslong"));
					resultSet = bindInputFromParams(new String[] { uuid }, tc, psw, false);

					key = null;
					value = null;
					// Column 3 is not read for long values, so every long attribute here gets type
					// "String".
					type = "String";
					dAttribute = null;
					StringBuffer longValue = null;
					while (resultSet.next()) {
						key = (String) _dbBase.getParameter(resultSet, 1, USRStatementParameter.STRING, 0);
						value = (String) _dbBase.getParameter(resultSet, 2, USRStatementParameter.STRING, 0);
						if (LC.devOn())
							LC.devdbg("getAttributes()", "Got name: " + key + " type: " + type + " value: " + value);
						
						if ((dAttribute == null) || !dAttribute.getID().equals(key)) {
							if (dAttribute != null) {
								// When the name changes, the previous attribute gets its joined
								// text before it is stored.
								dAttribute.add(0, longValue.toString());
								result.add(dAttribute);
							}
							
							longValue = new StringBuffer();
							dAttribute = new DetailedAttribute(key);
							dAttribute.setType(type);
						}
						longValue.append(value);
					}
					// Stores the final long attribute, whose chunks have no later row to trigger
					// the store.
					if (dAttribute != null) {
						dAttribute.add(0, longValue.toString());
						result.add(dAttribute);
					}

					break;
				} catch (SQLException e) {
					tc.removeAllStatements();
					BaseDBException ex = BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					if(tc.isNotConnected()) {
						reconnectAttempts++;
						if(reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("getAttributes()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("getAttributes()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw ex;
				} catch (BaseDBException e) {
					if(tc.isNotConnected()) {
						reconnectAttempts++;
						if(reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("getAttributes()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("getAttributes()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw e;
				} finally {
					try {
						// Closes whatever result set is current on every exit from the pass,
						// before the commit below.
						ThreadConnection.closeResultSet(resultSet);
					} catch (SQLException e) {
						tc.removeAllStatements();
						throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					}

					try{
						tc.commit();
					} catch (SQLException e) {
						tc.removeAllStatements();
						throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					}
				}
			}
		} finally {
			_dbBase.releaseSharedLock();
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn())
			LC.leave("getAttributes()", result);
		return result;
	}

	/**
	 * Add any type of object (users, groups, roles, ...)
	 * @param obj with all properties to add
	 * @param type type of object
	 * @throws BaseDBException
	 */
	public void add(final String[] obj, final String type, final String[] logParams) throws BaseDBException {
		if (LC.enterOn()) LC.enter("add()");

		boolean sessionOnly = type.equals("ixSession");
		long uniqueId = -1;
		ThreadConnection tc = null;
		int reconnectAttempts = 0;

		// Non-session objects must not carry ixUniqueIdentifier, because the id is generated
		// below; sessions skip the check and supply their own key.
		if (! sessionOnly && getIdFromParams(obj,
				"ixUniqueIdentifier") != null) {
			throw new USRDBException("UMSDB:010002",
					"id must not be set  ''{0}''",
					new Object[] { "when inserting an object" }, null);
		}

		// Writes take the exclusive lock, so they never overlap a read that holds the shared lock.
		_dbBase.acquireExclusiveLock();
		try {
			tc = _dbBase.getThreadConnection();
			while (true) {
				try {
					tc.setTransactionMode(2);
					int pswCount;
					if (sessionOnly) {
						// Session slots are 0-1 for the change log, 2 for the session row, and one
						// each for the entries after the first 13. Example: obj of length 16 with
						// two owner-group entries and one represented-group entry gives 6 slots, 3
						// to 5 for the groups.
						pswCount = 3 + obj.length - 13;
					} else {
						// Object slots are 0-1 for the change log, 2 for the ixAny row and 3 for
						// the type-specific row.
						pswCount = 4;
					}
					PreparedStatementWrapper psw[]
							= new PreparedStatementWrapper[pswCount];
					String[][] params = new String[pswCount][];
					
					// Fills slots 0 and 1 only when logParams is non-empty; otherwise they stay
					// null and putRows skips them.
					addPSWs4ChangeLogHandling(tc, psw, params, logParams);
					
					// A session obj holds 13 session-table entries, then the "sessionGroupId"
					// entries that getNumSessionOwnerGrps counts, then represented-group entries
					// up to the end; every entry is "key=value".
					if (sessionOnly) {
						// add session properties
						final String[] sessionProps = new String[13]; // all
																	  // sessiontable
																	  // properties
						final String[] sessionGroupId = new String[2]; // one
																	   // group
																	   // Id
						
						System.arraycopy(obj, 0, sessionProps, 0, 13);

						// The session Insert gets its parameters from obj by name, so entries
						// whose keys are not among the statement's inputs are ignored.
						psw[2] = tc.getStatementWrapper("StoreUsr",
								_dbBase.getStatementName("StoreUsr", type,
										"Insert"));
						// put data in correct order
						params[2] = positionFromKV(psw[2].getIn(), obj);

						int sessGroupCnt = getNumSessionOwnerGrps(obj);
						// obj index 12+(i-2) equals i+10, so slot 3 reads obj[13], the first entry
						// after the session properties. Each slot pairs obj[0] with one group
						// entry.
						for (int i = 3; i < 3 + sessGroupCnt; i++) {
							// The same two-element array is reused on every turn; that is harmless
							// because positionFromKV builds a fresh array for each slot.
							sessionGroupId[0] = obj[0];
							sessionGroupId[1] = obj[12 + (i - 2)];
							psw[i] = tc
									.getStatementWrapper("StoreUsr",
											_dbBase.getStatementName(
													"StoreUsr", type,
													"InsertGroupId"));
							// put data in correct order
							params[i] = positionFromKV(psw[i].getIn(),
									sessionGroupId);
						}
						// Represented groups continue the same index formula, so they cover the
						// obj entries after the owner groups up to the end of obj.
						for (int i = 3 + sessGroupCnt; i < pswCount; i++) {
							sessionGroupId[0] = obj[0];
							sessionGroupId[1] = obj[12 + (i - 2)];
							psw[i] = tc.getStatementWrapper("StoreUsr",
									_dbBase.getStatementName("StoreUsr", type,
											"InsertRepGroupId"));
							// put data in correct order
							params[i] = positionFromKV(psw[i].getIn(),
									sessionGroupId);
						}
					} else {
						// add an object
						uniqueId = _dbBase.getNextEntityNumber();
						// The change-log parameters are built before the id exists, so input
						// position 6 of the changeLog Insert is overwritten with the new id; each
						// retry draws a new number.
						if(logParams.length > 0){
							params[1][6] = Long.toString(uniqueId);
						}
						psw[2] = tc.getStatementWrapper("StoreUsr",
								_dbBase.getStatementName("StoreUsr", "ixAny",
										"Insert"));
						// The ixAny row binds (new id, type id) by position; the type id comes
						// from the map loaded at construction.
						params[2] = new String[]{"" + uniqueId
								, "" + _idForType.get(type)};//(newId, typeId)

						//mapping on id
						psw[3] = tc.getStatementWrapper("StoreUsr",
								_dbBase.getStatementName("StoreUsr", type,
										"Insert"));

						//add unique identifier
						String[] tmp = new String[obj.length + 1];
						// A copy of obj gets "ixUniqueIdentifier=<id>" appended so the
						// type-specific Insert can pick the generated id by name. Example: id 42
						// appends "ixUniqueIdentifier=42".
						System.arraycopy(obj, 0, tmp, 0, obj.length);
						tmp[obj.length] = "ixUniqueIdentifier=" + uniqueId;

						params[3] = positionFromKV(psw[3].getIn(), tmp);
					}

					// Slots run in index order: change counter, change-log row, ixAny row, then
					// the type row. The commit follows inside the try, so any failure before it is
					// rolled back in the catch blocks.
					putRows(tc, params, psw);
					tc.commit();
					break;
				} catch (SQLException e) {
					tc.removeAllStatements();
					BaseDBException ex = BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("add()",	"Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("add()",	"Finally lost connection to database");
					}
					tc.catchedRollback();
					throw ex;
				} catch (BaseDBException e) {
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("add()",	"Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("add()",	"Finally lost connection to database");
					}
					tc.catchedRollback();
					throw e;
				}
			}
		} catch (RuntimeException re) {
			// A rollback is only possible once a connection was obtained. The rethrow sits in a
			// finally, so the original exception still propagates if the rollback or the logging
			// throws.
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.error("add()", "Unexpected RuntimeException!", re);
			} finally {
				throw re;
			}
		} catch (Error xe) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.fatal("add()", "Unexpected Error!", xe);
			} finally {
				throw xe;
			}
		} finally {
			// Runs on every exit, including the rethrows above, so the exclusive lock and the
			// thread connection are always released.
			_dbBase.releaseExclusiveLock();
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn())
			LC.leave("add()");
	}

	/**
	 * Delete any type of object (users, groups, roles, ...)
	 * @param obj with at least __1__ property
	 * @param type type of object
	 */
	public void delete (String[] obj, String type, final String[] logParams) throws BaseDBException {
		if (LC.enterOn()) LC.enter("delete()");

		boolean sessionOnly = type.equals("ixSession");

		// Deleting a change-log entry runs a single statement and writes no change-log rows of its
		// own.
		final boolean deleteChangeLog = type.equals("changeLog");
		
		final String id;
		// The id key depends on the type: changeNumber for changeLog, ixUniqueIdentifier for other
		// types. Sessions have no id here; their selector is taken from the first three positions
		// of obj below.
		if(sessionOnly == false){
			id = getIdFromParams(obj,
					getObjectIdKey(type));
			if (id == null) {
				throw new USRDBException("UMSDB:010001",
						"id must be set  ''{0}''",
						new Object[] { "when deleting an object" }, null);
			}
		} else {
			id = null;
		}
		
		ThreadConnection tc = null;
		int reconnectAttempts = 0;

		_dbBase.acquireExclusiveLock();
		try {
			tc = _dbBase.getThreadConnection();
			while (true) {
				try {
					tc.setTransactionMode(2);
					final int pswCount; 
					final PreparedStatementWrapper[] psw;
					final String[][] params;
					
					// Only slot 0 is used and addPSWs4ChangeLogHandling is not called, so
					// logParams is ignored for this type.
					if(deleteChangeLog == true){
						psw = new PreparedStatementWrapper[1];
						params = new String[1][];
	
						// delete changeLog
						psw[0] = tc.getStatementWrapper("StoreUsr", 
								_dbBase.getStatementName("StoreUsr", type, "Delete"));
						params[0] = new String[]{id};
						
					} else {
						if(sessionOnly) {
							pswCount = 3;
						} else {
							// Change-log slots 0-1, the type delete in slot 2, one slot per full
							// delete statement, and the ixAny delete last: 4 + 4 = 8 slots with
							// the current array.
							pswCount = 4 + _fullDeleteStatements.length;
						}
						
						psw = new PreparedStatementWrapper[pswCount];
						params = new String[pswCount][];
					
						addPSWs4ChangeLogHandling(tc, psw, params, logParams);
						
						String[] tmp = null;
						// The first non-null of obj[0], obj[1] and obj[2] chooses the statement:
						// one session, all sessions of a user, or expired sessions. type is
						// reassigned so the statement name uses that selector, and the kept entry
						// must still be "key=value".
						if (sessionOnly) {
							if (obj[0] != null) {
								type = "SessionSingle";
								tmp = new String[] { obj[0] };
							} else if (obj[1] != null) {
								type = "SessionsOfUser";
								tmp = new String[] { obj[1] };							
							} else {
								type = "SessionsExpired";
								tmp = new String[] { obj[2] };
							}
							obj = tmp;
						}
						psw[2] = tc.getStatementWrapper("StoreUsr",
								_dbBase.getStatementName("StoreUsr", type, "Delete"));
	
						//put data in correct order
						if (sessionOnly) {
	
							// Session deletes bind by name from the single kept entry.
							params[2] = positionFromKV(psw[2].getIn(), obj);
	
						} else {
	
							// Non-session deletes bind the bare id by position, and all remaining
							// statements share this one array.
							tmp = new String[] { id };
	
							params[2] = tmp;
	
							int i;
							// After the loop, i equals the number of full delete statements, so
							// the ixAny delete goes in the last slot, after all dependent rows are
							// gone.
							for (i = 0; i < _fullDeleteStatements.length; i++) {
	
								psw[i + 3] = tc.getStatementWrapper("StoreUsr", _fullDeleteStatements[i]);
	
								params[i + 3] = tmp; //put data in correct order
							}
	
							//delete mapping on objid
							psw[i + 3] = tc.getStatementWrapper("StoreUsr",
									_dbBase.getStatementName("StoreUsr", "ixAny", "Delete"));
	
							params[i + 3] = tmp;
						}
					}
					// Runs all slots in index order, then commits once, so the delete is all or
					// nothing.
					putRows(tc, params, psw);
					tc.commit();
					break;
				} catch (SQLException e) {
					tc.removeAllStatements();
					BaseDBException ex = BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("delete()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("delete()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw ex;
				} catch (BaseDBException e) {
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("delete()",	"Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("delete()",	"Finally lost connection to database");
					}
					tc.catchedRollback();
					throw e;
				}
			}
		} catch (RuntimeException re) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.error("delete()", "Unexpected RuntimeException!", re);
			} finally {
				throw re;
			}
		} catch (Error xe) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.fatal("delete()", "Unexpected Error!", xe);
			} finally {
				throw xe;
			}
		} finally {
			_dbBase.releaseExclusiveLock();
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn())
			LC.leave("delete()");
	}

	/**
	 * Update any type of object
	 * @param obj Any Type
	 * @param type Type of Type
	 * @param logParams Params for ChangeLog
	 * @throws BaseDBException
	 */
	public void update(final String[] obj, String type, final String[] logParams) throws BaseDBException {
		if (LC.enterOn())
			LC.enter("update()");

		// The id must be among the "key=value" entries under the type's id key; it is also passed
		// to the Update by name like every other entry.
		final String id = getIdFromParams(obj,
				getObjectIdKey(type));

		if (id == null) {
			throw new USRDBException("UMSDB:010001",
					"id must be set  ''{0}''",
					new Object[] { "when updating an object" }, null);
		}

		ThreadConnection tc = null;
		int reconnectAttempts = 0;
		_dbBase.acquireExclusiveLock();
		try {
			tc = _dbBase.getThreadConnection();
			while (true) {
				try {
					tc.setTransactionMode(2);
					
					// Three slots: change-log rows in 0 and 1, and the update in slot 2.
					final PreparedStatementWrapper psw[] =
						new PreparedStatementWrapper[3];
					final String[][] params = new String[3][];
					
					addPSWs4ChangeLogHandling(tc, psw, params, logParams);

					// perform an update
					psw[2] = tc.getStatementWrapper("StoreUsr", _dbBase.getStatementName("StoreUsr", type, "Update"));

					// Statement inputs with no matching entry, or with the value "null", are bound
					// as null; obj entries with keys that are not inputs are ignored.
					params[2] = positionFromKV(psw[2].getIn(), obj);
					
					putRows(tc, params, psw);
					tc.commit();
					break;
				} catch (SQLException e) {
					tc.removeAllStatements();
					BaseDBException ex = BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("update()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("update()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw ex;
				} catch (BaseDBException e) {
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("update()",	"Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("update()",	"Finally lost connection to database");
					}
					tc.catchedRollback();
					throw e;
				}
			}
		} catch (RuntimeException re) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.error("update()", "Unexpected RuntimeException!", re);
			} finally {
				throw re;
			}
		} catch (Error xe) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.fatal("update()", "Unexpected Error!", xe);
			} finally {
				throw xe;
			}
		} finally {
			_dbBase.releaseExclusiveLock();
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn()) LC.leave("update()");
	}

	public int getDataTypeForAttribute(String attributeName, String objType) {
		// Delegates straight to the base, without a lock or a connection.
		return _dbBase.getDataTypeForAttribute(attributeName, objType);
	}

	/**
	 * Add a new relation e.g. user -> role, group -> user, ...
	 * @param parent uuid of parent
	 * @param member uuid of member
	 * @param typeOfMember type of member
	 */
	public void addRelation(String parent, final String member, final String typeOfMember, final String[] logParams) throws BaseDBException {
		if (LC.enterOn())
			LC.enter("addRelation()");

		ThreadConnection tc = null;
		int reconnectAttempts = 0;
		_dbBase.acquireExclusiveLock();
		try {
			// The null check sits inside the try so that the finally releases the exclusive lock
			// taken just above.
			if (parent == null || member == null)
				throw new USRDBException("UMSDB:010003",
						"null value not allowed",
						new Object[] { "for relation parent or member " }, null);
			
			tc = _dbBase.getThreadConnection();
			while (true) {
				try {
					tc.setTransactionMode(2);
					// A new relation id is drawn on every pass, so a retry after a reconnect uses
					// a fresh number.
					long relationId = _dbBase.getNextEntityNumber();
					final PreparedStatementWrapper psw[] =
						new PreparedStatementWrapper[3];
					final String[][] params = new String[3][];

					addPSWs4ChangeLogHandling(tc, psw, params, logParams);
					
					// add a relation
					params[2] = new String[] { "" + relationId, parent, member, typeOfMember };

					// The four relation values (id, parent, member, typeOfMember) are bound by
					// position in that order; typeOfMember is not checked for null.
					psw[2] = tc.getStatementWrapper("StoreUsr", _dbBase.getStatementName("StoreUsr", "ixAny", "InsertRelation"));

					putRows(tc, params, psw);
					tc.commit();
					break;
				} catch (SQLException e) {
					tc.removeAllStatements();
					BaseDBException ex = BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("addRelation()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("addRelation()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw ex;
				} catch (BaseDBException e) {
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("addRelation()",	"Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("addRelation()",	"Finally lost connection to database");
					}
					tc.catchedRollback();
					throw e;
				}
			}
		} catch (RuntimeException re) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.error("addRelation()", "Unexpected RuntimeException!", re);
			} finally {
				throw re;
			}
		} catch (Error xe) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.fatal("addRelation()", "Unexpected Error!", xe);
			} finally {
				throw xe;
			}
		} finally {
			_dbBase.releaseExclusiveLock();
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn()) LC.leave("addRelation()");
	}

	/**
	 * Deletes a relation between parent and member
	 * @param parent
	 * @param member
	 * @param typeOfMember
	 * @param logParams
	 * @throws BaseDBException
	 */
	public void deleteRelation(String parent,
			final String member,
			final String typeOfMember, 
			final String[] logParams) throws BaseDBException {
		if (LC.enterOn()) LC.enter("deleteRelation()");

		ThreadConnection tc = null;
		int reconnectAttempts = 0;
		_dbBase.acquireExclusiveLock();
		try {
			// The check runs after the lock is taken, so the finally below releases it on this
			// path too.
			if (parent == null || member == null)
				throw new USRDBException("UMSDB:010003",
						"null value not allowed",
						new Object[] { "for relation parent or member " }, null);
			
			tc = _dbBase.getThreadConnection();
			while (true) {
				try {
					tc.setTransactionMode(2);
					final PreparedStatementWrapper psw[] =
						new PreparedStatementWrapper[3];
					final String[][] params = new String[3][];

					addPSWs4ChangeLogHandling(tc, psw, params, logParams);

					// deleting a relation 
					params[2] = new String[] { parent, member, typeOfMember
							 };
	
					// Deleting needs no relation id: the row is selected by parent, member and
					// typeOfMember, bound in that order.
					psw[2] = tc.getStatementWrapper("StoreUsr", _dbBase.getStatementName("StoreUsr", "ixAny", "DeleteRelation"));

					putRows(tc, params, psw);
					tc.commit();
					break;
				} catch (SQLException e) {
					tc.removeAllStatements();
					BaseDBException ex = BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("deleteRelation()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("deleteRelation()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw ex;
				} catch (BaseDBException e) {
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("deleteRelation()",	"Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("deleteRelation()",	"Finally lost connection to database");
					}
					tc.catchedRollback();
					throw e;
				}
			}
		} catch (RuntimeException re) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.error("deleteRelation()", "Unexpected RuntimeException!", re);
			} finally {
				throw re;
			}
		} catch (Error xe) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.fatal("deleteRelation()", "Unexpected Error!", xe);
			} finally {
				throw xe;
			}
		} finally {
			_dbBase.releaseExclusiveLock();
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn()) LC.leave("deleteRelation()");
	}

	/**
	 * Add attributes for an entity
	 * @param objId unique identifier of entity
	 * @param attr attribute to add
	 * @param logParams attributes for changelog
	 * @throws BaseDBException
	 */
	public void addAttribute(String objId, DetailedAttribute attr, final String[] logParams) throws BaseDBException {
		if (LC.enterOn()) LC.enter("addAttributes()");

		// Both checks run before any lock or connection is taken.
		if (objId == null)
			throw new USRDBException("UMSDB:010001",
					"id must be set  ''{0}''",
					new Object[] { "when adding attributes" }, null);
		if (attr == null)
			throw new USRDBException("UMSDB:010005",
					"attribute must be set  ''{0}''",
					new Object[] { "when adding attributes" }, null);

		ThreadConnection tc = null;
		int reconnectAttempts = 0;
		_dbBase.acquireExclusiveLock();
		try {
			tc = _dbBase.getThreadConnection();
			while (true) {
				try {
					tc.setTransactionMode(2);
					// If getValues throws, values stays empty: no value rows are written, only the
					// change-log slots when logParams is non-empty.
					String[] values = new String[0];
					try {
						values = attr.getValues();
					} catch (Exception e) {
						// Do nothing
					}

					final PreparedStatementWrapper psw[];
					final String[][] params;

					PreparedStatementWrapper stmt = null;
					int pswCount;
					String[] params2;
					String[] split = null;
					// Layout constants: the change-log slots start at 0, and value rows start
					// right after the two change-log slots, at index 2.
					final int PSW_FIRST_CHANGELOG = 0;
					final int PSW_COUNT = PSW_FIRST_CHANGELOG + 2;
					final int PSW_MORECOUNT_FIRST = PSW_COUNT;

					// Check if we have a longstring: either marked as such or
					// at least one value longer than 255 characters
					boolean isLongStr = "LongString".equals(attr.getType());
					if (!isLongStr) {
						for (String value : values) {
							// One value longer than USRDBBase.MAXSTRINGLENGTH switches the whole
							// attribute to long storage.
							if (value.length() > USRDBBase.MAXSTRINGLENGTH) {
								isLongStr = true;
								break;
							}
						}
					}

					if (isLongStr) {
						// Long storage keeps only values[0]; the other values are dropped after
						// the warning. A LongString attribute therefore needs at least one value.
						if (values.length > 1)
							LC
									.warn("addAttributes()",
											"cannot store multiple long-string values for attr "
													+ attr.getID()
													+ " of principal " + objId
													+ ", using first value, only");
						// The long value is split into chunks with one row each. Example: three
						// chunks give pswCount 5, with slots 2 to 4 carrying sequence numbers "0",
						// "1" and "2"; getAttributes joins them again in the order they come back.
						split = _dbBase.splitLongString(values[0]);
						pswCount = PSW_COUNT + split.length;
						psw = new PreparedStatementWrapper[pswCount];
						params = new String[pswCount][];
					} else {
						pswCount = PSW_COUNT + values.length;
						psw = new PreparedStatementWrapper[pswCount];
						params = new String[pswCount][];
					}

					addPSWs4ChangeLogHandling(tc, psw, params, logParams);

					if (isLongStr) {

						// A single statement wrapper fills every value slot; putRows binds and
						// executes it once per slot, one slot after another.
						stmt = tc
								.getStatementWrapper(
										"StoreUsr",
										_dbBase
												.getStatementName("StoreUsr",
														"ixAny",
														"InsertFreeAttributeLong"));
						for (int i = 0; i < split.length; i++) {
							// Long rows bind (object id, attribute name, chunk, chunk index) by
							// position.
							params2 = new String[] { objId, attr.getID(),
									split[i], "" + i };

							psw[i + PSW_MORECOUNT_FIRST] = stmt;
							params[i + PSW_MORECOUNT_FIRST] = params2;
						}
					} else {
						// prepare string insertion
						stmt = tc
								.getStatementWrapper(
										"StoreUsr",
										_dbBase
												.getStatementName("StoreUsr",
														"ixAny",
														"InsertFreeAttribute"));
						for (int i = 0; i < values.length; i++) {
							// Short rows bind (object id, attribute name, position, value, type);
							// the position keeps the value order that getAttributes rebuilds.
							params2 = new String[] { objId, attr.getID(),
									"" + i, values[i], attr.getType() };

							psw[i + PSW_MORECOUNT_FIRST] = stmt;
							params[i + PSW_MORECOUNT_FIRST] = params2;
						}
					}

					putRows(tc, params, psw);
					tc.commit();
					break;
				} catch (SQLException e) {
					tc.removeAllStatements();
					BaseDBException ex = BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("addAttributes()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("addAttributes()", "Finally lost connection to database");
					}
					tc.catchedRollback();
					throw ex;
				} catch (BaseDBException e) {
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("addAttributes()",	"Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("addAttributes()",	"Finally lost connection to database");
					}
					tc.catchedRollback();
					throw e;
				}
			}
		} catch (RuntimeException re) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.error("addAttributes()", "Unexpected RuntimeException!", re);
			} finally {
				throw re;
			}
		} catch (Error xe) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.fatal("addAttributes()", "Unexpected Error!", xe);
			} finally {
				throw xe;
			}
		} finally {
			_dbBase.releaseExclusiveLock();
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn()) LC.leave("addAttributes()");
	}

	/**
	 * Delete attributes for an entity
	 * @param objId unique identifier of entity
	 * @param attrName name of attribute to delete
	 * @throws BaseDBException
	 */
	public void deleteAttributes(String objId, String attrName, final String[] logParams) throws BaseDBException {
		if (LC.enterOn()) LC.enter("deleteAttributes()");

		// The parameter array is built before the null checks but is only used once they have
		// passed.
		String[] params = new String[] { objId, attrName };

		if (objId == null)
			throw new USRDBException("UMSDB:010001",
					"id must be set  ''{0}''",
					new Object[] { "when deleting attributes" }, null);
		if (attrName == null)
			throw new USRDBException("UMSDB:010005",
					"attribute must be set  ''{0}''",
					new Object[] { "when deleting attributes" }, null);

		ThreadConnection tc = null;
		int reconnectAttempts = 0;
		_dbBase.acquireExclusiveLock();
		try {
			tc = _dbBase.getThreadConnection();
			while (true) {
				try {
					tc.setTransactionMode(2);
					// Change-log slots 0-1, then two deletes that share the same (objId, attrName)
					// parameters.
					final int pswCount = 2 + 2;
					final PreparedStatementWrapper[] psw = new PreparedStatementWrapper[pswCount];
					final String[][] paramss = new String[pswCount][];

					addPSWs4ChangeLogHandling(tc, psw, paramss, logParams);
					
					// delete string value
					psw[2] = tc.getStatementWrapper("StoreUsr",
							_dbBase.getStatementName("StoreUsr", "ixAny",
									"DeleteFreeattributes"));
					// Short and long values are both deleted, so the caller need not know which
					// storage the attribute used.
					paramss[2] = params;

					// delete long values, silently ignore if they don't exist
					psw[3] = tc.getStatementWrapper("StoreUsr",
							_dbBase.getStatementName("StoreUsr", "ixAny",
									"DeleteFreeattributesLong"));
					paramss[3] = params;

					putRows(tc, paramss, psw);
					tc.commit();
					break;
				} catch (SQLException e) {
					tc.removeAllStatements();
					BaseDBException ex = BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("deleteAttributes()", "Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("deleteAttributes()",	"Finally lost connection to database");
					}
					tc.catchedRollback();
					throw ex;
				} catch (BaseDBException e) {
					if (tc.isNotConnected()) {
						reconnectAttempts++;
						if (reconnectAttempts <= _dbBase.getMaxReconnects() && tc.reconnect()) {
							if (LC.debugOn()) LC.debug("deleteAttributes()",	"Lost connection to database");
							continue;
						}
						if (LC.debugOn()) LC.debug("deleteAttributes()",	"Finally lost connection to database");
					}
					tc.catchedRollback();
					throw e;
				}
			}
		} catch (RuntimeException re) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.error("deleteAttributes()", "Unexpected RuntimeException!", re);
			} finally {
				throw re;
			}
		} catch (Error xe) {
			try {
				if (tc != null) 
					tc.catchedRollback();
				LC.fatal("deleteAttributes()", "Unexpected Error!", xe);
			} finally {
				throw xe;
			}
		} finally {
			_dbBase.releaseExclusiveLock();
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn()) LC.leave("deleteAttributes()");
	}

	/**
	 * Put rows to database, for each row a statement is needed
	 * @param tc database connection
	 * @param params parameter for each statement
	 * @param psw prepared statement
	 */
	private void putRows(final ThreadConnection tc, final String[][] params,
			final PreparedStatementWrapper[] psw) throws BaseDBException, SQLException {
		if (LC.enterOn()) LC.enter("putRows()", "db-connection #"	+ tc.getConnectionId());
		try {
			// Slots run in index order, which sets the order of the writes within the transaction.
			for (int i = 0; i < psw.length; i++) {
				// unused slots (e.g. no changelog) stay null
				if (psw[i] != null) {
					// Parameters arrive already in statement order, so no name lookup is done
					// here.
					bindInputAndExecute(params[i], tc, psw[i], false/* not from kv */);
				}
			}
		} catch (BaseDBException ex) {
			// Rolls back here; the calling method's catch rolls back again before it checks the
			// connection.
			tc.catchedRollback();
			throw ex;
		}
		if (LC.leaveOn()) LC.leave("putRows()");
	}

	/**
	 * Binds input to statement and executes update
	 * @param params
	 * @param tc
	 * @param psw
	 * @param fromKV
	 * @throws BaseDBException
	 */
	private void bindInputAndExecute(String[] params,
			final ThreadConnection tc, final PreparedStatementWrapper psw, boolean fromKV) throws BaseDBException, SQLException {
		if (LC.enterOn()) LC.enter("bindInputAndExecute()");

		PreparedStatement ppst = tc.getStatement(psw);

		if (LC.devOn())
			LC.devdbg("bindInputAndExecute()", "++++++++USRStatement: " + psw.getKey().toString() + " :" + psw.getSQL());

		Object[] values = null;
		try {
			String[] inputParams = params;
			if (fromKV)
				inputParams = positionFromKV(psw.getIn(), params);

			// Records the value bound at each position so that the exception raised on failure can
			// report them.
			values = new Object[params.length];

			int i = 0;
			// Inputs are bound in the wrapper's parameter order; i is incremented first, so JDBC
			// positions start at 1.
			for (USRStatementParameter param : (List<USRStatementParameter>) psw.getIn()) {
				String p = inputParams[i];
				int type = param.getType();
				i++;

				// A LONG_STRING input only accepts null, and then nothing is bound at that
				// position.
				if (type == USRStatementParameter.LONG_STRING) {
					if (p != null)
						throw new UnsupportedOperationException(
								"Clob not supported in where condition");
					continue;
				} else if (type == USRStatementParameter.INTEGER) {
					// Null or empty text binds a null Long; otherwise the text is parsed, e.g.
					// "42" becomes 42L, and non-numeric text throws NumberFormatException.
					Long lval = null;
					if (p != null && p.length() > 0)
						lval = new Long(p);
					values[i - 1] = lval;
					_dbBase.setParameter(ppst, i, type, lval);
				} else if (type == USRStatementParameter.BOOLEAN) {
					// Boolean.valueOf gives true only for "true", ignoring case, so "yes" binds
					// false; null or empty binds null.
					Boolean bval = null;
					if (p != null && p.length() > 0)
						bval = Boolean.valueOf(p);
					values[i - 1] = bval;
					_dbBase.setParameter(ppst, i, type, bval);
				} else {
					// Every other type is bound as given, null included.
					values[i - 1] = p;
					_dbBase.setParameter(ppst, i, type, p);
				}
				if (LC.devOn()) LC.devdbg("bindInputAndExecute()", "Bound parameter position " + i + " "
						+ param.getName() + " to " + p);
			}//for

			// The update count is not checked, so a delete or update that matches no rows still
			// succeeds.
			ppst.executeUpdate();
		} catch (SQLException e) {
			tc.removeAllStatements();
			if (LC.devOn())
				LC.devdbg("bindInputAndExecute()", "Got exception " + e);
			// The converted exception carries the values bound so far.
			throw USRDBException.fromSQLException(e, values);
		}
		if (LC.leaveOn()) LC.leave("bindInputAndExecute()");
	}

	/**
	 * Receive rows from a database
	 * @param tc database connection
	 * @param params parameter for fetch
	 * @param psw prepared statement
	 * @param type type of data to fetch
	 * @param variant full or basic or custom defined
	 * @param fetchAllProperties in a second step, get all properties for the objects
	 * @return list containing all object properties, one properties per row, order corresponds to order in dto! 
	 */
	private List getRows(final String params[], final ThreadConnection tc, 
			final PreparedStatementWrapper psw, final String type, 
			final String variant, final boolean fetchAllProperties) throws BaseDBException {
		if (LC.enterOn())
			LC.enter("getRows()", "db-connection #" + tc.getConnectionId());
		List result = new ArrayList();
		ResultSet resultSet = null;
		Object curRow = null;
		boolean hasNext = false;
		// Set when the connection is lost; the finally then leaves the result set unclosed instead
		// of touching the dead connection.
		boolean noClose = false;
		
		try {
			try {
				try {
					// Binds by name, so params must be "name=value" entries matching the
					// statement's inputs.
					resultSet = bindInputFromParams(params, tc, psw, true);
					
					// Session rows go straight into result as "name=value" strings. The loop below
					// then adds the still-null curRow after each row, which gives every session
					// the null terminator that mergeSessionDataWithGroupIds expects. Example: two
					// rows give 13 strings, null, 13 strings, null.
					if (type.equals("ixSession")) {
						hasNext = fetchIntoPrimitiveArrayWithKey(psw, resultSet, result);
					} else {
						// "basic" rows are String[] values in output-column order.
						if (variant.equals("basic")) {
							curRow = new String[psw.getOut().size()];
							hasNext = fetchIntoPrimitiveArray(psw, resultSet, (String[]) curRow);
						} else {
							if (fetchAllProperties) {
								curRow = new ArrayList();
								hasNext = fetchIntoPrimitiveArrayWithKey(psw, resultSet, (List) curRow); //create new List curRow for every DTO
							} else {
								hasNext = fetchIntoPrimitiveArrayWithKey(psw, resultSet, result); //no need for curRow here, as every row constitutes as DTO
							}
						}
					}
					// Each turn first stores the row fetched on the previous turn, then fetches
					// the next one into a fresh object; the object from the last, empty fetch is
					// dropped.
					while (hasNext) {
						
						// When fetchAllProperties is false, rows were already added to result
						// during the fetch, so nothing is added here.
						if (fetchAllProperties) {
							result.add(curRow);
						}
						if (type.equals("ixSession")) {
							hasNext = fetchIntoPrimitiveArrayWithKey(psw, resultSet, result);
						} else {
							if (variant.equals("basic")) {
								curRow = new String[psw.getOut().size()];
								hasNext = fetchIntoPrimitiveArray(psw, resultSet, (String[]) curRow);
							} else {
								if (fetchAllProperties) {
									curRow = new ArrayList();
									hasNext = fetchIntoPrimitiveArrayWithKey(psw, resultSet, (List) curRow);
								} else {
									hasNext = fetchIntoPrimitiveArrayWithKey(psw, resultSet, result);
								}
							}
						}
					}
				} catch (SQLException e) {
					tc.removeAllStatements();
					throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
				}
			} catch (BaseDBException e) {
				// Only a lost connection stops the result set from being closed; a closing failure
				// replaces the exception being thrown.
				noClose = tc.isNotConnected();
				throw e;
			} finally {
				if(!noClose){
					try {
						ThreadConnection.closeResultSet(resultSet);
					} catch (SQLException e) {
						tc.removeAllStatements();
						throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					}
				}
			}
	
			//get all properties (for e.g. users)
			if (fetchAllProperties && variant.equals("full")) {
				// Each row list is extended in place with its free attributes, then turned into a
				// String[] in the same order. Example: ["ixUniqueIdentifier=7","name=x"] plus
				// "c=1" becomes a three-element array.
				for (Iterator iter = result.iterator(); iter.hasNext();) {
					getAllProperties((List) iter.next(), type, tc);
				}
				List newResult = new ArrayList();
				for (Iterator iter = result.iterator(); iter.hasNext();) {
					List row = (List) iter.next();
					String[] newRow = new String[row.size()];
					int i = 0;
					for (Iterator rowIt = row.iterator(); rowIt.hasNext();) {
						String element = (String) rowIt.next();
						newRow[i] = element;
						i++;
					}
					newResult.add(newRow);
				}
				result = newResult;
			}
			
		} catch (BaseDBException ex) {
			// A snapshot-too-old error rolls back and resets transaction mode 1 before it is
			// rethrown, so the caller's connection is left ready for new reads.
			if (ex.isSnapshotTooOld()) {
				tc.catchedRollback();
				if (ex.isSnapshotTooOld()) {
					try {
						tc.setTransactionMode(1);
					} catch (SQLException sqle) {
						tc.removeAllStatements();
						throw BaseDBException.fromSQLException(sqle, _dbBase.getVendorInterface());
					}
				}
			}
			throw ex;
		}
		if (LC.leaveOn()) LC.leave("getRows()", result);

		return result;
	}

	/**
	 * Get all properties for an object (e.g. user)
	 * @param result list with the object's properties, extended in place
	 * @param type type of object
	 * @param tc db connection
	 * @throws BaseDBException
	 */
	private void getAllProperties(List result, final String type,
										final ThreadConnection tc) throws BaseDBException {
		if (LC.enterOn()) LC.enter("getAllProperties()");

		PreparedStatementWrapper psw;
		
		final String[] objFilter = new String[1];
		// The row must contain an ixUniqueIdentifier entry. Without one, the filter value becomes
		// "null", which positionFromKV treats as missing.
		final String colValue = getIdFromList(result);
		objFilter[0] = "ixUniqueIdentifier=" + colValue;
		List tmpResult = null;
		int i = 0;

		try {
			while (i < _fullFetchStatements.length) {
				String statementName = _fullFetchStatements[i++];
				psw = tc.getStatementWrapper("FetchUsr", statementName);
				
				// A nested getRows call with "full" and false flattens all key rows into
				// tmpResult, so it never calls back into getAllProperties.
				tmpResult = getRows(objFilter, tc, psw, type, "full", false);
				
				//concatenate subsequent rows with identical keys from the KV_long table
				if(statementName.compareTo(_dbBase.getStatementName("FetchUsr", "ixAny", "KV_freeattributeslong")) == 0
						&& ! tmpResult.isEmpty()){
					List newResult = new ArrayList();
					String col = null;
					String key = null;
					StringBuffer content = null;
					for (Iterator rowIt = tmpResult.iterator(); rowIt.hasNext();) {
						col = (String) rowIt.next();
						// Splits at the first '=', so values may contain '=' but keys may not.
						int index = col.indexOf('=');
						String skey = col.substring(0, index);
						String cont = col.substring(index + 1);
						
						// Adjacent entries with the same key are joined. Example:
						// ["d=ab","d=cd","e=x"] becomes ["d=abcd","e=x"].
						if(skey.equals(key)){
							content.append(cont);
						} else {
							if(key != null){
								String value = key + '=' + content.toString();
								newResult.add(value);
							}
							content = new StringBuffer(cont);
							key = skey;
						}
					}//for
					
					if(key != null){
						String value = key + '=' + content.toString();
						newResult.add(value);
					}
					
					tmpResult = newResult;
				}

				// The caller's row list grows in place; short attributes come first, then long
				// ones.
				result.addAll(tmpResult);
			}// while
		} finally {
			try {
				// The commit ends the read transaction after each object's extra queries, so the
				// objects of one get() are not read in one transaction; the caller's finally
				// commits again.
				tc.commit();
			} catch (SQLException ex) {
				tc.removeAllStatements();
				throw BaseDBException.fromSQLException(ex, _dbBase.getVendorInterface());
			}
		}
	}

	/**
	 * Bind parameters from array to statement
	 * @param params parameters to bind
	 * @param tc db-connection
	 * @param psw prepared statement
	 * @return result set (must be closed in calling method)
	 * @throws BaseDBException
	 */
	private ResultSet bindInputFromParams(final String[] params,
			final ThreadConnection tc, final PreparedStatementWrapper psw, boolean fromKV)
			throws BaseDBException {
		if (LC.enterOn())
			LC.enter("bindInputFromParams()");
		ResultSet resultSet = null;
		PreparedStatement ppst = null;
		int pos = 0;

		if (LC.devOn())
			LC.devdbg("bindInputFromParams()", "++++++++USRStatement: " + psw.getKey() + " :" + psw.getSQL());

		if (LC.devOn())
			LC.devdbg("bindInputFromParams()", "input: " + psw.getIn().size() + " output: " + psw.getOut().size());

		String[] inputParams = params;

		if (fromKV) {
			// With fromKV true, inputs are chosen by name and missing ones become null; with
			// false, params must already be in input order.
			inputParams = positionFromKV(psw.getIn(), params);
		}

		try {
			ppst = tc.getStatement(psw);
			for (USRStatementParameter param : (List<USRStatementParameter>) psw.getIn()) {
				String p = inputParams[pos];
				int type = param.getType();
				pos++;

				if (LC.devOn())	LC.devdbg("bindInputFromParams()", "" + pos + ": " + param);

				if (type == USRStatementParameter.LONG_STRING) {
					if (p != null) {
						// A non-null value for a LONG_STRING input throws; a null one is skipped
						// without being bound.
						throw new IllegalArgumentException("Clob not supported in where condition");
					}
				} else if (type == USRStatementParameter.INTEGER) {
					// Unlike bindInputAndExecute, null or non-numeric text here throws
					// NumberFormatException instead of binding null.
					Long lval = new Long(p);

					_dbBase.setParameter(ppst, pos, type, lval);
				} else if (type == USRStatementParameter.BOOLEAN) {
					// Null text yields false, since Boolean.valueOf returns false for anything but
					// "true".
					Boolean bval = Boolean.valueOf(p);

					_dbBase.setParameter(ppst, pos, type, bval);
				} else {
					// String inputs must be non-null and non-empty, so a query cannot be run with
					// an empty string as its parameter.
					if (p != null && p.length() != 0) {
						_dbBase.setParameter(ppst, pos, type, p);
					} else {
						throw new IllegalArgumentException(
								"Empty parameter not allowed: " + param);
					}
				}//else
			}//for
			// The open result set goes back to the caller, which must close it.
			resultSet = ppst.executeQuery();
		} catch (SQLException e) {
			tc.removeAllStatements();
			if (LC.devOn()) {
				LC.devdbg("bindInputFromParams()", "Got exception " + e);
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				LC.devdbg("bindInputFromParams()", sw.toString());
				LC.devdbg("bindInputFromParams()",
						"---" + psw.getKey() + " :" + psw.getSQL());
				LC.devdbg("bindInputFromParams()",
						"--- input: " + psw.getIn().size() + " output: "
								+ psw.getOut().size());

				// With development logging on, each input's name, value and type is dumped before
				// the exception is rethrown.
				int i = 0;
				for (USRStatementParameter param : (List<USRStatementParameter>) psw.getIn()) {
					LC.devdbg("bindInputFromParams()",
							"---" + i + " " + param.getName() + " value= "
									+ inputParams[i] + " type=" + param.getType());
					i++;
				}//for
			}
			throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
		}

		if (LC.leaveOn())
			LC.leave("bindInputFromParams()", resultSet);
		return resultSet;
	}

	/**
	 * Moves the cursor forward one row and copies each output column as a String into values, in
	 * output order; values must have one slot per output parameter. At the end of the rows it
	 * returns false and leaves values unchanged.
	 */
	private boolean fetchIntoPrimitiveArray(PreparedStatementWrapper psw,
			ResultSet resultSet, String[] values) throws SQLException {
		if (LC.enterOn())
			LC.enter("fetchIntoPrimitiveArray()");

		int pos = 0;
		boolean hasNext = false;

		if (resultSet.next()) {
			hasNext = true;
			pos = 0;
			String p = null;
			for (USRStatementParameter param : (List<USRStatementParameter>) psw.getOut()) {
				pos++;
				int type = param.getType();
				if (LC.devOn())	LC.devdbg("fetchIntoPrimitiveArray()", "try parameter position " + pos + " type " + type);
				p = (String) _dbBase.getParameter(resultSet, pos, type, 0);

				values[pos - 1] = p;
				if (LC.devOn()) LC.devdbg("fetchIntoPrimitiveArray()", "Got parameter position " + pos + " type " + type + "  " + p);
			}
		}

		if (LC.leaveOn())
			LC.leave("fetchIntoPrimitiveArray()", hasNext);
		return hasNext;
	}

	/**
	 * Moves the cursor forward one row and appends its data to values as "name=value" strings;
	 * returns false when no rows are left.
	 */
	private boolean fetchIntoPrimitiveArrayWithKey(PreparedStatementWrapper psw, 
			ResultSet resultSet, List values) throws SQLException {
		if (LC.enterOn()) LC.enter("fetchIntoPrimitiveArrayWithKey()");

		int pos = 0;
		boolean hasNext = false;

		if (resultSet.next()) {
			hasNext = true;
			// A statement key containing "KV_" after position 0 marks a key/value query: column 1
			// is the key and column 2 the value, giving one "key=value" entry per row.
			if (psw.getKey().toString().indexOf("KV_") > 0) { // fetch key and
															  // value
															  // explicitly
				pos = 1;
				int type = ((USRStatementParameter) psw.getOut().get(0)).getType();
				String key = (String) _dbBase.getParameter(resultSet, pos, type, 0);

				pos = 2;
				type = ((USRStatementParameter) psw.getOut().get(1)).getType();
				String val = (String) _dbBase.getParameter(resultSet, pos, type, 0);

				// A null KV value becomes "key=", whereas the column branch below writes
				// "name=null", which positionFromKV later treats as missing.
				if (val == null) {
					LC.devdbg("fetchIntoPrimitiveArrayWithKey()",
							"replacing null with empty string for key " + key);
					val = "";
				}

				if (values == null) {
					values = new ArrayList();
				}

				values.add(key + "=" + val);
			} else {
			  pos = 0;
			  String key = null;
			  int type = 0;
			  // For other statements each output column gives "parameterName=value", so one row
			  // adds as many entries as the statement has outputs.
			  for (USRStatementParameter param : (List<USRStatementParameter>) psw.getOut()) {
			    pos++;
			    key = param.getName();
			    type = param.getType();
				String val = (String) _dbBase.getParameter(resultSet, pos, type, 0);
				if (values == null) {
				  values = new ArrayList();
				}
				values.add(key + "=" + val);
				if (LC.devOn()) LC.devdbg("fetchIntoPrimitiveArrayWithKey()", "Got parameter position " + pos + " " + val);
			  }//for
			}			
		}

		if (LC.leaveOn())
			LC.leave("fetchIntoPrimitiveArrayWithKey()", hasNext);
		return hasNext;
	}

	/**
	 * Puts key values of string array back into correct order
	 * @param parAsList SqlParameter list with ordered parameters -> shows demand for output
	 * @param in string array containing the paramters as "key=value"
	 * @return ordered parameter string array
	 */
	private String[] positionFromKV(List parAsList, final String[] in) {
		if (LC.enterOn())
			LC.enter("positionFromKV()");

		// One slot per statement parameter, in parameter order; a slot stays null unless a usable
		// entry is found.
		String[] result = new String[parAsList.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = null;
		}
		String[] tmp = new String[in.length];
		String[] tmpV = new String[in.length];
		// Every input entry must contain '='; without one, substring(0, -1) throws.
		for (int i = 0; i < in.length; i++) {
			//split into key and value
			int index = in[i].indexOf("=");
			tmp[i] = in[i].substring(0, index);
			tmpV[i] = in[i].substring(index + 1);
		}
		int i = 0;
		// For each parameter, the first entry whose key matches and whose value is not the text
		// "null" wins; other entries are ignored. Example: parameters [a,b] with
		// ["b=2","a=null","c=3"] give [null,"2"].
		for (Iterator parIt = parAsList.iterator(); parIt.hasNext();) {
			String par = ((USRStatementParameter) parIt.next()).getName();
			for (int j = 0; j < in.length; j++) {
				if (tmp[j].compareTo(par) == 0
						&& tmpV[j].compareTo("null") != 0) {
					result[i] = tmpV[j];
					break;
				}
			}
			i++;
		}

		if (LC.leaveOn())
			LC.leave("positionFromKV()", strArray2Str(result));
		return result;
	}

	/**
	 * Formats an array for trace logs as "(0,x)(1,null)".
	 */
	private String strArray2Str(String[] in) {
		StringBuffer result = new StringBuffer(1024);

		for (int i = 0; i < in.length; i++) {
			result.append('(');
			result.append(i);
			result.append(',');
			result.append(in[i]);
			result.append(')');
		}

		return result.toString();
	}

	/**
	 * Returns the id to the given id key
	 * @param objFilter filter to find object
	 */
	private String getIdFromParams(String[] objFilter, String idKey) {
		if (LC.enterOn())
			LC.enter("getIdFromParams()");
		String result = null;

		// Returns the value of the first entry whose key equals idKey exactly, or null if none
		// does; an empty value counts as set. Every entry must contain '='.
		for (int i = 0; i < objFilter.length; i++) {
			String value = objFilter[i];
			int index = value.indexOf("=");
			if (value.substring(0, index).compareTo(idKey) == 0) {
				result = value.substring(index + 1);
				break;
			}
		}

		if (LC.leaveOn())
			LC.leave("getIdFromParams()", result);
		return result;
	}

	/**
	 * Returns the id from the list with objFilter
	 * @param objFilter filter to find object
	 */
	private String getIdFromList(List objFilter) {
		if (LC.enterOn())
			LC.enter("getId()");
		String result = null;

		// Matches by prefix and returns the text after the last '=' of the first match.
		for (Iterator parIt = objFilter.iterator(); parIt.hasNext();) {
			String value = (String) parIt.next();
			if (value.startsWith("ixUniqueIdentifier")) {
				result = value.substring(value.lastIndexOf("=") + 1);
				break;
			}
		}

		if (LC.leaveOn())
			LC.leave("getId()", result);
		return result;
	}

	/**
	 * Query all type id's and store in hash map for later use
	 * @throws BaseDBException
	 */
	private void getTypeIds() throws BaseDBException {
		if (LC.enterOn())
			LC.enter("getTypeIds()");

		String statementName = _dbBase.getStatementName("FetchUsr", "ixAny", "typeIds");
		String[] params = new String[1];
		PreparedStatementWrapper psw = null;
		ResultSet resultSet = null;

		// Uses the exclusive lock, so the map is never filled while another method of the service
		// holds the shared lock.
		_dbBase.acquireExclusiveLock();
		try {
			ThreadConnection tc = null;
			try {
				tc = _dbBase.getThreadConnection();
				tc.setTransactionMode(1);
				psw = tc.getStatementWrapper("FetchUsr", statementName);
				resultSet = null;
			} catch (SQLException e) {
				if (tc != null) {
					tc.removeAllStatements();
				}
				throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
			}
			try {
				try {
					// The one-element null array is bound by position.
					resultSet = bindInputFromParams(params, tc, psw, false);

					// Each call reads one row into the map; the empty loop body only repeats until
					// the rows run out.
					while (fetchIntoHashMap(psw, resultSet, _idForType)) {
						;
					}
				} catch (SQLException e) {
					tc.removeAllStatements();
					throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
				} finally {
					try {
						ThreadConnection.closeResultSet(resultSet);
					} catch (SQLException e) {
						tc.removeAllStatements();
						throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
					}
				}
			} finally {
				try {
					// Commits even when the fetch failed, before the locks are released.
					tc.commit();
				} catch (SQLException e) {
					tc.removeAllStatements();
					throw BaseDBException.fromSQLException(e, _dbBase.getVendorInterface());
				}
			}
		} finally {
			_dbBase.releaseExclusiveLock();
			_dbBase.releaseThreadConnection();
		}

		if (LC.leaveOn())
			LC.leave("getTypeIds()");
	}

	private boolean fetchIntoHashMap(PreparedStatementWrapper psw,
			ResultSet resultSet, HashMap hMap) throws SQLException {
		if (LC.enterOn())
			LC.enter("fetchIntoHashMap()");

		boolean hasNext = false;

		if (resultSet.next()) {
			hasNext = true;

			// Column 2 becomes the key and column 1 the value; if two rows have the same key, the
			// later one wins.
			int type = ((USRStatementParameter) psw.getOut().get(1)).getType();
			String key = (String) _dbBase.getParameter(resultSet, 2, type, 0);

			type = ((USRStatementParameter) psw.getOut().get(0)).getType();
			String val = (String) _dbBase.getParameter(resultSet, 1, type, 0);
			if (LC.devOn())	LC.devdbg("fetchIntoHashMap()", "Got key: " + key + " Value: " + val);
			hMap.put(key, val);
		}

		if (LC.leaveOn())
			LC.leave("fetchIntoHashMap()", hasNext);
		return hasNext;
	}

	private HashMap getFreeAttributesFromParams(String[] objFilter, String type) {
		List attributesForType = _dbBase.getAttributesForType(type);
		HashMap fAttr = new HashMap();

		// Collects entries whose key is not an attribute of the type, grouping repeated keys into
		// value lists in input order. Example: ["name=x","c=1","c=2"], with "name" an attribute of
		// the type, gives {c:[1,2]}.
		for (int i = 0; i < objFilter.length; i++) {
			String value = objFilter[i];
			String key = value.substring(0, value.indexOf("="));
			String val = value.substring(value.indexOf("=") + 1);
			if (!attributesForType.contains(key)) { // free attribute, not part of the type
				if (fAttr.containsKey(key)) { // key exists already -> multiple
											  // values
					((List) fAttr.get(key)).add(val);
				} else {
					List n = new ArrayList();
					n.add(val);
					fAttr.put(key, n);
				}
			}
		}

		return fAttr;
	}

	/**
	 * Id keys: sessionId for ixSession, changeNumber for changeLog, and ixUniqueIdentifier for
	 * every other type.
	 */
	private String getObjectIdKey(String type) {
		if (type.equals("ixSession"))
			return "sessionId";
		if (type.equals("changeLog"))
			return "changeNumber";

		return "ixUniqueIdentifier";
	}

	private int getNumSessionOwnerGrps(String[] in) {
		int i = 13;
		// Counts consecutive entries from index 13 that start with "sessionGroupId", stopping at
		// the first that does not. Example: length 16 with entries 13 and 14 matching gives 2.
		while (i < in.length && in[i].startsWith("sessionGroupId")) {
			i++;
		}

		return i - 13;
	}

	/**
	 * Puts session data and group ids in one list (session tables)
	 * @param session - contains the session table rows, each session
	 *            terminated by null
	 * @param groups - contains the session owner group ids
	 * @param reps - contains the session represented group ids
	 * @return correct list
	 */
	private List mergeSessionDataWithGroupIds(List session, List groups,
			List reps) {
		// The capacity is only a size hint for the list.
		List result = new ArrayList(session.size()
				+ (groups.size() + (reps.size() / 2)));
		int si = 0; // counter for session
		int gi = 0; // counter for session owner group ids

		int ri = 0; // counter for session represented group ids

		String sessionId;
		String gId;

		while (si < session.size()) {
			sessionId = (String) session.get(si);
			// add session rows first
			String row = sessionId;
			// Copies one session block up to its null terminator; every block must end in null, or
			// get(si) runs past the end.
			while (row != null) {
				result.add(row);
				si++;
				row = (String) session.get(si);
			}
			// Skips the null terminator itself; a new one is added after the groups.
			si++; //set si to start of next session
			
			//add all group Ids
			if(gi < groups.size()){
				// groups is a flat list of pairs (session entry, group entry). Pairs are used
				// while their first entry equals the block's first entry exactly, and only the
				// group entry is kept. Example: ["s=A","g=1","s=A","g=2","s=B","g=3"] for block
				// "s=A" adds g=1 and g=2 and leaves gi at 4.
				gId = (String) groups.get(gi);
				while(gId.equals(sessionId)){
					gi++;
					result.add(groups.get(gi));
					gi++;
					if(gi >= groups.size()){
						break;
					}
					gId = (String) groups.get(gi);
				}//while	
			}
			
			//add all group represented group Ids
			if(ri < reps.size()){
				// Represented groups follow the same pairing rule, so they come after the owner
				// groups within each session block.
				gId = (String) reps.get(ri);
				while(gId.equals(sessionId)){
					ri++;
					result.add(reps.get(ri));
					ri++;
					if(ri >= reps.size()){
						break;
					}
					gId = (String) reps.get(ri);
				}//while	
			}
			
			//add null as marker between sessions
			result.add(null);
		}

		return result;
	}
	
	/**
	 * Fills the two change-log slots only when logParams is non-empty: slot 0 updates the "global"
	 * change counter and slot 1 inserts the change-log row, with its values picked from logParams
	 * by name. Callers must reserve slots 0 and 1 and pass a non-null logParams; add() later
	 * overwrites position 6 of slot 1.
	 */
	private void addPSWs4ChangeLogHandling(final ThreadConnection tc
			, final PreparedStatementWrapper[] psw
			, final String[][] params
			, final String[] logParams) throws BaseDBException{

		if(logParams.length != 0){
			String statementName;

			// global change counter
			statementName = _dbBase
					.getStatementName("StoreUsr", "changeCounter"
							, "changeCounter");

			psw[0] = tc.getStatementWrapper("StoreUsr",
					statementName);
			params[0] = new String[] { "global" };

			// store changeLog
			statementName = _dbBase.getStatementName("StoreUsr",
					"changeLog", "Insert");
			psw[1] = tc.getStatementWrapper("StoreUsr",
					statementName);

			params[1] = positionFromKV(psw[1].getIn(), logParams);
		}
	}
}
