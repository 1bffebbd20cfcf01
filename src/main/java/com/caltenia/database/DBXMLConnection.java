/*
 * Stores X2O-mapped objects as XML text in PostgreSQL over JDBC, with one block row per full name
 * and one data row per block and start time. It reads them back as whole blocks, as XAccess-path
 * elements, as series joined on time, as aggregates, or as csv/xls export files. Public reads and
 * writes go through prepare, then query or update, which run parameterized statements on the
 * single Connection this object holds. That connection must first be set by connect or
 * setConnection; both turn auto-commit off, so writes stay pending until the caller commits or
 * rolls back, except in the few methods that commit themselves. The optional Log receives each
 * prepared SQL text and each wrapped error.
 */
package com.caltenia.database;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.jdom.Document;

import com.caltenia.agentspace.BlockStatus;
import com.caltenia.database.util.DBConfigUtils;
import com.caltenia.kernel.units.Unit;
import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XAccess;

/**
 * The station's data store on PostgreSQL. A block is any X2O-mappable object, stored as its XML under its full
 * name &lt;type&gt;/&lt;name&gt;[@&lt;place&gt;] at a time, or over an interval from a time to an end time. An
 * element of a block is named by an XAccess path. Work is transactional: the caller commits or rolls back.
 */
public class DBXMLConnection {

	/**
	 * Table names used in every statement; replaceQuery also puts them into caller-written
	 * queries.
	 */
	static final String BLOCK_TABLE = "db_block";
	static final String PATH_TABLE = "db_path";
	static final String DATA_TABLE = "db_data";
	static final String STATUS_TABLE = "db_block_status";
	static final String HIT_TABLE = "db_hit";
	static final String HIT_TEXT_TABLE = "db_hit_text";

	/**
	 * Data rows are keyed by block and start time. A row with time_to null holds a block at one
	 * time, and a row with time_to holds one covering the interval up to that end. updated is
	 * reset on every write and is what selectUpdatedBlockFromTo filters on. The table is its own
	 * constant so recreateAllDataTables can rebuild it alone.
	 */
	static final String CREATE_DATA_TABLE = "CREATE TABLE IF NOT EXISTS " + DATA_TABLE
			+ " (block_id INTEGER NOT NULL REFERENCES " + BLOCK_TABLE + " (id), time TIMESTAMPTZ NOT NULL, time_to TIMESTAMPTZ,"
			+ " xml TEXT NOT NULL, updated TIMESTAMPTZ NOT NULL DEFAULT now(), PRIMARY KEY (block_id, time))";

	/**
	 * The data table references the block table and the hit table references the hit text table,
	 * so each referenced table is created earlier in the list. IF NOT EXISTS lets the whole list
	 * run again on an existing schema.
	 */
	static final String[] CREATE_TABLES = {
		"CREATE TABLE IF NOT EXISTS " + BLOCK_TABLE + " (id SERIAL PRIMARY KEY, fullname TEXT NOT NULL UNIQUE,"
				+ " name TEXT NOT NULL, type TEXT NOT NULL, place TEXT NOT NULL, classname TEXT)",
		"CREATE TABLE IF NOT EXISTS " + PATH_TABLE + " (id SERIAL PRIMARY KEY, classname TEXT NOT NULL, path TEXT NOT NULL,"
				+ " UNIQUE (classname, path))",
		CREATE_DATA_TABLE,
		"CREATE TABLE IF NOT EXISTS " + STATUS_TABLE + " (name TEXT PRIMARY KEY, time TIMESTAMPTZ, status TEXT)",
		"CREATE TABLE IF NOT EXISTS " + HIT_TEXT_TABLE + " (id SERIAL PRIMARY KEY, text TEXT NOT NULL UNIQUE)",
		"CREATE TABLE IF NOT EXISTS " + HIT_TABLE + " (time TIMESTAMPTZ NOT NULL, ip TEXT, text_id INTEGER REFERENCES "
				+ HIT_TEXT_TABLE + " (id))" };

	/** Wind rose: the sector (0 = north) of a direction, and the class of a speed among ascending limits. */
	static final String[] CREATE_WIND_ROSE_FUNCTIONS = {
		"CREATE OR REPLACE FUNCTION wind_rose_sector(direction DOUBLE PRECISION, sectors INTEGER) RETURNS INTEGER AS $$"
				+ " SELECT floor((direction + 180.0 / sectors - 360.0 * floor((direction + 180.0 / sectors) / 360.0)) / (360.0 / sectors))::INTEGER"
				+ " $$ LANGUAGE sql IMMUTABLE",
		"CREATE OR REPLACE FUNCTION wind_rose_class(speed DOUBLE PRECISION, limits DOUBLE PRECISION[]) RETURNS INTEGER AS $$"
				+ " SELECT CASE WHEN speed IS NULL THEN NULL ELSE (SELECT count(*)::INTEGER FROM unnest(limits) l WHERE speed >= l) END"
				+ " $$ LANGUAGE sql IMMUTABLE" };

	/** Where exports are written, and the URL the web application serves them at. */
	public static final String EXPORT_DIRECTORY = "../tomcat/webapps/ims/export";
	/**
	 * exportDataFromTo returns this prefix joined with the file name, so it must stay the served
	 * path of EXPORT_DIRECTORY.
	 */
	public static final String EXPORT_URL = "/ims/export/";

	/**
	 * Shared head of the block reads. Columns 1 to 3 are the full name, start time and XML, which
	 * results reads by position; callers append the condition and any ORDER BY or LIMIT.
	 */
	static final String SELECT_DATA = "SELECT b.fullname, d.time, d.xml FROM " + DATA_TABLE + " d JOIN " + BLOCK_TABLE
			+ " b ON b.id = d.block_id WHERE ";

