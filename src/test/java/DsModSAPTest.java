import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;

/**
 * Each job of DsModSAP, run on a request as the launcher reads it, with an H2
 * target (server 2) and the stand-in SAP system (server 1) on H2.
 */
class DsModSAPTest {
	private static final String SAP_DB = "jdbc:h2:mem:sap_test;DB_CLOSE_DELAY=-1";
	private static final String TARGET_DB = "jdbc:h2:mem:target_test;DB_CLOSE_DELAY=-1";

	@BeforeAll
	static void systems(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
		Path connections = dir.resolve("connections.properties");
		Files.writeString(connections, "SQTS_DB_1.url=localhost:00:100:EN\nSQTS_DB_1.user=sapuser\n"
				+ "SQTS_DB_1.password=sappass\nSQTS_DB_2.url=" + TARGET_DB + "\nSQTS_DB_2.user=sa\nSQTS_DB_3.url=dummy\n");
		System.setProperty("connection.file", connections.toString());
		System.setProperty("sap.database", SAP_DB);
		sql(SAP_DB, "sapuser", "sappass",
				"CREATE TABLE MARA (MATNR VARCHAR(18) PRIMARY KEY, MAKTX VARCHAR(40), MTEXT VARCHAR(40),"
						+ " ERSDA DATE, ZEITSTEMPEL VARCHAR(10))",
				"COMMENT ON COLUMN MARA.MATNR IS 'Material Number'",
				"INSERT INTO MARA VALUES ('1', 'Pump', 'x', DATE '2024-03-01', 'sap'), ('2', '', ' ', NULL, 'sap'),"
						+ " ('3', 'Valve', NULL, DATE '2025-01-20', 'sap')",
				"CREATE TABLE BSEG (BELNR VARCHAR(10), BUZEI VARCHAR(3))",
				"INSERT INTO BSEG VALUES ('4711', '001'), ('4712', '001')",
				"CREATE TABLE DAUERBELEG_POSTEN (BELNR VARCHAR(10), WRBTR NUMERIC(13, 2))",
				"INSERT INTO DAUERBELEG_POSTEN VALUES ('9', 12.5)");
	}

	@BeforeEach
	void target() throws Exception {
		sql(TARGET_DB, "sa", "", "DROP ALL OBJECTS", "CREATE SCHEMA LOAD",
				"CREATE TABLE LOAD.T_MARA (MATNR VARCHAR(18) NOT NULL, MAKTX VARCHAR(40) NOT NULL, MTEXT VARCHAR(40),"
						+ " ERSDA DATE, ZEITSTEMPEL VARCHAR(10) DEFAULT 'target')",
				"CREATE TABLE CONDS (C VARCHAR(100))", "INSERT INTO CONDS VALUES ('MATNR = ''1'''), ('MATNR = ''3''')");
	}

	private static void sql(String url, String user, String password, String... statements) throws SQLException {
		try (Connection conn = DriverManager.getConnection(url, user, password); Statement st = conn.createStatement()) {
			for (String statement : statements)
				st.execute(statement);
		}
	}

