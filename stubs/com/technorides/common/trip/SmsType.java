/*
 * Stand-in for the shared common library (no registry serves it): the predefined messages a
 * driver can send to the passenger.
 */
package com.technorides.common.trip;

public enum SmsType {
    OK, WAIT, ON_MY_WAY, WAITING
}
