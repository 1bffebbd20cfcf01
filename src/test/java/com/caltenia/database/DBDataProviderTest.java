/*
 * Exercises DBDataProvider against a live PostgreSQL database. configure writes the DBConfig XML
 * once for the class, and emptyStore drops and recreates all tables before each test, so every
 * test starts with no blocks. Tests store DoubleElement and other blocks under names of the form
 * type/name@place, at times counted in minutes from T0. They then check reading back one block, a
 * range or a regular-expression match, calls through the RPC test server, aggregates, exports,
 * transactions and SQL helper functions. Static S-methods are called with no explicit connection,
 * while instance methods are wrapped in connect and disconnect.
 */
package com.caltenia.database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Savepoint;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.caltenia.agentspace.BlockStatus;
import com.caltenia.database.util.DBConfigUtils;
import com.caltenia.ims.data.DoubleElement;
import com.caltenia.ims.data.Length;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.rpc.TestServer;

/**
 * Runs on the PostgreSQL server that the environment's PGHOST, PGPORT, PGUSER and PGDATABASE name (.ci/run starts
 * one), written into the database configuration.
 */
public class DBDataProviderTest {

	static final long T0 = 1704067200000L; // 2024-01-01 00:00 UTC
	/**
	 * One minute in milliseconds. Every test time is T0 plus a multiple of it.
	 */
	static final long MIN = 60000L;

	@BeforeAll
	public static void configure() throws Exception {
		String env = System.getenv("PGPORT");
		// Without PGPORT the whole class fails here, instead of later with a connection error.
		assertNotNull(env, "PGPORT names the test database server");
		// Overwrites the file at the path DBConfigUtils names with an empty password and one
		// connection called default, the one that DBDataProvider("default") selects below. Unset
		// PGHOST, PGDATABASE or PGUSER fall back to the literals given here.
		Files.writeString(Paths.get(DBConfigUtils.DB_CONFIG_FILE), "<x xclass=\"com.caltenia.database.DBConfig\" type=\"postgresql\" host=\""
				+ System.getenv().getOrDefault("PGHOST", "127.0.0.1") + "\" port=\"" + env + "\" dbid=\""
				+ System.getenv().getOrDefault("PGDATABASE", "ims") + "\" user=\"" + System.getenv().getOrDefault("PGUSER", "postgres")
				+ "\" password=\"\"><connections><x name=\"default\"/></connections></x>");
	}

	@BeforeEach
	void emptyStore() throws Exception {
		// The drop and the create take effect only once the commit below runs.
		DBDataProvider db = new DBDataProvider();
		db.connect();
		db.dropAllTables();
		db.createAllTables();
		db.commit();
		db.disconnect();
	}

	static DoubleElement element(double value, String unit) {
		DoubleElement e = new DoubleElement();
		e.value = value;
		e.unit = unit;
		return e;
	}

	/**
	 * Throws ClassCastException if the block read back is not a DoubleElement.
	 */
	static Double value(Object block) {
		return ((DoubleElement) block).value;
	}

	@Test
	void connectionsCommitAndRollBack() throws Exception {
		DBDataProvider db = new DBDataProvider("default");
		assertFalse(db.realConnected());
		db.connect();
		assertTrue(db.realConnected());
		// Trace: value 1 is committed, value 2 is undone by the rollback to the savepoint, and
		// value 3 by the full rollback after the commit, so the ten-minute range holds exactly one
		// block.
		db.insertBlock(T0, "m/temperature", element(1, "°C"));
		Savepoint savepoint = db.setSavepoint();
		db.insertBlock(T0 + MIN, "m/temperature", element(2, "°C"));
		db.rollback(savepoint);
		db.commit();
		db.insertBlock(T0 + 2 * MIN, "m/temperature", element(3, "°C"));
		db.rollback();
		assertEquals(1, DBDataProvider.selectSBlockFromTo(T0, T0 + 10 * MIN, "m/temperature").length);
		assertTrue(db.getConnSettings().startsWith("postgresql;"));
		assertEquals(db.getConnSettings(), DBDataProvider.getSConnSettings());
		db.disconnect();
		assertFalse(db.realConnected());
	}

