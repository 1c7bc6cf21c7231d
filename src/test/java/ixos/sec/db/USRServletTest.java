package ixos.sec.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database status page, served at /sec/servlet/USRServlet as web.xml maps it. Each request
 * carries the page's own start link (start=start), which starts the database layer if nothing
 * has yet.
 */
public class USRServletTest {
	private static Server server;
	private static String page;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read from the first connector
		// once the server has started.
		server = new Server( new InetSocketAddress( "127.0.0.1", 0 ) );
		ServletContextHandler context = new ServletContextHandler( server, "/sec" );
		context.addServlet( USRServlet.class, "/servlet/USRServlet" );
		server.start();
		page = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
			+ "/sec/servlet/USRServlet";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String get( String query ) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL( page + query ).openConnection();
		assertEquals( 200, c.getResponseCode() );
		try( InputStream in = c.getInputStream() ) {
			return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
		}
	}

	@Test
	public void overviewShowsTheDatabaseAndTheThreeBlocks() throws Exception {
		// The overview must name the database, its JDBC URL and its user, and must link each of
		// the three blocks by ?view=block&type=.
		String html = get( "?start=start" );
		assertTrue( html, html.contains( "PostgreSQL" ) );
		assertTrue( html, html.contains( "jdbc:postgresql://127.0.0.1:5432/sec" ) );
		assertTrue( html, html.contains( "<code>postgres</code>" ) );
		for( String block : new String[] { "FetchUsr", "StoreUsr", "SystemUsr" } )
			assertTrue( block, html.contains( "?view=block&type=" + block + "\">" + block + "</a>" ) );
	}

	@Test
	public void blockViewListsItsStatements() throws Exception {
		// The block view anchors each statement as block_type_level and lists only that block, so
		// no StoreUsr statement may appear.
		String html = get( "?start=start&view=block&type=FetchUsr" );
		assertTrue( html, html.contains( "<a name=\"FetchUsr_ixUser_basic\">" ) );
		assertTrue( html, html.contains( "FROM tblPWOUser JOIN tblPWOCompany" ) );
		assertFalse( html, html.contains( "StoreUsr_ixUser_Insert" ) );
	}

	@Test
	public void unknownBlockIsReported() throws Exception {
		// The match is on the servlet's literal text.
		assertTrue( get( "?start=start&view=block&type=NoSuchBlock" ).contains( "Unkown block" ) );
	}
}
