package biz.evvimex.middleware.model;

/**
 * Plain holder for two public string fields, no logic.
 */
public class VNCGroup {

	public String _id;
	public String value;

	public VNCGroup(){

	}
	

}
