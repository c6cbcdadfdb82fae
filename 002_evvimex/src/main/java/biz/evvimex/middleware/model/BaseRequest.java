/*
 * Empty common supertype that LoginRequest and SessionedRequest extend.
 */
package biz.evvimex.middleware.model;

public class BaseRequest {
	
	    
}
