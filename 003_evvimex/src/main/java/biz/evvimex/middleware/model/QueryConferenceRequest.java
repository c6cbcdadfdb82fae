/*
 * Holds public conference fields on a sessioned request: id, name, start time, owner address and a
 * duration kept as a string.
 */
package biz.evvimex.middleware.model;

import java.util.Date;

public class QueryConferenceRequest extends SessionedRequest {
    public Integer id;
    public String name;
    public Date start_time;
    public String mail_owner;
    public String duration;
}