	@Test
	void tablesAreCreatedRecreatedAndDropped() throws Exception {
		// Written through the static path, which keeps the block without a commit here. The
		// instance then recreates only the data tables, so the block is gone but the block table
		// still exists.
		DBDataProvider.insertSBlock(T0, "m/temperature", element(1, "°C"));
		DBDataProvider db = new DBDataProvider();
		db.connect();
		db.recreateAllDataTables();
		db.commit();
		assertNull(DBDataProvider.selectSBlock(T0, "m/temperature"));
		// count(*) returns one row even over an empty table, hence length 1.
		assertEquals(1, DBDataProvider.executeSSelect("SELECT count(*) FROM {block}").length);
		db.dropAllTables();
		db.commit();
		assertThrows(DBException.class, () -> DBDataProvider.executeSSelect("SELECT count(*) FROM {block}"));
		db.createAllTables();
		db.commit();
		db.disconnect();
	}

	@Test
	void blocksAreStoredAndReadBackAsTheirClasses() throws Exception {
		assertNull(DBDataProvider.selectSBlock(T0, "save/VisibilityInfo"));
		DBDataProvider.insertSBlock(T0, "m/temperature", element(1, "°C"));
		// A second insert with the same name and time is refused; insertOrUpdateSBlock, used
		// below, is the call that replaces a value.
		assertThrows(DBException.class, () -> DBDataProvider.insertSBlock(T0, "m/temperature", element(9, "°C")));
		// Counts has an int array field, so the insert fails, and the loop below checks that no
		// block row named m/counts survived the failure.
		assertThrows(DBException.class, () -> DBDataProvider.insertSBlock(T0, "m/counts", new Counts()));
		for (Object row : DBDataProvider.executeSSelect("SELECT fullname FROM {block}")) {
			assertNotEquals("m/counts", ((Object[]) row)[0], "nothing of a failed insert is kept");
		}
		DBDataProvider.insertOrUpdateSBlock(T0, "m/temperature", element(2, "°C"));
		// An interval block from T0 + 1 min to T0 + 10 min that the next line extends to T0 + 20
		// min. A read at T0 + 15 min therefore finds it, while selectSOnlyBlock matches only its
		// start time.
		DBDataProvider.insertSBlock(T0 + MIN, T0 + 10 * MIN, "m/visibility@north", element(5000, "m"));
		DBDataProvider.insertOrUpdateSBlock(T0 + MIN, T0 + 20 * MIN, "m/visibility@north", element(4000, "m"));
		Length length = new Length();
		length.value = 7.0;
		// Two of the three results are written; the one whose block is null is not counted.
		assertEquals(2, DBDataProvider.insertOrUpdateSBlock(new DBResult[] { new DBResult("m/length", T0, length),
				new DBResult("m/length", T0 + MIN, length), new DBResult("m/bad", T0, null) }));
		BlockStatus status = new BlockStatus();
		status.name = "m/temperature";
		status.time = T0;
		status.status = "checked";
		// The same name and time are written twice, so the status table ends with one row holding
		// the later value.
		DBDataProvider.insertOrUpdateCheckSBlock(status);
		status.status = "corrected";
		DBDataProvider.insertOrUpdateCheckSBlock(status);

		assertEquals(2.0, value(DBDataProvider.selectSBlock(T0, "m/temperature")));
		assertEquals(Length.class, DBDataProvider.selectSBlock(T0, "m/length").getClass());
		assertEquals(4000.0, value(DBDataProvider.selectSBlock(T0 + 15 * MIN, "m/visibility@north")), "the interval covers the time");
		assertNull(DBDataProvider.selectSOnlyBlock(T0 + 15 * MIN, "m/visibility@north"));
		assertNotNull(DBDataProvider.selectSOnlyBlock(T0 + MIN, "m/visibility@north"));
		// A key with no stored block still gets a result, with a null block, in its position.
		DBResult[] byKeys = DBDataProvider.selectSBlocks(new DBKey[] { new DBKey("m/length", T0 + MIN), new DBKey("m/length", T0 + 5 * MIN) });
		assertEquals(7.0, ((Length) byKeys[0].block).value);
		assertNull(byKeys[1].block);
		DBTimeAndValue last = DBDataProvider.selectSLastBlock("m/length");
		assertEquals(T0 + MIN, last.time);
		DBDataProvider db = new DBDataProvider();
		db.connect();
		// The anchored pattern selects exactly the two names, and the result holds one last block
		// per name, in name order.
		DBResult[] lastOfEach = db.selectLastMatchBlock("^m/(length|temperature)$");
		db.disconnect();
		assertEquals(List.of("m/length", "m/temperature"), List.of(lastOfEach[0].name, lastOfEach[1].name));
		// The latest time is T0 + 1 min, the start shared by the length and visibility blocks; the
		// visibility interval's end at T0 + 20 min does not count.
		assertEquals(T0 + MIN, DBDataProvider.selectSLastTime().getTime());
		Object[] statusRow = (Object[]) DBDataProvider.executeSSelect("SELECT status FROM {status}")[0];
		assertEquals("corrected", statusRow[0]);
	}

