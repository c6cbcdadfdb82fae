package biz.evvimex.middleware.model;

/**
 * Base class for all responses.
 *
 */
public class BaseResponse extends BaseModel
{
}
