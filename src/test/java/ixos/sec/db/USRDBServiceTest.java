/*
 * Drives the user-management database layer directly against a live database, using the shared
 * USRDBService instance that start opens once for the class. Most tests create their own group
 * through addGroup, under a name that unique makes distinct, and delete it before they end, so
 * they share no rows. Rows come back as String arrays, either of key=value entries or, at level
 * "basic", of bare values. value and containsRow read those arrays, and the tests compare them as
 * lists. The last two tests work on the thread connection of USRDBBase: one ends it on the server
 * side, the other prepares every dictionary statement against the schema.
 */
package ixos.sec.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ixos.db.BaseDBException;
import ixos.db.PreparedStatementWrapper;
import ixos.db.StatementBlock;
import ixos.db.ThreadConnection;
import ixos.sec.util.DetailedAttribute;
import ixos.sec.util.server.UMDBSelector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Principal records, relations and free attributes through USRDBService, against the database
 * that src/main/sql/create-database.sh builds. Names are unique per run, so runs can repeat on
 * the same database.
 */
public class USRDBServiceTest {
	/**
	 * Empty array handed as the last argument of every add, modify, delete and relation call here.
	 */
	private static final String[] NO_LOG = new String[0];
	/**
	 * Its principal calls make the name argument that db.get takes for principals of clientele
	 * ROOT.
	 */
	private static final UMDBSelector ROOT = new UMDBSelector( "ROOT" );
	private static USRDBService db;

	/**
	 * getInstance hands back a shared instance that may already be running, so start is called
	 * only when isInitialised reports it is not.
	 */
	@BeforeClass
	public static void start() throws BaseDBException {
		db = USRDBService.getInstance();
		if( !db.isInitialised() )
			db.start();
	}

	/**
	 * A nanoTime suffix gives names such as "grp-" followed by digits, which stay distinct on a
	 * database that keeps rows from earlier runs.
	 */
	private static String unique( String prefix ) {
		return prefix + "-" + System.nanoTime();
	}

	/** Adds a group of ROOT/_internal and returns its id. */
	private static String addGroup( String name ) throws BaseDBException {
		// The pairs fix clientele, domain and name. The "basic" row read back holds bare values,
		// and its fourth entry is the id, which the caller can pass to Long.parseLong.
		db.add( "ixGroup", new String[] { "_clientele=ROOT", "_domain=_internal", "_name=" + name,
			"objectClass=ixGroup", "ixDisplayName=Group " + name, "description=test", "ixState=enabled" }, NO_LOG );
		List rows = db.get( "ixGroup", ROOT.principal( "_internal", name ), "basic" );
		assertEquals( 1, rows.size() );
		return ((String[]) rows.get( 0 ))[3];
	}

	/**
	 * Returns the text after the first entry that starts with key plus "=", or null if there is
	 * none. For example, "ixState=disabled" with key "ixState" gives "disabled".
	 */
	private static String value( String[] row, String key ) {
		for( String kv : row )
			if( kv.startsWith( key + "=" ) )
				return kv.substring( key.length() + 1 );
		return null;
	}

	/**
	 * Looks up one id at level "full" and returns the single row. For an id that no longer exists
	 * the call throws USRDBException, as the delete check relies on.
	 */
	private static String[] byId( String id ) throws BaseDBException {
		return (String[]) db.getAttributesForIds( new String[] { "ixUniqueIdentifier=" + id }, "full" ).get( 0 );
	}

	/**
	 * Expects a fresh id of at least 1000. The full row lists clientele, domain, name and id
	 * first, then the group's columns, and an unset mail appears as the text "mail=null".
	 */
	@Test
	public void principalIsAddedReadChangedAndDeleted() throws BaseDBException {
		String name = unique( "grp" );
		String id = addGroup( name );
		assertTrue( Long.parseLong( id ) >= 1000 );

		String[] byName = (String[]) db.get( "ixGroup", ROOT.principal( "_internal", name ), "full" ).get( 0 );
		assertEquals( Arrays.asList( "_clientele=ROOT", "_domain=_internal", "_name=" + name, "ixUniqueIdentifier=" + id,
			"objectClass=ixGroup", "ixDisplayName=Group " + name, "mail=null", "description=test", "ixState=enabled" ),
			Arrays.asList( byName ) );
		assertEquals( Arrays.asList( byName ), Arrays.asList( byId( id ) ) );

		// The principal is named by its ixUniqueIdentifier entry. Only the listed attributes
		// change, so _name must survive, as checked below.
		db.modify( "ixGroup", new String[] { "ixUniqueIdentifier=" + id, "ixDisplayName=renamed", "description=changed",
			"ixState=disabled" }, NO_LOG );
		String[] changed = byId( id );
		assertEquals( "renamed", value( changed, "ixDisplayName" ) );
		assertEquals( "disabled", value( changed, "ixState" ) );
		assertEquals( name, value( changed, "_name" ) );

		// After deletion, a lookup by name returns an empty list, while a lookup by id throws with
		// key UMSDB:010006.
		db.delete( "ixGroup", new String[] { "ixUniqueIdentifier=" + id }, NO_LOG );
		assertTrue( db.get( "ixGroup", ROOT.principal( "_internal", name ), "basic" ).isEmpty() );
		try {
			byId( id );
			fail( "deleted principal found" );
		} catch( USRDBException e ) {
			assertEquals( "UMSDB:010006", e.getKey() );
		}
	}

