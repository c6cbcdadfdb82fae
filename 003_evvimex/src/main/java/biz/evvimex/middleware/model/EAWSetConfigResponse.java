/*
 * Generic response built in one call; the error text is stored in the inherited Message field.
 */
package biz.evvimex.middleware.model;

public class EAWSetConfigResponse extends GenericResponse
{
  public EAWSetConfigResponse(boolean success, String errorText, boolean updated)
  {
    Success = success;
    Message = errorText;
    isUpdated = updated;
  }

  public boolean isUpdated;
}
