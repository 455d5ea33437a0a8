/*
 * Stand-in for the shared common library (no registry serves it): the states of a trip.
 */
package com.technorides.common.trip;

public enum TypeOperation {
    PENDING, ASSIGNEDTAXI, HOLDINGUSER, INTRANSACTION, COMPLETED, CANCELED
}