	/** A block that cannot be written as XML. */
	public static class Counts {
		public int[] counts = { 1 };
	}

	/**
	 * Six samples ten minutes apart, from T0 to T0 + 50 min. Temperature is 0, 1, 8, 3, 4, 5
	 * (index 2 holds 8), north wind is 0, 2, 4, 6, 8, 10 m/s and south wind is constantly 1.
	 */
	static void storeSeries() throws Exception {
		for (int i = 0; i < 6; i++) {
			DBDataProvider.insertSBlock(T0 + i * 10 * MIN, "m/temperature", element(i == 2 ? 8 : i, "°C"));
			DBDataProvider.insertSBlock(T0 + i * 10 * MIN, "m/wind@north", element(i * 2, "m/s"));
			DBDataProvider.insertSBlock(T0 + i * 10 * MIN, "m/wind@south", element(1, "m/s"));
		}
	}

	@Test
	void blocksAreServedThroughTheRpcServer() throws Exception {
		storeSeries();
		// The static method runs on the observer test server over HTTP. The range includes both
		// ends, so blocks[1] is the sample at T0 + 10 min.
		DBTimeAndValue[] blocks = (DBTimeAndValue[]) TestServer.call(TestServer.observer(), DBDataProvider.class.getName(),
				"selectSBlockFromTo", T0, T0 + 10 * MIN, "m/temperature");
		assertEquals(1.0, value(blocks[1].value));

		DBExportDataItem export = new DBExportDataItem();
		export.items = new DBBlockSelectItem[] { new DBBlockSelectItem("m/temperature", "value") };
		// The export returns a URL relative to the server, resolved against the observer address
		// for the download. Its only row is the temperature 0 at T0.
		String url = (String) TestServer.call(TestServer.observer(), DBDataProvider.class.getName(), "exportSDataFromTo", T0, T0, export, "csv");
		try (InputStream file = new URL(new URL(TestServer.observer()), url).openStream()) {
			assertTrue(new String(file.readAllBytes(), StandardCharsets.UTF_8).endsWith("2024-01-01 00:00:00;0.0\n"));
		}
	}

