/*
 * Integer codes 1000 to 1003 that tag screen requests.
 */
package com.velnovex.models;

public class RequestCode {

    public static final int LANDING = 1000;
    public static final int LOGIN_USER = 1001;
    public static final int EDIT_GROUPS = 1002;
    public static final int EDIT_SCENES = 1003;
}
