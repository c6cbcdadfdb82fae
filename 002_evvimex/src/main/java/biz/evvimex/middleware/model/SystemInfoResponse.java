/*
 * Generic response that adds a product name and is successful by default.
 */
package biz.evvimex.middleware.model;

public class SystemInfoResponse extends GenericResponse {
	public String ProductName;
}
