/*
 * Stand-in for the shared common library (no registry serves it): the fields every user account
 * carries.
 */
package com.technorides.common.users;

public class UserInfo {
    public String email, password, rtaxi, rtaxiId, id, firstName, lastName, phone;
}
