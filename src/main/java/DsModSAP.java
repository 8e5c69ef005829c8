import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import de.datasqill.connectioninfo.ConnectionInfo;
import de.datasqill.connectioninfo.ConnectionReader;
import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.modulelibrary.DatabaseRuntimeInterface;
import de.softquadrat.datasqill.modules.datasqillDBValidate;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * java program but can only run in SQTS framework
 * 
 * This java program will extract the data from SAP and writes it into an Oracle
 * table Exceptions and error messages are written to the database in the form
 * of datasqillTransformationAnswers.
 */

public class DsModSAP implements datasqillProgram {
	/*
	 * The logger for this class.
	 */
	private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modules");

	/**
	 * the alias for the SAP connection
	 */
	private static final String SAPDestName = "DEV_SAP";
	/**
	 * debug mode on/off
	 */
	private static boolean DEBUGline = false; // false -> no line debug
	private static int debugRow = 0;

	/**
	 * Mode of writing to the database: 1 --> Use classic insert/InsertBatch,
	 * 2 --> Use a bulk insert from an array of Oracle objects.
	 */
	private int writeMode = 0; // 1=batch insert, 2=bulk insert

	/**
	 * The base name for the Oracle object tyo be created to hold the data.
	 */
	private static final String typeBaseName = "DATASQILL";

	/**
	 * The name of the Oracle OBJECT TYPE along with the id from the
	 * Datasqill-Database to match the data stored into that table type with the
	 * transformation request preocessed.
	 */
	private String objectTypeName;

	/**
	 * The name of the Oracle TABLE TYPE to be used to create the pseudo array
	 * used for transferring the data into the database.
	 */
	private String tableTypeName;

	/**
	 * The array containing the data to be transferred, provided as a java
	 * array.
	 */
	private STRUCT[] structTableData = null;

	/**
	 * The structDescTableData object is used to create the data element STRUCT
	 * objects for use with {@link structTableData}.
	 */
	private StructDescriptor structDescTableData = null;

	/**
	 * The arrayDescTableData object is used to create the ARRAY object used with the
	 * prepared statement to update the database.
	 */
	private ArrayDescriptor arrayDescTableData = null;

	/**
	 * The columns and their data type of the target table.
	 */
	private Map<Integer, datasqillColumnDefinition> targetColumns;

	/**
	 * The request id used to facilitate the creation of unique object names
	 * within the database.
	 */
	private long requestId = 0;

	private long memoryUsage = 0;
	private long startTime;
	private long overallTime;
	private long readTime = 0;
	private long writeTime = 0;
	private long convertTime = 0;
	private long deleteTime = 0;
	private long maxRowWidth = 0;

	/**
	 * logger for really detailed information.
	 */
	public void writeInfo(String where, String what) {
		LOGGER.log(Level.FINER, where + ": " + what);
	}

	/**
	 * class for reading connect information for SAP db
	 */
	static class DatasqillDestProv implements DestinationDataProvider {
		private DestinationDataEventListener eventListener;
		private HashMap<String, Properties> secureDBStorage = new HashMap<>();

		public Properties getDestinationProperties(String destinationName) {
			try {
				Properties p = secureDBStorage.get(destinationName);
				if (p != null) {
					if (!p.isEmpty()) {
						return p;
					} else {
						throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION,
								"destination configuration is incorrect", null);
					}

				}

				return p;
			} catch (RuntimeException re) {
				throw new DataProviderException(DataProviderException.Reason.INTERNAL_ERROR, re);
			}

		}