	/**
	 * Relates the fixed id -11 to a new group. The relation must be visible from both sides, and
	 * adding it a second time must fail with a unique-constraint error.
	 */
	@Test
	public void relationIsAddedListedAndRemoved() throws BaseDBException {
		String id = addGroup( unique( "member" ) );
		db.addRelation( "-11", id, "MemberRT", NO_LOG );
		assertTrue( containsRow( db.getMembers( "ixUniqueIdentifier=-11" ), id, "ixGroup", "MemberRT" ) );
		assertTrue( containsRow( db.getMemberships( "ixUniqueIdentifier=" + id ), "-11", "ixGroup", "MemberRT" ) );
		try {
			db.addRelation( "-11", id, "MemberRT", NO_LOG );
			fail( "relation added twice" );
		} catch( BaseDBException e ) {
			assertTrue( e.isUniqueConstraint() );
		}

		db.deleteRelation( "-11", id, "MemberRT", NO_LOG );
		assertTrue( db.getMemberships( "ixUniqueIdentifier=" + id ).isEmpty() );
		db.delete( "ixGroup", new String[] { "ixUniqueIdentifier=" + id }, NO_LOG );
	}

	/**
	 * Arrays.equals compares entry by entry, so the expected order is id, type, then relation
	 * name.
	 */
	private static boolean containsRow( List rows, String... expected ) {
		for( Object row : rows )
			if( Arrays.equals( (String[]) row, expected ) )
				return true;
		return false;
	}

	/**
	 * The loop appends 37-character blocks until the value reaches 700 characters: 18 blocks give
	 * 666, 19 give 703. The value must come back whole from getAttributes and in the full row.
	 * After the principal is deleted, its attributes are gone too.
	 */
	@Test
	public void freeAttributeLongerThan255CharactersIsReadBackWhole() throws BaseDBException {
		String id = addGroup( unique( "long" ) );
		StringBuilder value = new StringBuilder();
		while( value.length() < 700 )
			value.append( "0123456789abcdefghijklmnopqrstuvwxyz-" );
		DetailedAttribute attr = new DetailedAttribute( "note" );
		attr.add( value.toString() );
		db.addAttribute( id, attr, NO_LOG );

		DetailedAttribute read = (DetailedAttribute) db.getAttributes( id ).get( 0 );
		assertEquals( "note", read.getID() );
		assertEquals( Arrays.asList( value.toString() ), Arrays.asList( read.getValues() ) );
		assertEquals( value.toString(), value( byId( id ), "note" ) );

		db.delete( "ixGroup", new String[] { "ixUniqueIdentifier=" + id }, NO_LOG );
		assertTrue( db.getAttributes( id ).isEmpty() );
	}

	/**
	 * A second add under the same name must throw with key JSEC:03067. The finally block removes
	 * the first group even if the assertion fails.
	 */
	@Test
	public void duplicateNameIsRefusedAsNotUnique() throws BaseDBException {
		String name = unique( "twice" );
		String id = addGroup( name );
		try {
			addGroup( name );
			fail( "duplicate name stored" );
		} catch( BaseDBException e ) {
			assertEquals( "JSEC:03067", e.getKey() );
		} finally {
			db.delete( "ixGroup", new String[] { "ixUniqueIdentifier=" + id }, NO_LOG );
		}
	}

	/**
	 * pg_terminate_backend ends this thread's own server process, so the statement fails with
	 * SQLException. The next db.get must still return Admin's row, with id -101, so the layer has
	 * to recover its connection.
	 */
	@Test
	public void readSurvivesALostConnection() throws Exception {
		ThreadConnection tc = USRDBBase.getInstance().getThreadConnection();
		try( Statement s = tc.getConnection().createStatement() ) {
			s.execute( "SELECT pg_terminate_backend(pg_backend_pid())" );
			fail( "connection not ended" );
		} catch( SQLException e ) {
			// the server ended this thread's connection
		}
		List rows = db.get( "ixUser", ROOT.principal( "Admin" ), "basic" );
		assertEquals( "-101", ((String[]) rows.get( 0 ))[3] );
	}

	/** Every statement, dictionary-built or fixed, prepares against the tables it names. */
	@Test
	public void everyStatementMatchesTheSchema() throws Exception {
		// Exactly three statement blocks must exist.
		USRDBBase base = USRDBBase.getInstance();
		assertEquals( new TreeSet( Arrays.asList( "FetchUsr", "StoreUsr", "SystemUsr" ) ),
			new TreeSet( base.getStatementBlocks().keySet() ) );
		Connection con = base.getThreadConnection().getConnection();
		try {
			for( Object b : base.getStatementBlocks().values() ) {
				for( Object o : ((StatementBlock) b).getStatementWrappers().values() ) {
					PreparedStatementWrapper w = (PreparedStatementWrapper) o;
					// Each in-parameter is bound to null with its declared type. The placeholder
					// count must equal the size of the in-list, and a declared out-list needs at
					// least that many result columns.
					try( PreparedStatement ps = con.prepareStatement( w.getSQL() ) ) {
						List in = w.getIn();
						for( int i = 0; in != null && i < in.size(); i++ )
							base.setParameter( ps, i + 1, ((USRStatementParameter) in.get( i )).getType(), null );
						int params = ps.getParameterMetaData().getParameterCount();
						if( in != null )
							assertEquals( w.getKey() + "", in.size(), params );
						ResultSetMetaData columns = ps.getMetaData();
						if( w.getOut() != null ) {
							assertNotNull( w.getKey() + "", columns );
							assertTrue( w.getKey() + "", columns.getColumnCount() >= w.getOut().size() );
						}
					}
				}
			}
		} finally {
			// Rollback and release return the thread connection with nothing left open from the
			// preparing.
			con.rollback();
			base.releaseThreadConnection();
		}
	}
}
