package biz.evvimex.middleware.model;

/**
 * Should be used for all API models.
 */
public class BaseModel
{
}