		public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
			this.eventListener = eventListener;
		}

		public boolean supportsEvents() {
			return true;
		}

		/**
		 * @param properties
		 *            if <code>null</code> the properties für given
		 *            <code>destName</code> will be deleted
		 */
		void changeProperties(String destName, Properties properties) {
			synchronized (secureDBStorage) {
				if (properties == null) {
					if (secureDBStorage.remove(destName) != null) {
						eventListener.deleted(destName);
					}
				} else {
					secureDBStorage.put(destName, properties);
					eventListener.updated(destName);
				}
			}
		}
	}

	/**
	 * The internal helper class to store column definitions.
	 */
	static class datasqillColumnDefinition {
		/**
		 * The name of the database column without quotes.
		 */
		public String columnName;
		/**
		 * The database data type of the column, basically the data to be used in the
		 * CREATE TABLE statement along with the column name.
		 */
		public String dataType;
		/**
		 * Is the column defined to allow NULL?
		 */
		public boolean nullable;

		public datasqillColumnDefinition(String columnName, String dataType, boolean nullable) {
			this.columnName = columnName;
			this.dataType = dataType;
			this.nullable = nullable;
		}
	}

	/*
	 * *********************************************************************
	 * *********************************************************************
	 * Internal helper methods start here! *
	 * *********************************************************************
	 * *********************************************************************
	 */

	/**
	 * Use the {@link dbConTargetDb} connection to read the structure of the
	 * target table and build a list of the columns as a parameter in the form
	 * of a java collection object.
	 * 
	 * @param dbConTargetDb
	 *            The already opened and open db connection to the target
	 *            database.
	 * @param targetSchema
	 *            The schema of the target to facilitate uniqueness of column
	 *            names in the statement read.
	 * @param targetTable
	 *            the name of the target table to load the data into.
	 * @return A Map object with a list of all columns with their definitions of
	 *         the target table.
	 * @throws Exception
	 *             If an SQL exception is caught it is simply rethrown to the
	 *             main routine for standard processing of generated Exceptions
	 *             (create response object).
	 */
	private Map<Integer, datasqillColumnDefinition> getTargetColumns(DsProxyConnection dbConTargetDb,
			String targetSchema, String targetTable) throws Exception {
		Map<Integer, datasqillColumnDefinition> map = new HashMap<>();
		/*
		 * Select the column definitions for the target table
		 */
		try (Statement columnStatement = dbConTargetDb.createStatement()) {
			ResultSet resultSet = columnStatement.executeQuery("SELECT * FROM "
					+ ((targetSchema == null || targetSchema.length() == 0) ? "" : targetSchema + ".") + targetTable
					+ " WHERE 1=0");

			ResultSetMetaData rsMetaData = resultSet.getMetaData();
			int numberOfColumns = rsMetaData.getColumnCount();

			/*
			 * get column definitions and build up list.
			 */
			int tgtColNo = 0;
			for (int columnNo = 1; columnNo <= numberOfColumns; columnNo++) {
				String columnName = rsMetaData.getColumnName(columnNo).toUpperCase();
				String columnType = rsMetaData.getColumnTypeName(columnNo).toUpperCase();
				boolean columnIsNullable = (rsMetaData.isNullable(columnNo) == ResultSetMetaData.columnNullable);

				/*
				 * Add the length in characters to the char data types
				 */
				if (columnType.equals("VARCHAR") || (columnType.equals("VARCHAR2") || columnType.equals("CHAR")))
					columnType += "(" + rsMetaData.getColumnDisplaySize(columnNo) + " CHAR)";

				if (!"ZEITSTEMPEL".equals(columnName)) // the column ZEITSTEMPEL is
														// not loaded
					map.put(tgtColNo++, new datasqillColumnDefinition(columnName, columnType, columnIsNullable));
			}
		} // Auto close statement

		return map;
	}

	/**
	 * Generate the (bulk) insert statement to be used with the highly
	 * performant transfer of the data into the target database for the source
	 * table and parameters defined. The method modifies the global variables
	 * {@link objectTypeName}, {@link tableTypeName}, {@link structTableData},
	 * {@link structDescTableData} and {@link arrayDescTableData}.
	 * 
	 * @param dbConTargetDb
	 *            The already opened and open db connection to the target
	 *            database.
	 * @param targetSchema
	 *            The schema of the target to facilitate uniqueness of column
	 *            names in the statement read.
	 * @param targetTable
	 *            the name of the target table to load the data into.
	 * @param targetColumns
	 *            The columns of the target table.
	 * @param writeSize
	 *            The number of records to write per transaction. A parameter
	 *            defined with a default value of 10000 records.
	 * @return The prepared statement object with the help of the bulk insert
	 *         statement.
	 * @throws Exception
	 *             If an SQL exception is caught it is simply rethrown to the
	 *             main routine for standard processing of generated Exceptions
	 *             (create response object).
	 */
	private PreparedStatement prepareWrite(DsProxyConnection dbConTargetDb, String targetSchema, String targetTable,
			Map<Integer, datasqillColumnDefinition> targetColumns, int writeSize) throws Exception {

		String targetSql;

		if (DatabaseRuntimeInterface.hasBulkTypes(dbConTargetDb)) {

			objectTypeName = "TO_DATASQILL_" + requestId;
			tableTypeName = "TT_DATASQILL_" + requestId;

			// set up statement
			StringBuffer sbColumnNames = new StringBuffer();
			StringBuffer sbColumnDefinition = new StringBuffer();

			for (int i = 0; i < targetColumns.size(); i++) {
				if (i != 0) {
					sbColumnNames.append(", ");
				}

				String columnName = targetColumns.get(i).columnName.toUpperCase();
				String columnType = targetColumns.get(i).dataType;

				sbColumnDefinition.append(((i == 0) ? "  " : ", ") + columnName + " " + columnType + "\n");
				sbColumnNames.append(columnName);
			} // for-Loop to set the column numbers and types for the

			DatabaseRuntimeInterface.createBulkTypes(dbConTargetDb, objectTypeName, tableTypeName,
					sbColumnDefinition.toString());

			structTableData = new STRUCT[writeSize]; // one entry per row of a
														// write batch
			structDescTableData = StructDescriptor.createDescriptor(objectTypeName, dbConTargetDb);
			arrayDescTableData = ArrayDescriptor.createDescriptor(tableTypeName, dbConTargetDb);
			/*
			 * set the statement up to insert from the bound array cast to the
			 * table type
			 */
			targetSql = "INSERT INTO " + ((targetSchema == null || targetSchema.length() == 0) ? "" : targetSchema + ".")
					+ targetTable + "(" + sbColumnNames + ") SELECT * FROM TABLE (CAST (? AS " + tableTypeName + "))";

			writeMode = 2;
		} else {
			// set up statement
			StringBuffer sbColumnNames = new StringBuffer();
			StringBuffer sbColumnValues = new StringBuffer();

			for (int i = 0; i < targetColumns.size(); i++) {
				if (i != 0) {
					sbColumnNames.append(", ");
					sbColumnValues.append(", ");
				}

				sbColumnNames.append(targetColumns.get(i).columnName);
				sbColumnValues.append("?");
			} // for-Loop to set the column names and values for the prepare

			/*
			 * set the statement up to use a table object for writing to
			 */
			targetSql = "INSERT INTO "
					+ ((targetSchema == null || targetSchema.length() == 0) ? "" : targetSchema + ".") + targetTable
					+ "(" + sbColumnNames + ") VALUES(" + sbColumnValues + ")";
			writeMode = 1;
		}
		return (dbConTargetDb.prepareStatement(targetSql));
	}

	/**
	 * SAP-specific method for the special conditions "1=0" and "1=3": logs the
	 * SAP field list or a generated CREATE TABLE statement instead of loading
	 * data.
	 * 
	 * @return <b>false</b> if a special condition was handled, <b>true</b> if
	 *         the data is to be loaded.
	 * @throws Exception
	 *             If an SQL exception is caught it is simply rethrown to the
	 *             main routine for standard processing of generated Exceptions
	 *             (create response object).
	 */
	private boolean SAPdebug(String sourceCondition, String sourceTable, JCoDestination destination,
			JCoFunction readTab) throws Exception {
		writeInfo("SAPdebug", "start");
		/* special: Read SAP Table fields and type with RFC_READ... */
		if ("1=0".equals(sourceCondition)) {
			Level level = LOGGER.getLevel();
			LOGGER.setLevel(Level.FINE);

			readTab.getImportParameterList().setValue("NO_DATA", "X");
			readTab.execute(destination);
			JCoTable fields = readTab.getTableParameterList().getTable("FIELDS");

			boolean bedingung;
			LOGGER.fine("Fieldlist");
			for (fields.firstRow(), bedingung = true; bedingung; bedingung = fields.nextRow()) {
				LOGGER.fine(fields.getString("FIELDNAME").toUpperCase() + ":" + fields.getString("TYPE") + " ("
						+ Integer.parseInt(fields.getString("LENGTH")) + ") :" + fields.getString("KEYFLAG") + ":"
						+ fields.getString("FIELDTEXT"));
			}

			LOGGER.setLevel(level);
			return false;
		}
		/*
		 * special: Read SAP Table fields and type --> Generate Oracle Statement
		 * for table creation
		 */
		if ("1=3".equals(sourceCondition)) {
			Level level = LOGGER.getLevel();
			LOGGER.setLevel(Level.FINE);

			readTab.getImportParameterList().setValue("NO_DATA", "X");
			readTab.execute(destination);
			JCoTable fields = readTab.getTableParameterList().getTable("FIELDS");

			boolean bedingung;
			LOGGER.fine("CALL pg_utl_db.drop_table('sap_" + sourceTable.toLowerCase() + "');\n");
			LOGGER.fine("CREATE TABLE sap_" + sourceTable.toLowerCase() + " (");
			StringBuffer columns = new StringBuffer("");
			StringBuffer comments = new StringBuffer("");
			boolean firsttime = true;
			for (bedingung = (fields.getNumRows() > 0); bedingung; bedingung = fields.nextRow()) {
				if (firsttime) {
					fields.firstRow();
					firsttime = false;
					columns.append("    ");
				} else
					columns.append("  , ");
				columns.append(fields.getString("FIELDNAME").toLowerCase() + " ");
				if ("c".equals(fields.getString("TYPE").toLowerCase())) // character
					columns.append("VARCHAR2(" + Integer.parseInt(fields.getString("LENGTH")) + " CHAR)");
				else if ("d".equals(fields.getString("TYPE").toLowerCase())) // date
					columns.append("DATE");
				else if ("n".equals(fields.getString("TYPE").toLowerCase())) // number
					columns.append("NUMBER(" + Integer.parseInt(fields.getString("LENGTH")) + ")");
				else
					// unexpected data types
					columns.append(
							"UNKNOWN --> " + fields.getString("TYPE") + "(" + Integer.parseInt(fields.getString("LENGTH")) + ")");
				if ("x".equals(fields.getString("KEYFLAG").toLowerCase()))
					columns.append(" NOT NULL");
				columns.append('\n');
				comments.append("COMMENT ON COLUMN " + "sap_" + sourceTable.toLowerCase() + "."
						+ fields.getString("FIELDNAME").toLowerCase() + " IS '" + fields.getString("FIELDTEXT") + "';\n");
			}
			columns.append(")\nNOLOGGING;\n");
			LOGGER.fine(columns.toString());

			LOGGER.fine("COMMENT ON TABLE " + "sap_" + sourceTable.toLowerCase() + " IS '");
			LOGGER.fine("$Id:$\n$HeadURL:$';\n");
			LOGGER.fine(comments.toString());

			LOGGER.setLevel(level);
			return false;
		}
		writeInfo("SAPdebug", "end");
		return true;
	}

	/**
	 * SAP-specific method, which prepars load by setting 'field list'
	 * 
	 * @throws Exception
	 *             If an SQL exception is caught it is simply rethrown to the
	 *             main routine for standard processing of generated Exceptions
	 *             (create response object).
	 */
	private boolean prepareSAP(JCoDestination destination, JCoFunction readTab, String funktionsBaustein,
			String SAPTableName, Map<Integer, datasqillColumnDefinition> targetColumns, String sapCondition)
			throws Exception {
		writeInfo("prepareSAP", "start " + funktionsBaustein);
		if (readTab == null) {
			writeInfo("prepareSAP", "BAPI " + funktionsBaustein + " not found in SAP.");
			throw new RuntimeException("BAPI " + funktionsBaustein + " not found in SAP.");
		} else {
			if ("ZRFC_READ_TABLE".equals(funktionsBaustein) || "RFC_READ_TABLE".equals(funktionsBaustein)
					|| "ZRFC_READ_TABLE_TEXT".equals(funktionsBaustein)) {
				readTab.getImportParameterList().setValue("QUERY_TABLE", SAPTableName);
			}
			readTab.getImportParameterList().setValue("DELIMITER", "\u0006");
			if (!"RFC_READ_TABLE".equals(funktionsBaustein))
				readTab.getImportParameterList().setValue("COMPRESS", "X");

			if (!SAPdebug(sapCondition, SAPTableName, destination, readTab))
				return false;

			if (sapCondition != null && sapCondition.length() > 0) {
				JCoTable params = readTab.getTableParameterList()
						.getTable("OPTIONS" + (!funktionsBaustein.equals("ZRFC_READ_TABLE_BSAD")
								&& !funktionsBaustein.equals("ZRFC_READ_TABLE_BSEG") ? "" : "_BKPF"));
				String[] lines = sapCondition.split("\\r?\\n");
				for (int i = 0; i < lines.length; i++) {
					params.appendRow();
					params.setValue("TEXT", lines[i]);
				}
			}
			if (!SAPTableName.equals("DAUERBELEG_POSTEN")) {
				JCoTable params = readTab.getTableParameterList().getTable("FIELDS");
				for (int key = 0; key < targetColumns.size() && key < 9999; key++) {
					params.appendRow();
					params.setValue("FIELDNAME", targetColumns.get(key).columnName);
				}
			}
			writeInfo("prepareSAP", "end");
			return true;
		}

	}

	/**
	 * Execute the write of a value into the batch or the STRUCT object array
	 * and write it to the database every num (parameter) rows or at the end of
	 * the source data.
	 * 
	 * @param newData
	 *            Is there a new element of data to be bound as a parameter?
	 * @param batchElementNo
	 *            How many rows are currently in the batch/structTableData?
	 * @param dataValues
	 *            The new java object holding the data to be inserted.
	 * @param dbConTargetDb
	 *            The already opened and open db connection to the target table.
	 * @param targetPreparedStatement
	 *            The already prepared insert statement to be executed. If
	 *            {@link newData} is <b>true</b>, the prepared statement gets
	 *            the next batch of transaction from {@link dataValues} bound
	 *            to the parameters of the statement.
	 * @param writeSize
	 *            How many elements to write at one time?
	 * @return The number of elements in the batch list, so for the next write.
	 * @throws Exception
	 *             If an SQL exception is caught it is simply rethrown to the
	 *             main routine for standard processing of generated Exceptions
	 *             (create response object).
	 */
	private int write(boolean newData, int batchElementNo, Object[] dataValues, DsProxyConnection dbConTargetDb,
			PreparedStatement targetPreparedStatement, int writeSize) throws Exception {

		if (newData) {
			if (writeMode == 1) {
				/*
				 * populate the parameters of the prepared statement from the
				 * record object.
				 */
				for (int i = 1; i <= dataValues.length; i++)
					targetPreparedStatement.setObject(i, dataValues[i - 1]);
				targetPreparedStatement.addBatch();
			} else if (writeMode == 2) {
				// copy data to STRUCT
				if (debugRow <= 20) {
					for (int i = 1; i <= dataValues.length; i++)
						LOGGER.log(Level.FINEST, "|" + dataValues[i - 1] + "|");
				}
				structTableData[batchElementNo] = new STRUCT(structDescTableData, dbConTargetDb, dataValues);
			}
			batchElementNo++;
			convertTime += (System.nanoTime() - startTime);
			startTime = System.nanoTime();
		}

		/*
		 * Do the database intervention using the prepared statement
		 * (targetPreparedStatement).
		 */
		if ((batchElementNo != 0 && !newData) || (batchElementNo == writeSize)) {

			if (writeMode == 1) {
				memoryUsage = Math.max(memoryUsage, (Runtime.getRuntime().totalMemory() / 1024 / 1024));
				targetPreparedStatement.executeBatch();
				targetPreparedStatement.clearBatch();
			} else if (writeMode == 2) {

				// copy data to ARRAY
				STRUCT[] structTableDataToWrite;

				if (batchElementNo < writeSize) { // reduce array to num
													// elements to write
					structTableDataToWrite = new STRUCT[batchElementNo];
					System.arraycopy(structTableData, 0, structTableDataToWrite, 0, batchElementNo);
				} else {
					structTableDataToWrite = structTableData;
				}

				ARRAY arrayTableData = new ARRAY(arrayDescTableData, dbConTargetDb, structTableDataToWrite);

				targetPreparedStatement.setObject(1, arrayTableData);
				memoryUsage = Math.max(memoryUsage, (Runtime.getRuntime().totalMemory() / 1024 / 1024));
				targetPreparedStatement.execute();
			}
			batchElementNo = 0;
		}
		writeTime += (System.nanoTime() - startTime);
		startTime = System.nanoTime();
		return batchElementNo;
	}

	private void finalizeWrite(DsProxyConnection dbConTargetDb) {
		if (writeMode == 2 && dbConTargetDb != null)
			DatabaseRuntimeInterface.dropBulkTypes(dbConTargetDb, objectTypeName, tableTypeName);
	}

	private PreparedStatement prepareLoadFromSAP(Properties sapConnectProperties, DsProxyConnection dbConTargetDb,
			String targetSchema, String targetTable, int writeSize, boolean doDelete, String deleteCondition,
			datasqillTransformationAnswer response) {

		DatasqillDestProv destinationProvider = new DatasqillDestProv();

		try {
			Environment.registerDestinationDataProvider(destinationProvider);
		} catch (Exception ex) {
			response.setErrorCode(-101L);
			response.setErrorMessage("Error during registerDestinationDataProvider. Message=" + ex.getMessage());
			ex.printStackTrace();
			return null;
		}

		try {
			destinationProvider.changeProperties(SAPDestName, sapConnectProperties);
		} catch (Exception ex) {
			response.setErrorCode(-102L);
			response.setErrorMessage("Error during changeProperties. Message=" + ex.getMessage());
			ex.printStackTrace();
			return null;
		}

		/*
		 * Read target table definition before loading from SAP.
		 */
		try {
			targetColumns = getTargetColumns(dbConTargetDb, targetSchema, targetTable);

			if (doDelete) {
				convertTime += (System.nanoTime() - startTime);
				startTime = System.nanoTime();
				DatabaseRuntimeInterface.dbDelete(dbConTargetDb, deleteCondition, targetSchema, targetTable);
				deleteTime += (System.nanoTime() - startTime);
				startTime = System.nanoTime();
			}
			return prepareWrite(dbConTargetDb, targetSchema, targetTable, targetColumns, writeSize);
		} catch (Exception ex) {
			response.setErrorCode(-108L);
			response.setErrorMessage("Error during preparing load from SAP. Message=" + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	private void loadFromSAP(String funktionsBaustein, String sourceTable, DsProxyConnection dbConTargetDb,
			String sourceCondition, int writeSize, datasqillTransformationAnswer response,
			PreparedStatement targetPreparedStatement) {

		/*
		 * Read source object definition and source data and write it to the
		 * target table.
		 */
		int rowsProcessed = 0;
		int batchElementNo = 0;
		int tryCount = 0;
		maxRowWidth = 0;

		try {
			while (true) {
				JCoFunction readTab;
				try {
					writeInfo("loadFromSAP", "Start Try " + (tryCount + 1));
					JCoDestination destination = JCoDestinationManager.getDestination(SAPDestName);
					writeInfo("loadFromSAP", "after getDestination");
					readTab = destination.getRepository().getFunction(funktionsBaustein);
					writeInfo("loadFromSAP", "after getFunction");
					if (prepareSAP(destination, readTab, funktionsBaustein, sourceTable, targetColumns,
							sourceCondition)) {
						writeInfo("loadFromSAP", "After prepareSAP");
						startTime = System.nanoTime();
						writeInfo("loadFromSAP", "Before readTab.execute");
						readTab.execute(destination);
						writeInfo("loadFromSAP", "After readTab.execute");
						readTime += (System.nanoTime() - startTime);
						startTime = System.nanoTime();
					}
				} catch (Exception e) {
					tryCount++;
					writeInfo("loadFromSAP", "In Exception of try " + tryCount);
					System.err.println(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd kk:mm:ss.SSS"))
							+ "-loadFromSAP: In Exception of try " + tryCount + ". Stack trace:");
					e.printStackTrace();

					List<datasqillStatistic> statList = response.getStatistics();
					if (statList == null)
						statList = new ArrayList<datasqillStatistic>();

					long dbId = dbConTargetDb.getDatabaseID();

					for (int j = 0; j < statList.size(); j++) {
						datasqillStatistic stat = statList.get(j);

						if (stat.getServerId() == dbId
								&& "rows_upd_non_increment".equals(stat.getName())) {
							statList.remove(j);
						}
					}
					statList.add(new datasqillStatistic(dbId, "rows_upd_non_increment", Long.valueOf(tryCount)));
					response.setStatistics(statList);

					if (tryCount == 4) { // give up after the fourth failed try

						response.setErrorCode(-109L);
						response.setErrorMessage("Cannot connect to SAP. Message=" + e.getMessage());
						e.printStackTrace();
						return;
					}

					int delay[] = { 5, 30, 60 };
					TimeUnit.SECONDS.sleep(delay[tryCount - 1]);

					continue;
				}
				JCoTable rows = readTab.getTableParameterList().getTable("DATA");
				SimpleDateFormat date8 = new SimpleDateFormat("yyyyMMdd");
				SimpleDateFormat dateTime14 = new SimpleDateFormat("yyyyMMddHHmmss");

				/*
				 * dump whole SAP data to file /tmp/<table>_yyyy.MM.dd_HH_mm_ss.sap
				 * No filter on records at all
				 */
				if ("XXzmm_txt".equals(sourceTable.toLowerCase())) {
					DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy.MM.dd_HH_mm_ss");
					LocalDateTime now = LocalDateTime.now();
					File fout = new File("/tmp/" + sourceTable.toLowerCase() + "_" + dtf.format(now) + ".sap");

					FileOutputStream fos = new FileOutputStream(fout);
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
					for (int i = 0; i < rows.getNumRows(); i++) {
						rows.setRow(i);
						bw.write(rows.getString(0));
						bw.newLine();
					}
					bw.close();
				}

				/*
				 * main loop to read data from SAP and write batches to target
				 */
				for (rowsProcessed = 0; rowsProcessed < rows.getNumRows(); rowsProcessed++) {
					rows.setRow(rowsProcessed);
					String[] values = rows.getString(0).split("\u0006");
					if (maxRowWidth < rows.getString(0).length()) {
						maxRowWidth = rows.getString(0).length();
					}

					Object[] dataValues = new Object[targetColumns.size()];

					for (int key = 0; key < targetColumns.size(); key++) {

						datasqillColumnDefinition column = targetColumns.get(key);

						if (key < values.length && values[key] != null && values[key].trim().length() != 0) {
							/*
							 * Check if the data in the column is a date and
							 * convert to epoch Format YYYYMMDD --> DATE
							 * HANDLING!
							 */
							if (column.dataType.equals("DATE") && values[key].length() == 8) {
								if (values[key].equals("00000000")) {
									dataValues[key] = null;
									if (DEBUGline)
										LOGGER.log(Level.FINEST, column.columnName + "=!!");
								} else {
									Date datVal = date8.parse(values[key]);
									dataValues[key] = new java.sql.Date(datVal.getTime());
									if (DEBUGline)
										LOGGER.log(Level.FINEST,
												column.columnName + "=!" + (new java.sql.Date(datVal.getTime())) + "!");
								}
							} else if (column.dataType.equals("DATE") && values[key].length() == 14) {
								Date datVal = dateTime14.parse(values[key]);
								dataValues[key] = new java.sql.Date(datVal.getTime());
								if (DEBUGline)
									LOGGER.log(Level.FINEST,
											column.columnName + "=!" + (new java.sql.Date(datVal.getTime())) + "!");
							} else if (column.dataType.equals("NUMBER") && values[key].endsWith("-")) {
								dataValues[key] = "-"
										+ values[key].substring(0, values[key].length() - 1).trim();
								if (DEBUGline)
									LOGGER.log(Level.FINEST,
											column.columnName + "=!"
													+ values[key].substring(0, values[key].length() - 1).trim() + "!");
							} else {
								dataValues[key] = values[key].trim();
								if (DEBUGline)
									LOGGER.log(Level.FINEST, column.columnName + "=!" + values[key] + "!");
							}

						} else { // null value
							if (!column.nullable) { // write default values for NOT
													// NULL data
								dataValues[key] = " ";
								if (DEBUGline)
									LOGGER.log(Level.FINEST, column.columnName + "=! !");
							} else {
								dataValues[key] = null;
								if (DEBUGline)
									LOGGER.log(Level.FINEST, column.columnName + "=!!");
							}
						} // dataValue filled
					} // values[key]-handling
					batchElementNo = write(true, batchElementNo, dataValues, dbConTargetDb, targetPreparedStatement,
							writeSize);
					if (rowsProcessed >= 20)
						DEBUGline = false;
				} // for Schleife durch alle ROWS!

				// Write the rest of the values to the DB via a normal
				// statement.
				batchElementNo = write(false, batchElementNo, null, dbConTargetDb, targetPreparedStatement, writeSize);
				break; // while (true) loop break after successful read
			}// while(true)
		} catch (Exception ex) {
			response.setErrorCode(-103L);
			response.setErrorMessage("Error during loadFromSAP. Message=" + ex.getMessage());
			ex.printStackTrace();
			try { // drop the rows of this condition that are not written yet
				targetPreparedStatement.clearBatch();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return;
		}

		response.setRowsProcessed(response.getRowsProcessed() + rowsProcessed);
	}

	/**
	 * Prepare the write to the target table, then load the data from SAP once,
	 * or once per row of the action query with that row as the SAP condition.
	 * 
	 * @throws Exception
	 *             If an SQL exception is caught it is simply rethrown to the
	 *             caller.
	 */
	private void doRun(Properties sapConnectProperties, DsProxyConnection dbConTargetDb, String targetSchema,
			String targetTable, int writeSize, boolean doDelete, String deleteCondition, String funktionsBaustein,
			String sourceTable, String action, datasqillTransformationAnswer response) throws Exception {

		try (PreparedStatement targetPreparedStatement = prepareLoadFromSAP(sapConnectProperties, dbConTargetDb,
				targetSchema, targetTable, writeSize, doDelete, deleteCondition, response)) {
			if (targetPreparedStatement != null) {

				try {
					// do loadSAP once or if action is defined, apply each row
					// as a new condition
					if (action != null) {

						try (Statement stmt = dbConTargetDb.createStatement();
								ResultSet rs = stmt.executeQuery(action);) {
							while (rs.next()) {
								String sapCondition = rs.getString(1);
								loadFromSAP(funktionsBaustein, sourceTable, dbConTargetDb, sapCondition, writeSize,
										response, targetPreparedStatement);
							}
						}
					} else
						loadFromSAP(funktionsBaustein, sourceTable, dbConTargetDb, null, writeSize, response,
								targetPreparedStatement);
				} finally {
					targetPreparedStatement.close();
					finalizeWrite(dbConTargetDb);
				}
			}

		}
	}

	/**
	 * The main routine for this class to:
	 * <ol>
	 * <li>Read source and target information from the transformation
	 * request.</li>
	 * <li>Read target columns and prepare a high speed data write.</li>
	 * <li>Determine SAP function to be used, register SAP system
	 * connection</li>
	 * <li>Load data from SAP using SAP system connection and write it to the
	 * target database. In case of connection problems the SAP call is tried up
	 * to 4 times.</li>
	 * </ol>
	 * 
	 * @param request
	 *            The transformation request object.
	 * @return The datasqillTransformationAnswer object already filled by the
	 *         execution of the reading of the command list in the
	 *         transformation request.
	 * @throws Exception
	 *             If an SQL exception is caught it is simply rethrown to the
	 *             main routine for standard processing of generated Exceptions
	 *             (create response object).
	 */
	public datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception {
		/*
		 * Initialize variables and start processing the request. The first step
		 * is to get the response object initialized and ready to exchange
		 */
		startTime = System.nanoTime();
		overallTime = startTime;

		requestId = request.getRequestId();
		datasqillTransformationAnswer response = new datasqillTransformationAnswer(requestId, 0L, "SAP Module", null, 0L,
				null, -1L, null, null);

		String action = request.getAction().getAction();
		if (action != null)
			action = action.replaceAll("( |\n|\r|\t|;)+$", "");
		if (action != null && action.length() == 0)
			action = null;
		writeInfo("execute", "started");

		// get delete mode
		boolean doDelete = (request.getAction().getAttributesChar("Truncate Before", 'N') == 'Y');
		String deleteCondition = null; // default
		if (!doDelete) {
			doDelete = (request.getAction().getAttributesChar("Delete Before", 'N') == 'Y');
			deleteCondition = request.getAction().getAttributesString("Delete Condition", null);
			if (deleteCondition != null && deleteCondition.length() == 0)
				deleteCondition = null;
		}
		
		/*
		* Get target object identifiers
		*/

		ObjectDs target = request.getAction().getSingleTargetObject(1L);
		if (target == null) {
			response.setErrorCode(-104L);
			response.setErrorMessage("Missing target table or too many database targets given");
			return response;
		}
		
		Long targetDatabaseID = target.getServerId();

		/**
		 * The schema portion of the target identifier.
		 */

		String targetOwner = target.getObjectOwner();

		/**
		 * The table or materialized query table portion of the target
		 * identifier.
		 */
		String targetName = target.getObjectName();
		

		/*
		* Get source object identifiers
		*/
		List<ObjectDs> sources = request.getAction().getSources();
		ObjectDs source = null;
		if (sources != null) {
			for (ObjectDs obj : sources) {
				if (obj.getSqtsObjectTypeId().equals(Long.valueOf(10))) { // SAP-Object
					if (source == null) {
						source = obj;
					} else {
						response.setErrorCode(-105L);
						response.setErrorMessage("Too many SAP object sources given");
						return response;
					}
				}
			}
		}
		if (source == null) {
			response.setErrorCode(-106L);
			response.setErrorMessage("Missing SAP object source");
			return response;
		}
		Long sourceDatabaseID = source.getServerId();
		/**
		 * The schema portion of the source identifier.
		 */
		String funktionsBaustein = source.getObjectOwner().toUpperCase();

		/**
		 * The table or materialized query table portion of the source
		 * identifier.
		 */
		String sourceTable = source.getObjectName().toUpperCase();

		/*
		 * Get connection information!
		 */
		String sapConnection;
		ConnectionInfo ci;
		ConnectionReader cr = ConnectionReader.getInstance();
		try {
			ci = cr.readConnectionInfo("SQTS_DB_" + sourceDatabaseID);
		} catch (Exception e) {
			response.setErrorCode(-105L);
			response.setErrorMessage("Cannot retrieve connection info for: " + "SQTS_DB_" + sourceDatabaseID);
			return response;
		}

		sapConnection = ci.getUrl();
		Properties sapConnectProperties = new Properties();
		String[] words = (sapConnection + ":::").split(":", -1);
		sapConnectProperties.setProperty("jco.client.ashost", words[0]);
		sapConnectProperties.setProperty("jco.client.sysnr", words[1]);
		sapConnectProperties.setProperty("jco.client.client", words[2]);
		sapConnectProperties.setProperty("jco.client.lang", words[3]);
		sapConnectProperties.setProperty("jco.client.user", ci.getUser());
		sapConnectProperties.setProperty("jco.client.passwd", ci.getPassword());

		/*
		 * The main try-catch block to hopefully transmit the list of columns.
		 * Processing is aborted as soon as an exception is caught. The response
		 * object is filled with the database error information but the final
		 * commit is still done and send back to the occurrence database.
		 */

		if (!("dummy".equals(ci.getUrl()))) {

			/*
			 * Write size value, the number of records to write per database
			 * (write) command. The default for the value is 10.000.
			 */
			int writeSize = (int) request.getAction().getAttributesNumber("Write Size", 10000L).longValue();

			/*
			 * open the db connection to the target system either directly or
			 * via the database proxy.
			 */
			DsProxyConnection dbConTargetDb = DsProxyConnection.createConnection(targetDatabaseID);
			if (dbConTargetDb != null) {
				try {
					if (action != null && dbConTargetDb.getConnectionSchema() != null)
						action = action.replaceAll("\\$\\{schema\\}", dbConTargetDb.getConnectionSchema());

					if ("Run".equals(request.getCommand()))
						doRun(sapConnectProperties, dbConTargetDb, targetOwner, targetName, writeSize, doDelete,
								deleteCondition, funktionsBaustein, sourceTable, action, response);
					else {
						/*
						 * apply the object rights of the targets in case it is
						 * not a Run
						 */
						DatabaseRuntimeInterface.applyObjectRights(request.getAction().getTargets(), dbConTargetDb, true);

						/*
						 * separate check on action, if there is any
						 */
						if (action != null && datasqillDBValidate.validateSQLStatement(dbConTargetDb, response, action))
							datasqillDBValidate.setStatementDependency(dbConTargetDb, response, action);

					}

				} catch (Exception ex) {
					response.setErrorCode(-107L);
					response.setErrorMessage("Error during execute. Message=" + ex.getMessage());
					ex.printStackTrace();
				} finally {
					/*
					 * commit to the database!
					 */
					dbConTargetDb.commit();

					/*
					 * Add general (db) statistics to the response object
					 */
					DatabaseRuntimeInterface.addDatabaseStatistics(dbConTargetDb, response);

					/*
					 * Analyse final target table information to have statistics
					 * available
					 */
					DatabaseRuntimeInterface.dbAnalyse(dbConTargetDb, target.getObjectOwner(), target.getObjectName());

					dbConTargetDb.close();
				}
			}
		}

		writeInfo("execute", "finished");
		List<datasqillStatistic> statList = response.getStatistics();

		if (statList == null)
			statList = new ArrayList<datasqillStatistic>();

		long hostId = request.getAction().getExecutingHostId();

		overallTime = (System.nanoTime() - overallTime);
		if (memoryUsage != 0)
			statList.add(new datasqillStatistic(hostId, "java_memory", Long.valueOf(memoryUsage)));

		if (writeTime != 0)
			statList.add(new datasqillStatistic(hostId, "write_duration", Long.valueOf(writeTime)));

		if (convertTime != 0)
			statList.add(new datasqillStatistic(hostId, "convert_duration", Long.valueOf(convertTime)));

		if (readTime != 0)
			statList.add(new datasqillStatistic(hostId, "read_duration", Long.valueOf(readTime)));

		if (deleteTime != 0)
			statList.add(new datasqillStatistic(hostId, "delete_duration", Long.valueOf(deleteTime)));

		if (maxRowWidth != 0)
			statList.add(new datasqillStatistic(hostId, "row_width", Long.valueOf(maxRowWidth)));

		if (writeMode != 0)
			statList.add(new datasqillStatistic(hostId, "write_mode", Long.valueOf(writeMode)));

		if (overallTime != 0)
			statList.add(new datasqillStatistic(hostId, "module_duration", Long.valueOf(overallTime)));

		/*
		 * adding information to the list might be additional information to one
		 * record or a new record, based on the server id.
		 */
		if (statList.size() != 0)
			response.setStatistics(statList);

		return (response);
	}

	/**
	 * The main routine if run from the command line.
	 * 
	 * @param args
	 *            The argument list provided by the caller or operating system.
	 */
	public static void main(String[] args) {
		datasqillProgramStart.init(args, new DsModSAP());
	}

}
