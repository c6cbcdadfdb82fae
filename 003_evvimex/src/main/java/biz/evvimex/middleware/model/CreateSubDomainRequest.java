package biz.evvimex.middleware.model;

/**
 * SharedParentDomainId is an int and reads 0 when it is unset.
 */
public class CreateSubDomainRequest extends SessionedRequest
{
    /**
     * The id of the top domain in that chain.
     */
    public int SharedParentDomainId;
    /**
     * The sub domain name that is to be added
     * the chain.
     */
    public String SubDomainName;
}
