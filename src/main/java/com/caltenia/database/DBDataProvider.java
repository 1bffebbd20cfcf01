package com.caltenia.database;

import com.caltenia.agentspace.BlockStatus;
import com.caltenia.database.util.DBConfigUtils;
import com.caltenia.kernel.units.NonSI;
import com.caltenia.kernel.units.SI;
import com.caltenia.kernel.units.Unit;
import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;
import com.caltenia.xplatform.rpc.RPC;

import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Instance methods work on one DBXMLConnection and leave commit and rollback to the caller. The
 * static S methods each open their own connection from the "default" settings, use it, commit
 * where they write, and free it. Long times become Timestamps in milliseconds since the epoch: 0
 * is 1970-01-01 00:00:00 UTC.
 */
public class DBDataProvider {

	private DBXMLConnection conn = null;

	/**
	 * Lives as long as the class and is shared by every insertHitCounterData call. HashMap is not
	 * thread-safe, so the cache is touched only inside those static synchronized methods.
	 */
	private static Map<String, Integer> hitCounterIDCache = new HashMap<String, Integer>();

	public DBDataProvider() throws DBException {
		this(new DBXMLConnection());
	}

	public DBDataProvider(String cfgName) throws DBException {
		this(new DBXMLConnection(cfgName));
	}
	
	public DBDataProvider(DBConfig cfg) throws DBException {
	  this(new DBXMLConnection(cfg));
	}

	protected DBDataProvider(DBXMLConnection conn) throws DBException {
		// This constructor takes whatever it is given, which is why the other instance methods
		// check conn for null before use.
		this.conn = conn;
	}

	/**
	   * Members to set logging interface.
	   * @param Log log;
	   * 
	   * @throws DBException.
	   */
	  public void setLog(Log log) throws DBException {
	    if (conn == null) throw new DBException("connection not initialized");
	    conn.setLog(log);
	  }

	  /**
	   * Members to split block name to some parts.
	   * @param String blockFullName - contains full block name.
	   * @return DBBlockNameValues object that contains parts of blockFullName.
	   * 
	   * @throws DBException.
	   */
	  public DBBlockNameValues blockNameSplit(String blockFullName) throws DBException {
	    return conn.DBBlockNameSplit(blockFullName);
	  }

