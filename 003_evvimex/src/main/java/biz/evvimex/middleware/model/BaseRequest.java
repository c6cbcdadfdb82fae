package biz.evvimex.middleware.model;

/**
 * Base class for all requests.
 *
 */
public class BaseRequest extends BaseModel
{
}
