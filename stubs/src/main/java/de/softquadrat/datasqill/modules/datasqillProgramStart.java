/*
 * Stand-in for the data-loading framework that hosts the module: the launcher. It reads a request file,
 * calls the module's execute() and prints the answer.
 */
package de.softquadrat.datasqill.modules;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class datasqillProgramStart {

	/**
	 * @param args
	 *            args[0] names the request file.
	 * @param program
	 *            the module to run.
	 */
	public static void init(String[] args, datasqillProgram program) {
		if (args.length < 1) {
			System.err.println("usage: java -Dconnection.file=<connections file> [-Dsap.database=<JDBC URL>] "
					+ program.getClass().getName() + " <request file>");
			System.exit(2);
		}
		// let the module's FINE records reach the console
		for (Handler handler : Logger.getLogger("").getHandlers())
			handler.setLevel(Level.ALL);
		try {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(args[0])) {
				properties.load(in);
			}
			datasqillTransformationAnswer answer = program.execute(new datasqillTransformationRequest(properties));
			print(answer);
			System.exit(answer.getErrorCode() == 0 ? 0 : 1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void print(datasqillTransformationAnswer answer) {
		System.out.println("answer of " + answer.getModuleName() + " to request " + answer.getRequestId());
		System.out.println("error code:     " + answer.getErrorCode());
		System.out.println("error message:  " + answer.getErrorMessage());
		System.out.println("rows processed: " + answer.getRowsProcessed());
		if (answer.getStatistics() != null)
			for (datasqillStatistic statistic : answer.getStatistics())
				System.out.println("statistic:      server " + statistic.getServerId() + " " + statistic.getName() + " = "
						+ statistic.getValue());
		for (String dependency : answer.getDependencies())
			System.out.println("dependency:     " + dependency);
	}
}
