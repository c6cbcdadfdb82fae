/*
 * Success and message response extended with a flag telling whether the stored configuration was
 * updated.
 */
package biz.evvimex.middleware.model;

public class EAWSetConfigResponse extends GenericResponse
{
	public boolean isUpdated;
	
	public EAWSetConfigResponse(boolean bSuccess, String strMessage, boolean isDBUpdated) {
		Success = bSuccess;
		Message = strMessage;
		isUpdated = isDBUpdated;
	}
}