	/**
	 * Members to determine real connection existing to provided connection object
	 * 
	 * @return true if connection successful, else false.
	 * 
	 * @throws DBException.
	 */
	public boolean realConnected() throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		return conn.realConnected();
	}

	/**
	 * Members to connect to database
	 * 
	 * @throws DBException.
	 */
	public void connect() throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		conn.connect();
	}

	/**
	 * Checks the argument, not conn. synchronized only orders setConnection calls on the same
	 * provider.
	 */
	public synchronized void setConnection(DBConnection dbc) throws DBException {
		if (dbc == null)
			throw new DBException("connection not initialized");
		conn.setConnection(dbc);
	}

	/**
	 * Members to disconnect from database
	 * 
	 * @throws DBException.
	 */
	public void disconnect() throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		conn.disconnect();
	}

	/**
	 * Perform connection commit.
	 * 
	 * @throws DBException.
	 */
	public void commit() throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		conn.commit();
	}

	/**
	 * Perform connection rollback.
	 * 
	 * @throws DBException.
	 */
	public void rollback() throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		conn.rollback();
	}

	/**
	 * Perform connection rollback to savepoint.
	 * 
	 * @param spoint
	 *            Savepoint to which to roll back
	 * 
	 * @throws DBException.
	 */
	public void rollback(Savepoint spoint) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		conn.rollback(spoint);
	}

	/**
	 * Creates an unnamed savepoint in the current transaction and returns the
	 * new Savepoint object that represents it.
	 * 
	 * @return a Savepoint object
	 * 
	 * @throws DBException.
	 */
	public Savepoint setSavepoint() throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		// A savepoint belongs to the current transaction of this connection and is given back to
		// rollback(Savepoint) on the same provider.
		return conn.setSavepoint();
	}

	/**
	 * Create database tables.
	 * 
	 * @throws DBException.
	 */
	public void createAllTables() throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		conn.createAllTables();
	}

	/**
	 * Drop and create database data tables.
	 * 
	 * @throws DBException.
	 */
	public void recreateAllDataTables() throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		conn.recreateAllDataTables();
	}

	/**
	 * Drop database tables.
	 * 
	 * @throws DBException.
	 */
	public void dropAllTables() throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		conn.dropAllTables();
	}

	/**
	 * Members to delete block.
	 * 
	 * @param Long
	 *            blockTime - contains time of deleted block.
	 * @param String
	 *            blockFullName - contains full block name of deleted block.
	 * 
	 * @throws DBException.
	 */
	public void deleteBlock(Long blockTime, String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		// A null Long throws NullPointerException on longValue before the connection is used. The
		// same holds for every Long time below.
		Timestamp blockDate = new Timestamp(blockTime.longValue());
		conn.deleteBlock(blockDate, blockFullName);
	}

	/**
	 * Members to delete blocks between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of deleted block.
	 * 
	 * @throws DBException.
	 */
	public void deleteBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		// Both bounds are converted before the call, so a null timeFrom or timeTo fails without
		// touching the database.
		conn.deleteBlockFromTo2(dateFrom, dateTo, blockFullName);
	}

	/**
	 * Members to delete blocks between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of deleted block.
	 * 
	 * @throws DBException.
	 */
	public void deleteMatchBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		conn.deleteMatchBlockFromTo2(dateFrom, dateTo, blockFullName);
	}

	/**
	 * Members to insert one block in database
	 * 
	 * @param blockFullName -
	 *            contains full block name of inserted block.
	 * @param Long
	 *            blockTime - contains time of inserted block.
	 * @param Object
	 *            block - contains inserted block.
	 * 
	 * @throws DBException.
	 */
	public void insertBlock(Long blockTime, String blockFullName, Object block) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp blockDate = new Timestamp(blockTime.longValue());
		// No commit is issued here, unlike the static insertSBlock. The caller decides with
		// commit() or rollback().
		conn.insertBlock(block, blockFullName, blockDate);
	}

	/**
	 * Members to insert one block in database
	 * 
	 * @param blockFullName -
	 *            contains full block name of inserted block.
	 * @param Long
	 *            timeFrom - contains time of start inserted block.
	 * @param Long
	 *            timeTo - contains time of end inserted block.
	 * @param Object
	 *            block - contains inserted block.
	 * 
	 * @throws DBException.
	 */
	public void insertBlock(Long timeFrom, Long timeTo, String blockFullName, Object block) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		// The block is stored with a start and an end time rather than a single time.
		conn.insertBlock(block, blockFullName, dateFrom, dateTo);
	}

	/**
	 * Members to insert one block or if exist update they.
	 * 
	 * @param blockFullName -
	 *            contains full block name of inserted block.
	 * @param Long
	 *            blockTime - contains time of inserted block.
	 * @param Object
	 *            block - contains inserted block.
	 * 
	 * @throws DBException.
	 */
	public void insertOrUpdateBlock(Long blockTime, String blockFullName, Object block) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp blockDate = new Timestamp(blockTime.longValue());
		conn.insertOrUpdateBlock(block, blockFullName, blockDate);
	}

	/**
	 * Members to insert one block or if exist update they.
	 * 
	 * @param blockFullName -
	 *            contains full block name of inserted block.
	 * @param Long
	 *            timeFrom - contains time of start inserted block.
	 * @param Long
	 *            timeTo - contains time of end inserted block.
	 * @param Object
	 *            block - contains inserted block.
	 * 
	 * @throws DBException.
	 */
	public void insertOrUpdateBlock(Long timeFrom, Long timeTo, String blockFullName, Object block) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		conn.insertOrUpdateBlock(block, blockFullName, dateFrom, dateTo);
	}

	/**
	 * Members to insert or update more blocks in database.
	 * 
	 * @return number of success inserts or updates.
	 * 
	 * 
	 * @param DBResult[]
	 *            blocks - contains block full names, times and blocks
	 * @throws DBException.
	 */
	public int insertOrUpdateBlock(DBResult[] blocks) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		// The count of successful inserts or updates comes straight from the connection, and
		// nothing is committed here.
		return conn.insertOrUpdateBlock(blocks);
	}

	  public void insertOrUpdateCheckBlock(BlockStatus st) throws DBException {
	    if (conn == null) throw new DBException("connection not initialized");
	    // No commit here either. The static insertOrUpdateCheckSBlock is the form that commits.
	    conn.insertOrUpdateCheckBlock(st);
	  }

	/**
	 * Members to select one block from database
	 * 
	 * @param blockFullName -
	 *            contains full block name of selected block.
	 * @param Long
	 *            blockTime - contains time of selected block.
	 * 
	 * @return Object block contains selected block.
	 * 
	 * @throws DBException.
	 */
	public Object selectBlock(Long blockTime, String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp blockDate = new Timestamp(blockTime.longValue());
		return conn.selectBlock(blockDate, blockFullName);
	}

	/**
	 * Members to select more blocks from database.
	 * 
	 * @param DBKey
	 *            [] dbkey keys that contains block name time and location and
	 *            additional attributes.
	 * @return DBResult[] contains block full names, times and blocks
	 * 
	 * @throws DBException.
	 */
	public DBResult[] selectBlocks(DBKey[] dbkey) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		return conn.selectBlocks(dbkey);
	}

	/**
	 * Members to select one block from database (only block).
	 * 
	 * @param blockFullName -
	 *            contains full block name of selected block.
	 * @param Long
	 *            blockTime - contains time of selected block.
	 * 
	 * @return Object block contains selected block.
	 * 
	 * @throws DBException.
	 */
	public Object selectOnlyBlock(Long blockTime, String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp blockDate = new Timestamp(blockTime.longValue());
		return conn.selectOnlyBlock(blockDate, blockFullName);
	}

	/**
	 * Members to select one last block from database.
	 * 
	 * @param blockFullName -
	 *            contains full block name of selected block.
	 * 
	 * @return DBTimeAndValue time - contains time and block contains last block
	 *         in database.
	 * 
	 * @throws DBException.
	 */

	public DBTimeAndValue selectLastBlock(String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		return conn.selectLastBlock(blockFullName);
	}

	public DBResult[] selectLastMatchBlock(String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		return conn.selectLastMatchBlock(blockFullName);
	}

	/**
	 * Members to select one element of one block from database
	 * 
	 * @param blockFullName -
	 *            contains full block name of selected block.
	 * @param Long
	 *            blockTime - contains time of selected block.
	 * @param String
	 *            path - contains elements path name.
	 * 
	 * @return Object contains selected value.
	 * 
	 * @throws DBException.
	 */
	public Object selectValue(Long blockTime, String blockFullName, String path) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp blockDate = new Timestamp(blockTime.longValue());
		return conn.selectValue(blockDate, blockFullName, path);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public DBTimeAndValue[] selectValueFromTo(Long timeFrom, Long timeTo, String blockFullName, String path) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectValueFromTo(dateFrom, dateTo, blockFullName, path);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public DBTimeAndValue[] selectValueFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName, String path)
			throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectValueFromTo(dateFrom, dateTo, timePattern, blockFullName, path);
	}

	/**
	 * Members to select values of blocks and from DBElement names paths
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param DBBlockSelectItem
	 *            [] items - contains block full names and element DB paths.
	 * 
	 * @return DBSelectedValues[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public DBSelectedValues[] selectValueFromTo(Long timeFrom, Long timeTo, DBBlockSelectItem[] items) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectValueFromTo(dateFrom, dateTo, items);
	}

	public DBSelectedValues[] selectValueXMLFromTo(Long timeFrom, Long timeTo, DBBlockSelectItem[] items) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectValueXMLFromTo(dateFrom, dateTo, items);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBTimeAndValue[] -array that contains times, values and maximal
	 *         and minimal values.
	 * 
	 * @throws DBException.
	 */
	public DBTimeAndValue[] selectBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectBlockFromTo(dateFrom, dateTo, blockFullName);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBTimeAndValue[] -array that contains times, values and maximal
	 *         and minimal values.
	 * 
	 * @throws DBException.
	 */
	public DBTimeAndValue[] selectBlockFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectBlockFromTo(dateFrom, dateTo, timePattern, blockFullName);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBTimeAndValue[] -array that contains times, values and maximal
	 *         and minimal values.
	 * 
	 * @throws DBException.
	 */
	public DBTimeAndValue[] selectOnlyBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectOnlyBlockFromTo(dateFrom, dateTo, blockFullName);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBTimeAndValue[] -array that contains times, values and maximal
	 *         and minimal values.
	 * 
	 * @throws DBException.
	 */
	public DBTimeAndValue[] selectOnlyBlockFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName)
			throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectOnlyBlockFromTo(dateFrom, dateTo, timePattern, blockFullName);
	}

	/**
	 * Members to select values (aggregate) block and DBElement names path
	 * between two dates.
	 * 
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @param funct :
	 *            0 - min 1 - max 3 - avg 4 - interval-avg...
	 * 
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public Object selectAggregateFromTo(String funct, Long timeFrom, Long timeTo, String blockFullName, String path) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectAggregateFromTo(funct, dateFrom, dateTo, blockFullName, path);
	}

	/**
	 * Members to select values (aggregate) block and DBElement names path
	 * between two dates.
	 * 
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @param funct :
	 *            0 - min 1 - max 3 - avg 4 - interval-avg...
	 * 
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public Object selectAggregateFromTo(String funct, Long timeFrom, Long timeTo, String timePattern, String blockFullName, String path)
			throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectAggregateFromTo(funct, dateFrom, dateTo, timePattern, blockFullName, path);
	}

	/**
	 * Members to select values (aggregate) block and DBElement names path
	 * between two dates.
	 * 
	 * @param aggregate
	 *            funct : 0 - min 1 - max
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public DBTimeAndValue[] selectAggregateBlockFromTo(String funct, Long timeFrom, Long timeTo, String blockFullName, String path)
			throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectAggregateBlockFromTo(funct, dateFrom, dateTo, blockFullName, path);
	}

	/**
	 * Members to select values (aggregate) block and any of DBElement names
	 * path between two dates.
	 * 
	 * @param aggregate
	 *            funct : 0 - min 1 - max
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public DBTimeAndValue[] selectAggregateBlockFromTo(String funct, Long timeFrom, Long timeTo, String timePattern, String blockFullName,
			String path) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectAggregateBlockFromTo(funct, dateFrom, dateTo, timePattern, blockFullName, path);
	}

	public DBTimeAndValue[] selectAggregateBlockFromTo(String funct, Long timeFrom, Long timeTo, String blockFullName, String path,
			String minTime, String maxTime) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		// minTime and maxTime are passed on as strings, unparsed.
		return conn.selectAggregateBlockFromTo(funct, dateFrom, dateTo, blockFullName, path, minTime, maxTime);
	}

	/**
	 * Members to select blocks between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBResult[] containing times, values and block names
	 * 
	 * @throws DBException.
	 */
	public DBResult[] selectMatchBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectMatchBlockFromTo(dateFrom, dateTo, blockFullName);
	}

	/**
	 * Members to select blocks between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBResult[] containing times, values and block names
	 * 
	 * @throws DBException.
	 */
	public DBResult[] selectMatchBlockFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectMatchBlockFromTo(dateFrom, dateTo, timePattern, blockFullName);
	}

	/**
	 * Members to select updated blocks between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBResult[] containing times, values and block names
	 * 
	 * @throws DBException.
	 */
	public DBResult[] selectUpdatedBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		return conn.selectUpdatedBlockFromTo(dateFrom, dateTo, blockFullName);
	}

	/**
	 * Members to select last time in database
	 * 
	 * @return last Timestamp in database.
	 * 
	 * @throws DBException.
	 */
	public Timestamp selectLastTime() throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		return conn.selectLastTime();
	}

	/**
	 * The query text goes to the connection unchanged.
	 */
	public Object[] executeSelect(String query) throws DBException {
		if (conn == null)
			throw new DBException("connection not initialized");
		return conn.executeSelect(query);
	}

	private static DBXMLConnection getConnection() throws DBException {
		// Values set in the pooled "default" connection override the database configuration field
		// by field. If getDBCfg gives null, updateCfg returns at once and the configuration stays
		// as read.
		DBConnectionConfig dbconcfg = DBPoolConnection.getDBCfg("default");
		DBConfig dbcfg = DBConfigUtils.readDBConfig();
		dbcfg.updateCfg(dbconcfg);
		DBXMLConnection xmlConn = new DBXMLConnection(dbcfg);
		// Connects before returning, so if connecting fails, the caller has no connection to free.
		xmlConn.connect();
		return xmlConn;
	}

	/**
	 * Rolls back before disconnecting, so work not committed on this connection is discarded. The
	 * static write methods therefore commit before freeing. If rollback throws, disconnect is not
	 * reached.
	 */
	private static void freeConnection(DBXMLConnection xmlConn) throws DBException {
		xmlConn.rollback();
		xmlConn.disconnect();
	}

	/**
	 * Members to get prepared database connection information
	 * 
	 * @return connection information that contains connection type, host, port,
	 *         dbid, user name and password.
	 * 
	 */
	public String getConnSettings() {
		if (conn == null)
			return null;
		return conn.getConnSettings();
	}

	/**
	 * Members to get prepared database connection information.
	 * 
	 * @return connection information that contains connection type, host, port,
	 *         dbid, user name and password.
	 * 
	 * @throws DBException.
	 */
	public static String getSConnSettings() throws DBException {
		// Stays null when getConnection throws, so the finally block frees only a connection that
		// was opened.
		DBXMLConnection c = null;
		try {
			c = getConnection();
			return c.getConnSettings();
		} finally {
			if (c != null)
				freeConnection(c);
		}
	}

	/**
	 * Members to split block name to some parts.
	 * 
	 * @param String
	 *            blockFullName - contains full block name.
	 * @return DBBlockNameValues object that contains parts of blockFullName.
	 * 
	 * @throws DBException.
	 */
	public static DBBlockNameValues blockSNameSplit(String blockFullName) throws DBException {
		return blockSNameSplit(blockFullName, null);
	}

	/**
	 * Members to split block name to some parts.
	 * 
	 * @param String
	 *            blockFullName - contains full block name.
	 * @return DBBlockNameValues object that contains parts of blockFullName.
	 * 
	 * @throws DBException.
	 */
	public static DBBlockNameValues blockSNameSplit(String blockFullName, Log log) throws DBException {
		DBBlockNameValues o = null;
		// Opened outside the try: when connecting fails there is nothing to free. The same order
		// is used by the static methods that follow.
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.DBBlockNameSplit(blockFullName);
		} catch (DBException e) {
			// Each exit path frees the connection once. If freeConnection throws here, its
			// DBException is the one the caller sees.
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			// Other exceptions are wrapped, with the original as cause and its toString as
			// message.
			throw new DBException(e.toString(), e);
		}
		// Freeing on success also rolls back, which is harmless for a read.
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select one block from database.
	 * 
	 * @param blockFullName -
	 *            contains full block name of selected block.
	 * @param Long
	 *            blockTime - contains time of selected block.
	 * 
	 * @return Object block contains selected block.
	 * 
	 * @throws DBException.
	 */
	public static Object selectSBlock(Long blockTime, String blockFullName) throws DBException {
		return selectSBlock(blockTime, blockFullName, null);
	}

	public static Object selectSBlock(Long blockTime, String blockFullName, Log log) throws DBException {
		// The time is converted before connecting, so a null blockTime fails before any connection
		// is opened.
		Timestamp blockDate = new Timestamp(blockTime.longValue());
		Object o = null;

		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectBlock(blockDate, blockFullName);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select more blocks from database.
	 * 
	 * @param DBKey
	 *            [] dbkey keys that contains block name time and location and
	 *            additional attributes.
	 * @return DBResult[] contains block full names, times and blocks
	 * 
	 * @throws DBException.
	 */
	public static DBResult[] selectSBlocks(DBKey[] dbkey) throws DBException {
		DBResult[] o = null;
		DBXMLConnection stconn = getConnection();
		try {
			o = stconn.selectBlocks(dbkey);
		} catch (DBException e) {
			throw e;
		} catch (Exception e) {
			throw new DBException(e.toString(), e);
		} finally {
			// Here the connection is freed in finally, so a plain return and both catch paths
			// release it the same way.
			freeConnection(stconn);
		}
		return o;
	}

	/**
	 * Members to select one block from database (only block).
	 * 
	 * @param blockFullName -
	 *            contains full block name of selected block.
	 * @param Long
	 *            blockTime - contains time of selected block.
	 * 
	 * @return Object block contains selected block.
	 * 
	 * @throws DBException.
	 */
	public static Object selectSOnlyBlock(Long blockTime, String blockFullName) throws DBException {
		return selectSOnlyBlock(blockTime, blockFullName, null);
	}

	/**
	 * Members to select one block from database (only block).
	 * 
	 * @param blockFullName -
	 *            contains full block name of selected block.
	 * @param Long
	 *            blockTime - contains time of selected block.
	 * 
	 * @return Object block contains selected block.
	 * 
	 * @throws DBException.
	 */
	public static Object selectSOnlyBlock(Long blockTime, String blockFullName, Log log) throws DBException {
		Timestamp blockDate = new Timestamp(blockTime.longValue());
		Object o = null;

		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectOnlyBlock(blockDate, blockFullName);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select one last block from database.
	 * 
	 * @param blockFullName -
	 *            contains full block name of selected block.
	 * 
	 * @return DBTimeAndValue time - contains time and block contains last block
	 *         in database.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue selectSLastBlock(String blockFullName) throws DBException {
		return selectSLastBlock(blockFullName, null);
	}

	/**
	 * Members to select one last block from database.
	 * 
	 * @param blockFullName -
	 *            contains full block name of selected block.
	 * 
	 * @return DBTimeAndValue time - contains time and block contains last block
	 *         in database.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue selectSLastBlock(String blockFullName, Log log) throws DBException {
		DBTimeAndValue o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectLastBlock(blockFullName);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select one element of one block from database
	 * 
	 * @param blockFullName -
	 *            contains full block name of selected block.
	 * @param Long
	 *            blockTime - contains time of selected block.
	 * @param String
	 *            path - contains elements path name.
	 * 
	 * @return Object contains selected value.
	 * 
	 * @throws DBException.
	 */
	public static Object selectSValue(Long blockTime, String blockFullName, String path) throws DBException {
		return selectSValue(blockTime, blockFullName, path, null);
	}

	/**
	 * Members to select one element of one block from database
	 * 
	 * @param blockFullName -
	 *            contains full block name of selected block.
	 * @param Long
	 *            blockTime - contains time of selected block.
	 * @param String
	 *            path - contains elements path name.
	 * 
	 * @return Object contains selected value.
	 * 
	 * @throws DBException.
	 */
	public static Object selectSValue(Long blockTime, String blockFullName, String path, Log log) throws DBException {
		Timestamp blockDate = new Timestamp(blockTime.longValue());
		Object o = null;

		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectValue(blockDate, blockFullName, path);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to replace parts of a query by the database connection.
	 * 
	 * @param String
	 *            query - contains query to be replaced.
	 * 
	 * @return String contains replaced query.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static String replaceQuery(String query) throws DBException {
		return replaceQuery(query, null);
	}

	/**
	 * Members to replace parts of a query by the database connection.
	 * 
	 * @param String
	 *            query - contains query to be replaced.
	 * @param Log
	 *            log - log object.
	 * 
	 * @return String contains replaced query.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static String replaceQuery(String query, Log log) throws DBException {
		String replQuery = null;

		// Stays null if getConnection throws, hence the null check in finally.
		DBXMLConnection stconn = null;
		try {
			stconn = getConnection();
			stconn.setLog(log);
			replQuery = stconn.replaceQuery(query);
		} finally {
			if (stconn != null)
				freeConnection(stconn);
		}

		return replQuery;
	}

	/**
	 * Members to get the block table row and the path table row of a block
	 * 
	 * @throws DBException
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static DBTableRow getTableRow(String blockFullName, String path, Log log) throws DBException {
		DBTableRow o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			DBBlockNameValues b = stconn.DBBlockNameSplit(blockFullName);
			o = new DBTableRow();
			// The name parts pick the block row, and that row's className then picks the path row.
			o.blocktablerow = stconn.getBlockRow(b.name, b.type, b.place);
			// If getBlockRow gives null, reading className throws NullPointerException, which the
			// catch below wraps in DBException.
			o.idtablerow = stconn.getPathRow(path, o.blocktablerow.className);

		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSValueFromTo(Long timeFrom, Long timeTo, String blockFullName, String path) throws DBException {
		return selectSValueFromTo(timeFrom, timeTo, blockFullName, path, (Log) null);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSValueFromTo(Long timeFrom, Long timeTo, String blockFullName, String path, Log log)
			throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectValueFromTo(dateFrom, dateTo, blockFullName, path);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);

		return o;
	}
	
	public static String [] getMonthExtensions(Long fromTime, Long toTime) throws DBException
	{
		DBXMLConnection stconn = getConnection();
		try
		{
			// The times reach the connection as Long, not as Timestamp.
			return stconn.getMonthExtensions(fromTime, toTime);
		}
		finally
		{
			// finally frees the connection whether the call returns or throws.
			freeConnection(stconn);
		}
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSValueFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName, String path)
			throws DBException {
		return selectSValueFromTo(timeFrom, timeTo, timePattern, blockFullName, path, null);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSValueFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName, String path,
			Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectValueFromTo(dateFrom, dateTo, timePattern, blockFullName, path);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);

		return o;
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * interval time.
	 * 
	 * @param Long
	 *            interval - contains interval time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSValueFromTo(Long interval, String blockFullName, String path) throws DBException {
		return selectSValueFromTo(interval, blockFullName, path, (Log) null);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * interval time.
	 * 
	 * @param Long
	 *            interval - contains interval time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSValueFromTo(Long interval, String blockFullName, String path, Log log) throws DBException {
		Calendar calendar = Calendar.getInstance();
		// The window ends now and reaches back interval milliseconds: 3600000 gives the last hour.
		// Both bounds read the same Calendar, so they differ by exactly interval. A negative
		// interval puts dateFrom after dateTo.
		Timestamp dateTo = new Timestamp(calendar.getTimeInMillis());
		Timestamp dateFrom = new Timestamp(calendar.getTimeInMillis() - interval.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectValueFromTo(dateFrom, dateTo, blockFullName, path);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);

		return o;
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * interval time.
	 * 
	 * @param Long
	 *            interval - contains interval time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h', '10m'
	 *            ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSValueFromTo(Long interval, String timePattern, String blockFullName, String path)
			throws DBException {
		return selectSValueFromTo(interval, timePattern, blockFullName, path, null);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * interval time.
	 * 
	 * @param Long
	 *            interval - contains interval time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h', '10m'
	 *            ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSValueFromTo(Long interval, String timePattern, String blockFullName, String path, Log log)
			throws DBException {
		Calendar calendar = Calendar.getInstance();
		// Same window as above, with timePattern passed on to split it.
		Timestamp dateTo = new Timestamp(calendar.getTimeInMillis());
		Timestamp dateFrom = new Timestamp(calendar.getTimeInMillis() - interval.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectValueFromTo(dateFrom, dateTo, timePattern, blockFullName, path);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);

		return o;
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates and also min and max values.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param DBBlockSelectItem
	 *            [] items - contains block full name and element DB path array
	 *            [0] - min.
	 * 
	 * @throws DBException.
	 */
	public static DBSelectedValues[] selectSValueFromTo(Long timeFrom, Long timeTo, DBBlockSelectItem[] items) throws DBException {
		return selectSValueFromTo(timeFrom, timeTo, items, null);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates and also min and max values.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param DBBlockSelectItem
	 *            [] items - contains block full name and element DB path array
	 *            [0] - min.
	 * @param Log
	 *            log - log object.
	 * 
	 * @throws DBException.
	 */
	public static DBSelectedValues[] selectSValueFromTo(Long timeFrom, Long timeTo, DBBlockSelectItem[] items, Log log)
			throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBSelectedValues[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectValueFromTo(dateFrom, dateTo, items);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);

		return o;
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 *	 between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return String - that contains DBTimeAndValue[] -array that contains times
	 *         and values from xml file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static String selectSMapValueFromTo(Long timeFrom, Long timeTo, String blockFullName, String path) throws DBException {
		return selectSMapValueFromTo(timeFrom, timeTo, blockFullName, path, (Log) null);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 *	 between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @param Log
	 *            log - log object.
	 * 
	 * @return String - that contains DBTimeAndValue[] -array that contains times
	 *         and values from xml file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static String selectSMapValueFromTo(Long timeFrom, Long timeTo, String blockFullName, String path, Log log)
			throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectValueFromTo(dateFrom, dateTo, blockFullName, path);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		try {
			// Serialized after the connection is freed, so the connection is not held during XML
			// mapping. An XException becomes a DBException.
			String s = X2O.mapToXML(o);
			return s;
		} catch (XException e) {
			throw new DBException(e.toString(), e);
		}
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * 
	 * @return String - that contains DBTimeAndValue[] -array that contains times
	 *         and values from xml file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static String selectSMapValueFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName, String path)
			throws DBException {
		return selectSMapValueFromTo(timeFrom, timeTo, timePattern, blockFullName, path, null);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @param Log
	 *            log - log object.
	 * 
	 * @return String - that contains DBTimeAndValue[] -array that contains times
	 *         and values from xml file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static String selectSMapValueFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName, String path,
			Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectValueFromTo(dateFrom, dateTo, timePattern, blockFullName, path);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		try {
			String s = X2O.mapToXML(o);
			return s;
		} catch (XException e) {
			throw new DBException(e.toString(), e);
		}
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates and also min and max values.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param DBBlockSelectItem
	 *            [] items - contains block full name and element DB path array
	 *            [0] - min.
	 * @return String - that contains DBTimeAndValue[] -array that contains times
	 *         and values from xml file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static String selectSMapValueFromTo(Long timeFrom, Long timeTo, DBBlockSelectItem[] items) throws DBException {
		return selectSMapValueFromTo(timeFrom, timeTo, items, null);
	}

	  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
	  public static String[] selectSMapValueFromTo(Long timeFrom, Long timeTo, DBBlockSelectItem[][] items) throws DBException
	  {
	    return selectSMapValueFromTo(timeFrom, timeTo, items, null);
	  }

	  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
	  public static String[] selectSMapValueFromTo(Long timeFrom, Long timeTo, DBBlockSelectItem[][] items, Log log) throws DBException
	  {
	    Timestamp dateFrom = new Timestamp(timeFrom.longValue());
	    Timestamp dateTo = new Timestamp(timeTo.longValue());
	    DBSelectedValues[] o = null;
	    
	    // checked before connecting so that no connection is left open
	    if(items == null)
	    	return new String[0];
	    else if(items.length < 1)
	    	return new String[0];
	    
	    // One connection serves every group. A failure in any group fails the whole call, and no
	    // partial array is returned.
	    DBXMLConnection stconn = getConnection();
	    stconn.setLog(log);
	    
	    String [] s = new String[items.length];
	    
	    try {
	    	for(int i = 0; i < items.length; i++)
	    	{
	    		o = stconn.selectValueFromTo(dateFrom, dateTo, items[i]);
	    		// s[i] holds the XML for items[i], so the output keeps the input order.
	    		s[i] = X2O.mapToXML(o);
	    	}
	    } catch (DBException e) {
	      freeConnection(stconn);
	      throw e;
	    } catch (Exception e) {
	      freeConnection(stconn);
	      throw new DBException(e.toString(), e);
	    }
	    
	    freeConnection(stconn);
	    
	    return s;
	  }	  
	
	  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
	  public static String[] selectSMapValueFromTo(Long timeFrom, Long timeTo, Object[] items) throws DBException
	  {
		    // Conversion is off unless the five-argument form is called with true.
		    return selectSMapValueFromTo(timeFrom, timeTo, items, null, false);		    	  
	  }

		  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
		  public static String[] selectSMapValueFromTo(Long timeFrom, Long timeTo, Object[] items, Log log) throws DBException
		  {
			    return selectSMapValueFromTo(timeFrom, timeTo, items, log, false);
		  }

		  @RPC(permissions = @RPC.Permission(name = "FreePermission"))
		  public static String[] selectSMapValueFromTo(Long timeFrom, Long timeTo, Object[] items, Log log, Boolean convertData) throws DBException
		  {
			// Unboxing convertData means a null Boolean throws NullPointerException before any
			// work is done.
			if(convertData)
			{
				// Runs before the connection is opened, so both unit classes are initialized
				// before the first Unit.convert call.
				NonSI.initializeClass();
				SI.initializeClass();
			}
			    
			Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		    Timestamp dateTo = new Timestamp(timeTo.longValue());
		    DBSelectedValues[] o = null;
		    
		    // checked before connecting so that no connection is left open
		    if(items == null)
		    	return new String[0];
		    else if(items.length < 1)
		    	return new String[0];
		    
		    DBXMLConnection stconn = getConnection();
		    stconn.setLog(log);
		    
		    String [] s = new String[items.length];
		    
		    try {
		    	for(int i = 0; i < items.length; i++)
		    	{
		    		// Each element must be a DBBlockSelectItem[]. Anything else throws
		    		// ClassCastException, which the catch below wraps in DBException.
		    		DBBlockSelectItem[] selItems = (DBBlockSelectItem[]) items[i];
		    		o = stconn.selectValueFromTo(dateFrom, dateTo, selItems);

					if (convertData) {
						for (int j = 0; j < o.length; j++) {
							// Value k of each row is converted with the units of selItems[k], so
							// the values of a row follow the item order.
							for (int k = 0; k < o[j].value.length; k++) {
								// Every value must be a Double or null. Any other type throws
								// ClassCastException and fails the whole call.
								Double value = (Double) o[j].value[k];
								String sourceUnit = selItems[k].sourceUnit;
								String targetUnit = selItems[k].targetUnit;

								Double convertedValue = null;

								// A missing value, or a missing source or target unit, leaves the
								// value as it came from the database.
								if (value == null || sourceUnit == null || targetUnit == null)
									convertedValue = value;
								else
									convertedValue = Unit.convert(value,
												sourceUnit, targetUnit);

								if (convertedValue != null)
									o[j].value[k] = convertedValue;
								else
									o[j].value[k] = null;
							}

						}
					}
		    		
		    		// The XML holds the converted values, because the array is changed in place
		    		// before serializing.
		    		s[i] = X2O.mapToXML(o);
		    	}
		    } catch (DBException e) {
		      freeConnection(stconn);
		      throw e;
		    } catch (Exception e) {
		      freeConnection(stconn);
		      throw new DBException(e.toString(), e);
		    }
		    
		    freeConnection(stconn);
		    
		    return s;
		  }

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates and also min and max values.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param DBBlockSelectItem
	 *            [] items - contains block full name and element DB path array
	 *            [0] - min.
	 * @param Log
	 *            log - log object.
	 * @return String - that contains DBTimeAndValue[] -array that contains times
	 *         and values from xml file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static String selectSMapValueFromTo(Long timeFrom, Long timeTo, DBBlockSelectItem[] items, Log log)
			throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		// The connection is freed before the XML mapping below, as in the other Map variants.
		DBSelectedValues[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectValueFromTo(dateFrom, dateTo, items);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);

		try {
			String s = X2O.mapToXML(o);
			return s;
		} catch (XException e) {
			throw new DBException(e.toString(), e);
		}
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static DBTimeAndValue[] selectSBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		return selectSBlockFromTo(timeFrom, timeTo, blockFullName, (Log) null);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param Log
	 *            log - log object.
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSBlockFromTo(Long timeFrom, Long timeTo, String blockFullName, Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectBlockFromTo(dateFrom, dateTo, blockFullName);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockType - contains block type for selection.
	 * @param String
	 *            blockName - contains block name prefix for selection
	 * @param String
	 *            blockSite - contains block site prefix for selection.
	 * @param Log
	 *            log - log object.
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSBlocksFromTo(Long timeFrom, Long timeTo, String blockType, String blockName, String blockSite, Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			// The type, name and site prefixes are passed on separately, not as one full name.
			o = stconn.selectBlocksFromTo(dateFrom, dateTo, blockType, blockName, blockSite);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSBlockFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName)
			throws DBException {
		return selectSBlockFromTo(timeFrom, timeTo, timePattern, blockFullName, null);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param Log
	 *            log - log object.
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSBlockFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName, Log log)
			throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectBlockFromTo(dateFrom, dateTo, timePattern, blockFullName);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSOnlyBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		return selectSOnlyBlockFromTo(timeFrom, timeTo, blockFullName, (Log) null);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param Log
	 *            log - log object.
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSOnlyBlockFromTo(Long timeFrom, Long timeTo, String blockFullName, Log log)
			throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectOnlyBlockFromTo(dateFrom, dateTo, blockFullName);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */

	public static DBTimeAndValue[] selectSOnlyBlockFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName)
			throws DBException {
		return selectSOnlyBlockFromTo(timeFrom, timeTo, timePattern, blockFullName, null);
	}

	/**
	 * Members to select values of one block and from DBElement names path
	 * between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param Log
	 *            log - log object.
	 * 
	 * @return DBTimeAndValue[] -array that contains times and values.
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSOnlyBlockFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName, Log log)
			throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectOnlyBlockFromTo(dateFrom, dateTo, timePattern, blockFullName);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select blocks between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBResult[] containing times, values and block names
	 * 
	 * @throws DBException.
	 */
	public static DBResult[] selectSMatchBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		return selectSMatchBlockFromTo(timeFrom, timeTo, blockFullName, (Log) null);
	}

	/**
	 * Members to select blocks between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param Log
	 *            log - log object.
	 * 
	 * @return DBResult[] containing times, values and block names
	 * 
	 * @throws DBException.
	 */
	public static DBResult[] selectSMatchBlockFromTo(Long timeFrom, Long timeTo, String blockFullName, Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBResult[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectMatchBlockFromTo(dateFrom, dateTo, blockFullName);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select blocks between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBResult[] containing times, values and block names
	 * 
	 * @throws DBException.
	 */
	public static DBResult[] selectSMatchBlockFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName)
			throws DBException {
		return selectSMatchBlockFromTo(timeFrom, timeTo, timePattern, blockFullName, null);
	}

	/**
	 * Members to select blocks between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param Log
	 *            log - log object.
	 * 
	 * @return DBResult[] containing times, values and block names
	 * 
	 * @throws DBException.
	 */
	public static DBResult[] selectSMatchBlockFromTo(Long timeFrom, Long timeTo, String timePattern, String blockFullName, Log log)
			throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBResult[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectMatchBlockFromTo(dateFrom, dateTo, timePattern, blockFullName);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select updated blocks between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * 
	 * @return DBResult[] containing times, values and block names
	 * 
	 * @throws DBException.
	 */
	public static DBResult[] selectSUpdatedBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		return selectSUpdatedBlockFromTo(timeFrom, timeTo, blockFullName, null);
	}

	/**
	 * Members to select updated blocks between two dates ( only blocks ).
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param Log
	 *            log - log object.
	 * 
	 * @return DBResult[] containing times, values and block names
	 * 
	 * @throws DBException.
	 */
	public static DBResult[] selectSUpdatedBlockFromTo(Long timeFrom, Long timeTo, String blockFullName, Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBResult[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectUpdatedBlockFromTo(dateFrom, dateTo, blockFullName);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select values (aggregate) block and DBElement names path
	 * between two dates.
	 * 
	 * @param aggregate
	 *            funct : 0 - min 1 - max 3 - avg 4 - interval-avg...
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public static Object selectSAggregateFromTo(String funct, Long timeFrom, Long timeTo, String blockFullName, String path)
			throws DBException {
		return selectSAggregateFromTo(funct, timeFrom, timeTo, blockFullName, path, (Log) null);
	}

	/**
	 * Members to select values (aggregate) block and DBElement names path
	 * between two dates.
	 * 
	 * @param aggregate
	 *            funct : 0 - min 1 - max 3 - avg 4 - interval-avg...
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public static Object selectSAggregateFromTo(String funct, Long timeFrom, Long timeTo, String blockFullName, String path, Log log)
			throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		Object o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectAggregateFromTo(funct, dateFrom, dateTo, blockFullName, path);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select values (aggregate) block and DBElement names path
	 * between two dates.
	 * 
	 * @param aggregate
	 *            funct : 0 - min 1 - max 3 - avg 4 - interval-avg...
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public static Object selectSAggregateFromTo(String funct, Long timeFrom, Long timeTo, String timePattern, String blockFullName,
			String path) throws DBException {
		return selectSAggregateFromTo(funct, timeFrom, timeTo, timePattern, blockFullName, path, null);
	}

	/**
	 * Members to select values (aggregate) block and DBElement names path
	 * between two dates.
	 * 
	 * @param aggregate
	 *            funct : 0 - min 1 - max 3 - avg 4 - interval-avg...
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public static Object selectSAggregateFromTo(String funct, Long timeFrom, Long timeTo, String timePattern, String blockFullName,
			String path, Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		Object o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectAggregateFromTo(funct, dateFrom, dateTo, timePattern, blockFullName, path);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select values (aggregate) block and DBElement names path
	 * between two dates.
	 * 
	 * @param aggregate
	 *            funct : 0 - min 1 - max
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSAggregateBlockFromTo(String funct, Long timeFrom, Long timeTo, String blockFullName, String path)
			throws DBException {
		return selectSAggregateBlockFromTo(funct, timeFrom, timeTo, blockFullName, path, null);
	}

	/**
	 * Members to select values (aggregate) block and DBElement names path
	 * between two dates.
	 * 
	 * @param aggregate
	 *            funct : 0 - min 1 - max
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSAggregateBlockFromTo(String funct, Long timeFrom, Long timeTo, String blockFullName, String path,
			Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectAggregateBlockFromTo(funct, dateFrom, dateTo, blockFullName, path);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select values (aggregate) block and any of DBElement names
	 * path between two dates.
	 * 
	 * @param aggregate
	 *            funct : 0 - min 1 - max
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSAggregateBlockFromTo(String funct, String timeType, Long timeFrom, Long timeTo, String timePattern,
			String blockFullName, String path) throws DBException {
		return selectSAggregateBlockFromTo(funct, timeType, timeFrom, timeTo, timePattern, blockFullName, path, null);
	}

	/**
	 * Members to select values (aggregate) block and any of DBElement names
	 * path between two dates.
	 * 
	 * @param aggregate
	 *            funct : 0 - min 1 - max
	 * @param String
	 *            funct - contains aggregate function name or position that is
	 *            regexp pattern
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            timePattern - contains time interval pattern ( '24h', '1h',
	 *            '10m' ...)
	 * @param String
	 *            blockFullName - contains full block name of selected block for
	 *            each values.
	 * @param String
	 *            path - contains DBElement name path .
	 * @return aggregate value as position of elements by 'order by'
	 * 
	 * @throws DBException.
	 */
	public static DBTimeAndValue[] selectSAggregateBlockFromTo(String funct, String timeType, Long timeFrom, Long timeTo, String timePattern,
			String blockFullName, String path, Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBTimeAndValue[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.selectAggregateBlockFromTo(funct, dateFrom, dateTo, timePattern, blockFullName, path);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to select last time in database
	 * 
	 * @return last Timestamp in database.
	 * 
	 * @throws DBException.
	 */
	public static Timestamp selectSLastTime() throws DBException {
		return selectSLastTime(null);
	}

	/**
	 * Members to select last time in database
	 * 
	 * @return last Timestamp in database.
	 * 
	 * @throws DBException.
	 */
	public static Timestamp selectSLastTime(Log log) throws DBException {
		Timestamp t = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			t = stconn.selectLastTime();
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return t;
	}

	/**
	 * Members to execute user query in database
	 * 
	 * @return Object[] result.
	 * 
	 * @throws DBException
	 */

	public static Object[] executeSSelect(String query) throws DBException {
		return executeSSelect(query, null);
	}

	public static Object[] executeSSelect(String query, Log log) throws DBException {
		Object[] o = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			o = stconn.executeSelect(query);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return o;
	}

	/**
	 * Members to insert one row block in database
	 * 
	 * @param blockFullName -
	 *            contains full block name of inserted block.
	 * @param long blockTime - contains time of inserted block.
	 * @param Object
	 *            block - contains inserted block tables row.
	 * 
	 * @throws DBException.
	 */
	public static void insertSBlock(long blockTime, String blockFullName, Object block) throws DBException {
		insertSBlock(blockTime, blockFullName, block, null);
	}

	/**
	 * Members to insert one row block in database
	 * 
	 * @param blockFullName -
	 *            contains full block name of inserted block.
	 * @param long blockTime - contains time of inserted block.
	 * @param Object
	 *            block - contains inserted block tables row.
	 * 
	 * @throws DBException.
	 */
	public static void insertSBlock(long blockTime, String blockFullName, Object block, Log log) throws DBException {
		// Takes a primitive long, so unlike the Long overloads there is no null time to fail on.
		Timestamp blockDate = new Timestamp(blockTime);
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			stconn.insertBlock(block, blockFullName, blockDate);
			// Commit must come before freeConnection, whose rollback would otherwise discard the
			// insert.
			stconn.commit();
		} finally {
			freeConnection(stconn);
		}
	}

	/**
	 * Members to insert one block in database
	 * 
	 * @param blockFullName -
	 *            contains full block name of inserted block.
	 * @param Long
	 *            timeFrom - contains time of start inserted block.
	 * @param Long
	 *            timeTo - contains time of end inserted block.
	 * @param Object
	 *            block - contains inserted block.
	 * 
	 * @throws DBException.
	 */
	public static void insertSBlock(long timeFrom, long timeTo, String blockFullName, Object block) throws DBException {
		insertSBlock(timeFrom, timeTo, blockFullName, block, null);
	}

	public static void insertSBlock(long timeFrom, long timeTo, String blockFullName, Object block, Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom);
		Timestamp dateTo = new Timestamp(timeTo);
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			stconn.insertBlock(block, blockFullName, dateFrom, dateTo);
			// Same commit-then-free order as the single-time insert. An exception skips the
			// commit, and finally rolls the insert back.
			stconn.commit();
		} finally {
			freeConnection(stconn);
		}
	}

	/**
	 * Member to insert one block in database, if block exist then update it.
	 * 
	 * @param blockFullName -
	 *            contains full block name of inserted block.
	 * @param Long
	 *            blockTime - contains time of inserted block.
	 * @param Object
	 *            block - contains inserted block.
	 * 
	 * 
	 * @throws DBException.
	 */
	public static void insertOrUpdateSBlock(long blockTime, String blockFullName, Object block) throws DBException {
		insertOrUpdateSBlock(blockTime, blockFullName, block, null);
	}

	/**
	 * Member to insert one block in database, if block exist then update it.
	 * 
	 * @param blockFullName -
	 *            contains full block name of inserted block.
	 * @param Long
	 *            blockTime - contains time of inserted block.
	 * @param Object
	 *            block - contains inserted block.
	 * 
	 * 
	 * @throws DBException.
	 */
	public static void insertOrUpdateSBlock(long blockTime, String blockFullName, Object block, Log log) throws DBException {
		Timestamp blockDate = new Timestamp(blockTime);
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			// Inserts, or updates if the block exists, and then commits before the connection is
			// released.
			stconn.insertOrUpdateBlock(block, blockFullName, blockDate);
			stconn.commit();
		} finally {
			freeConnection(stconn);
		}
	}

	/**
	 * Members to insert one block in database
	 * 
	 * @param blockFullName -
	 *            contains full block name of inserted block.
	 * @param Long
	 *            timeFrom - contains time of start inserted block.
	 * @param Long
	 *            timeTo - contains time of end inserted block.
	 * @param Object
	 *            block - contains inserted block.
	 * 
	 * @throws DBException.
	 */
	public static void insertOrUpdateSBlock(long timeFrom, long timeTo, String blockFullName, Object block) throws DBException {
		insertOrUpdateSBlock(timeFrom, timeTo, blockFullName, block, null);
	}

	/**
	 * Members to insert one block in database
	 * 
	 * @param blockFullName -
	 *            contains full block name of inserted block.
	 * @param Long
	 *            timeFrom - contains time of start inserted block.
	 * @param Long
	 *            timeTo - contains time of end inserted block.
	 * @param Object
	 *            block - contains inserted block.
	 * 
	 * @throws DBException.
	 */
	public static void insertOrUpdateSBlock(long timeFrom, long timeTo, String blockFullName, Object block, Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom);
		Timestamp dateTo = new Timestamp(timeTo);
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			stconn.insertOrUpdateBlock(block, blockFullName, dateFrom, dateTo);
			stconn.commit();
		} finally {
			freeConnection(stconn);
		}
	}

	/**
	 * Members to insert or update more blocks in database.
	 * 
	 * @return number of success inserts or updates.
	 * 
	 * 
	 * @param DBResult[]
	 *            blocks - contains block full names, times and blocks
	 * @throws DBException.
	 */
	public static int insertOrUpdateSBlock(DBResult[] blocks) throws DBException {
		return insertOrUpdateSBlock(blocks, (Log) null);
	}

	/**
	 * Members to insert or update more blocks in database.
	 * 
	 * @return number of success inserts or updates.
	 * 
	 * 
	 * @param DBResult[]
	 *            blocks - contains block full names, times and blocks
	 * @throws DBException.
	 */
	public static int insertOrUpdateSBlock(DBResult[] blocks, Log log) throws DBException {
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			// commit runs once after the whole batch. If insertOrUpdateBlock throws, commit is
			// skipped and freeConnection rolls back what was not committed.
			int cnt = stconn.insertOrUpdateBlock(blocks);
			stconn.commit();
			// The count is returned only after the commit has succeeded.
			return cnt;
		} finally {
			freeConnection(stconn);
		}
	}

	  public static void insertOrUpdateCheckSBlock(BlockStatus st) throws DBException {
	    insertOrUpdateCheckSBlock(st, null);
	  }

	  public static void insertOrUpdateCheckSBlock(BlockStatus st, Log log) throws DBException {
	    DBXMLConnection stconn = getConnection();
	    stconn.setLog(log);
	    try {
	      // Committed before freeing, like the other static writes.
	      stconn.insertOrUpdateCheckBlock(st);
	      stconn.commit();
	    } finally {
	      freeConnection(stconn);
	    }
	  }
	  
	  

	/**
	 * Member to delete one block from database.
	 * 
	 * @param blockFullName -
	 *            contains full block name of deleted block.
	 * @param Long
	 *            blockTime - contains time of deleted block.
	 * 
	 * 
	 * @throws DBException.
	 */
	public static void deleteSBlock(long blockTime, String blockFullName) throws DBException {
		deleteSBlock(blockTime, blockFullName, null);
	}

	/**
	 * Member to delete one block from database.
	 * 
	 * @param blockFullName -
	 *            contains full block name of deleted block.
	 * @param Long
	 *            blockTime - contains time of deleted block.
	 * 
	 * 
	 * @throws DBException.
	 */
	public static void deleteSBlock(long blockTime, String blockFullName, Log log) throws DBException {
		Timestamp blockDate = new Timestamp(blockTime);
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			stconn.deleteBlock(blockDate, blockFullName);
			// Without this commit, the rollback in freeConnection would undo the delete.
			stconn.commit();
		} finally {
			freeConnection(stconn);
		}
	}

	/**
	 * Members to delete blocks between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of deleted block.
	 * 
	 * @throws DBException.
	 */
	public static void deleteSBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		deleteSBlockFromTo(timeFrom, timeTo, blockFullName, (Log) null);
	}

	/**
	 * Members to delete blocks between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of deleted block.
	 * 
	 * @throws DBException.
	 */
	public static void deleteSBlockFromTo(Long timeFrom, Long timeTo, String blockFullName, Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			// The delete for the whole period commits as one step.
			stconn.deleteBlockFromTo2(dateFrom, dateTo, blockFullName);
			stconn.commit();
		} finally {
			freeConnection(stconn);
		}
	}

	/**
	 * Members to delete blocks between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of deleted block.
	 * 
	 * @throws DBException.
	 */
	public static void deleteSMatchBlockFromTo(Long timeFrom, Long timeTo, String blockFullName) throws DBException {
		deleteSMatchBlockFromTo(timeFrom, timeTo, blockFullName, (Log) null);
	}

	/**
	 * Members to delete blocks between two dates.
	 * 
	 * @param Long
	 *            timeFrom - contains time interval start time.
	 * @param Long
	 *            timeTo - contains time interval end time.
	 * @param String
	 *            blockFullName - contains full block name of deleted block.
	 * 
	 * @throws DBException.
	 */
	public static void deleteSMatchBlockFromTo(Long timeFrom, Long timeTo, String blockFullName, Log log) throws DBException {
		Timestamp dateFrom = new Timestamp(timeFrom.longValue());
		Timestamp dateTo = new Timestamp(timeTo.longValue());
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			// Same as the delete above, but through deleteMatchBlockFromTo2.
			stconn.deleteMatchBlockFromTo2(dateFrom, dateTo, blockFullName);
			stconn.commit();
		} finally {
			freeConnection(stconn);
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// Methods to STimeSeries selection //
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Members to get STimeSerie data from values of localBlockName full block
	 * name, initial time , final time (global timeFrom timeTo field) and from
	 * values of localPath elements paths and local UnitName elements units
	 * between two dates. If firstTime or lastTime elements of DBBlockSelectItem
	 * are defined then returned data are extracted correspondingly since.
	 * 
	 * @param Long
	 *            timeFrom - start time of the requested period.
	 * @param Long
	 *            timeTo - end time of the requested period.
	 * @param DBBlockSelectItem
	 *            []items - contains block full name and element DB path and UnitName.
	 * @return DBSelectedValues
	 *         [] -array that contains times, values.
	 * 
	 * @throws Exception.
	 */
	public static DBSelectedValues[] selectSTimeSeriesData(Long timeFrom, Long timeTo, DBBlockSelectItem[] items) throws Exception {
		return selectSTimeSeriesData(timeFrom, timeTo, items, null);
	}

	/**
	 * Members to get STimeSerie data from values of localBlockName full block
	 * name, initial time , final time (global timeFrom timeTo field) and from
	 * values of localPath elements paths and local UnitName elements units
	 * between two dates. If firstTime or lastTime elements of DBBlockSelectItem
	 * are defined then returned data are extracted correspondingly since.
	 * 
	 * @param Long
	 *            timeFrom - start time of the requested period.
	 * @param Long
	 *            timeTo - end time of the requested period.
	 * @param DBBlockSelectItem
	 *            []items - contains block full name and element DB path and UnitName.
	 * @param Log
	 *            log - log object.
	 * @return DBSelectedValues
	 *         [] -array that contains times, values.
	 * 
	 * @throws Exception.
	 */
	public static DBSelectedValues[] selectSTimeSeriesData(Long timeFrom, Long timeTo, DBBlockSelectItem[] items, Log log)
			throws Exception {
		DBSelectedValues[] s = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			// The times go to the connection as Long. Although the method declares Exception,
			// every failure leaves as DBException.
			s = stconn.selectTimeSeriesData(timeFrom, timeTo, items);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return s;
	}

	/**
	 * Members to select data from exportItem database data elements between two
	 * dates.
	 * 
	 * @param timeFrom
	 * @param timeTo
	 * @param expdata -
	 *            export data item
	 * @param fileType -
	 *            file type for exporting {csv; xls;}
	 * @return String - that contains URL reference to exported file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	@SuppressWarnings(value = "unused")
	public static String exportSDataFromTo(Long timeFrom, Long timeTo, DBExportDataItem expdata, String fileType) throws DBException {
		return exportSDataFromTo(timeFrom, timeTo, expdata, fileType, (Log) null);
	}

	/**
	 * Members to select data from exportItem database data elements between two
	 * dates.
	 * 
	 * @param timeFrom
	 * @param timeTo
	 * @param expdata -
	 *            export data item
	 * @param fileType -
	 *            file type for exporting {csv; xls;}
	 * @return String - that contains URL reference to exported file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	@SuppressWarnings(value = "unused")
	public static String exportSDataFromTo(Long timeFrom, Long timeTo, DBExportDataItem expdata, String fileType, Log log)
			throws DBException {
		String s = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			// Times are passed on as Long, and the result is the text the connection returns for
			// the exported file.
			s = stconn.exportDataFromTo(timeFrom, timeTo, expdata, fileType);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return s;
	}

	/**
	 * Members to select data from exportItem database data elements between two
	 * dates.
	 * 
	 * @param timeFrom
	 * @param timeTo
	 * @param expdata -
	 *            export data item
	 * @param fileType -
	 *            file type for exporting {csv; xls;}
	 * @param fname -
	 *            prefix for saved file name
	 * @return String - that contains URL reference to exported file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	@SuppressWarnings(value = "unused")
	public static String exportSDataFromTo(Long timeFrom, Long timeTo, DBExportDataItem expdata, String fileType, String fname)
			throws DBException {
		return exportSDataFromTo(timeFrom, timeTo, expdata, fileType, fname, (Log) null);
	}

	/**
	 * Members to select data from exportItem database data elements between two
	 * dates.
	 * 
	 * @param timeFrom
	 * @param timeTo
	 * @param expdata -
	 *            export data item
	 * @param fileType -
	 *            file type for exporting {csv; xls;}
	 * @param fname -
	 *            prefix for saved file name
	 * @return String - that contains URL reference to exported file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	@SuppressWarnings(value = "unused")
	public static String exportSDataFromTo(Long timeFrom, Long timeTo, DBExportDataItem expdata, String fileType, String fname, Log log)
			throws DBException {
		String s = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			s = stconn.exportDataFromTo(timeFrom, timeTo, expdata, fileType, fname);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return s;
	}

	/**
	 * Members to select data from exportItem database data elements between two
	 * dates.
	 * 
	 * @param timeFrom
	 * @param timeTo
	 * @param expdata -
	 *            export data item
	 * @param fileType -
	 *            file type for exporting {csv; xls;}
	 * @param fname -
	 *            prefix for saved file name
	 * @param timeToInFileHeader -
	 *            time to set to file header
	 * @return String - that contains URL reference to exported file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	@SuppressWarnings(value = "unused")
	public static String exportSDataFromTo(Long timeFrom, Long timeTo, DBExportDataItem expdata, String fileType, String fname,
			Long timeToInFileHeader) throws DBException {
		return exportSDataFromTo(timeFrom, timeTo, expdata, fileType, fname, timeToInFileHeader, (Log) null);
	}

	/**
	 * Members to select data from exportItem database data elements between two
	 * dates.
	 * 
	 * @param timeFrom
	 * @param timeTo
	 * @param expdata -
	 *            export data item
	 * @param fileType -
	 *            file type for exporting {csv; xls;}
	 * @param fname -
	 *            prefix for saved file name
	 * @param timeToInFileHeader -
	 *            time to set to file header
	 * @return String - that contains URL reference to exported file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	@SuppressWarnings(value = "unused")
	public static String exportSDataFromTo(Long timeFrom, Long timeTo, DBExportDataItem expdata, String fileType, String fname,
			Long timeToInFileHeader, Log log) throws DBException {
		String s = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			// null is passed as the time-from header value.
			s = stconn.exportDataFromTo(timeFrom, timeTo, expdata, fileType, fname, timeToInFileHeader, null);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return s;
	}

	/**
	 * Members to select data from exportItem database data elements between two
	 * dates.
	 * 
	 * @param timeFrom
	 * @param timeTo
	 * @param expdata -
	 *            export data item
	 * @param fileType -
	 *            file type for exporting {csv; xls;}
	 * @param fname -
	 *            prefix for saved file name
	 * @param timeToInFileHeader -
	 *            time to set to file header
	 * @param timeFromInFileHeader -
	 *            time from set to file header
	 * @return String - that contains URL reference to exported file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	@SuppressWarnings(value = "unused")
	public static String exportSDataFromTo(Long timeFrom, Long timeTo, DBExportDataItem expdata, String fileType, String fname,
			Long timeToInFileHeader, Long timeFromInFileHeader) throws DBException {
		return exportSDataFromTo(timeFrom, timeTo, expdata, fileType, fname, timeToInFileHeader, timeFromInFileHeader, null);
	}

	/**
	 * Members to select data from exportItem database data elements between two
	 * dates.
	 * 
	 * @param timeFrom
	 * @param timeTo
	 * @param expdata -
	 *            export data item
	 * @param fileType -
	 *            file type for exporting {csv; xls;}
	 * @param fname -
	 *            prefix for saved file name
	 * @param timeToInFileHeader -
	 *            time to set to file header
	 * @param timeFromInFileHeader -
	 *            time from set to file header
	 * @return String - that contains URL reference to exported file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	@SuppressWarnings(value = "unused")
	public static String exportSDataFromTo(Long timeFrom, Long timeTo, DBExportDataItem expdata, String fileType, String fname,
			Long timeToInFileHeader, Long timeFromInFileHeader, Log log) throws DBException {
		// Without a time type, dates default to "UTC".
		return exportSDataFromTo(timeFrom, timeTo, expdata, fileType, fname, timeToInFileHeader, timeFromInFileHeader, "UTC", log);
	}

	/**
	 * Members to select data from exportItem database data elements between two
	 * dates.
	 * 
	 * @param timeFrom
	 * @param timeTo
	 * @param expdata -
	 *            export data item
	 * @param fileType -
	 *            file type for exporting {csv; xls;}
	 * @param fname -
	 *            prefix for saved file name
	 * @param timeToInFileHeader -
	 *            time to set to file header
	 * @param timeFromInFileHeader -
	 *            time from set to file header
	 * @param timeType - type of Dates ('LCT' or 'UTC')
	 * @return String - that contains URL reference to exported file.
	 * 
	 * @throws DBException.
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	@SuppressWarnings(value = "unused")
	public static String exportSDataFromTo(Long timeFrom, Long timeTo, DBExportDataItem expdata, String fileType, String fname,
			Long timeToInFileHeader, Long timeFromInFileHeader, String timeType, Log log) throws DBException {
		String s = null;
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			// All eight values, timeType included, go to the connection in this order.
			s = stconn.exportDataFromTo(timeFrom, timeTo, expdata, fileType, fname, timeToInFileHeader, timeFromInFileHeader, timeType);
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
		return s;
	}

	/*
	 * =================================================================== Methods
	 * to create wind rose functions.
	 * ===================================================================
	 */
	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static void createWindRoseFunctions() throws DBException {
		createWindRoseFunctions(null);
	}

	@RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static void createWindRoseFunctions(Log log) throws DBException {
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);
		try {
			// The connection is freed the same way on success and on failure, and nothing is
			// committed here.
			stconn.createWindRoseFunctions();
		} catch (DBException e) {
			freeConnection(stconn);
			throw e;
		} catch (Exception e) {
			freeConnection(stconn);
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
	}

	/**
	 * Members to insert hit counter data
	 * 
	 * @param time
	 * @param ipAddress
	 * @param inf
	 * @throws DBException
	 */
	public static synchronized void insertHitCounterData(Long time, String ipAddress, String inf) throws DBException {
		// Holds the class lock and calls the overload below, which takes the same lock again; Java
		// locks are reentrant.
		insertHitCounterData(time, ipAddress, inf, null);
	}

	/**
	 * Members to insert hit counter data
	 * 
	 * @param time
	 * @param ipAddress
	 * @param inf
	 * @param log
	 * @throws DBException
	 */
	public static synchronized void insertHitCounterData(Long time, String ipAddress, String inf, Log log) throws DBException {
		DBXMLConnection stconn = getConnection();
		stconn.setLog(log);

		Timestamp date = new Timestamp(time.longValue());
		try {
			// The cache is passed in so its entries outlive this connection. The class lock keeps
			// two calls from using it at once.
			stconn.insertHitCounterData(hitCounterIDCache, date, ipAddress, inf);
		} catch (DBException e) {
			freeConnection(stconn);
			// A DBException is wrapped again here, so the new message begins with the class name
			// that toString adds.
			throw new DBException(e.toString(), e);
		}
		freeConnection(stconn);
	}
}
