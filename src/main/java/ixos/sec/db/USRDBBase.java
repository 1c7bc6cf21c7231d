/*
 * Builds the user-management database layer and owns it as one shared instance. On start it
 * registers vendor helpers and creates the system, fetch and store statement blocks. It then reads
 * the dataDictionary table into per-table descriptors and generates select, insert, update and
 * delete SQL for each type from them. Callers look statements up by names built as block_type_name
 * and bind values through the setParameter and getParameter helpers, which map
 * USRStatementParameter type codes to JDBC calls. Entity numbers come from in-memory ranges
 * reserved in blocks from the NumberGenerator table, and start must run before any other member
 * because every map and block is created there.
 */
package ixos.sec.db;

import ixos.base.log4j.Log;
import ixos.db.BaseDBException;
import ixos.db.ConnectionPool;
import ixos.db.DBBase;
import ixos.db.DBVendorInterface;
import ixos.db.MSSQLSpecific;
import ixos.db.OracleSpecific;
import ixos.db.PreparedStatementWrapper;
import ixos.db.StatementBlock;
import ixos.db.ThreadConnection;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Extends DBBase, which supplies the statement-block registry, connection handling and vendor
 * lookup used throughout. The private constructor and the eagerly built static instance give one
 * object per class loader, and start fills in all of its state.
 */
public class USRDBBase extends DBBase {
   private static final Log.Context LC = new Log.Context( "ixos.sec.db.USRDBBase" );
   //********************************************************************************************************
   private Map                     _numbers, _numbersMax;
   /**
    * Built at class load by the private constructor; getInstance returns this same object, which
    * has no maps or statement blocks until start has run.
    */
   private static USRDBBase         _instance = new USRDBBase();
   /**
    * Assigned this as the last state change of a successful start.
    */
   private USRDBBase                        _dbBase;
   /**
    * Vendor code read once in start; the session delete statements use it to choose between MS SQL
    * Server query options and an Oracle index hint.
    */
   private int _vendorId;
   //********************************************************************************************************
   public static final String FETCHBLOCK = "FetchUsr";
   public static final String STOREBLOCK = "StoreUsr";
   public static final String SYSTEMBLOCK = "SystemUsr";
   /**
    * Prefix of the free-attribute statement names below, so GETFREEATTRIBUTES is KV_freeattributes
    * and its full statement name is FetchUsr_ixAny_KV_freeattributes.
    */
   public static final String KEY_VALUE_INDICATOR = "KV_";
   /**
    * Appended to a type name to form the middle part of the lookup-by-id statement names; for type
    * ixUser the basic variant is named FetchUsr_ixUserID__basic.
    */
   public static final String ID_INDICATOR = "ID_";
   //********************************************************************************************************
   public static final String NUMBERGENERATOR = "NumberGenerator";
   //********************************************************************************************************
   public static final String GETMEMBERS = "members";
   public static final String GETPARENTS = "parents";
   public static final String GETFREEATTRIBUTES = KEY_VALUE_INDICATOR + "freeattributes";
   public static final String GETFREEATTRIBUTESLONG = KEY_VALUE_INDICATOR + "freeattributeslong";
   public static final String GETFREEATTRIBUTESWITHTYPE = KEY_VALUE_INDICATOR + "freeattributeswithtype";
   public static final String INSERT = "Insert";
   public static final String INSERTRELATION = "InsertRelation";
   public static final String INSERTGROUPID = "InsertGroupId";
   public static final String INSERTREPGROUPID = "InsertRepGroupId";
   public static final String DELETE = "Delete";
   public static final String DELETERELATION = "DeleteRelation";
   public static final String DELETESESSIONGROUPS = "DeleteSessionGroups";
   public static final String DELETESESSIONREPGROUPS = "DeleteSessionRepGroups";
   public static final String INSERTFREEATTRIB = "InsertFreeAttribute";
   public static final String INSERTFREEATTRIBLONG = "InsertFreeAttributeLong";
   public static final String DELETEFREEATTRIB = "DeleteFreeattributes";
   public static final String DELETEFREEATTRIBLONG = "DeleteFreeattributesLong";
   public static final String DELETEALLFREEATTRIB = "DeleteAllFreeattributes";
   public static final String DELETEALLFREEATTRIBLONG = "DeleteAllFreeattributesLong";
   public static final String DELETEMEMBERS = "DeleteMembers";
   public static final String DELETEPARENTS = "DeleteParents";
   public static final String UPDATE = "Update";
 //********************************************************************************************************
   public static final String TYPEFORID = "typeForId";
   public static final String TYPEIDS = "typeIds";
//********************************************************************************************************
   static final int BASIC_SIZE = 9;
   static final int MAXSTRINGLENGTH = 255;
   static final int MAXTRYRECONNECT = 1;
   //********************************************************************************************************
   private HashMap _datadictionary,_type2object;
   //********************************************************************************************************                                                              
   private USRDBBase() {
   }
   //********************************************************************************************************
   @Override
   public void start() throws USRDBException {
      // The order of the steps matters. The vendor classes are registered before super.start runs,
      // and _vendorId is set before addSessionToStatementBlocks reads it. The system block must
      // exist before loadDataDictionary runs ddTypesSelect, and the fetch and store blocks must
      // exist before the add methods fetch them by name. Any BaseDBException from these steps is
      // rewrapped as a USRDBException.
      if (LC.enterOn())
         LC.enter( "start()" );
      if (LC.debugOn())
         LC.debug( "start()", "Initializing database layer ..." );
      // Hands USRStatementParameter to the base layer as the datatype class; every statement
      // wrapper built below carries parameters of that class.
      setDatatypes( USRStatementParameter.class );
      setVendorSpecificClass( "oracle", OracleSpecific.class );
      setVendorSpecificClass( "ms sql server", MSSQLSpecific.class );
      try {
         super.start();
         }
      catch (BaseDBException ex) {
         throw new USRDBException( ex );
      }
      
      // Read only after super.start has completed; any vendor code other than 2 is logged as
      // Oracle.
      _vendorId = getVendorInterface().getVendor();
      // vendor 2 is MS SQL Server
      LC.info( "start()", "UMS db vendor is "+ (_vendorId == 2? "MSSQLSERVER":"ORACLE"));

      if (LC.debugOn())
         LC.debug( "start()", "Creating statement blocks ..." );
      // Creates the SystemUsr block with the data-dictionary and number-generator statements,
      // which loadDataDictionary and loadNextNumberBlock look up by name.
      createUsrSystemBlock();
      // Seeds Entity with last=1 and max=0. The first getNextNumber call then computes 2 >= 0 and
      // reserves a fresh block from the database instead of handing out local numbers.
      _numbers = new HashMap();
      _numbersMax = new HashMap();
      _numbers.put( "Entity", new Long( 1 ) );
      _numbersMax.put( "Entity", new Long( 0 ) );
      _datadictionary = new HashMap();
      _type2object = new HashMap();
      try {
         // The dictionary must be loaded before addToBlocks, which generates one set of statements
         // per loaded table. createFetchBlock and createStoreBlock must come before every add
         // method, because those methods fetch the blocks with getStatementBlock.
         loadDataDictionary();
         createFetchBlock();
         createStoreBlock();
         addToBlocks();
         addSessionToStatementBlocks();
         addChangeCountersToStatementBlocks();
         addChangeLogToStatementBlocks();
         addConnectStringsToStatementBlocks();
         }
      catch (BaseDBException dbex) {
         throw new USRDBException(dbex);
      }
      try {
         // Reserves the first Entity block during start, which also checks the NumberGenerator row
         // and the connection. The number returned here is discarded, so the first caller receives
         // the one after it.
         getNextEntityNumber();
         }
      catch (BaseDBException dbex) {
         throw new USRDBException(dbex);
         
      }
      _dbBase=this;
      // Dumps the pool figures and every registered statement with its parameters when development
      // logging is on.
      printSQL();
      if (LC.leaveOn())
         LC.leave( "start()" );
   }

   protected Class getRegClass() {
      return getClass();
   }

   public static USRDBBase getInstance()  { 
      return _instance; 
   }

   /**
    * Returns the base layer's minimum vendor interface; start reads the vendor code from it.
    */
   public DBVendorInterface getVendorInterface() {
      return getMinimumVendorInterface();
   }

   /**
    * Returns the next number of a class from the locally reserved range and refills the range from
    * the database when it runs out. Trace for Entity, 10 per block, stored maximum 100: the seed
    * gives n=2 >= max 0, so the block call raises the stored value to 110 and returns 100. The max
    * becomes 110 and 100 is returned. Later calls return 101 to 109, and at n=110 a new block
    * starting at 110 is reserved. Synchronized, so two threads never receive the same number.
    */
   synchronized long getNextNumber( String numberclass, int number ) throws BaseDBException {
      if (LC.enterOn())
         LC.enter( "getNextNumber()" );
      long n, nm;
      try {
         // Unboxing a missing map entry throws a NullPointerException, which the catch turns into
         // a not-initialized error. Only Entity is seeded in start, so any other class must first
         // be put into both maps, for instance through getNumberMap and getMaxNumberMap.
         n = ((Long)_numbers.get( numberclass )).longValue()+1;
         nm = ((Long)_numbersMax.get( numberclass )).longValue();
      }
      catch (Exception e) {
         throw new USRDBException("DB:000002", "Unknown ({0}): {1}" ,
            new Object[] {"?", "Number class '"+numberclass+"' not initialized?!?" }, null );
      }
      // n equal to the max means the range is used up, because the max is exclusive.
      if (n >= nm) {
         n = loadNextNumberBlock( number, numberclass );
         // The new exclusive end is the block start plus its size, the same amount that was added
         // to maxValue in the database.
         _numbersMax.put( numberclass, new Long( n+number ) );
      }
      _numbers.put( numberclass, new Long( n ) );
      if (LC.leaveOn())
         LC.leave( "getNextNumber()", n );
      return n;
   }   
   /**
    * Reserves a block by adding the block size to maxValue and reading the new value back in the
    * same transaction. It returns the block start, which is the new value minus the size. The
    * increment runs before the read, so the reservation is made by the row change itself. The
    * commit follows only after a row was found, and the finally block always releases the system
    * connection.
    */
   private synchronized long loadNextNumberBlock( int number, String numberClass ) throws BaseDBException {
      if (LC.enterOn())
         LC.enter( "loadNextNumberBlock()" );
      long n = 0;
      ResultSet res = null;
      int nrTries = 0;
      try {
         ThreadConnection con = getSystemThreadConnection();
         while( true ) {
            try {
               // Statements are looked up again on every pass, because a failed pass drops all
               // cached statements from the connection.
               PreparedStatement updateStatement = 
                  con.getStatement(SYSTEMBLOCK,
                          getStatementName(SYSTEMBLOCK,"update",NUMBERGENERATOR));
               updateStatement.setInt( 1, number );
               updateStatement.setString( 2, numberClass );
               updateStatement.executeUpdate();
               PreparedStatement selectStatement = 
                  con.getStatement( SYSTEMBLOCK,
                        getStatementName(SYSTEMBLOCK,"select",NUMBERGENERATOR));
               selectStatement.setString( 1, numberClass );
               res = selectStatement.executeQuery();
               if (res.next()) {
                  // Example: with size 10 and maxValue now 110, the block start is 100, so numbers
                  // 100 to 109 belong to this caller.
                  n = res.getInt( 1 ) - number;
                  ThreadConnection.closeResultSet( res );
                  con.commit();
                  break;
               }
               // Raised when the select finds no row for the class, so every number class needs a
               // NumberGenerator row before its first use.
               throw new USRDBException( "DB:000002", "Unknown ({0}): {1}", 
                  new Object[]{numberClass, "No number generator?!?"}, null );
            }
            catch (SQLException ex) {
               // Cached statements are cleared before deciding whether to retry, so a retry
               // prepares them again on the possibly new connection.
               con.removeAllStatements();
               USRDBException pex= USRDBException.fromSQLException( ex );
               // A lost connection is retried. nrTries counts the attempts, and the method rolls
               // back and rethrows once the count exceeds getMaxReconnects or reconnect fails. If
               // getMaxReconnects returns 1, one reconnect is tried and the second loss ends the
               // loop. Any other SQL error is rolled back and rethrown at once.
               if (con.isNotConnected()) {
                  nrTries++;
                  if (nrTries > getMaxReconnects() || !con.reconnect()) {
                     if (LC.debugOn())
                        LC.debug( "loadNextNumberBlock()", "Finally lost connection to database" );
                     con.catchedRollback();
                     throw pex;
                  }
                  else if (LC.debugOn())
                     LC.debug( "loadNextNumberBlock()", "Lost connection to database" );
               }
               else {
                  con.catchedRollback();
                  throw pex;
               }
            }
         }
      }
      finally {
         releaseSystemConnection();
         if (LC.leaveOn())
            LC.leave( "loadNextNumberBlock()", n );
      }
      return n;
   }    

