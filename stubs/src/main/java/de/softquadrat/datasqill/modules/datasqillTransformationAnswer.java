/*
 * Stand-in for the data-loading framework that hosts the module: the answer a module gives to a request.
 */
package de.softquadrat.datasqill.modules;

import java.util.ArrayList;
import java.util.List;

public class datasqillTransformationAnswer {
	private final Long requestId;
	private final String moduleName;
	private Long errorCode;
	private String errorMessage;
	private Long rowsProcessed;
	private List<datasqillStatistic> statistics;
	private final List<String> dependencies;

	/**
	 * The framework's constructor; warningMessage and returnValue are part of its
	 * signature and not used by this stand-in.
	 */
	public datasqillTransformationAnswer(Long requestId, Long errorCode, String moduleName, String errorMessage,
			Long rowsProcessed, String warningMessage, Long returnValue, List<datasqillStatistic> statistics,
			List<String> dependencies) {
		this.requestId = requestId;
		this.errorCode = errorCode;
		this.moduleName = moduleName;
		this.errorMessage = errorMessage;
		this.rowsProcessed = rowsProcessed;
		this.statistics = statistics;
		this.dependencies = dependencies == null ? new ArrayList<>() : dependencies;
	}

	public Long getRequestId() {
		return requestId;
	}

	public String getModuleName() {
		return moduleName;
	}

	public Long getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Long errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Long getRowsProcessed() {
		return rowsProcessed;
	}

	public void setRowsProcessed(Long rowsProcessed) {
		this.rowsProcessed = rowsProcessed;
	}

	public List<datasqillStatistic> getStatistics() {
		return statistics;
	}

	public void setStatistics(List<datasqillStatistic> statistics) {
		this.statistics = statistics;
	}

	public List<String> getDependencies() {
		return dependencies;
	}
}
