/*
 * HTTP status page for the user database layer. doGet can start USRDBService on request, borrows
 * the thread connection from the USRDBBase singleton, and then renders one of two views. Without a
 * view parameter it shows database metadata plus a multi-column list of statement blocks; with
 * view=block it shows every prepared statement of one block with its SQL and its in and out
 * parameter names. Each normal return from doGet prints FOOTER, flushes and releases the thread
 * connection. POST requests are handled exactly like GET.
 */
package ixos.sec.db;

import ixos.db.PreparedStatementWrapper;
import ixos.db.StatementBlock;
import ixos.db.ThreadConnection;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * This servlet gives information of the AccessManagment database.
 */
public class USRServlet extends javax.servlet.http.HttpServlet
{
	/**
	 * Built once when the class loads, so the host name in the title is resolved only once.
	 */
	private static final String HEADER =
		"<html><head><title>User Database Status (" + getHostName() + ")</title>" +
		"<style type=\"text/css\"><!-- " +
		"body {\tfont-family: Arial, Helvetica;\t" +
		"font-size: 10pt; } " +
		"td {  font-family: Arial, Helvetica; font-size: 10pt; } " +
		"--></style>" +
		"</head>" +
		"<body " +
		"text=\"#000000\" " +
		"link=\"#DD0000\"  " +
		"bgcolor=\"#EEEEEE\">" +
		"<h1>User Database Status</h1>";

	/**
	 * Closes the body and html elements opened by HEADER; every response prints it last.
	 */
	private static final String FOOTER =
		"<hr noshade><font size=\"-3\">" +
		"$Id: //products/comp/iA.ums/10.0.1-branch/pkg/JSEC/java_src/ixos/sec/db/USRServlet.java#1 $" +
		"</font>" +
		"</body></html>";

	/**
	 * Set in init(); supplies per-thread connections and the statement blocks that the page lists.
	 */
	private USRDBBase _usrDbBase;

	public void init()
			throws javax.servlet.ServletException
	{
		_usrDbBase = USRDBBase.getInstance();
	}

	public void doGet(javax.servlet.http.HttpServletRequest req,
		javax.servlet.http.HttpServletResponse res) throws javax.servlet.ServletException, java.io.IOException
	{
		// Flushed before each return so the buffered HTML reaches the client.
		PrintWriter out = new PrintWriter( res.getOutputStream() );
		// Escaped because the URI is echoed into the href attributes of links on the page.
		String url = escapeHtml( req.getRequestURI() );
		String view = req.getParameter( "view" );

		Connection con = null;
		ThreadConnection dbCon = null;
		try
		{
			// Starts the service only when start=start is passed and the service is not yet
			// initialised, which avoids the DB:000002 error a second start() raises.
			if( "start".equals( req.getParameter( "start" ) ) && !USRDBService.getInstance().isInitialised() )
				USRDBService.getInstance().start();
			dbCon = _usrDbBase.getThreadConnection();
			// Any failure in this block, including the optional start, leads to the error page
			// below.
			dbCon.commit();
			dbCon.setTransactionMode( 1 );
			con = dbCon.getConnection();
		}
		catch ( Exception e )
		{
			// The error page offers a link that retries with start=start; the thread connection is
			// released here too, even though getting it may have failed.
			out.print( HEADER );
			out.print( "Cannot get a connection: " + e + "<br><br>" );
			out.print( "If you <b>don't</b> want use the DMS server, " 
					+ "you can try to start the database layer without " 
					+ "the core layer: <a href=\"" + url + "?start=start\">start</a><br><br>" );
			out.print( FOOTER );
			out.flush();
			_usrDbBase.releaseThreadConnection();
			return;
		}

		out.print( HEADER );

		if( view == null )
		{
			// If reading the metadata fails, the block list is skipped, the connection is
			// committed with errors ignored, and the page ends early with the footer.
			if( ! printInfo( out, con ) )
			{
				if( dbCon != null )
					try { dbCon.commit(); } catch (Exception e) { }
				con = null;
				
				out.print( FOOTER );
				out.flush();
				_usrDbBase.releaseThreadConnection();
				return;
			}
			printBlockList( out, url );
		}
		else if( view.equalsIgnoreCase( "block" ) )
			printBlock( out, url, req.getParameter( "type" ) );

		
		// Reached for the block view, for a successful summary, and for any other view value,
		// which renders only the header and footer.
		out.print( FOOTER );
		out.flush();
		_usrDbBase.releaseThreadConnection();
	}