   /**
    * Gives package code the live maps themselves, so changes made through them affect
    * getNextNumber directly.
    */
   Map getNumberMap() {
      return _numbers;
   } //******************************************************************************************************** 
   Map getMaxNumberMap() {
      return _numbersMax;
   } //******************************************************************************************************** 
   /**
    * Entity numbers are reserved ten at a time, so at most one database round trip happens per ten
    * calls.
    */
   public long getNextEntityNumber() throws BaseDBException {
      return getNextNumber( "Entity", 10 );
   } //******************************************************************************************************** 
   /**
    * Reads dataDictionary in two passes. The first pass reads the distinct table and type pairs,
    * creating one ddObject per table and a type-to-table map. The second reads every attribute row
    * of each table in column-position order. Any failure drops cached statements, rolls back and
    * is rethrown as UMSDB:000001 with the message; the connection is committed and released in
    * every case.
    */
   synchronized void loadDataDictionary() throws BaseDBException {
      if (LC.enterOn()) {
         LC.enter( "loadDataDictionary()" );
      }
      ThreadConnection con = null;
      try {
         con = getThreadConnection();
         con.setTransactionMode(1);
         PreparedStatement stmt = con.getStatement(SYSTEMBLOCK, "ddTypesSelect" );
         ResultSet rs = stmt.executeQuery();
         while (rs.next()) {
            String tablename = (String) getParameter( rs, 1, USRStatementParameter.STRING );
            String typename = (String) getParameter( rs, 2, USRStatementParameter.STRING );
            ddObject obj = new ddObject(tablename, typename);
            // Two types sharing one table replace each other in _datadictionary, which is keyed by
            // table, while both stay in _type2object pointing to that table.
            _type2object.put(typename, tablename);
            _datadictionary.put( tablename, obj );
            if (LC.debugOn())
               LC.debug( "loadDataDictionary()", "type: "+ typename + " table: " + tablename + " ddObject: " +obj );
         }
         ThreadConnection.closeResultSet(rs);
         // Second pass: reads the attributes of each table that survived the first pass.
         Collection collection = _datadictionary.values();
         Iterator iterator = collection.iterator();
         while (iterator.hasNext()) {
            ddObject entry = (ddObject)iterator.next();
            stmt = con.getStatement(SYSTEMBLOCK, "ddSelectAll" );
            // Table and type name bind the two WHERE placeholders of ddSelectAll, in that order.
            setParameter(stmt,1,USRStatementParameter.STRING, 
                         entry.getTableName());
            setParameter(stmt,2,USRStatementParameter.STRING, 
                         entry.getTypeName());
            rs = stmt.executeQuery();
            // cnt counts this table's rows in position order, so the first BASIC_SIZE rows decide
            // the basic references.
            int cnt = 0;
            while (rs.next()) {
               int position = rs.getInt(1);//Position
               String attributeName  = (String) getParameter( rs, 2, USRStatementParameter.STRING );
               int type  = rs.getInt(3);
               String columnName     = (String) getParameter( rs, 4, USRStatementParameter.STRING );
               String referenceTabel = (String) getParameter( rs, 5, USRStatementParameter.STRING );
               String referenceField = (String) getParameter( rs, 6, USRStatementParameter.STRING );
               boolean insert =  rs.getBoolean(7);
               boolean update =  rs.getBoolean(8);
               boolean fix =  rs.getBoolean(9);
               boolean membership =  rs.getBoolean(10);
               // Positions are stored as Integer keys, and later loops walk them from 1 up to the
               // attribute count. The positions of a table are therefore expected to run 1, 2, 3
               // without gaps.
               entry.addAttribute(position,
                                  new ddField(entry.getTableName(),
                                              attributeName, 
                                              type,
                                              columnName,
                                              referenceTabel,
                                              referenceField,
                                              insert,
                                              update,
                                              fix,
                                              membership));
               // A plain reference maps the referenced table to the local column that holds its
               // id. A table referenced by two columns keeps only the later column.
               if (referenceTabel != null && membership == false) {
                  entry.addReference(referenceTabel,columnName);
                  // Only references among the first BASIC_SIZE rows also go into the basic
                  // reference map, which is used for the basic statements.
                  if ( cnt < BASIC_SIZE ) {
                     entry.addBasicReference(referenceTabel,columnName);
                  }
               }
               // Membership attributes are recorded by name and kept out of the reference maps;
               // addToBlocks joins them on lMemberID instead of lID.
               if (membership == true) {
                  entry.addMemberships(attributeName);
               }
               cnt++;
            }
            ThreadConnection.closeResultSet(rs);
         }
         printDataDictionary();
      }
      catch ( Exception ex ) {
         // con is null when getThreadConnection itself failed, so the cleanup is skipped in that
         // case.
         if (con != null) {
            con.removeAllStatements();
            con.catchedRollback();
         }
         throw new USRDBException( "UMSDB:000001",
                                   "Error while reading data dictionary ''{0}''",
                                   new Object[] { ex.getMessage() }, ex );
      }
      finally {
         // Commits whether or not loading failed. Any exception here, including one from a null
         // connection, is swallowed so that releaseThreadConnection still runs.
         try {
           con.commit();
         }
         catch (Exception ex) {
           // ignore
         }
         releaseThreadConnection();
         if (LC.leaveOn()) {
            LC.leave( "loadDataDictionary()" );
         }
      }
   }
   //********************************************************************************************************
   public void setParameter(PreparedStatement stmt,int pos, Object obj) throws SQLException,BaseDBException {
      // Picks a type code from the value's runtime class and delegates to the typed overload; null
      // binds as a VARCHAR null. Long maps to INTEGER, and an Integer or any class outside the
      // seven checked is rejected with a DB:000002 error carrying no arguments.
      if (obj == null) {
         setParameter(stmt,pos, USRStatementParameter.STRING, null);
      }
      else if (obj instanceof String ) {
         setParameter(stmt,pos,USRStatementParameter.STRING,obj);
      }
      else if (obj instanceof Long) {
         setParameter(stmt,pos,USRStatementParameter.INTEGER,obj);
      }
      else if (obj instanceof BigDecimal) {
         setParameter(stmt,pos,USRStatementParameter.DECIMAL,obj);
      }
      else if (obj instanceof Boolean) {
         setParameter(stmt,pos,USRStatementParameter.BOOLEAN,obj);
      }
      else if (obj instanceof Date) {
         setParameter(stmt,pos,USRStatementParameter.DATE,obj);
      }
      else if (obj instanceof Time) {
         setParameter(stmt,pos,USRStatementParameter.TIME,obj);
      }
      else if (obj instanceof Timestamp) {
         setParameter(stmt,pos,USRStatementParameter.DATE_TIME,obj);
      }
      else {
         throw new USRDBException( "DB:000002", "Unknown ({0}): {1}",
                                   new Object[0], null );
      }
   }
   //**************************************************************************************************
   public void setParameter( PreparedStatement stmt, int pos, int type, Object param ) throws SQLException {
      // Binds param at pos with the JDBC setter for the type code, or a typed SQL null when param
      // is null. Each code expects its matching class, for example a Long for INTEGER, so another
      // class fails with ClassCastException. Unknown codes raise an SQLException.
      if (type == USRStatementParameter.STRING) {
         if (param == null)  {
            stmt.setNull( pos, java.sql.Types.VARCHAR );
         }
         else {
            stmt.setString(pos,(String)param);
         }
      }
      else if (type == USRStatementParameter.INTEGER) {
         if (param == null)  {
            stmt.setNull( pos, java.sql.Types.BIGINT );
         }
         else {
            stmt.setLong(pos,((Long)param).longValue());
         }
      }
      else if (type == USRStatementParameter.BOOLEAN) {
         if (param == null)  {
            stmt.setNull( pos, java.sql.Types.BIT);
         }
         else {
            stmt.setBoolean(pos,((Boolean)param).booleanValue());
         }
      }
      else if (type == USRStatementParameter.DECIMAL) {
         if (param == null)  {
            stmt.setNull( pos, java.sql.Types.DECIMAL );
         }
         else {
            stmt.setBigDecimal(pos,(BigDecimal)param);
         }
      }
      else if (type == USRStatementParameter.DATE) {
         if (param == null)  {
            stmt.setNull( pos, java.sql.Types.DATE );
         }
         else {
            stmt.setDate(pos,(Date)param);
         }
      }
      else if (type == USRStatementParameter.TIME) {
         if (param == null)  {
            stmt.setNull( pos, java.sql.Types.TIME );
         }
         else {
            stmt.setTime(pos,(Time)param);
         }
      }
      else if (type == USRStatementParameter.DATE_TIME) {
         if (param == null)  {
            stmt.setNull( pos, java.sql.Types.TIMESTAMP );
         }
         else {
            stmt.setTimestamp(pos,(Timestamp)param);
         }
      }
      else {
         throw new SQLException("Unknown type!");
      }
   }
   //**************************************************************************************************
   public Object getParameter( ResultSet resset, int pos, int type ) throws SQLException {
      // Reads with -1 as size, which the four-argument form does not use.
      return getParameter(resset, pos, type, -1);
   }
   /**
    * Only STRING and INTEGER columns are read, and an INTEGER value comes back as decimal text, so
    * 42 is returned as the String "42". A NULL integer column reads as 0, and the wasNull check
    * turns it into null rather than "0". For any other code no getter is called and retp stays
    * null.
    */
   public Object getParameter( ResultSet resset, int pos, int type, int size) throws SQLException {
      String retp=null;
      if (type == USRStatementParameter.STRING) {
         retp=resset.getString(pos);
      }
      else if (type == USRStatementParameter.INTEGER) {
         retp = new String("" + resset.getLong(pos));
      }
      if (resset.wasNull()) {
         retp = null;
      }
      return retp;
   }
   //**************************************************************************************************
   public String fetchLongString( ThreadConnection con, long id,String number) throws SQLException,BaseDBException{
      // Rebuilds a long string stored in pieces. The statement longString! plus number from the
      // typeSystem block is bound to the id, and the first column of every row is appended in the
      // order returned, so pieces "ab" and "cd" give "abcd". No rows give an empty string, and the
      // result set is closed even when reading fails.
      StringBuffer ret = new StringBuffer();
      PreparedStatement statAtt = con.getStatement("typeSystem","longString!"+number);
      statAtt.setLong(1,id);
      ResultSet resAtt = statAtt.executeQuery();
      try {
         while (resAtt.next()) {
            String s = resAtt.getString(1);
            ret.append(s);
         }
      }
      finally {
         ThreadConnection.closeResultSet(resAtt);
      }
      return ret.toString();
   }
   
