/*
 * Stand-in for the shared common library (no registry serves it): a logged-in session, i.e. the
 * server's token.
 */
package com.technorides.common.users;

public class Session {
    public String token;

    public Session(String token) {
        this.token = token;
    }
}
