/*
 * Stand-in for the shared common library (no registry serves it): gives the current session and
 * the user's account data.
 */
package com.technorides.common.users;

public interface UserService {
    Session session();

    UserInfo userInfo();
}