   //**************************************************************************************************
   private void createUsrSystemBlock() {
      // Holds the statements the layer uses for itself: the two data-dictionary reads and the
      // NumberGenerator select and update.
      StatementBlock sb = new StatementBlock( SYSTEMBLOCK );
      addStatementBlock( SYSTEMBLOCK, sb );
      PreparedStatementWrapper stmtw = null;
      String name;
      // Lists each table and type pair once; GROUP BY acts as a distinct.
      stmtw = new PreparedStatementWrapper("ddTypesSelect",
                                           "SELECT sObjectTable,sTypeName FROM dataDictionary GROUP BY sObjectTable,sTypeName");
      sb.addStatement(stmtw);
      // Reads one table's attributes ordered by position. loadDataDictionary reads the ten
      // selected columns by index, so their order here must stay in step with it.
      stmtw = new PreparedStatementWrapper("ddSelectAll",
                                           "SELECT lColumnPosition,sAttributeName,lType,sColumnName,sReferencedTable,sReferencedField,linsertRequired,lupdateAllowed,lisFix,lisMembership FROM dataDictionary WHERE sObjectTable=? AND sTypeName=? ORDER BY lColumnPosition");
      sb.addStatement(stmtw);
      // Named SystemUsr_select_NumberGenerator. loadNextNumberBlock rebuilds the same name with
      // getStatementName, so both sides must pass the same type and name parts.
      name = getStatementName(SYSTEMBLOCK, "select",NUMBERGENERATOR);
      stmtw = new PreparedStatementWrapper( name,
                                            "SELECT maxValue FROM "+ NUMBERGENERATOR +" WHERE numberClass=?");
      sb.addStatement( stmtw );
      // Adds the block size to maxValue in place, so the update itself reserves the range before
      // the select reads it back.
      name = getStatementName(SYSTEMBLOCK, "update",NUMBERGENERATOR);
      stmtw = new PreparedStatementWrapper( name,
                                            "UPDATE "+ NUMBERGENERATOR +" SET maxValue=maxValue+? WHERE numberClass=?");
      sb.addStatement( stmtw );
   }
   //********************************************************************************************************
   private void createFetchBlock() {
      // Fixed fetch statements shared by all types under the ixAny type part. Each wrapper pairs
      // its SQL with lists describing its input and output parameters in placeholder and column
      // order.
      StatementBlock sb = new StatementBlock( FETCHBLOCK );
      addStatementBlock( FETCHBLOCK, sb );
      PreparedStatementWrapper stmtw = null;
      LinkedList paramin = null;
      LinkedList paramout = null;
      String name;
      //**************************************************************************************************
      name = getStatementName(FETCHBLOCK, "ixAny", TYPEFORID);
      paramin = new LinkedList();
      paramout = new LinkedList();
      paramin.addFirst(new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier"));
      paramout.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"objectClass"));
      stmtw = new PreparedStatementWrapper( name,
                                            "SELECT LookUpTypename.sName FROM tblPWOGlobalIndex, LookUpTypename "
                                            + "WHERE tblPWOGlobalIndex.lTypeID = LookUpTypename.lID AND lGID = ? ",
                                            paramin, paramout );
      sb.addStatement( stmtw );
      //**************************************************************************************************
      name = getStatementName(FETCHBLOCK, "ixAny", GETFREEATTRIBUTES );
      paramin = new LinkedList();
      paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"ixUniqueIdentifier"));
      paramout = new LinkedList();
      paramout.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"_name"));
      paramout.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      stmtw = new PreparedStatementWrapper( name,
      		                               "SELECT tblPWODynamic.sName, tblPWODynamic.sValue, tblPWODynamic.lPosition "
                                            + "FROM tblPWODynamic WHERE tblPWODynamic.lID= ? "
                                            + "order by tblPWODynamic.sName,tblPWODynamic.lPosition",
                                            paramin, paramout );
      sb.addStatement( stmtw );
      //**************************************************************************************************
      name = getStatementName(FETCHBLOCK, "ixAny", GETFREEATTRIBUTESWITHTYPE );
      paramin = new LinkedList();
      paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"ixUniqueIdentifier"));
      paramout = new LinkedList();
      paramout.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"_name"));
      paramout.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      paramout.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      stmtw = new PreparedStatementWrapper( name,
                                            "SELECT tblPWODynamic.sName, tblPWODynamic.sValue, LookUpDataTypes.sType, "
                                            + "tblPWODynamic.lPosition FROM tblPWODynamic "
                                            + "LEFT OUTER JOIN LookUpDataTypes "
                                            + "ON LookUpDataTypes.lType=tblPWODynamic.lType "
                                            + "WHERE tblPWODynamic.lID= ? "
                                            + "order by tblPWODynamic.sName,tblPWODynamic.lPosition",
                                            paramin, paramout );
      sb.addStatement( stmtw );
      //**************************************************************************************************
      name = getStatementName(FETCHBLOCK, "ixAny", GETFREEATTRIBUTESLONG );
      paramin = new LinkedList();
      paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"ixUniqueIdentifier"));
      paramout = new LinkedList();
      paramout.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"_name"));
      paramout.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      stmtw = new PreparedStatementWrapper( name,
                                            "SELECT tblPWODynamicLong.sName, tblPWODynamicLong.sValue "
                                            + "FROM tblPWODynamicLong "
                                            + "WHERE tblPWODynamicLong.lID= ? "
                                            + "order by tblPWODynamicLong.sName,tblPWODynamicLong.lStrPosition",
                                            paramin, paramout );
      sb.addStatement( stmtw );
      //**************************************************************************************************
      name = getStatementName(FETCHBLOCK, "ixAny", GETMEMBERS);
      paramin = new LinkedList();
      paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"ixUniqueIdentifier"));
      paramout = new LinkedList();
      paramout.addFirst(new USRStatementParameter(USRStatementParameter.INTEGER,"hasMembers"));
      paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"objectClass"));
      paramout.add( new USRStatementParameter(USRStatementParameter.STRING,"membershipAttribute") );
      stmtw = new PreparedStatementWrapper( name,
                                            "SELECT tblPWOMembership.lMemberID, LookUpTypename.sName, tblPWOMembership.sAttribute "
                                            + "FROM tblPWOMembership, tblPWOGlobalIndex, LookUpTypename "
                                            + "WHERE tblPWOMembership.lParentID= ? "
                                            + "AND tblPWOMembership.lMemberID = tblPWOGlobalIndex.lGID "
                                            + "AND tblPWOGlobalIndex.lTypeID = LookUpTypename.lID",
                                            paramin, paramout );
      sb.addStatement( stmtw );
      //**************************************************************************************************
      name = getStatementName(FETCHBLOCK, "ixAny",GETPARENTS);
      paramin = new LinkedList();
      paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"ixUniqueIdentifier"));
      paramout = new LinkedList();
      paramout.addFirst(new USRStatementParameter(USRStatementParameter.INTEGER,"hasParents"));
      paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"objectClass"));
      paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"membershipAttribute"));
      stmtw = new PreparedStatementWrapper( name,
                                            "SELECT tblPWOMembership.lParentID, LookUpTypename.sName, tblPWOMembership.sAttribute "
                                            + "FROM tblPWOMembership, tblPWOGlobalIndex, LookUpTypename "
                                            + "WHERE tblPWOMembership.lMemberID= ? "
                                            + "AND tblPWOMembership.lParentID = tblPWOGlobalIndex.lGID "
                                            + "AND tblPWOGlobalIndex.lTypeID = LookUpTypename.lID",
                                            paramin, paramout );
      sb.addStatement( stmtw );
	  //**************************************************************************************************
	  name = getStatementName(FETCHBLOCK, "ixAny", TYPEIDS);
	  paramin = new LinkedList();
	  paramout = new LinkedList();
	  paramout.addFirst(new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier"));
      paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"objectClass"));
	  stmtw = new PreparedStatementWrapper( name,
											"SELECT LookUpTypename.lID, LookUpTypename.sName FROM LookUpTypename ",
											paramin, paramout );
	  sb.addStatement( stmtw );
	  //**************************************************************************************************

   }
   //********************************************************************************************************
   private void createStoreBlock() {
      // Fixed write statements for the global index, memberships and free attributes, shared by
      // all types under the ixAny type part.
      StatementBlock sb = new StatementBlock( STOREBLOCK );
      addStatementBlock( STOREBLOCK, sb );
      PreparedStatementWrapper stmtw = null;
      LinkedList paramin = null;
      String name;
      //**************************************************************************************************
      paramin = new LinkedList();
      // The global index insert takes the new object's id and its type id, both bound as integers.
      paramin.addFirst( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      name = getStatementName(STOREBLOCK, "ixAny", INSERT);
      stmtw = new PreparedStatementWrapper( name,
                                            "INSERT INTO tblPWOGlobalIndex (lGID,lTypeID) values (?,?)",
                                            paramin, null );      
      sb.addStatement( stmtw );
      //**************************************************************************************************
      paramin = new LinkedList();
      // A membership row takes its own id, then the parent id, the member id and the name of the
      // relation attribute, in that order.
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      paramin.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      name = getStatementName(STOREBLOCK, "ixAny", INSERTRELATION);
      stmtw = new PreparedStatementWrapper( name,
                                            "INSERT INTO tblPWOMembership (lID,lParentID,lMemberID,sAttribute) "
                                            + "VALUES (?,?,?,?)",
                                            paramin, null );      
      sb.addStatement( stmtw );
      //**************************************************************************************************
      paramin = new LinkedList();
      // Parameters follow the placeholders: an integer id, a string, an integer, a string and,
      // last, the data type name bound in the WHERE clause. The type id is looked up in
      // LookUpDataTypes by that name, so an unknown type name inserts no row at all.
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      paramin.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      paramin.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      paramin.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      name = getStatementName(STOREBLOCK, "ixAny", INSERTFREEATTRIB);
      stmtw = new PreparedStatementWrapper( name,
                                            "INSERT INTO tblPWODynamic select ?,?,?,?,lType from LookUpDataTypes where sType=?",
                                            paramin, null );
      sb.addStatement( stmtw );
      //**************************************************************************************************
      paramin = new LinkedList();
      // Each long value piece is stored with the object id, the attribute name, the piece text and
      // its position.
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      paramin.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      paramin.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      name = getStatementName(STOREBLOCK, "ixAny", INSERTFREEATTRIBLONG);
      stmtw = new PreparedStatementWrapper( name,
                                            "INSERT INTO tblPWODynamicLong (lID,sName,sValue,lStrPosition) VALUES (?,?,?,?)",
                                            paramin, null );
      sb.addStatement( stmtw );
      //**************************************************************************************************
      paramin = new LinkedList();
      // This one-id parameter list object is shared by the three delete statements that follow.
      // Each of them removes everything stored for one id from one table.
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      name = getStatementName(STOREBLOCK, "ixAny", DELETE);
      stmtw = new PreparedStatementWrapper( name,
                                            "DELETE FROM tblPWOGlobalIndex WHERE lGID = ?",
                                            paramin, null );      
      sb.addStatement( stmtw );
      //**************************************************************************************************
      name = getStatementName(STOREBLOCK, "ixAny", DELETEALLFREEATTRIB);
      stmtw = new PreparedStatementWrapper( name,
                                            "DELETE FROM tblPWODynamic WHERE lID = ?",
                                            paramin, null );      
      sb.addStatement( stmtw );
      //**************************************************************************************************
      name = getStatementName(STOREBLOCK, "ixAny", DELETEALLFREEATTRIBLONG);
      stmtw = new PreparedStatementWrapper( name,
                                            "DELETE FROM tblPWODynamicLong WHERE lID = ?",
                                            paramin, null );      
      sb.addStatement( stmtw );
      //**************************************************************************************************
      paramin = new LinkedList();
      // Deletes the values of one named free attribute of an object and leaves its other
      // attributes in place.
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      paramin.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      name = getStatementName(STOREBLOCK, "ixAny", DELETEFREEATTRIB);
      stmtw = new PreparedStatementWrapper( name,
                                            "DELETE FROM tblPWODynamic WHERE lID = ? AND  sName=?", 
                                            paramin, null );      
      sb.addStatement( stmtw );
      //**************************************************************************************************
      paramin = new LinkedList();
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      paramin.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      name = getStatementName(STOREBLOCK, "ixAny", DELETEFREEATTRIBLONG);
      stmtw = new PreparedStatementWrapper( name,
                                            "DELETE FROM tblPWODynamicLong WHERE lID = ? AND sName=?", 
                                            paramin, null );      
      sb.addStatement( stmtw );
      //**************************************************************************************************
      paramin = new LinkedList();
      // DeleteMembers removes the rows where the id is the member, and DeleteParents below removes
      // those where it is the parent; together they clear every relation of an object.
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      name = getStatementName(STOREBLOCK, "ixAny", DELETEMEMBERS);
      stmtw = new PreparedStatementWrapper( name,
                                            "DELETE FROM tblPWOMembership WHERE lMemberID = ?", 
                                            paramin, null );      
      sb.addStatement( stmtw );
      //**************************************************************************************************
      paramin = new LinkedList();
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      name = getStatementName(STOREBLOCK, "ixAny", DELETEPARENTS);
      stmtw = new PreparedStatementWrapper( name,
                                            "DELETE FROM tblPWOMembership WHERE lParentID = ?", 
                                            paramin, null );      
      sb.addStatement( stmtw );
      //**************************************************************************************************
      paramin = new LinkedList();
      // Deletes one relation, identified by parent, member and attribute name.
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      paramin.add( new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier") );
      paramin.add( new USRStatementParameter(USRStatementParameter.STRING,"_name") );
      name = getStatementName(STOREBLOCK, "ixAny", DELETERELATION);
      stmtw = new PreparedStatementWrapper( name,
                                            "DELETE FROM tblPWOMembership WHERE lParentID = ? "
                                            + "AND lMemberID = ? AND sAttribute=?",
                                            paramin, null );      
      sb.addStatement( stmtw );
      //**************************************************************************************************
   }

   //********************************************************************************************************
   public String getStatementName(String blockname,String type,String name) {
      if (LC.enterOn()) {
         LC.enter( "getStatementName()" );
      }
      // Joins the three parts with underscores: SYSTEMBLOCK, "select" and NUMBERGENERATOR give
      // SystemUsr_select_NumberGenerator. Every statement in this class is registered and looked
      // up under a name built this way.
      StringBuffer sb = new StringBuffer(32);
      sb.append(blockname);
      sb.append('_');
      sb.append(type);
      sb.append('_');
      sb.append(name);
      if (LC.leaveOn()) {
         LC.leave( "getStatementName()", sb.toString() );
      }
      return sb.toString();
   }
   //********************************************************************************************************
   private void printDataDictionary() {
       // Runs only with development logging on. Attributes are fetched by position 1 to size, so
       // like addToBlocks it relies on positions without gaps.
       if ( !LC.devOn() ) {
           return;
       }
       Collection col = _datadictionary.values();
       Iterator iter = col.iterator();
       while (iter.hasNext()) {
           ddObject obj = (ddObject)iter.next();
           LC.devdbg("printDataDictionary()", obj._typeName + " " + obj.getTableName());
           Map fields = obj.getAttributes();
           int size = fields.size();
           for(int i=1;i<=size;i++) {
               ddField field = (ddField)fields.get(new Integer(i));
               LC.devdbg("printDataDictionary()","       "+i+" "+field._AttributeName+" "+field._ReferencedTable+" "+field._ReferencedField);
           }
       }
   }
   //********************************************************************************************************
   private void addSessionToStatementBlocks() {
       // Session statements are written here by hand; addToBlocks skips the ixSession type, so
       // these are the only session statements.
       StatementBlock sb = getStatementBlock(STOREBLOCK);
       LinkedList paramin = new LinkedList();
	   String name;
       // The thirteen parameters must stay in the column order of the INSERT below; the session
       // selects use the same order for their output list.
       paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"sessionId"));
       paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"clientele"));
       paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"domain"));
       paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"name"));
       paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER,"id"));
       paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"locale"));
       paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER,"expirationTime"));
       paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER,"invalidationTime"));
       paramin.add(new USRStatementParameter(USRStatementParameter.BOOLEAN,"isRestricted"));
       paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"repClientele"));
       paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"repDomain"));
       paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"repName"));
       paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER,"repId"));
       name = getStatementName(STOREBLOCK, "ixSession", INSERT);
       sb.addStatement( new PreparedStatementWrapper( name,
             "INSERT INTO tblPWOSession (sSessionId,sClientele,sDomain,sName,lId,"
             +"sLocale,lExpirationTime,lInvalidationTime,bIsRestricted,sRepClientele,sRepDomain,"
             +"sRepName,lRepId) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
             paramin, null ) );         
       // Group and representative group ids of a session are stored one row per group, so a
       // session in three groups needs three inserts.
       sb = getStatementBlock( STOREBLOCK );
       paramin = new LinkedList();
       paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"sessionId"));
       paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER,"sessionGroupId"));
       name = getStatementName(STOREBLOCK, "ixSession", INSERTGROUPID);
       sb.addStatement( new PreparedStatementWrapper( name,
             "INSERT INTO tblPWOSessionGroups (sSessionId,lGroupId) VALUES (?,?)", 
             paramin, null ) );         
       sb = getStatementBlock( STOREBLOCK );
       paramin = new LinkedList();
       paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"sessionId"));
       paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER,"sessionRepGroupId"));
       name = getStatementName(STOREBLOCK, "ixSession", INSERTREPGROUPID);
       sb.addStatement( new PreparedStatementWrapper( name,
             "INSERT INTO tblPWOSessionRepGroups (sSessionId,lGroupId) VALUES (?,?)", 
             paramin, null ) );         
       sb = getStatementBlock( STOREBLOCK );
       paramin = new LinkedList();
       paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"sessionId"));
       name = getStatementName(STOREBLOCK, "SessionSingle", DELETE);
       sb.addStatement( new PreparedStatementWrapper( name,
             "DELETE FROM tblPWOSession WHERE sSessionId = ?", 
             paramin, null ) );         
       sb = getStatementBlock( STOREBLOCK );
       paramin = new LinkedList();
       paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"id"));
       // Deletes all sessions of one user id; the id is declared as a string parameter.
       name = getStatementName(STOREBLOCK, "SessionsOfUser", DELETE);
       // On MS SQL Server a join and order option is appended to the statement; other vendors get
       // the plain statement.
       String _extra="";
       // vendor 2 is MS SQL Server
       if (_vendorId == 2)
           _extra=" option(loop join, force order)";
       sb.addStatement( new PreparedStatementWrapper( name,
             "DELETE FROM tblPWOSession WHERE lId = ?"+_extra, 
             paramin, null ) );         
       sb = getStatementBlock( STOREBLOCK );
       paramin = new LinkedList();
       paramin.addFirst( new USRStatementParameter(USRStatementParameter.INTEGER,"nowTime"));
       name = getStatementName(STOREBLOCK, "SessionsExpired", DELETE);
       String hint="";
       _extra="";
       if (_vendorId == 2)
           _extra=" option(loop join, force order)";
       else
           hint=" /*+ INDEX(TBLPWOSESSION I_SESSION_LEXPIRATIONTIME) */";
       sb.addStatement( new PreparedStatementWrapper( name,
             "DELETE"+hint+" FROM tblPWOSession WHERE lExpirationTime < ?"+_extra, 
             paramin, null ) );  
       // Extends a session by writing both times; the session id comes last because it binds the
       // WHERE placeholder.
       sb = getStatementBlock( STOREBLOCK );
       paramin = new LinkedList();
       paramin.addFirst(new USRStatementParameter(USRStatementParameter.INTEGER,"expirationTime"));
       paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER,"invalidationTime"));
       paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"sessionId"));
       name = getStatementName(STOREBLOCK, "ixSession", UPDATE);
       sb.addStatement( new PreparedStatementWrapper( name,
             "UPDATE tblPWOSession SET lExpirationTime = ? , lInvalidationTime = ? "
             +"WHERE sSessionId = ?", 
             paramin, null ) ); 
	   // The single-session select below reuses this output list, since both statements select the
	   // same thirteen columns.
	   sb = getStatementBlock( FETCHBLOCK );
	   LinkedList paramout = new LinkedList();
	   paramout.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"sessionId"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"clientele"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"domain"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"name"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.INTEGER,"id"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"locale"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.INTEGER,"expirationTime"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.INTEGER,"invalidationTime"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.BOOLEAN,"isRestricted"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"repClientele"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"repDomain"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"repName"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.INTEGER,"repId"));
	   name = getStatementName(FETCHBLOCK, "ixSession", "allSessions");
	   sb.addStatement( new PreparedStatementWrapper( name,
			 "SELECT sSessionId, sClientele, sDomain, sName, lId, sLocale, lExpirationTime, "
			 +"lInvalidationTime, bIsRestricted, sRepClientele, sRepDomain, sRepName, lRepId "
			 +"FROM tblPWOSession ORDER BY sSessionId", 
			 new LinkedList(), paramout ) ); 	   
	   paramin = new LinkedList();
	   paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"sessionId"));
	   name = getStatementName(FETCHBLOCK, "ixSession", "singleSession");
	   sb.addStatement( new PreparedStatementWrapper( name,
			 "SELECT sSessionId, sClientele, sDomain, sName, lId, sLocale, lExpirationTime, "
			 +"lInvalidationTime, bIsRestricted, sRepClientele, sRepDomain, sRepName, lRepId "
			 +"FROM tblPWOSession WHERE sSessionId = ? ORDER BY sSessionId", 
			 paramin, paramout ) ); 
	   // Group and representative group rows each get an all-sessions and a single-session select,
	   // which share one output list of session id and group id per table.
	   sb = getStatementBlock( FETCHBLOCK );
	   paramout = new LinkedList();
	   paramout.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"sessionId"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.INTEGER,"sessionGroupId"));
	   name = getStatementName(FETCHBLOCK, "sessionGroupId", "allSessions");
	   sb.addStatement( new PreparedStatementWrapper( name,
			 "SELECT sSessionId, lGroupId FROM tblPWOSessionGroups ORDER BY sSessionId", 
			 new LinkedList(), paramout ) );
	   paramin = new LinkedList();
	   paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"sessionId"));
	   name = getStatementName(FETCHBLOCK, "sessionGroupId", "singleSession");
	   sb.addStatement( new PreparedStatementWrapper( name,
			 "SELECT sSessionId, lGroupId FROM tblPWOSessionGroups WHERE sSessionId = ? "
			 +"ORDER BY sSessionId", 
			 paramin, paramout ) ); 
	   sb = getStatementBlock( FETCHBLOCK );
	   paramout = new LinkedList();
	   paramout.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"sessionId"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.INTEGER,"sessionRepGroupId"));
	   name = getStatementName(FETCHBLOCK, "sessionRepGroupId", "allSessions");
	   sb.addStatement( new PreparedStatementWrapper( name,
				 "SELECT sSessionId, lGroupId FROM tblPWOSessionRepGroups ORDER BY sSessionId", 
				 new LinkedList(), paramout ) );
	   paramin = new LinkedList();
	   paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"sessionId"));
	   name = getStatementName(FETCHBLOCK, "sessionRepGroupId", "singleSession");
	   sb.addStatement( new PreparedStatementWrapper( name,
				 "SELECT sSessionId, lGroupId FROM tblPWOSessionRepGroups WHERE sSessionId = ? "
				 +"ORDER BY sSessionId", 
				 paramin, paramout ) ); 
   }
   //********************************************************************************************************
   private void addChangeCountersToStatementBlocks() {
	   // Raises the global change counter by one; the statement takes no parameters.
	   StatementBlock sb = getStatementBlock( STOREBLOCK );
	   LinkedList paramin = new LinkedList();
	   String name;
	   name = getStatementName(STOREBLOCK, "changeCounter", "changeCounter");
	   sb.addStatement( new PreparedStatementWrapper( name,
				 "UPDATE changeCounter SET lChangeNumber = lChangeNumber + 1 WHERE sCounterName = 'global'",
				 paramin, null ) );
   }
   //********************************************************************************************************
   private void addChangeLogToStatementBlocks() {
	   // The change number is declared as a string parameter for the >= comparison; rows whose
	   // type is changeLog are left out of the result.
	   StatementBlock sb = getStatementBlock( FETCHBLOCK );
	   LinkedList paramin = new LinkedList();
       paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"changeNumber"));
	   LinkedList paramout = new LinkedList();
	   paramout.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"changeNumber"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"changeNode"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"changeType"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"_clientele"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"_domain"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"_name"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"objectClass"));
	   paramout.add(new USRStatementParameter(USRStatementParameter.STRING,"ixUniqueIdentifier"));
	   String name = getStatementName(FETCHBLOCK, "changeLog", "allChangeLogs");
	   sb.addStatement( new PreparedStatementWrapper( name,
				 "SELECT lChangeNumber, sChangeNode, sChangeType, sClientele, sDomain, sName, sType, sId "
				 +"FROM changeLog WHERE lChangeNumber>=? AND sType!='changeLog' ORDER BY lChangeNumber",
				 paramin, paramout ) );
	   sb = getStatementBlock( STOREBLOCK );
	   paramin = new LinkedList();
	   paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"changeNode"));
	   paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"changeType"));
	   paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"_clientele"));
	   paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"_domain"));
	   paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"_name"));
	   paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"objectClass"));
	   paramin.add(new USRStatementParameter(USRStatementParameter.STRING,"ixUniqueIdentifier"));
	   // The new log row takes its number from the global counter value at the moment the insert
	   // runs. The seven parameters fill the remaining columns in the table's column order.
	   name = getStatementName(STOREBLOCK, "changeLog", INSERT);
	   sb.addStatement( new PreparedStatementWrapper( name,
				 "INSERT INTO changeLog select changeCounter.lChangeNumber, ?,?,?,?,?,?,? "
				 +"FROM changeCounter WHERE sCounterName='global'", 
				 paramin, null ) );
	   sb = getStatementBlock( STOREBLOCK );
	   paramin = new LinkedList();
	   paramin.addFirst(new USRStatementParameter(USRStatementParameter.STRING,"changeNumber"));
	   // Purges log rows up to and including the given change number.
	   name = getStatementName(STOREBLOCK, "changeLog", DELETE);
	   sb.addStatement( new PreparedStatementWrapper( name,
				 "DELETE FROM changeLog WHERE lChangeNumber <= ?", 
				 paramin, null ) );

   }
   //********************************************************************************************************
   private void addConnectStringsToStatementBlocks() {
       // Reads every stored connect string; takes no input parameters.
       StatementBlock sb = getStatementBlock( FETCHBLOCK );
       LinkedList paramin = new LinkedList();
       LinkedList paramout = new LinkedList();
       paramout.addFirst( new USRStatementParameter(USRStatementParameter.STRING,"connectStrings") );
       String name = getStatementName(FETCHBLOCK, "connectStrings", "connectStrings");
       sb.addStatement( new PreparedStatementWrapper( name,
               "select sConnectString from connectStrings", 
              paramin, paramout ) );
   }
   //********************************************************************************************************
   private void addToBlocks() {
      // Generates statements for each dictionary type except ixSession: lookups in the fetch block
      // and delete, insert and update in the store block. The first loop builds a select list, a
      // FROM clause with joins and a key-based WHERE clause field by field, then snapshots them at
      // the BASIC_SIZE-th field for the basic variants. The second loop builds the write
      // statements from columns that exist and are not memberships. A few types get hand-written
      // SQL instead.
      Collection col = _datadictionary.values();
      Iterator iter = col.iterator();
      StatementBlock fetchBlock = getStatementBlock( FETCHBLOCK );
      StatementBlock storeBlock = getStatementBlock( STOREBLOCK );
      LinkedList paramin;
      LinkedList paramout;
      StringBuffer sb1,sbw,sbw1,sbw2,sbw3,sbw4,sb2,sb3,sb4;
      // basic statements cover the first BASIC_SIZE attributes and are kept across objects
      String basicSQL=null,basicIdSQL=null;
      while (iter.hasNext()) {
         ddObject dictionary = (ddObject)iter.next();
         String type=dictionary.getTypeName();
         if (type.equals("ixSession"))
             continue;
         // Attributes searched by name in the key-based lookups; ixPosDeptInProj adds project.
         LinkedList key=new LinkedList();
         key.add("_clientele");
         key.add("_domain");
         key.add("_name");
         if (type.compareTo("ixPosDeptInProj") == 0) {
             key.add("project");
         }
         //------------------------------ fetch 
         Map dictionaryObject = dictionary.getAttributes();
         if (LC.devOn())
             LC.debug("addToBlocks()", "------------"+dictionary._typeName+" "+dictionary.getTableName());
         // Fields are read by position from 1 to this count, so a type with fewer than BASIC_SIZE
         // fields never reaches the snapshot below.
         int numberField = dictionaryObject.size();
         sb1 = new StringBuffer();
         paramout = new LinkedList();
         LinkedList basicParamout = new LinkedList();
         paramin = new LinkedList();
         LinkedList basicParamin = new LinkedList();
         String sql3="";
         // sqlID selects by the table's lID. sql4 starts with an always-true condition so that
         // each key condition can simply be appended with AND.
         String sqlID=" WHERE "+dictionary.getTableName()+".lID = ? ";
         String sql2=" FROM "+dictionary.getTableName();
         String sql4=" WHERE 1=1";
         LinkedList keyID = new LinkedList();
         // Every lookup-by-id variant takes this single integer parameter.
         keyID.add(new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier"));
         // Each field adds one select column and one output parameter in position order, so output
         // parameter k describes column k of the result.
         for (int i = 1;i <= numberField;i++) {
            ddField field = (ddField)dictionaryObject.get(new Integer(i));
            USRStatementParameter para = new USRStatementParameter(field.getType(),
                                             field.getAttributeName());
            paramout.add(para);
            // A key field with a column becomes an input parameter. Only a plain one gets its LIKE
            // condition here, with backslash as the escape character; a referenced key gets its
            // name condition from the reference branch below.
            if ( key.contains(field.getAttributeName()) ) {
               if (field.getColumnName() != null) {
                   para = new USRStatementParameter(field.getType(),
                                                    field.getAttributeName());
                   paramin.add(para);
                   if (field._ReferencedTable == null) { // not a ref field
                       sql4=sql4+" AND "+dictionary.getTableName()+"."+field.getColumnName()+" LIKE ? escape N'\\'";
                   }
               }
               else if (field.isFix()) {
                   // A fixed key field has no column of its own, so this placeholder stands alone
                   // and only tests that a value was given.
                   sql4=sql4+" AND ? IS NOT NULL ";
               }
            }
            // A plain field selects its column from the base table. A field without a column
            // yields a constant instead: the type name for fixed fields, for example 'ixUser', and
            // NULL otherwise. Every result row therefore still has one value per field.
            if (field._ReferencedTable == null) { // not a ref field
                if (field.getColumnName() == null) {
                    if (field.isFix()) {
                        sb1.append(",'"+dictionary.getTypeName()+"'");
                    }
                    else {
                        sb1.append(",NULL");
                    }
                }
                else
                    sb1.append(","+dictionary.getTableName()+"."+ field.getColumnName());
            }
            else { // is a ref field
               // A referenced field selects the named field of the referenced table. A membership
               // is left-outer-joined on lMemberID, so objects without members still appear. Any
               // other reference is inner-joined on lID and filtered by name with LIKE; for
               // example a company reference through lCompanyID adds JOIN tblPWOCompany ON
               // t.lCompanyID=tblPWOCompany.lID.
               sb1.append(","+field.getRefTable()+"."+field.getRefField());
               if (field.isMembership()) {
                   sql2+=" LEFT OUTER JOIN "+field.getRefTable()+
                   " ON "+dictionary.getTableName()+"."+field.getColumnName()+"="+field.getRefTable()+".lMemberID";
               }
               else {
                   sql2+=" JOIN "+field.getRefTable()+ " ON "+dictionary.getTableName()+"."+field.getColumnName()+"="+field.getRefTable()+".lID";
                   sql4+=" AND "+field.getRefTable()+".sName LIKE ? escape N'\\'";
               }
            }
            // At the ninth field the current select list, FROM and WHERE parts and both parameter
            // lists are frozen as the basic variants; substring(1) drops the leading comma of the
            // select list.
            if (i == BASIC_SIZE) {
                basicSQL=new StringBuilder("SELECT ")
                .append(sb1.substring(1))
                .append(sql2)
                .append(sql4)
                .toString();
                basicIdSQL=new StringBuilder("SELECT ")
                .append(sb1.substring(1))
                .append(sql2)
                .append(sqlID)
                .toString();
                basicParamout.addAll(paramout);
                basicParamin.addAll(paramin);
                // ixConfiguration replaces the generated basic SQL with hand-written joins. The
                // company join is required, the domain join is optional, both are matched by name
                // with LIKE, and the config name is the third LIKE condition.
                if (dictionary.getTypeName().compareTo("ixConfiguration") == 0) {
                    basicSQL=new StringBuilder("SELECT ")
                    .append(sb1.substring(1))
                    .append(" FROM tblPWOConfig ")
                    .append("JOIN tblPWOCompany ")
                    .append("ON tblPWOCompany.lID = tblPWOConfig.lCompanyID ")
                    .append("AND tblPWOCompany.sName LIKE ? escape N'\\' ")
                    .append("LEFT OUTER JOIN tblPWODomain ")
                    .append("ON tblPWODomain.lID = tblPWOConfig.lDomainID ")
                    .append("AND tblPWODomain.sName LIKE ? escape N'\\' ")
                    .append("AND tblPWOCompany.lID=tblPWODomain.lCompanyID ")
                    .append("WHERE tblPWOConfig.sName LIKE ? escape N'\\' ")
                    .toString();
                    basicIdSQL=new StringBuilder("SELECT ")
                    .append(sb1.substring(1))
                    .append(" FROM tblPWOConfig ")
                    .append("JOIN tblPWOCompany ")
                    .append("ON tblPWOCompany.lID = tblPWOConfig.lCompanyID ")
                    .append("LEFT OUTER JOIN tblPWODomain ")
                    .append("ON tblPWODomain.lID = tblPWOConfig.lDomainID ")
                    .append("AND tblPWOCompany.lID=tblPWODomain.lCompanyID ")
                    .append("WHERE tblPWOConfig.lID = ?")
                    .toString();

                }
                // For ixPosInDept the key list is replaced after the ninth field, so position and
                // department count as keys only when they come later in position order.
                if (dictionary.getTypeName().compareTo("ixPosInDept") == 0) {
                    key = new LinkedList();
                    key.add("_clientele");
                    key.add("_domain");
                    key.add("_name");
                    key.add("position");
                    key.add("department");
                }
            } // end field==basic_size
         }
         // The full variants are built from all fields with the same structure as the basic ones.
         sql3=new StringBuilder("SELECT ")
         .append(sb1.substring(1))
         .append(sql2)
         .append(sql4)
         .toString();
         String sql3Id=new StringBuilder("SELECT ")
         .append(sb1.substring(1))
         .append(sql2)
         .append(sqlID)
         .toString();
         // With more than one reference, the joined tables are also tied to each other; the basic
         // variants get conditions for basic references only. ixConfiguration is excluded, since
         // its SQL is hand-written.
         if ((dictionary.getReferences().size() > 1) 
               && (dictionary.getTypeName().compareTo("ixConfiguration") != 0)) {
             String sql3Ref=getReferenceConditionFull(dictionary);
             String sqlRefBasic=getReferenceConditionBasic(dictionary);
             basicSQL=basicSQL+sqlRefBasic;
             basicIdSQL=basicIdSQL+sqlRefBasic;
             sql3=sql3+sql3Ref;
             sql3Id=sql3Id+sql3Ref;
         }
         // The same hand-written configuration SQL as the basic variant, now over the full select
         // list.
         if (dictionary.getTypeName().compareTo("ixConfiguration") == 0) {
             sql3=new StringBuilder("SELECT ")
             .append(sb1.substring(1))
             .append(" FROM tblPWOConfig ")
             .append("JOIN tblPWOCompany ")
             .append("ON tblPWOCompany.lID = tblPWOConfig.lCompanyID ")
             .append("AND tblPWOCompany.sName LIKE ? escape N'\\' ")
             .append("LEFT OUTER JOIN tblPWODomain ")
             .append("ON tblPWODomain.lID = tblPWOConfig.lDomainID ")
             .append("AND tblPWODomain.sName LIKE ? escape N'\\' ")
             .append("AND tblPWOCompany.lID=tblPWODomain.lCompanyID ")
             .append("WHERE tblPWOConfig.sName LIKE ? escape N'\\' ")
             .toString();
             sql3Id=new StringBuilder("SELECT ")
             .append(sb1.substring(1))
             .append(" FROM tblPWOConfig ")
             .append("JOIN tblPWOCompany ")
             .append("ON tblPWOCompany.lID = tblPWOConfig.lCompanyID ")
             .append("LEFT OUTER JOIN tblPWODomain ")
             .append("ON tblPWODomain.lID = tblPWOConfig.lDomainID ")
             .append("AND tblPWOCompany.lID=tblPWODomain.lCompanyID ")
             .append("WHERE tblPWOConfig.lID = ?")
             .toString();

         }
         // Registers four lookups per type: basic and full by key under <type>, and basic and full
         // by id under <type>ID_. The by-id variants take only keyID.
         String name=getStatementName(FETCHBLOCK, type, "basic");
         fetchBlock.addStatement( new PreparedStatementWrapper( name,
               basicSQL, basicParamin, basicParamout ) );         
         if (LC.devOn())
             LC.devdbg("addToBlocks()", "BASIC: "+name+" SQL: "+basicSQL);
         if (LC.devOn())
             LC.devdbg("addToBlocks()", "BASIC: "+name+" in: "+basicParamin.size()+" out: "+basicParamout.size());
         name=getStatementName(FETCHBLOCK, type+ID_INDICATOR, "basic");
         fetchBlock.addStatement( new PreparedStatementWrapper( name,
               basicIdSQL, keyID, basicParamout ) );         
         if (LC.devOn())
             LC.devdbg("addToBlocks()", "BASIC: "+name+" SQL: "+basicIdSQL);
         name=getStatementName(FETCHBLOCK, type, "full");
         fetchBlock.addStatement( new PreparedStatementWrapper( name,
               sql3, paramin, paramout ) );         
         if (LC.devOn())
             LC.devdbg("addToBlocks()", "FULL: "+name+" SQL: "+sql3);
         if (LC.devOn())
             LC.devdbg("addToBlocks()", "FULL: "+name+" in: "+paramin.size()+" out: "+paramout.size());
         name=getStatementName(FETCHBLOCK, type+ID_INDICATOR, "full");
         fetchBlock.addStatement( new PreparedStatementWrapper( name,
               sql3Id, keyID, paramout ) );         
         if (LC.devOn())
             LC.devdbg("addToBlocks()", "FULL: "+name+" SQL: "+sql3Id);
         // ixConfiguration gets two more pairs. In noleft, removing the first LEFT OUTER makes the
         // domain join inner, so only configs with a matching domain are returned. In null, the
         // select finds configs whose domain id is NULL.
         if (dictionary.getTypeName().compareTo("ixConfiguration") == 0) {
             String sql3New = sql3.replaceFirst("LEFT OUTER ","");
             // The noleft basic variant is derived from the key-based basic SQL and takes the same
             // key inputs.
             String basicIdSQLnew = basicSQL.replaceFirst("LEFT OUTER ","");
             name=getStatementName(FETCHBLOCK, type+"noleft", "basic");
             fetchBlock.addStatement( new PreparedStatementWrapper( name,
                   basicIdSQLnew, basicParamin, basicParamout ) );         
             if (LC.devOn())
                 LC.devdbg("addToBlocks()", "BASIC: "+name+" SQL: "+basicSQL);
             if (LC.devOn())
                 LC.devdbg("addToBlocks()", "BASIC: "+name+" in: "+basicParamin.size()+" out: "+basicParamout.size());
             name=getStatementName(FETCHBLOCK, type+"noleft", "full");
             fetchBlock.addStatement( new PreparedStatementWrapper( name,
                   sql3New, paramin, paramout ) );         
             if (LC.devOn())
                 LC.devdbg("addToBlocks()", "FULL: "+name+" SQL: "+sql3);
             if (LC.devOn())
                 LC.devdbg("addToBlocks()", "FULL: "+name+" in: "+paramin.size()+" out: "+paramout.size());
             // Hand-written select for configs without a domain. Its nine columns mirror the basic
             // output list with NULL where domain values would be, and it is registered under both
             // the basic and the full output lists.
             sql3New = "SELECT tblPWOCompany.sName,NULL,tblPWOConfig.sName,tblPWOConfig.lID,'ixConfiguration',tblPWOConfig.sDisplayName,NULL,tblPWOConfig.sDescription,NULL "
                         + " FROM tblPWOConfig "
                         + "JOIN tblPWOCompany ON tblPWOCompany.lID = tblPWOConfig.lCompanyID AND tblPWOCompany.sName LIKE ? escape N'\\' "
                         + "WHERE tblPWOConfig.sName LIKE ? escape N'\\' "
                         + "AND tblPWOConfig.lDomainID is NULL";
             // The null variants have no domain placeholder, so the _domain parameter is filtered
             // out of the key inputs and the rest keep their order.
             List pin = new LinkedList();
             Iterator iterator = paramin.iterator();
             while (iterator.hasNext()) {
                 USRStatementParameter param1 = (USRStatementParameter)iterator.next();
                 if (param1.getName().compareTo("_domain") != 0)
                     pin.add(param1);
             }
             name=getStatementName(FETCHBLOCK, type+"null", "basic");
             fetchBlock.addStatement( new PreparedStatementWrapper( name,
                   sql3New, pin, basicParamout ) );         
             if (LC.devOn())
                 LC.devdbg("addToBlocks()", "BASIC: "+name+" SQL: "+basicSQL);
             if (LC.devOn())
                 LC.devdbg("addToBlocks()", "BASIC: "+name+" in: "+pin.size()+" out: "+basicParamout.size());
             name=getStatementName(FETCHBLOCK, type+"null", "full");
             fetchBlock.addStatement( new PreparedStatementWrapper( name,
                   sql3New, pin, paramout ) );         
             if (LC.devOn())
                 LC.devdbg("addToBlocks()", "FULL: "+name+" SQL: "+sql3New);
             if (LC.devOn())
                 LC.devdbg("addToBlocks()", "FULL: "+name+" in: "+pin.size()+" out: "+paramout.size());
         }
      }
      // Second pass over the same dictionary, building the write statements.
      iter = col.iterator();
      ddObject dictionary=null;
      String name="";
      while (iter.hasNext()) {
         dictionary=(ddObject)iter.next();
         if (dictionary.getTypeName().equals("ixSession"))
             continue;
         Map dictionaryObject = dictionary.getAttributes();
         if (LC.devOn())
             LC.devdbg("addToBlocks()", "---------- "+dictionary._typeName+" "+dictionary.getTableName());
         int numberField = dictionaryObject.size();
         // Delete removes by lID; insert and update are assembled from the fields below.
         sb2 = new StringBuffer("INSERT INTO "+dictionary.getTableName());
         sb3 = new StringBuffer("DELETE FROM "+dictionary.getTableName()+" WHERE "+dictionary.getTableName()+".lID=?");
         sb4 = new StringBuffer("UPDATE "+dictionary.getTableName()+" SET ");
         sbw = new StringBuffer("");
         sbw1 = new StringBuffer("");
         sbw2 = new StringBuffer("");
         sbw3 = new StringBuffer(" WHERE 1=1");
         sbw4 = new StringBuffer("");
         paramin=new LinkedList();
         paramout = new LinkedList();
         // Here paramout is the single id parameter of the delete statement, not an output list.
         paramout.add(new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier"));

         LinkedList paramin2 = new LinkedList();
         LinkedList paramin3 = new LinkedList();
         // Only fields with a column that are not memberships are written. sbw collects the column
         // list, sbw1 the value list, sbw2 and sbw3 the FROM and WHERE parts for referenced ids,
         // and sbw4 the SET list.
         for(int i=1; i<=numberField;i++) {
            ddField field = (ddField)dictionaryObject.get(new Integer(i));
            if ((field._ColumnName != null) && !field.isMembership()) {
               sbw=new StringBuffer(sbw.toString()+","+field.getColumnName());
               // A plain field inserts its value through a placeholder. A referenced field inserts
               // the id of the referenced row found by name, which turns the insert into INSERT
               // ... SELECT. Its parameter is kept in paramin3 because its placeholder sits in the
               // WHERE part, after all value placeholders.
               if (field._ReferencedTable == null) {
                  paramin.add(new USRStatementParameter(field.getType(),
                                                        field.getAttributeName()));
                  sbw1=new StringBuffer(sbw1.toString()+",?");
               }
               else {
                  paramin3.add(new USRStatementParameter(field.getType(),
                                                         field.getAttributeName()));
                  sbw1=new StringBuffer(sbw1.toString()+ ","+field.getRefTable()+".lID");
                  sbw2=new StringBuffer(sbw2.toString()+ ","+field.getRefTable());
                  sbw3=new StringBuffer(sbw3.toString()+" AND "+ field.getRefTable()+".sName = ?");
               }
               // Only plain fields allowed to change enter the SET list; a referenced field is not
               // updated and is only logged.
               if (field.updateAllowed()) {
                  if (field.getRefTable() == null) {
                     paramin2.add(new USRStatementParameter(field.getType(),
                                                            field.getAttributeName()));
                     sbw4.append(", "+field.getColumnName()+"=? ");
                  }
                  else {
                     if (LC.debugOn())
                         LC.debug("addToBlocks()", "????????????????????update on ref table!");
                  }
               }
            }
         }
         String insertSQL=sb2.append("("+sbw.substring(1)+") ").toString();
         // Example with _name (column sName) and _clientele (column lCompanyID referencing
         // tblPWOCompany): INSERT INTO t(sName,lCompanyID) SELECT ?,tblPWOCompany.lID FROM
         // tblPWOCompany WHERE 1=1 AND tblPWOCompany.sName = ?, with parameters _name then
         // _clientele. Without referenced fields the VALUES form is used.
         if (paramin3.size() > 0) {
             // Two or more referenced tables also get the cross-reference conditions, so the rows
             // found by name belong together.
             if (paramin3.size() > 1)
                 sbw3.append(getReferenceConditionFull(dictionary));
             insertSQL=insertSQL+"SELECT "+sbw1.substring(1)+" FROM "+sbw2.substring(1)+sbw3.toString();
             paramin.addAll(paramin3);

         }
         else {
             insertSQL=insertSQL+"VALUES ("+sbw1.substring(1)+")";
         }
         // ixConfiguration inserts through a select that resolves the company and domain ids by
         // name. The left outer join leaves the domain id NULL when no domain matches, and the
         // parameter list generated above is used unchanged.
         if (dictionary.getTypeName().compareTo("ixConfiguration") == 0) {
             insertSQL=new StringBuilder("INSERT INTO tblPWOConfig ")
             .append("(lCompanyID,lDomainID,sName,lID,sDisplayName,sDescription) SELECT ")
             .append("tblPWOCompany.lID,tblPWODomain.lID,?,?,?,? ")
             .append(" FROM NumberGenerator ")
             .append("JOIN tblPWOCompany ON tblPWOCompany.sName = ? ")
             .append(" LEFT OUTER JOIN tblPWODomain ON tblPWODomain.sName = ? ")
             .append(" AND tblPWOCompany.lID=tblPWODomain.lCompanyID")
             .toString();
         }
         // ixPosInDept and ixPosDeptInProj replace both the SQL and the parameters. The lists are
         // written in placeholder order, with the company and domain names last because they bind
         // the WHERE clause.
         if (dictionary.getTypeName().compareTo("ixPosInDept") == 0) {
             paramin = new LinkedList();
             paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER, "ixUniqueIdentifier"));
             paramin.add(new USRStatementParameter(USRStatementParameter.STRING, "_name"));
             paramin.add(new USRStatementParameter(USRStatementParameter.STRING, "ixDisplayName"));
             paramin.add(new USRStatementParameter(USRStatementParameter.STRING, "description"));
             paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER, "_positionId"));
             paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER, "_departmentId"));
             paramin.add(new USRStatementParameter(USRStatementParameter.STRING, "_clientele"));
             paramin.add(new USRStatementParameter(USRStatementParameter.STRING, "_domain"));
             insertSQL=new StringBuilder("INSERT INTO tblPWOPositionUser ")
             .append("SELECT ")
             .append( "?,tblPWOCompany.lID,tblPWODomain.lID,?,?,?,?,? FROM " )
             .append("tblPWOCompany JOIN tblPWODomain ON ")
             .append("tblPWODomain.lCompanyID=tblPWOCompany.lID ")
             .append("WHERE tblPWOCompany.sName = ? AND tblPWODomain.sName = ? ")
             .toString();
        }
        if (dictionary.getTypeName().compareTo("ixPosDeptInProj") == 0) {
            paramin = new LinkedList();
            paramin.add(new USRStatementParameter(USRStatementParameter.STRING, "_name"));
            paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER, "ixUniqueIdentifier"));
            paramin.add(new USRStatementParameter(USRStatementParameter.STRING, "ixDisplayName"));
            paramin.add(new USRStatementParameter(USRStatementParameter.STRING, "description"));
            paramin.add(new USRStatementParameter(USRStatementParameter.INTEGER, "_projectId"));
            paramin.add(new USRStatementParameter(USRStatementParameter.STRING, "_clientele"));
            paramin.add(new USRStatementParameter(USRStatementParameter.STRING, "_domain"));
            insertSQL=new StringBuilder("INSERT INTO tblPWOPosDeptProj")
            .append("(lCompanyID,lDomainID,sName,lID,sDisplayName,sDescription,lProjectID)")
            .append(" SELECT ")
            .append("tblPWOCompany.lID,tblPWODomain.lID,?,?,?,?,? ")
            .append("FROM tblPWOCompany,tblPWODomain ")
            .append("WHERE 1=1 ")
            .append("AND tblPWOCompany.sName = ? AND tblPWODomain.sName = ? ")
            .append("AND tblPWOCompany.lID=tblPWODomain.lCompanyID")
            .toString();
         }
         // The update sets each allowed plain column and matches on lID.
         String updateSQL = sb4.append(sbw4.substring(1)).append(" WHERE "+dictionary.getTableName()+".lID=?").toString();
         name=getStatementName(STOREBLOCK, dictionary.getTypeName(), "Delete");
         storeBlock.addStatement( new PreparedStatementWrapper( name,
               sb3.toString(), paramout, null ) );         
         if (LC.devOn())
             LC.devdbg("addToBlocks()", "DELETE: "+name+" SQL: "+sb3.toString());
         name=getStatementName(STOREBLOCK, dictionary.getTypeName(), "Insert");
         storeBlock.addStatement( new PreparedStatementWrapper( name,
               insertSQL, paramin, null ) );
         if (LC.devOn())
             LC.devdbg("addToBlocks()", "INSERT: "+name+" SQL: "+insertSQL);
         // The id goes last, binding the WHERE placeholder that follows all the SET placeholders.
         paramin2.add(new USRStatementParameter(USRStatementParameter.INTEGER,"ixUniqueIdentifier"));
         name=getStatementName(STOREBLOCK, dictionary.getTypeName(), UPDATE);
         storeBlock.addStatement( new PreparedStatementWrapper( name,
               updateSQL, paramin2, null ) );         
         if (LC.devOn())
             LC.devdbg("addToBlocks()", "UPDATE: "+name+" SQL: "+updateSQL);
      }
   }
   //********************************************************************************************************
   private String getReferenceConditionFull(ddObject dictionary) {
        // Builds extra join conditions between referenced tables. For each referenced table that
        // is itself in the dictionary, each of its own references that the object also references
        // yields AND <that table>.lID=<referenced table>.<column>. Example: if an object joins
        // tblPWOCompany and tblPWODomain, and tblPWODomain references tblPWOCompany through
        // lCompanyID, this gives AND tblPWOCompany.lID=tblPWODomain.lCompanyID. The result is
        // empty when no such pair exists.
        String sql3Ref="";
        Map map = dictionary.getReferences();
        Iterator iterRef = map.keySet().iterator();
        while (iterRef.hasNext()) {
            String name = (String)iterRef.next();
            ddObject ref = (ddObject)_datadictionary.get(name);
            if (ref == null) {// referenced table not in the data dictionary
                    continue;
            }
            Map map2 = ref.getReferences();
            if (map2.size() > 0) {
                Iterator iterRef2 = map2.keySet().iterator();
                while (iterRef2.hasNext()) {
                    String nameRef2 = (String)iterRef2.next();
                    if (dictionary.getReferences().get(nameRef2) != null) {
                        sql3Ref +=" AND "+nameRef2+".lID="+name+"."+map2.get(nameRef2);
                    }
                }
            }
        }
        return sql3Ref;
   }
   //********************************************************************************************************
   private String getReferenceConditionBasic(ddObject dictionary) {
        // Works like getReferenceConditionFull, but both the tables walked and the tables matched
        // come from the basic references, so only joins present in the basic SQL are tied. The
        // referenced table's own references are still taken in full.
        String sql3Ref="";
        Map map = dictionary.getBasicReferences();
        Iterator iterRef = map.keySet().iterator();
        while (iterRef.hasNext()) {
            String name = (String)iterRef.next();
            ddObject ref = (ddObject)_datadictionary.get(name);
            if (ref == null) {// referenced table not in the data dictionary
                    continue;
            }
            Map map2 = ref.getReferences();
            if (map2.size() > 0) {
                Iterator iterRef2 = map2.keySet().iterator();
                while (iterRef2.hasNext()) {
                    String nameRef2 = (String)iterRef2.next();
                    if (dictionary.getBasicReferences().get(nameRef2) != null) {
                        sql3Ref +=" AND "+nameRef2+".lID="+name+"."+map2.get(nameRef2);
                    }
                }
            }
        }
        return sql3Ref;
   } 
   //******************************************************************************************************** 
   public int getDataTypeForAttribute( String type, String attribute ) {
	   // Resolves the type to its table and the table to its descriptor, then returns the
	   // attribute's type code. Returns 0 when the type or the attribute is unknown.
	   Object object = _type2object.get(type);
	   int datatype = 0;
	   if (object != null) {
		   ddField field = 
			   ((ddObject) _datadictionary.get(_type2object.get(type))).getField(
					   attribute);
		   if (field != null) {
			   datatype = field.getType();
		   }
	   }
	   return datatype;
   }
   //********************************************************************************************************
   private class ddObject { 
      /**
       * Describes one dictionary table. It holds its attributes by position and by name, the
       * tables it references with the local column, the subset from the first BASIC_SIZE rows, the
       * membership attribute names and the attribute names in load order.
       */
      private String _tableName;
      private String _typeName;
      private Map    _attributes;
      private Map _attributesByName;
      private Map   _references;
      private Map   _basicReferences;
      private LinkedList _memberships;
      private List   _attributeNames;
      public ddObject(String tableName,String typeName) {
         _tableName=tableName;
         _typeName=typeName;
         _attributes = new HashMap();
         _attributesByName = new HashMap();
         _references = new HashMap();
         _basicReferences = new HashMap();
         _memberships = new LinkedList();
         _attributeNames = new ArrayList();
      }
      /**
       * Indexes one attribute three ways. A repeated name replaces the by-name entry but adds a
       * second entry to the name list.
       */
      public void addAttribute(int pos,ddField attribute) {
         _attributes.put(new Integer(pos),attribute);
         _attributesByName.put( attribute.getAttributeName(), attribute );
         _attributeNames.add(attribute.getAttributeName() );
      }
      public void addReference(String refTable,String column) {
         _references.put(refTable,column);
      }
      public void addBasicReference(String refTable, String column) {
          _basicReferences.put(refTable,column);
      }
      public void addMemberships(String attribute) {
         _memberships.add(attribute);
      }
      public LinkedList getMemberships() {
         return _memberships;
      }
      public Map getReferences() {
         return _references;
      }
      public Map getBasicReferences() {
          return _basicReferences;
       }
      public Map getAttributes() {
         return _attributes;
      }
      public List getAttributesNames() {
    	  return _attributeNames;
      }
      public String getTableName() {
         return _tableName;
      }
      public String getTypeName() {
         return _typeName;
      }
      public boolean hasMembershipFields() {
         return _memberships.size() > 0;
      }
      public ddField getField(String attributeName) {
    	  return (ddField) _attributesByName.get(attributeName);
      }
      public int getNumberOfFields() {
    	  return _attributes.size();
      }
   }
   //********************************************************************************************************
   private class ddField {
      /**
       * One dictionary row as read by loadDataDictionary. A null column name marks a field with no
       * stored column, and a non-null referenced table marks a reference.
       */
      String _baseTable;
      String _AttributeName;
      int _Type;
      String _ColumnName;
      String _ReferencedTable;
      String _ReferencedField;
      boolean _insertRequired;
      boolean _updateAllowed;
      boolean _isFix;
      boolean _isMembership;
      public ddField(String baseTable,String attributeName, int type,
                     String columnName, String refTable, String refField,
                     boolean insert, boolean update, boolean fix, boolean membership) {
          _baseTable=baseTable;
          _AttributeName=attributeName;
          _Type=type;
          _ColumnName=columnName;
          _ReferencedTable=refTable;
          _ReferencedField=refField;
          _insertRequired=insert;
          _updateAllowed=update;
          _isFix=fix;
          _isMembership=membership;
       }
      public boolean isFix() {
          return _isFix;
      }
      public boolean updateAllowed() {
          return _updateAllowed;
      }
      public boolean insertRequired() {
          return _insertRequired;
      }
      public boolean isMembership() {
          return _isMembership;
      }
      public String getBaseTabel() {
         return _baseTable;
      }
      public String getAttributeName() {
         return _AttributeName;
      }
      public String getColumnName() {
         return _ColumnName;
      }
      public String getRefTable() {
         return _ReferencedTable;
      }
      public String getRefField() {
          return _ReferencedField;
      }
      public int getType() {
          return _Type;
      }
   }
   //********************************************************************************************************
   synchronized void printSQL() {
      // Logs the connection pool figures, then every statement of every block with its input and
      // output parameters. Each part has its own try, so a failure in one is only logged, and both
      // parts release the thread connection afterwards.
      try {
         ConnectionPool pc = getConnectionPool();
         if (LC.devOn())
             LC.devdbg("printSQL()", "poolsize: "+pc.getPoolSize()+" free: "+pc.getFreePoolSize()+" used: "+pc.getUsedConnections());
         if (LC.devOn())
             LC.devdbg("printSQL()", "max stmt: "+pc.getMaxStatements());
      }
      catch (Exception ex) {
         if (LC.devOn())
             LC.devdbg("printSQL()", "--------- ex  "+ex);
      }
      finally {
         releaseThreadConnection();
      }
      try {
         Iterator s = this.getStatementBlocks().entrySet().iterator();
         while (s.hasNext()) {
            String name = (String)((Map.Entry)s.next()).getKey();
            if (LC.devOn())
                LC.devdbg("printSQL()", "used Block: "+name);
            StatementBlock sb = this.getStatementBlock(name);
            Iterator s2 = sb.getStatementWrappers().entrySet().iterator();
            while (s2.hasNext()) {
               Map.Entry entry = (Map.Entry)s2.next();
               String name2 = (String)entry.getKey();
               PreparedStatementWrapper wrapper =
                  (PreparedStatementWrapper)entry.getValue();
               String sql = wrapper.getSQL();
               USRStatementParameter param=null;
               if (LC.devOn())
                   LC.devdbg("printSQL()", "Statement "+name2);
               if (LC.devOn())
                   LC.devdbg("printSQL()", "          "+sql);
               // Two passes, inputs and then outputs, each skipped when the wrapper has no list.
               for(int i=0;i<2;i++) {
                  if (i==0) {
                     if (wrapper.getIn() == null)
                        continue;
                        Iterator params = wrapper.getIn().listIterator();
                     while (params.hasNext()) {
                        param = (USRStatementParameter)params.next();
                        if (LC.devOn())
                            LC.devdbg("printSQL()", "in        "+param.getName()+" type="+param.getType());
                     }
                  }
                  else {
                     if (wrapper.getOut() == null)
                        continue;
                     Iterator params = wrapper.getOut().listIterator();
                     while (params.hasNext()) {
                        param = (USRStatementParameter)params.next();
                        if (LC.devOn())
                            LC.devdbg("printSQL()", "out       "+param.getName()+" type="+param.getType());
                     }
                  }
               }
            }
            if (LC.devOn())
                LC.devdbg("printSQL()", "+++++++++++++++++++++++++++");
         }
      }
      catch (Exception ex) {
         if (LC.devOn())
             LC.devdbg("printSQL()", "--------- ex  "+ex);
      }
      finally {
         releaseThreadConnection();
      }
   }

   /**
    * Returns a type's attribute names in dictionary load order, or a new empty list for an unknown
    * type. For a known type this is the descriptor's own list, so changes to it change the
    * dictionary.
    */
   public List getAttributesForType(String type) {
	   ddObject ddobject = ((ddObject) _datadictionary.get(_type2object.get(type)));
	   if (ddobject != null) {
		   return ddobject.getAttributesNames();
	   }
	   else{
		   return new ArrayList();
	   }
   }
}
