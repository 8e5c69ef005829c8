/*
 * Stand-in for the data-loading framework that hosts the module: the interface a module implements.
 */
package de.softquadrat.datasqill.modules;

public interface datasqillProgram {
	datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception;
}