	@Test
	void blocksAreReadAndDeletedOverRanges() throws Exception {
		storeSeries();
		// Starts one minute in the past. This bounds write times, not block times, for
		// selectSUpdatedBlockFromTo below.
		long start = System.currentTimeMillis() - 60000;
		// Replaces the sample at T0 + 50 min (5) with 50, so the count stays at six.
		DBDataProvider.insertOrUpdateSBlock(T0 + 50 * MIN, "m/temperature", element(50, "°C"));
		assertEquals(6, DBDataProvider.selectSBlockFromTo(T0, T0 + 60 * MIN, "m/temperature").length);
		// The "30m" step keeps one sample per 30 minutes, here those at T0 and T0 + 30 min.
		assertEquals(List.of(T0, T0 + 30 * MIN), List.of(DBDataProvider.selectSBlockFromTo(T0, T0 + 60 * MIN, "30m", "m/temperature")[0].time,
				DBDataProvider.selectSBlockFromTo(T0, T0 + 60 * MIN, "30m", "m/temperature")[1].time));
		assertEquals(1, DBDataProvider.selectSOnlyBlockFromTo(T0, T0 + 60 * MIN, "1h", "m/temperature").length);
		DBResult[] winds = DBDataProvider.selectSMatchBlockFromTo(T0, T0 + 10 * MIN, "^m/wind@");
		// The pattern matches both places. Results come time by time, each time with north before
		// south: two times times two names.
		assertEquals(List.of("m/wind@north", "m/wind@south", "m/wind@north", "m/wind@south"),
				List.of(winds[0].name, winds[1].name, winds[2].name, winds[3].name));
		// With "1h" only T0 falls in the range, giving one result per wind name.
		assertEquals(2, DBDataProvider.selectSMatchBlockFromTo(T0, T0 + 60 * MIN, "1h", "^m/wind").length);
		DBResult[] updated = DBDataProvider.selectSUpdatedBlockFromTo(start, System.currentTimeMillis() + 60000, "m/temperature");
		// All six temperature rows, including the one just updated, were written inside the
		// window.
		assertEquals(6, updated.length);
		assertEquals(6, DBDataProvider.selectSBlocksFromTo(T0, T0 + 60 * MIN, "m", "wind", "no", null).length);

		DBDataProvider.deleteSBlock(T0, "m/temperature");
		DBDataProvider.deleteSBlockFromTo(T0 + 10 * MIN, T0 + 30 * MIN, "m/temperature");
		// Deleting T0 and then T0 + 10 to T0 + 30 min removes four of the six samples, which
		// leaves those at T0 + 40 and T0 + 50 min.
		assertEquals(2, DBDataProvider.selectSBlockFromTo(T0, T0 + 60 * MIN, "m/temperature").length);
		DBDataProvider.deleteSMatchBlockFromTo(T0, T0 + 20 * MIN, "^m/wind");
		// The match delete removes the north samples at T0, T0 + 10 and T0 + 20 min, which leaves
		// three.
		assertEquals(3, DBDataProvider.selectSBlockFromTo(T0, T0 + 60 * MIN, "m/wind@north").length);
	}

	@Test
	void elementValuesAreSelectedJoinedAndConverted() throws Exception {
		storeSeries();
		// The sample at T0 + 20 min is the 8 that storeSeries puts at index 2.
		assertEquals(8.0, DBDataProvider.selectSValue(T0 + 20 * MIN, "m/temperature", "value"));
		DBTimeAndValue[] series = DBDataProvider.selectSValueFromTo(T0, T0 + 60 * MIN, "m/temperature", "value");
		assertEquals(6, series.length);
		// A 20-minute step over the hour keeps T0, T0 + 20 and T0 + 40 min.
		assertEquals(3, DBDataProvider.selectSValueFromTo(T0, T0 + 60 * MIN, "20m", "m/temperature", "value").length);
		DBBlockSelectItem wind = new DBBlockSelectItem("m/wind@north", "value");
		wind.sourceUnit = "m/s";
		wind.targetUnit = "km/h";
		DBBlockSelectItem[] items = { new DBBlockSelectItem("m/temperature", "value"), wind };
		// With temperature missing at T0 + 10 min, joined row 1 has a null temperature but keeps
		// the wind value. That value is the raw 2 m/s, because this call does not apply the unit
		// conversion.
		DBDataProvider.deleteSBlock(T0 + 10 * MIN, "m/temperature");
		DBSelectedValues[] joined = DBDataProvider.selectSValueFromTo(T0, T0 + 60 * MIN, items);
		assertEquals(6, joined.length);
		assertNull(joined[1].value[0]);
		assertEquals(2.0, joined[1].value[1]);

		wind.firstTime = T0 + 30 * MIN; // converted before anything else has loaded the units
		// firstTime limits the series to T0 + 30, 40 and 50 min; the first value is 6 m/s × 3.6 =
		// 21.6 km/h.
		DBSelectedValues[] timeSeries = DBDataProvider.selectSTimeSeriesData(T0, T0 + 60 * MIN, new DBBlockSelectItem[] { wind });
		assertEquals(3, timeSeries.length);
		assertEquals(21.6, (Double) timeSeries[0].value[0], 1e-9);
		// Cleared so that the next call covers the whole range again.
		wind.firstTime = null;

		String[] xml = DBDataProvider.selectSMapValueFromTo(T0, T0 + 60 * MIN, new Object[] { items }, null, true);
		DBSelectedValues[] converted = (DBSelectedValues[]) X2O.mapFromXML(xml[0]);
		// Row 1 of the decoded XML holds the converted wind, 2 m/s × 3.6 = 7.2 km/h; row 2 holds
		// the temperature 8.
		assertEquals(7.2, (Double) converted[1].value[1], 1e-9);
		assertEquals(8.0, converted[2].value[0]);

		DBDataProvider db = new DBDataProvider();
		db.connect();
		// The path "unit" selects the stored element's unit instead of its value.
		assertEquals("m/s", db.selectValueXMLFromTo(T0, T0 + 60 * MIN, new DBBlockSelectItem[] { new DBBlockSelectItem("m/wind@north", "unit") })[0].value[0]);
		db.disconnect();
	}

