/*
 * Holds one past order as plain fields with getters and setters, and bases equality and hashing on
 * all nine fields, including the live active-flag set. There is no setter for the flags: callers
 * change the set returned by getActiveFlags in place.
 */
package com.oblafen.airmenuprint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * One past order, kept as Gson JSON in the history preferences. The active flags are filled from
 * the server when the list is shown; the set is created with the object, Gson included, so it is
 * never null.
 */
public class HistoryLine {
    private String orderId;
    private String givenFile;
    private String clientLocation;
    /**
     * Has no initializer, so it stays null until it is set or filled from JSON.
     */
    private HashMap<String, String> enterpriseLocations;
    private String orderNumber;
    private String date;
    private String clientName;
    private String address;
    private HashSet<String> activeFlags = new HashSet<>();

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getGivenFile() {
        return givenFile;
    }

    public void setGivenFile(String givenFile) {
        this.givenFile = givenFile;
    }

    public String getClientLocation() {
        return clientLocation;
    }

    public void setClientLocation(String clientLocation) {
        this.clientLocation = clientLocation;
    }

    public HashMap<String, String> getEnterpriseLocations() {
        return enterpriseLocations;
    }

    public void setEnterpriseLocations(HashMap<String, String> enterpriseLocations) {
        this.enterpriseLocations = enterpriseLocations;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns the object's own set, not a copy, so adding or clearing flags here changes this line
     * directly.
     */
    public HashSet<String> getActiveFlags() {
        return activeFlags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check also accepts subclasses of HistoryLine.
        if (!(o instanceof HistoryLine)) {
            return false;
        }
        HistoryLine that = (HistoryLine) o;
        // Each field is compared with Objects.equals, so two null fields match. Because
        // activeFlags is included, the same order with different server flags counts as a
        // different line.
        return Objects.equals(orderId, that.orderId) && Objects.equals(givenFile, that.givenFile)
                && Objects.equals(clientLocation, that.clientLocation) && Objects.equals(enterpriseLocations, that.enterpriseLocations)
                && Objects.equals(orderNumber, that.orderNumber) && Objects.equals(date, that.date)
                && Objects.equals(clientName, that.clientName) && Objects.equals(address, that.address)
                && Objects.equals(activeFlags, that.activeFlags);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, which keeps the two consistent. Changing
        // activeFlags changes the hash, so a line must not have its flags changed while it sits in
        // a hashed collection.
        return Objects.hash(orderId, givenFile, clientLocation, enterpriseLocations, orderNumber, date, clientName, address, activeFlags);
    }
}