	/**
	 * Starts from the file configuration and is overwritten by the named connection in the String
	 * constructor; connect reads getURL, user and password from it on each call.
	 */
	private final DBConfig cfg;
	/**
	 * Null until connect or setConnection and again after disconnect; connection() turns null into
	 * a "not connected" DBException.
	 */
	private Connection connection;
	/**
	 * When null, nothing is logged, but errors are still thrown.
	 */
	private Log log;

	public DBXMLConnection() throws DBException {
		// Uses the connection named "default" if the configuration lists one.
		this("default");
	}

	public DBXMLConnection(String cfgName) throws DBException {
		// Reads the configuration, then merges the named connection over it. An unknown name gives
		// null from getDBCfg, which updateCfg ignores, so the file's values stay.
		this(DBConfigUtils.readDBConfig());
		cfg.updateCfg(DBPoolConnection.getDBCfg(cfgName));
	}

	public DBXMLConnection(DBConfig cfg) {
		this.cfg = cfg;
	}

	public void setLog(Log log) {
		this.log = log;
	}

	// ---------------------------------------------------------------- connection

	public boolean realConnected() {
		try {
			// Asks the driver to check the link, waiting at most five seconds; a failing check
			// counts as not connected instead of throwing.
			return connection != null && connection.isValid(5);
		} catch (SQLException e) {
			return false;
		}
	}

	public void connect() throws DBException {
		try {
			// Opens a new driver connection from cfg's URL, user and password; the error message
			// of a failure carries the URL.
			setConnection(new DBConnection(DriverManager.getConnection(cfg.getURL(), cfg.user, cfg.password)));
		} catch (SQLException e) {
			throw new DBException("Cannot connect to " + cfg.getURL() + ": " + e.getMessage(), e);
		}
	}

	public void setConnection(DBConnection dbc) throws DBException {
		try {
			connection = dbc.getConnection();
			// With auto-commit off, every later statement joins one transaction until commit or
			// rollback; otherwise each insert would be committed alone, and the savepoints in
			// insertOrUpdateBlock would have no enclosing transaction.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw error(e);
		}
	}

	public void disconnect() throws DBException {
		try {
			if (connection != null) {
				connection.close();
			}
			// Cleared even when no connection was held, so later calls fail with "not connected".
			connection = null;
		} catch (SQLException e) {
			throw error(e);
		}
	}

	public void commit() throws DBException {
		try {
			connection().commit();
		} catch (SQLException e) {
			throw error(e);
		}
	}

	public void rollback() throws DBException {
		try {
			connection().rollback();
		} catch (SQLException e) {
			throw error(e);
		}
	}

	public void rollback(Savepoint savepoint) throws DBException {
		try {
			// Undoes only the work done after the savepoint and keeps the rest of the transaction
			// open.
			connection().rollback(savepoint);
		} catch (SQLException e) {
			throw error(e);
		}
	}

	public Savepoint setSavepoint() throws DBException {
		try {
			return connection().setSavepoint();
		} catch (SQLException e) {
			throw error(e);
		}
	}

	/**
	 * @return connection type, host, port, database id, user name and password
	 */
	public String getConnSettings() {
		// Fields are joined by ';' in the javadoc order; a null field shows as "null".
		return cfg.type + ";" + cfg.host + ";" + cfg.port + ";" + cfg.dbid + ";" + cfg.user + ";" + cfg.password;
	}

	private Connection connection() throws DBException {
		if (connection == null) {
			throw new DBException("not connected");
		}
		return connection;
	}

	/**
	 * Logs when a log is set and returns the wrapped exception without throwing it, so callers
	 * write throw error(e).
	 */
	private DBException error(Exception e) {
		if (log != null) {
			log.error(null, "%s", e);
		}
		return new DBException(e.toString(), e);
	}

	/**
	 * Maps the current row of a ResultSet to one value; it may throw any exception, which query
	 * wraps.
	 */
	private interface RowReader<T> {
		T read(ResultSet rs) throws Exception;
	}

