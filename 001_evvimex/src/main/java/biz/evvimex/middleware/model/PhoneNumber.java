/*
 * Phone number string paired with its kind, such as mobile, work fax or assistant, both given at
 * construction.
 */
package biz.evvimex.middleware.model;

public class PhoneNumber {

	public enum PhoneType {
		CALLBACK, CAR, PAGER, COMPANY, OTHER_FAX, HOME_FAX, HOME, WORK_FAX, WORK, MOBILE, OTHER, ASSISTANT
	}

	public PhoneType type;
	public String number;

	public PhoneNumber(String number, PhoneType type) {
		this.number = number;
		this.type = type;
	}

}