	private static List<String> rows(String query) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection(TARGET_DB, "sa", "");
				ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i == 1 ? "" : "|").append(rs.getObject(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** A request of the SAP table through the module, into LOAD.T_MARA. */
	private static Properties request(String module, String table, String... keysAndValues) {
		Properties p = new Properties();
		p.setProperty("requestId", "7");
		p.setProperty("command", "Run");
		p.setProperty("executingHostId", "5");
		p.setProperty("source.1.serverId", "1");
		p.setProperty("source.1.typeId", "10");
		p.setProperty("source.1.owner", module);
		p.setProperty("source.1.name", table);
		p.setProperty("target.1.serverId", "2");
		p.setProperty("target.1.typeId", "1");
		p.setProperty("target.1.owner", "LOAD");
		p.setProperty("target.1.name", "T_MARA");
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		return p;
	}

	private static datasqillTransformationAnswer run(Properties request) throws Exception {
		return new DsModSAP().execute(new datasqillTransformationRequest(request));
	}

	private static Long statistic(datasqillTransformationAnswer answer, String name) {
		for (datasqillStatistic statistic : answer.getStatistics())
			if (statistic.getName().equals(name))
				return statistic.getValue();
		return null;
	}

	@Test
	void runLoadsTheSapTable() throws Exception {
		datasqillTransformationAnswer answer = run(request("RFC_READ_TABLE", "mara"));
		assertEquals(0L, answer.getErrorCode(), answer.getErrorMessage());
		assertEquals(List.of("1|Pump|x|2024-03-01|target", "2| |null|null|target", "3|Valve|null|2025-01-20|target"),
				rows("SELECT * FROM LOAD.T_MARA ORDER BY MATNR"));
		assertEquals(3L, answer.getRowsProcessed());
		assertEquals(3L, statistic(answer, "rows_ins"));
		assertEquals(1L, statistic(answer, "write_mode"));
		assertEquals("1\u0006Pump\u0006x\u000620240301".length(), statistic(answer, "row_width"));
	}

	@Test
	void actionRowsAreSapConditions() throws Exception {
		datasqillTransformationAnswer answer = run(
				request("ZRFC_READ_TABLE", "MARA", "action", "SELECT C FROM ${schema}.CONDS ORDER BY C;\n"));
		assertEquals(0L, answer.getErrorCode(), answer.getErrorMessage());
		assertEquals(List.of("1", "3"), rows("SELECT MATNR FROM LOAD.T_MARA ORDER BY MATNR"));
		assertEquals(2L, answer.getRowsProcessed());
	}

	@Test
	void truncateAndDeleteBeforeRemoveTheRowsTheyCover() throws Exception {
		sql(TARGET_DB, "sa", "", "INSERT INTO LOAD.T_MARA (MATNR, MAKTX) VALUES ('8', 'old'), ('9', 'old')");
		run(request("RFC_READ_TABLE", "MARA", "attribute.Delete Before", "Y", "attribute.Delete Condition",
				"MATNR = '8'"));
		assertEquals(List.of("1", "2", "3", "9"), rows("SELECT MATNR FROM LOAD.T_MARA ORDER BY MATNR"));

		run(request("RFC_READ_TABLE", "MARA", "attribute.Truncate Before", "Y", "attribute.Delete Condition",
				"MATNR = '8'"));
		assertEquals(List.of("1", "2", "3"), rows("SELECT MATNR FROM LOAD.T_MARA ORDER BY MATNR"));
	}

	@Test
	void writeSizeBelowTheRowCountLoadsEveryRow() throws Exception {
		datasqillTransformationAnswer answer = run(request("RFC_READ_TABLE", "MARA", "attribute.Write Size", "2"));
		assertEquals(3L, answer.getRowsProcessed());
		assertEquals(List.of("3"), rows("SELECT COUNT(*) FROM LOAD.T_MARA"));
	}

	@Test
	void conditionsOneEqualsZeroAndThreeLogTheFieldsAndLoadNothing() throws Exception {
		List<String> messages = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		handler.setLevel(Level.ALL);
		Logger logger = Logger.getLogger("de.softquadrat.datasqill.modules");
		logger.addHandler(handler);
		try {
			datasqillTransformationAnswer answer = run(
					request("RFC_READ_TABLE", "MARA", "action", "SELECT C FROM (VALUES ('1=0'), ('1=3')) T(C)"));
			assertEquals(0L, answer.getErrorCode(), answer.getErrorMessage());
			assertEquals(0L, answer.getRowsProcessed());
		} finally {
			logger.removeHandler(handler);
		}
		assertTrue(messages.contains("MATNR:C (18) :X:Material Number"), messages.toString());
		assertTrue(messages.contains("ZEITSTEMPEL:C (10) ::"), messages.toString());
		assertTrue(messages.contains("CREATE TABLE sap_mara ("), messages.toString());
		assertTrue(messages.contains("    matnr VARCHAR2(18 CHAR) NOT NULL\n  , maktx VARCHAR2(40 CHAR)\n"
				+ "  , mtext VARCHAR2(40 CHAR)\n  , ersda DATE\n  , zeitstempel VARCHAR2(10 CHAR)\n)\nNOLOGGING;\n"),
				messages.toString());
		assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM LOAD.T_MARA"));
	}

	@Test
	void otherCommandsValidateTheAction() throws Exception {
		datasqillTransformationAnswer good = run(
				request("RFC_READ_TABLE", "MARA", "command", "Validate", "action", "SELECT C FROM CONDS"));
		assertEquals(0L, good.getErrorCode(), good.getErrorMessage());
		assertEquals(List.of("CONDS"), good.getDependencies());

		datasqillTransformationAnswer bad = run(
				request("RFC_READ_TABLE", "MARA", "command", "Validate", "action", "SELECT C FROM NO_SUCH_TABLE"));
		assertTrue(bad.getErrorCode() < 0);
		assertNotNull(bad.getErrorMessage());
		assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM LOAD.T_MARA"));
	}

	@Test
	void requestFailuresReachTheAnswer() throws Exception {
		Properties noTarget = request("RFC_READ_TABLE", "MARA");
		noTarget.remove("target.1.name");
		assertEquals(-104L, run(noTarget).getErrorCode());
		assertEquals(-105L, run(request("RFC_READ_TABLE", "MARA", "source.2.serverId", "1", "source.2.typeId", "10",
				"source.2.owner", "RFC_READ_TABLE", "source.2.name", "BSEG")).getErrorCode());
		assertEquals(-106L, run(request("RFC_READ_TABLE", "MARA", "source.1.typeId", "1")).getErrorCode());
		assertEquals(-105L, run(request("RFC_READ_TABLE", "MARA", "source.1.serverId", "4")).getErrorCode());
	}

	@Test
	void anUnknownFunctionModuleFailsAfterFourTries() throws Exception {
		datasqillTransformationAnswer answer = run(request("Z_NO_SUCH_MODULE", "MARA"));
		assertEquals(-109L, answer.getErrorCode());
		assertEquals(4L, statistic(answer, "rows_upd_non_increment"));
	}

	@Test
	void aDummySapConnectionSkipsTheLoad() throws Exception {
		datasqillTransformationAnswer answer = run(request("RFC_READ_TABLE", "MARA", "source.1.serverId", "3"));
		assertEquals(0L, answer.getErrorCode());
		assertNull(statistic(answer, "rows_ins"));
		assertNotNull(statistic(answer, "module_duration"));
	}

	@Test
	void moduleRules() throws Exception {
		// ZRFC_READ_TABLE_BSEG reads BSEG, its condition in OPTIONS_BKPF
		sql(TARGET_DB, "sa", "", "CREATE TABLE LOAD.T_BSEG (BELNR VARCHAR(10), BUZEI VARCHAR(3))");
		Properties bseg = request("ZRFC_READ_TABLE_BSEG", "BSEG", "target.1.name", "T_BSEG", "action",
				"SELECT 'BELNR = ''4712'''");
		assertEquals(0L, run(bseg).getErrorCode());
		assertEquals(List.of("4712|001"), rows("SELECT * FROM LOAD.T_BSEG"));

		// DAUERBELEG_POSTEN reads every field, whatever the target's columns are named
		sql(TARGET_DB, "sa", "", "CREATE TABLE LOAD.T_POSTEN (NR VARCHAR(10), AMOUNT NUMERIC(13, 2))");
		assertEquals(0L, run(request("ZRFC_READ_TABLE", "DAUERBELEG_POSTEN", "target.1.name", "T_POSTEN"))
				.getErrorCode());
		assertEquals(List.of("9|12.50"), rows("SELECT * FROM LOAD.T_POSTEN"));
	}
}