	private <T> List<T> query(String sql, RowReader<T> reader, Object... params) throws DBException {
		// Both the statement and its result set close when the block ends, also on failure.
		try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
			List<T> rows = new ArrayList<T>();
			while (rs.next()) {
				rows.add(reader.read(rs));
			}
			return rows;
		} catch (DBException e) {
			throw e;
		} catch (Exception e) {
			throw error(e);
		}
	}

	private int update(String sql, Object... params) throws DBException {
		try (PreparedStatement st = prepare(sql, params)) {
			return st.executeUpdate();
		} catch (SQLException e) {
			throw error(e);
		}
	}

	/**
	 * The SQL text is logged before binding, so the log shows placeholders, not values.
	 */
	private PreparedStatement prepare(String sql, Object... params) throws SQLException, DBException {
		if (log != null) {
			log.note("l(4)", "SQL %s", sql);
		}
		PreparedStatement st = connection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters are 1-based, so params[0] binds the first placeholder.
			st.setObject(i + 1, params[i]);
		}
		return st;
	}

	private void execute(String... statements) throws DBException {
		// One statement object runs the texts in order. The first failing text stops the rest, and
		// what already ran stays pending in the transaction.
		try (Statement st = connection().createStatement()) {
			for (String sql : statements) {
				st.execute(sql);
			}
		} catch (SQLException e) {
			throw error(e);
		}
	}

	// ---------------------------------------------------------------- schema

	public void createAllTables() throws DBException {
		execute(CREATE_TABLES);
	}

	public void recreateAllDataTables() throws DBException {
		// Drops every stored block and interval but keeps the block and path rows, so block ids
		// stay valid for the new empty data table.
		execute("DROP TABLE IF EXISTS " + DATA_TABLE, CREATE_DATA_TABLE);
	}

	public void dropAllTables() throws DBException {
		execute("DROP TABLE IF EXISTS " + HIT_TABLE + ", " + HIT_TEXT_TABLE + ", " + STATUS_TABLE + ", " + DATA_TABLE + ", "
				+ PATH_TABLE + ", " + BLOCK_TABLE);
	}

	/**
	 * Creates the functions and commits them.
	 */
	public void createWindRoseFunctions() throws DBException {
		// Worked example with 8 sectors, each 45 wide with a half-width of 22.5: direction 350
		// gives 372.5, reduced modulo 360 to 12.5, and floor(12.5/45) = 0, north; direction 30
		// gives 52.5/45, so sector 1. wind_rose_class counts the limits not above the speed:
		// limits {2,5,10} give class 2 for speed 6, class 0 for speed 1, and null for a null
		// speed.
		execute(CREATE_WIND_ROSE_FUNCTIONS);
		// This commit also makes any pending work of the caller permanent.
		commit();
	}

	// ---------------------------------------------------------------- names

	/**
	 * Splits &lt;type&gt;/&lt;name&gt;[@&lt;place&gt;]; a part that is not there is empty.
	 */
	public DBBlockNameValues DBBlockNameSplit(String blockFullName) throws DBException {
		DBBlockNameValues v = new DBBlockNameValues();
		// The place is the text after the last '@', so '@' may occur earlier in the name. Example
		// "met/wind@north" gives type met, name wind and place north.
		int at = blockFullName.lastIndexOf('@');
		String rest = at < 0 ? blockFullName : blockFullName.substring(0, at);
		v.place = at < 0 ? "" : blockFullName.substring(at + 1);
		// Only the first '/' splits, so the name keeps any later slashes. Without a slash, slash
		// is -1, substring(0) takes the whole rest as the name, and the type is empty: "wind"
		// gives type "", name "wind", place "".
		int slash = rest.indexOf('/');
		v.type = slash < 0 ? "" : rest.substring(0, slash);
		v.name = rest.substring(slash + 1);
		return v;
	}

	public DBBlockRow getBlockRow(String name, String type, String place) throws DBException {
		List<DBBlockRow> rows = query("SELECT id, name, type, place, classname FROM " + BLOCK_TABLE
				+ " WHERE name = ? AND type = ? AND place = ?", rs -> {
					DBBlockRow r = new DBBlockRow();
					r.id = rs.getInt(1);
					r.name = rs.getString(2);
					r.type = rs.getString(3);
					r.place = rs.getString(4);
					r.className = rs.getString(5);
					return r;
				}, name, type, place);
		// Returns null when no row matches; name, type and place must match exactly, empty strings
		// included.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * The row of the path in blocks of the class, added and committed when there is none.
	 */
	public DBPathRow getPathRow(String path, String className) throws DBException {
		// The insert ignores an existing row, so repeated calls give the same id. The commit also
		// commits every other pending change on this connection, and the following select then
		// always finds one row, so get(0) holds.
		update("INSERT INTO " + PATH_TABLE + " (classname, path) VALUES (?, ?) ON CONFLICT DO NOTHING", className, path);
		commit();
		return query("SELECT id, classname, path FROM " + PATH_TABLE + " WHERE classname = ? AND path = ?", rs -> {
			DBPathRow r = new DBPathRow();
			r.id = rs.getInt(1);
			r.className = rs.getString(2);
			r.path = rs.getString(3);
			return r;
		}, className, path).get(0);
	}

	/**
	 * Replaces the table names in braces ({block}, {path}, {data}, {status}, {hit}, {hittext}) by the tables of
	 * this connection.
	 */
	public String replaceQuery(String query) {
		// {hittext} is replaced before {hit}; in the other order, {hittext} would become the hit
		// table name followed by "text".
		return query.replace("{block}", BLOCK_TABLE).replace("{path}", PATH_TABLE).replace("{data}", DATA_TABLE)
				.replace("{status}", STATUS_TABLE).replace("{hittext}", HIT_TEXT_TABLE).replace("{hit}", HIT_TABLE);
	}

	/**
	 * @return the rows of the query, each an Object[] of its columns
	 */
	public Object[] executeSelect(String query) throws DBException {
		return query(replaceQuery(query), rs -> {
			// The column count is read per row from the metadata, and values come as the driver's
			// Java types.
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(i + 1);
			}
			return row;
		}).toArray();
	}

	/**
	 * @return the months from the one of fromTime to the one of toTime (UTC), as yyyy_MM
	 */
	public String[] getMonthExtensions(Long fromTime, Long toTime) {
		List<String> months = new ArrayList<String>();
		// Both ends are taken as UTC months, and the loop runs while m is not after to, so both
		// end months are included. A range from a time in January to one in March of the same year
		// gives three entries ending _01, _02 and _03; fromTime after toTime gives an empty array.
		YearMonth to = YearMonth.from(Instant.ofEpochMilli(toTime).atZone(ZoneOffset.UTC));
		for (YearMonth m = YearMonth.from(Instant.ofEpochMilli(fromTime).atZone(ZoneOffset.UTC)); !m.isAfter(to); m = m.plusMonths(1)) {
			months.add(m.format(DateTimeFormatter.ofPattern("yyyy_MM")));
		}
		return months.toArray(new String[months.size()]);
	}

	// ---------------------------------------------------------------- writing

	private int blockId(String fullName, Object block) throws DBException {
		DBBlockNameValues n = DBBlockNameSplit(fullName);
		// Creates the block row on the first write of a name. ON CONFLICT keeps an existing row,
		// so its class name stays that of the first block written, and the select returns the id
		// either way.
		update("INSERT INTO " + BLOCK_TABLE + " (fullname, name, type, place, classname) VALUES (?, ?, ?, ?, ?) ON CONFLICT DO NOTHING",
				fullName, n.name, n.type, n.place, block.getClass().getName());
		return query("SELECT id FROM " + BLOCK_TABLE + " WHERE fullname = ?", rs -> rs.getInt(1), fullName).get(0);
	}

	private void write(Object block, String name, Timestamp from, Timestamp to, boolean orUpdate) throws DBException {
		try {
			// Without orUpdate, a second write at the same block and time breaks the primary key
			// and fails; with it, the row's end time, XML and updated time are replaced. blockId
			// runs as an argument before the insert, so the block row exists first.
			update("INSERT INTO " + DATA_TABLE + " (block_id, time, time_to, xml, updated) VALUES (?, ?, ?, ?, now())"
					+ (orUpdate ? " ON CONFLICT (block_id, time) DO UPDATE SET time_to = EXCLUDED.time_to, xml = EXCLUDED.xml,"
							+ " updated = EXCLUDED.updated" : ""), blockId(name, block), from, to, X2O.mapToXML(block));
		} catch (DBException e) {
			throw e;
		} catch (Exception e) {
			throw error(e);
		}
	}

	public void insertBlock(Object block, String name, Timestamp t) throws DBException {
		write(block, name, t, null, false);
	}

	public void insertBlock(Object block, String name, Timestamp from, Timestamp to) throws DBException {
		write(block, name, from, to, false);
	}

	public void insertOrUpdateBlock(Object block, String name, Timestamp t) throws DBException {
		write(block, name, t, null, true);
	}

	public void insertOrUpdateBlock(Object block, String name, Timestamp from, Timestamp to) throws DBException {
		write(block, name, from, to, true);
	}

	/**
	 * @return the number of blocks inserted or updated; a failing one is left out
	 */
	public int insertOrUpdateBlock(DBResult[] blocks) throws DBException {
		int done = 0;
		for (DBResult b : blocks) {
			// PostgreSQL aborts a transaction after a failed statement. Rolling back to the
			// savepoint taken before each block clears that state, so later blocks can still be
			// written and earlier ones stay pending. Each block is stored at its single time with
			// no end time.
			Savepoint savepoint = setSavepoint();
			try {
				write(b.block, b.name, new Timestamp(b.time), null, true);
				done++;
			} catch (DBException e) {
				rollback(savepoint);
			}
		}
		return done;
	}

	public void insertOrUpdateCheckBlock(BlockStatus st) throws DBException {
		// Keeps one row per name, so a later status replaces the time and status; a null time is
		// stored as NULL.
		update("INSERT INTO " + STATUS_TABLE + " (name, time, status) VALUES (?, ?, ?) ON CONFLICT (name) DO UPDATE"
				+ " SET time = EXCLUDED.time, status = EXCLUDED.status", st.name, st.time == null ? null : new Timestamp(st.time), st.status);
	}

	public void deleteBlock(Timestamp t, String name) throws DBException {
		// Deletes only data starting exactly at t; interval rows starting elsewhere, and the block
		// row, remain.
		update("DELETE FROM " + DATA_TABLE + " WHERE time = ? AND block_id = (SELECT id FROM " + BLOCK_TABLE + " WHERE fullname = ?)",
				t, name);
	}

	public void deleteBlockFromTo2(Timestamp from, Timestamp to, String name) throws DBException {
		// BETWEEN includes both ends, and rows are chosen by start time only.
		update("DELETE FROM " + DATA_TABLE + " WHERE time BETWEEN ? AND ? AND block_id = (SELECT id FROM " + BLOCK_TABLE
				+ " WHERE fullname = ?)", from, to, name);
	}

	/**
	 * @param pattern regular expression over full block names
	 */
	public void deleteMatchBlockFromTo2(Timestamp from, Timestamp to, String pattern) throws DBException {
		// ~ is PostgreSQL's case-sensitive regular expression match and is unanchored, so the
		// pattern matches anywhere in the name unless it uses ^ and $.
		update("DELETE FROM " + DATA_TABLE + " WHERE time BETWEEN ? AND ? AND block_id IN (SELECT id FROM " + BLOCK_TABLE
				+ " WHERE fullname ~ ?)", from, to, pattern);
	}

	// ---------------------------------------------------------------- reading

	private List<DBResult> results(String where, Object... params) throws DBException {
		// Each row is mapped back from XML here, so a row whose XML cannot be mapped fails the
		// whole read.
		return query(SELECT_DATA + where, rs -> new DBResult(rs.getString(1), rs.getTimestamp(2).getTime(), X2O.mapFromXML(rs.getString(3))),
				params);
	}

	private static DBTimeAndValue[] timeAndValues(List<DBResult> results) {
		DBTimeAndValue[] out = new DBTimeAndValue[results.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = new DBTimeAndValue(results.get(i).time, results.get(i).block);
		}
		return out;
	}

	private static Object first(List<DBResult> results) {
		return results.isEmpty() ? null : results.get(0).block;
	}

	/**
	 * Keeps the results at multiples of the pattern's interval ('10m', '1h', '24h'; s, m, h or d) since the epoch.
	 */
	static List<DBResult> onPattern(List<DBResult> results, String timePattern) throws DBException {
		// After trimming, the whole text must be digits followed by one unit letter: " 10m "
		// passes, "1.5h" fails.
		Matcher m = Pattern.compile("(\\d+)([smhd])").matcher(timePattern.trim());
		if (!m.matches()) {
			throw new DBException("Unknown time pattern " + timePattern);
		}
		// Unit length in milliseconds; the last branch means d, since the expression allows only
		// s, m, h and d.
		long unit = "s".equals(m.group(2)) ? 1000L : "m".equals(m.group(2)) ? 60000L : "h".equals(m.group(2)) ? 3600000L : 86400000L;
		long step = Long.parseLong(m.group(1)) * unit;
		List<DBResult> out = new ArrayList<DBResult>();
		for (DBResult r : results) {
			// A block is kept when its time is an exact multiple of the step since the epoch. With
			// '10m' the step is 600000, so a block at :20:00 stays and one at :25:00 or :20:01
			// goes; '24h' keeps only times at UTC midnight.
			if (r.time % step == 0) {
				out.add(r);
			}
		}
		return out;
	}

	/**
	 * The block stored at t, or the interval block covering t; null when there is none.
	 */
	public Object selectBlock(Timestamp t, String name) throws DBException {
		// Matches a row starting at t, or an interval row with time ≤ t ≤ time_to; when several
		// match, the latest start wins. A row with null time_to matches only on time = t, because
		// the comparison with NULL is not true.
		return first(results("b.fullname = ? AND (d.time = ? OR (d.time <= ? AND d.time_to >= ?)) ORDER BY d.time DESC LIMIT 1",
				name, t, t, t));
	}

	/**
	 * Only the block stored at t; null when there is none.
	 */
	public Object selectOnlyBlock(Timestamp t, String name) throws DBException {
		return first(results("b.fullname = ? AND d.time = ?", name, t));
	}

	public DBResult[] selectBlocks(DBKey[] keys) throws DBException {
		DBResult[] out = new DBResult[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// Reads each key with selectBlock, one query per key. A key with no block gets a
			// DBResult whose block is null, so out lines up with keys.
			out[i] = new DBResult(keys[i].name, keys[i].time, selectBlock(new Timestamp(keys[i].time), keys[i].name));
		}
		return out;
	}

	public DBTimeAndValue selectLastBlock(String name) throws DBException {
		// Takes only the latest row of the name; null when the name has no data.
		DBTimeAndValue[] last = timeAndValues(results("b.fullname = ? ORDER BY d.time DESC LIMIT 1", name));
		return last.length == 0 ? null : last[0];
	}

	/**
	 * @param pattern regular expression over full block names
	 */
	public DBResult[] selectLastMatchBlock(String pattern) throws DBException {
		// Takes each block's latest row, then filters those by the pattern; the output is sorted
		// by full name.
		return results("(d.block_id, d.time) IN (SELECT block_id, max(time) FROM " + DATA_TABLE + " GROUP BY block_id)"
				+ " AND b.fullname ~ ? ORDER BY b.fullname", pattern).toArray(new DBResult[0]);
	}

	public Timestamp selectLastTime() throws DBException {
		// max over an empty table gives one row holding NULL, so the result is null instead of an
		// error.
		return query("SELECT max(time) FROM " + DATA_TABLE, rs -> rs.getTimestamp(1)).get(0);
	}

	/**
	 * The blocks stored in the range and the interval blocks overlapping it.
	 */
	public DBTimeAndValue[] selectBlockFromTo(Timestamp from, Timestamp to, String name) throws DBException {
		return timeAndValues(blocksFromTo(from, to, name));
	}

	private List<DBResult> blocksFromTo(Timestamp from, Timestamp to, String name) throws DBException {
		// Overlap test: an interval row counts when it starts by to and ends at or after from. A
		// single-time row falls back to its own time, so it counts when from ≤ time ≤ to.
		return results("b.fullname = ? AND d.time <= ? AND coalesce(d.time_to, d.time) >= ? ORDER BY d.time", name, to, from);
	}

	public DBTimeAndValue[] selectBlockFromTo(Timestamp from, Timestamp to, String timePattern, String name) throws DBException {
		return timeAndValues(onPattern(blocksFromTo(from, to, name), timePattern));
	}

	/**
	 * Only the blocks stored in the range.
	 */
	public DBTimeAndValue[] selectOnlyBlockFromTo(Timestamp from, Timestamp to, String name) throws DBException {
		return timeAndValues(onlyBlocksFromTo(from, to, name));
	}

	private List<DBResult> onlyBlocksFromTo(Timestamp from, Timestamp to, String name) throws DBException {
		// Start time only, so an interval row starting before from is left out even if it reaches
		// into the range.
		return results("b.fullname = ? AND d.time BETWEEN ? AND ? ORDER BY d.time", name, from, to);
	}

	public DBTimeAndValue[] selectOnlyBlockFromTo(Timestamp from, Timestamp to, String timePattern, String name) throws DBException {
		return timeAndValues(onPattern(onlyBlocksFromTo(from, to, name), timePattern));
	}

	/**
	 * The blocks of the type stored in the range whose name and place start with the prefixes (null for any).
	 */
	public DBTimeAndValue[] selectBlocksFromTo(Timestamp from, Timestamp to, String type, String namePrefix, String sitePrefix)
			throws DBException {
		// starts_with with "" matches every string, so a null prefix selects all names or places;
		// the type must match exactly.
		return timeAndValues(results("b.type = ? AND starts_with(b.name, ?) AND starts_with(b.place, ?) AND d.time BETWEEN ? AND ?"
				+ " ORDER BY d.time, b.fullname", type, namePrefix == null ? "" : namePrefix, sitePrefix == null ? "" : sitePrefix, from, to));
	}

	/**
	 * @param pattern regular expression over full block names
	 */
	public DBResult[] selectMatchBlockFromTo(Timestamp from, Timestamp to, String pattern) throws DBException {
		return matchBlocksFromTo(from, to, pattern).toArray(new DBResult[0]);
	}

	private List<DBResult> matchBlocksFromTo(Timestamp from, Timestamp to, String pattern) throws DBException {
		return results("b.fullname ~ ? AND d.time BETWEEN ? AND ? ORDER BY d.time, b.fullname", pattern, from, to);
	}

	public DBResult[] selectMatchBlockFromTo(Timestamp from, Timestamp to, String timePattern, String pattern) throws DBException {
		return onPattern(matchBlocksFromTo(from, to, pattern), timePattern).toArray(new DBResult[0]);
	}

	/**
	 * The blocks of the name stored or changed in the range.
	 */
	public DBResult[] selectUpdatedBlockFromTo(Timestamp from, Timestamp to, String name) throws DBException {
		// Selects by when the row was last written, not by its block time; the output is still
		// ordered by block time.
		return results("b.fullname = ? AND d.updated BETWEEN ? AND ? ORDER BY d.time", name, from, to).toArray(new DBResult[0]);
	}

	// ---------------------------------------------------------------- values

	private static Object valueAt(Object block, String path) throws DBException {
		try {
			// A null block gives a null value, so a missing block is not an error, but a path the
			// block lacks is.
			return block == null ? null : XAccess.getObject(block, path);
		} catch (Exception e) {
			throw new DBException("No element " + path + " in " + block.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	private static DBTimeAndValue[] values(List<DBResult> blocks, String path) throws DBException {
		DBTimeAndValue[] out = new DBTimeAndValue[blocks.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = new DBTimeAndValue(blocks.get(i).time, valueAt(blocks.get(i).block, path));
		}
		return out;
	}

	public Object selectValue(Timestamp t, String name, String path) throws DBException {
		return valueAt(selectBlock(t, name), path);
	}

	public DBTimeAndValue[] selectValueFromTo(Timestamp from, Timestamp to, String name, String path) throws DBException {
		// Uses only blocks starting in the range, not covering intervals; values may be null or
		// non-numeric.
		return values(onlyBlocksFromTo(from, to, name), path);
	}

	public DBTimeAndValue[] selectValueFromTo(Timestamp from, Timestamp to, String timePattern, String name, String path)
			throws DBException {
		return values(onPattern(onlyBlocksFromTo(from, to, name), timePattern), path);
	}

	/**
	 * The series of the items joined on time; numbers come as Double.
	 */
	public DBSelectedValues[] selectValueFromTo(Timestamp from, Timestamp to, DBBlockSelectItem[] items) throws DBException {
		// Runs one query per item; join then merges the series by time.
		DBTimeAndValue[][] series = new DBTimeAndValue[items.length][];
		for (int k = 0; k < items.length; k++) {
			series[k] = selectValueFromTo(from, to, items[k].localBlockName, items[k].localPath);
		}
		return join(series);
	}

	/**
	 * The series of the items joined on time, each value the text at the path of the stored XML.
	 */
	public DBSelectedValues[] selectValueXMLFromTo(Timestamp from, Timestamp to, DBBlockSelectItem[] items) throws DBException {
		DBTimeAndValue[][] series = new DBTimeAndValue[items.length][];
		for (int k = 0; k < items.length; k++) {
			String path = items[k].localPath;
			List<DBTimeAndValue> texts = query("SELECT d.time, d.xml FROM " + DATA_TABLE + " d JOIN " + BLOCK_TABLE
					+ " b ON b.id = d.block_id WHERE b.fullname = ? AND d.time BETWEEN ? AND ? ORDER BY d.time", rs -> {
						// The stored XML is parsed and read by path without mapping it to an
						// object, so the value is the text fragment XAccess returns; join leaves
						// non-numbers unchanged.
						Document xml = X2O.loadXML(rs.getString(2));
						return new DBTimeAndValue(rs.getTimestamp(1).getTime(), XAccess.getStringFragment(xml, path));
					}, items[k].localBlockName, from, to);
			series[k] = texts.toArray(new DBTimeAndValue[0]);
		}
		return join(series);
	}

	/**
	 * Like selectValueFromTo, each item within its own firstTime and lastTime, converted from its sourceUnit to its
	 * targetUnit when both are given.
	 */
	public DBSelectedValues[] selectTimeSeriesData(Long from, Long to, DBBlockSelectItem[] items) throws DBException {
		DBTimeAndValue[][] series = new DBTimeAndValue[items.length][];
		for (int k = 0; k < items.length; k++) {
			DBBlockSelectItem item = items[k];
			// Each item's window is the overlap of the call's range and the item's own firstTime
			// and lastTime: from 0 and to 100 with firstTime 40 give 40 to 100. When they do not
			// overlap, first > last and BETWEEN finds nothing.
			long first = item.firstTime == null ? from : Math.max(from, item.firstTime);
			long last = item.lastTime == null ? to : Math.min(to, item.lastTime);
			series[k] = selectValueFromTo(new Timestamp(first), new Timestamp(last), item.localBlockName, item.localPath);
			if (item.sourceUnit != null && item.targetUnit != null) {
				for (DBTimeAndValue v : series[k]) {
					// Converts in place in the arrays just read. When both units are set, a
					// non-numeric value becomes null instead of passing through.
					v.value = v.value instanceof Number ? Unit.convert(((Number) v.value).doubleValue(), item.sourceUnit, item.targetUnit) : null;
				}
			}
		}
		return join(series);
	}

	private static DBSelectedValues[] join(DBTimeAndValue[][] series) {
		// The TreeMap keeps rows in ascending time across all series, and each row has one slot
		// per series, null where a series has no value. Series 0 at times 0 and 10 and series 1 at
		// 10 and 20 give rows 0:[a,null], 10:[b,c], 20:[null,d].
		TreeMap<Long, Object[]> rows = new TreeMap<Long, Object[]>();
		for (int k = 0; k < series.length; k++) {
			for (DBTimeAndValue v : series[k]) {
				// Every Number becomes a Double, so Integer and Long elements look alike to
				// callers.
				Object value = v.value instanceof Number ? (Object) ((Number) v.value).doubleValue() : v.value;
				// A second value of the same series at the same time overwrites the first.
				rows.computeIfAbsent(v.time, t -> new Object[series.length])[k] = value;
			}
		}
		List<DBSelectedValues> out = new ArrayList<DBSelectedValues>();
		for (Map.Entry<Long, Object[]> row : rows.entrySet()) {
			DBSelectedValues s = new DBSelectedValues();
			s.time = row.getKey();
			s.value = row.getValue();
			out.add(s);
		}
		return out.toArray(new DBSelectedValues[out.size()]);
	}

	// ---------------------------------------------------------------- aggregates

	/**
	 * The aggregate of the numeric values: funct 0 or min, 1 or max, 3 or avg, 4 or interval-avg (the average
	 * weighted by time); null when there is no value.
	 */
	static Double aggregate(String funct, DBTimeAndValue[] values) throws DBException {
		// Non-numeric and null values are dropped first, and the result is null when none remain;
		// each function then works on the remaining numbers in their given order.
		List<DBTimeAndValue> numbers = new ArrayList<DBTimeAndValue>();
		for (DBTimeAndValue v : values) {
			if (v.value instanceof Number) {
				numbers.add(v);
			}
		}
		if (numbers.isEmpty()) {
			return null;
		}
		// Seeds with the first number; min and max then compare against every number, the first
		// included, which does not change the result.
		double result = ((Number) numbers.get(0).value).doubleValue();
		switch (funct) {
		case "0":
		case "min":
			for (DBTimeAndValue v : numbers) {
				result = Math.min(result, ((Number) v.value).doubleValue());
			}
			return result;
		case "1":
		case "max":
			for (DBTimeAndValue v : numbers) {
				result = Math.max(result, ((Number) v.value).doubleValue());
			}
			return result;
		case "3":
		case "avg":
			double sum = 0;
			for (DBTimeAndValue v : numbers) {
				sum += ((Number) v.value).doubleValue();
			}
			return sum / numbers.size();
		case "4":
		case "interval-avg":
			double area = 0;
			for (int i = 1; i < numbers.size(); i++) {
				// Trapezoid rule: each pair of neighbouring samples adds their mean times the time
				// between them. For 2 at t=0, 4 at t=10 and 4 at t=30, the area is 3·10 + 4·20 =
				// 110 over a span of 30, giving about 3.67. Times must ascend, as the range reads
				// return them.
				area += (((Number) numbers.get(i - 1).value).doubleValue() + ((Number) numbers.get(i).value).doubleValue()) / 2
						* (numbers.get(i).time - numbers.get(i - 1).time);
			}
			long span = numbers.get(numbers.size() - 1).time - numbers.get(0).time;
			// A single number, or all numbers at one time, gives a span of 0; the first number is
			// then returned instead of dividing by zero.
			return span == 0 ? result : area / span;
		default:
			// Reached by "2" or any other unlisted text after the non-numbers are dropped; when no
			// number remains, null returns earlier without checking funct.
			throw new DBException("Unknown aggregate function " + funct);
		}
	}

	public Object selectAggregateFromTo(String funct, Timestamp from, Timestamp to, String name, String path) throws DBException {
		return aggregate(funct, selectValueFromTo(from, to, name, path));
	}

	public Object selectAggregateFromTo(String funct, Timestamp from, Timestamp to, String timePattern, String name, String path)
			throws DBException {
		return aggregate(funct, selectValueFromTo(from, to, timePattern, name, path));
	}

	/**
	 * The blocks whose value is the aggregate (min or max).
	 */
	private DBTimeAndValue[] aggregateBlocks(String funct, List<DBResult> blocks, String path) throws DBException {
		// Only min and max pick out actual blocks, since an average need not equal any stored
		// value.
		if (!funct.matches("0|1|min|max")) {
			throw new DBException("No block has the aggregate " + funct);
		}
		DBTimeAndValue[] values = values(blocks, path);
		Double aggregate = aggregate(funct, values);
		List<DBTimeAndValue> out = new ArrayList<DBTimeAndValue>();
		for (int i = 0; i < values.length; i++) {
			// Exact double comparison with an aggregate computed from these same values, so every
			// block tied at the min or max is returned. When no value is numeric, aggregate is
			// null, this test is never reached, and the result is empty.
			if (values[i].value instanceof Number && ((Number) values[i].value).doubleValue() == aggregate) {
				// Returns the whole block with its time, not just the element.
				out.add(new DBTimeAndValue(blocks.get(i).time, blocks.get(i).block));
			}
		}
		return out.toArray(new DBTimeAndValue[out.size()]);
	}

	public DBTimeAndValue[] selectAggregateBlockFromTo(String funct, Timestamp from, Timestamp to, String name, String path)
			throws DBException {
		return aggregateBlocks(funct, onlyBlocksFromTo(from, to, name), path);
	}

	public DBTimeAndValue[] selectAggregateBlockFromTo(String funct, Timestamp from, Timestamp to, String timePattern, String name,
			String path) throws DBException {
		return aggregateBlocks(funct, onPattern(onlyBlocksFromTo(from, to, name), timePattern), path);
	}

	/**
	 * @param minTime first time of day (UTC, HH:mm or HH:mm:ss) of the blocks taken
	 * @param maxTime last time of day
	 */
	public DBTimeAndValue[] selectAggregateBlockFromTo(String funct, Timestamp from, Timestamp to, String name, String path,
			String minTime, String maxTime) throws DBException {
		// LocalTime.parse takes ISO times such as 06:00 or 06:00:30; other text throws
		// DateTimeParseException, which is not a DBException.
		LocalTime min = LocalTime.parse(minTime);
		LocalTime max = LocalTime.parse(maxTime);
		List<DBResult> inWindow = new ArrayList<DBResult>();
		for (DBResult r : onlyBlocksFromTo(from, to, name)) {
			// Compares the UTC time of day with both ends included; a window whose min is after
			// its max keeps nothing.
			LocalTime time = Instant.ofEpochMilli(r.time).atOffset(ZoneOffset.UTC).toLocalTime();
			if (!time.isBefore(min) && !time.isAfter(max)) {
				inWindow.add(r);
			}
		}
		return aggregateBlocks(funct, inWindow, path);
	}

	// ---------------------------------------------------------------- export

	public String exportDataFromTo(Long from, Long to, DBExportDataItem e, String fileType) throws DBException {
		return exportDataFromTo(from, to, e, fileType, null);
	}

	public String exportDataFromTo(Long from, Long to, DBExportDataItem e, String fileType, String fname) throws DBException {
		return exportDataFromTo(from, to, e, fileType, fname, null, null);
	}

	public String exportDataFromTo(Long from, Long to, DBExportDataItem e, String fileType, String fname, Long timeToInHeader,
			Long timeFromInHeader) throws DBException {
		return exportDataFromTo(from, to, e, fileType, fname, timeToInHeader, timeFromInHeader, "UTC");
	}

	/**
	 * Writes the items' values of the range, a row per time, into a csv or xls file of the web application.
	 *
	 * @param timeType UTC, or LCT for the local time of this machine
	 * @return the file's URL
	 */
	public String exportDataFromTo(Long from, Long to, DBExportDataItem e, String fileType, String fname, Long timeToInHeader,
			Long timeFromInHeader, String timeType) throws DBException {
		// Checked before any query, so an unknown type fails without reading data.
		if (!"csv".equals(fileType) && !"xls".equals(fileType)) {
			throw new DBException("Unknown export file type " + fileType);
		}
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
				.withZone("LCT".equals(timeType) ? ZoneId.systemDefault() : ZoneOffset.UTC);
		List<List<Object>> lines = new ArrayList<List<Object>>();
		if (timeFromInHeader != null || timeToInHeader != null) {
			// An optional first line when either header time is set; a missing one leaves its cell
			// empty.
			lines.add(List.of("From", timeFromInHeader == null ? "" : format.format(Instant.ofEpochMilli(timeFromInHeader)), "To",
					timeToInHeader == null ? "" : format.format(Instant.ofEpochMilli(timeToInHeader))));
		}
		List<Object> header = new ArrayList<Object>();
		header.add("Time (" + timeType + ")");
		for (int k = 0; k < e.items.length; k++) {
			// Items without a header get their block name and path, also when headers is shorter
			// than items.
			header.add(e.headers != null && k < e.headers.length ? e.headers[k] : e.items[k].localBlockName + " " + e.items[k].localPath);
		}
		lines.add(header);
		// Data come from the time-joined selectValueFromTo, so each line has one cell per item,
		// null where that item has no value at that time.
		for (DBSelectedValues row : selectValueFromTo(new Timestamp(from), new Timestamp(to), e.items)) {
			List<Object> line = new ArrayList<Object>();
			line.add(format.format(Instant.ofEpochMilli(row.time)));
			for (Object value : row.value) {
				line.add(value);
			}
			lines.add(line);
		}
		String name = (fname == null ? "export" : fname) + "_"
				+ DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneOffset.UTC).format(Instant.now()) + "." + fileType;
		File file = new File(EXPORT_DIRECTORY, name);
		// Creates the export directory on first use; if it is still missing, the stream fails and
		// the error is wrapped below.
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			if ("csv".equals(fileType)) {
				PrintWriter w = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
				for (List<Object> line : lines) {
					List<String> cells = new ArrayList<String>();
					for (Object cell : line) {
						// Null cells become empty text, so a missing value leaves ;; between its
						// neighbours; other values use toString, e.g. 3.5.
						cells.add(cell == null ? "" : cell.toString());
					}
					w.println(String.join(";", cells));
				}
				// The writer wraps os, which the try closes; flush pushes out the buffered text
				// before that.
				w.flush();
			} else {
				try (HSSFWorkbook book = new HSSFWorkbook()) {
					Sheet sheet = book.createSheet("export");
					for (int r = 0; r < lines.size(); r++) {
						Row row = sheet.createRow(r);
						for (int c = 0; c < lines.get(r).size(); c++) {
							Object cell = lines.get(r).get(c);
							// Numbers become numeric cells so spreadsheets can compute with them,
							// null leaves the cell absent, and everything else, including the time
							// column, is text.
							if (cell instanceof Number) {
								row.createCell(c).setCellValue(((Number) cell).doubleValue());
							} else if (cell != null) {
								row.createCell(c).setCellValue(cell.toString());
							}
						}
					}
					book.write(os);
				}
			}
		} catch (Exception ex) {
			throw error(ex);
		}
		// Returns a site-relative URL, not a file path.
		return EXPORT_URL + name;
	}

	// ---------------------------------------------------------------- hit counter

	/**
	 * Stores a hit and commits it.
	 *
	 * @param idCache ids of the texts already stored
	 */
	public void insertHitCounterData(Map<String, Integer> idCache, Timestamp t, String ip, String inf) throws DBException {
		// The cache is owned by the caller and filled here; a hit whose text is cached skips both
		// text queries.
		Integer id = idCache.get(inf);
		if (id == null) {
			// ON CONFLICT keeps an existing text row, so the select gets its id whether it is new
			// or old.
			update("INSERT INTO " + HIT_TEXT_TABLE + " (text) VALUES (?) ON CONFLICT DO NOTHING", inf);
			id = query("SELECT id FROM " + HIT_TEXT_TABLE + " WHERE text = ?", rs -> rs.getInt(1), inf).get(0);
		}
		update("INSERT INTO " + HIT_TABLE + " (time, ip, text_id) VALUES (?, ?, ?)", t, ip, id);
		// Commits the hit and anything else pending on this connection.
		commit();
		// Filled only after the commit succeeds, so a failed insert leaves no id cached.
		idCache.put(inf, id);
	}
}