	@Test
	void aggregatesAndTheirBlocks() throws Exception {
		storeSeries();
		assertEquals(0.0, DBDataProvider.selectSAggregateFromTo("min", T0, T0 + 60 * MIN, "m/temperature", "value"));
		assertEquals(8.0, DBDataProvider.selectSAggregateFromTo("1", T0, T0 + 60 * MIN, "m/temperature", "value"));
		// The mean of 0, 1, 8, 3, 4 and 5 is 21 / 6.
		assertEquals(21 / 6.0, (Double) DBDataProvider.selectSAggregateFromTo("avg", T0, T0 + 60 * MIN, "m/temperature", "value"), 1e-9);
		assertEquals(5.0, DBDataProvider.selectSAggregateFromTo("interval-avg", T0, T0 + 60 * MIN, "m/wind@north", "value"));
		// Max over the 30-minute samples only, at T0 (0) and T0 + 30 min (3), is 3; the 8 at T0 +
		// 20 min is skipped.
		assertEquals(3.0, DBDataProvider.selectSAggregateFromTo("max", T0, T0 + 60 * MIN, "30m", "m/temperature", "value"));
		// An aggregate name the provider does not know fails with DBException.
		assertThrows(DBException.class, () -> DBDataProvider.selectSAggregateFromTo("median", T0, T0 + 60 * MIN, "m/temperature", "value"));
		// Returns the block at which the maximum occurs, the 8 at T0 + 20 min, and not just the
		// number.
		DBTimeAndValue[] max = DBDataProvider.selectSAggregateBlockFromTo("max", T0, T0 + 60 * MIN, "m/temperature", "value");
		assertEquals(T0 + 20 * MIN, max[0].time);
		assertEquals(8.0, value(max[0].value));
		DBDataProvider db = new DBDataProvider();
		db.connect();
		// T0 falls at midnight, so the window from 00:25 to 00:45 holds only the samples at T0 +
		// 30 (3) and T0 + 40 min (4); the max is therefore at T0 + 40 min.
		DBTimeAndValue[] windowMax = db.selectAggregateBlockFromTo("max", T0, T0 + 60 * MIN, "m/temperature", "value", "00:25", "00:45");
		db.disconnect();
		assertEquals(T0 + 40 * MIN, windowMax[0].time);
	}

