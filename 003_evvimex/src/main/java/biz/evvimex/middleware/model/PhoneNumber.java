/*
 * Pairs a phone number string with its kind from the nested PhoneType list; the constructor sets
 * both, and both stay public and mutable.
 */
package biz.evvimex.middleware.model;

public class PhoneNumber{
    
        public enum PhoneType {
        CALLBACK,
        CAR,
        PAGER,
        COMPANY,
        OTHER_FAX ,
        HOME_FAX ,
        HOME,
        WORK_FAX,
        WORK,
        MOBILE,
        OTHER,
        ASSISTANT
    }

        
        public PhoneNumber(String num, PhoneNumber.PhoneType t) {
            number = num;
            type = t;
        }
        public PhoneType type;
        public String number;
    }