	private boolean printInfo( PrintWriter out, Connection con )
	{
		try
		{
			// All rows are written inside one try; an exception part-way leaves the table open and
			// returns false after the notice.
			DatabaseMetaData meta = con.getMetaData();
			out.print( "<table border=\"0\">" );
			out.print(
				"<tr><td valign=\"top\"><b>Date:</b><br></td><td valign=\"top\">" 
				+ (new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" )).format( new Date() ) + "<br><br></td></tr>" );
			out.print(
				"<tr><td valign=\"top\"><b>Server:</b></td><td valign=\"top\"><code>"
				+ InetAddress.getLocalHost().getHostName() + " ("
				+ InetAddress.getLocalHost().getHostAddress()
				+ ")</code></td></tr>" );
			out.print(
				"<tr><td valign=\"top\"><b>Database&nbsp;product:</b></td><td valign=\"top\"><code>"
				+ nl2br( meta.getDatabaseProductName() )
				+ " " + nl2br( meta.getDatabaseProductVersion() )
				+ "</code></td></tr>" );
			out.print(
				"<tr><td valign=\"top\"><b>JDBC&nbsp;driver:</b></td><td valign=\"top\"><code>"
				+ meta.getDriverName() + " " + meta.getDriverVersion()
				+ "</code></td></tr>" );
			out.print(
				"<tr><td valign=\"top\"><b>Database&nbsp;URL:</b></td><td valign=\"top\"><code>"
				+ meta.getURL()
				+ "</code></td></tr>" );
			out.print(
				"<tr><td valign=\"top\"><b>Database&nbsp;user:</b></td><td valign=\"top\"><code>"
				+ meta.getUserName()
				+ "</code></td></tr>" );
			out.print( "</table><br>\n" );
			return true;
		}
		catch ( Exception e )
		{
			out.print( "<b>No database information available!</b><br>" );
		}
		return false;
	}

	private void printBlockList( PrintWriter out, String url )
	{
		out.print( "<h3>Blocks:</h3>" );

		StatementBlock block;
		// Copying into a TreeMap orders the blocks by key for display.
		Iterator i = new TreeMap( _usrDbBase.getStatementBlocks() )
			.values().iterator();

		out.print( "<table border=\"0\"><tr><td valign=\"top\"><ul>" );

		// Starts at -1 so the first item has c = 0 and opens a new column; items 30, 60 and so on
		// each start another column, which leaves an empty leading column before the first one.
		int c = -1;
		while ( i.hasNext() )
		{
			c++;
			block = (StatementBlock) i.next();
			
			if( c % 30 == 0 )
				out.print( "</ul></td><td valign=\"top\"><ul>" );

			// Concatenating with "" turns the key into a String for the link and its label.
			out.print( "<li><b>"
					   + link( url, "block", block.getKey() + "" )
					   + " (" + block.size() + ")</b>\n" );
		}

		out.print( "</ul></td></tr></table><br>" );
	}

	private void printBlock( PrintWriter out, String url, String type )
	{
		out.print( "<h3>Block: <code>" + escapeHtml( type ) + "</code></h3><br>" );
		// A type with no block gets a notice and no statement list.
		StatementBlock block = _usrDbBase.getStatementBlock( type );
		if( block == null )
		{
				out.print( "<i><b>Unkown block</b></i><br><br>" );
				return;
		}
		PreparedStatementWrapper psw;
		Iterator i;

		// Two passes over the wrappers map: first an index of anchor links from its keys, then one
		// table per statement from its values, with anchors that printPSW names by each wrapper's
		// key.
		i = block.getStatementWrappers().keySet().iterator();

		out.print( "<table border=\"0\"><tr><td valign=\"top\"><ul>" );

		int c = -1;
		while ( i.hasNext() )
		{
			c++;
			
			if( c % 30 == 0 )
				out.print( "</ul></td><td valign=\"top\"><ul>" );
				
			String s = (String) i.next();
			out.println( "<li><a href=\"#" + s + "\">" + s + "</a>\n" );
		}

		out.print( "</ul></td></tr></table><br>" );

		i = block.getStatementWrappers().values().iterator();

		while ( i.hasNext() )
		{
			psw = (PreparedStatementWrapper) i.next();
			printPSW( out, psw );
		}
	}

	private void printPSW( PrintWriter out, PreparedStatementWrapper psw )
	{
		List in;
		List out2;
		Iterator i;
		USRStatementParameter utt;
		StringTokenizer tt;

		out.print( "<table border=\"1\"><tr><td>" );
		out.print( "<b><h4><a name=\"" + psw.getKey() + "\">" + psw.getKey()
							+ "</a>:" + "</h4></b><br>" );

		out.print( "<pre>" );

		// Splits the SQL on semicolons and prints each piece on its own line with the semicolon
		// restored; StringTokenizer drops empty pieces between adjacent semicolons.
		tt = new StringTokenizer( psw.getSQL(), ";" );
		while ( tt.hasMoreTokens() )
			out.print( tt.nextToken() + ";<br>" );

		out.print( "</pre>" );

		in = psw.getIn();

		// A null parameter list leaves out the section; the parentheses after each name are
		// printed empty.
		if ( in != null )
		{
			i = in.iterator();
			out.print( "<b><i>In:</i></b>" );
			out.print( "<ul>" );
			while ( i.hasNext() )
			{
				utt = (USRStatementParameter) i.next();
				out.print( "<li>" + "<code>" + utt.getName() + " ("
								   + ")" + "</code>" );
			}
			out.print( "</ul>\n" );
		}

		out2 = psw.getOut();

		if ( out2 != null )
		{
			i = out2.iterator();
			out.print( "<b><i>Out:</i></b>" );
			out.print( "<ul>" );
			while ( i.hasNext() )
			{
				utt = (USRStatementParameter) i.next();
				out.print( "<li>" + "<code>" + utt.getName() + " ("
								   + ")" + "</code>" );
			}
			out.print( "</ul>\n" );
		}
		out.print( "</td></tr></table><br>" );
	}

	public void doPost(javax.servlet.http.HttpServletRequest req,
		javax.servlet.http.HttpServletResponse res) throws javax.servlet.ServletException, java.io.IOException
	{
		doGet( req, res );
	}

	/**
	 * Uses the same tokenizing as the SQL output: each line gets a trailing <br> and blank lines
	 * vanish, e.g. "a\n\nb" becomes "a<br>b<br>". A null input returns null, which concatenation
	 * prints as "null".
	 */
	private String nl2br( String in )
	{
		if ( in == null )
			return null;

		StringBuffer out = new StringBuffer();
		StringTokenizer tt = new StringTokenizer( in, "\n" );
		while ( tt.hasMoreTokens() )
			out.append( tt.nextToken() + "<br>" );

		return out.toString();
	}

	/**
	 * Escapes HTML special characters of request values echoed into the page.
	 */
	private static String escapeHtml( String in )
	{
		if ( in == null )
			return null;

		// Replaces the five characters that can end text or a quoted attribute and copies every
		// other character unchanged, e.g. "a<b" becomes "a&lt;b".
		StringBuffer out = new StringBuffer();
		for ( int k = 0; k < in.length(); k++ )
		{
			char ch = in.charAt( k );
			switch ( ch )
			{
				case '<': out.append( "&lt;" ); break;
				case '>': out.append( "&gt;" ); break;
				case '&': out.append( "&amp;" ); break;
				case '"': out.append( "&quot;" ); break;
				case '\'': out.append( "&#39;" ); break;
				default: out.append( ch );
			}
		}
		return out.toString();
	}

	private String link( String url, String view, String type )
	{
		// view and type go into the query string as given; callers pass a url that is already
		// escaped.
		return "<a href=\"" + url + "?view=" + view + "&type=" + type + "\">" + type + "</a>";
	}

	private static String getHostName()
	{
		try
		{
			// Called only while HEADER is built; any failure falls back to a fixed placeholder
			// name.
			return InetAddress.getLocalHost().getHostName();
		}
		catch ( Exception e )
		{
			return "unkown";
		}
	}
}