	@Test
	void namesRowsQueriesAndMonths() throws Exception {
		DBDataProvider.insertSBlock(T0, "m/wind@north", element(1, "m/s"));
		DBBlockNameValues name = DBDataProvider.blockSNameSplit("m/wind@north");
		// The name splits into name, type and place, in that field order.
		assertEquals(List.of("wind", "m", "north"), List.of(name.name, name.type, name.place));
		DBTableRow row = DBDataProvider.getTableRow("m/wind@north", "value", null);
		assertEquals(DoubleElement.class.getName(), row.blocktablerow.className);
		assertEquals("value", row.idtablerow.path);
		// A second lookup yields the same id, so the path row is reused and not inserted again.
		assertEquals(row.idtablerow.id, DBDataProvider.getTableRow("m/wind@north", "value", null).idtablerow.id, "the path row is stored");
		assertThrows(DBException.class, () -> DBDataProvider.getTableRow("m/unknown", "value", null));

		// Braced table names are rewritten to their db_-prefixed names.
		assertEquals("SELECT * FROM db_data", DBDataProvider.replaceQuery("SELECT * FROM {data}"));
		Object[] rows = DBDataProvider.executeSSelect("SELECT name, place FROM {block}");
		assertArrayEquals(new Object[] { "wind", "north" }, (Object[]) rows[0]);
		// One day before T0 to forty days after it spans three months, written as year_month.
		assertArrayEquals(new String[] { "2023_12", "2024_01", "2024_02" },
				DBDataProvider.getMonthExtensions(T0 - 86400000L, T0 + 40 * 86400000L));
	}

	@Test
	void rangesAreExportedToCsvAndXls() throws Exception {
		storeSeries();
		DBExportDataItem export = new DBExportDataItem();
		export.items = new DBBlockSelectItem[] { new DBBlockSelectItem("m/temperature", "value"), new DBBlockSelectItem("m/wind@north", "value") };
		export.headers = new String[] { "Temperature", "Wind" };
		String csv = DBDataProvider.exportSDataFromTo(T0, T0 + 10 * MIN, export, "csv", "station", T0 + 10 * MIN);
		assertTrue(csv.startsWith(DBXMLConnection.EXPORT_URL + "station_"), csv);
		// The file is found under EXPORT_DIRECTORY by stripping EXPORT_URL from the returned URL;
		// it has two header lines, then one row per time.
		List<String> lines = Files.readAllLines(new File(DBXMLConnection.EXPORT_DIRECTORY, csv.substring(DBXMLConnection.EXPORT_URL.length())).toPath());
		assertEquals(List.of("From;;To;2024-01-01 00:10:00", "Time (UTC);Temperature;Wind", "2024-01-01 00:00:00;0.0;0.0", "2024-01-01 00:10:00;1.0;2.0"), lines);

		String xls = DBDataProvider.exportSDataFromTo(T0, T0 + 10 * MIN, export, "xls", "station", T0 + 10 * MIN, T0, "UTC", null);
		try (HSSFWorkbook book = new HSSFWorkbook(Files.newInputStream(new File(DBXMLConnection.EXPORT_DIRECTORY,
				xls.substring(DBXMLConnection.EXPORT_URL.length())).toPath()))) {
			assertEquals("From", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
			// Row 3, cell 2 is the north wind at T0 + 10 min, following the same layout as the CSV
			// lines above.
			assertEquals(2.0, book.getSheetAt(0).getRow(3).getCell(2).getNumericCellValue());
		}
	}

	@Test
	void hitsAndWindRoseFunctionsPersistWithoutACommitOfTheCaller() throws Exception {
		DBDataProvider.insertHitCounterData(T0, "192.0.2.1", "index");
		DBDataProvider.insertHitCounterData(T0 + MIN, "192.0.2.2", "index");
		// Two hits on the same page give two rows but one distinct text_id.
		assertArrayEquals(new Object[] { 2L, 1L }, (Object[]) DBDataProvider.executeSSelect(
				"SELECT count(*), count(DISTINCT text_id) FROM {hit}")[0]);

		DBDataProvider.createWindRoseFunctions();
		// 350° lands in sector 0 together with north and 95° in sector 2, and 4.5 lies between the
		// class bounds 2 and 5, giving class 1.
		assertArrayEquals(new Object[] { 0, 2, 1 }, (Object[]) DBDataProvider.executeSSelect(
				"SELECT wind_rose_sector(350, 8), wind_rose_sector(95, 8), wind_rose_class(4.5, ARRAY[2, 5, 10]::float8[])")[0]);
	}
}
