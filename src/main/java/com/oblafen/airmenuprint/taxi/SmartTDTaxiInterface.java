/*
 * Lets an app talk to a SmartTD taxi meter through Android broadcasts: it sends request intents
 * and handles the meter's replies in a receiver. initialize must run first, because it stores the
 * Context that every request and stop use and it registers the receiver for the three response
 * actions. Incoming replies are routed by action to a handler, which turns the extras into a
 * string and hands it to onTaxiValue, which subclasses must implement. stop unregisters the
 * receiver, so it should be called once for each initialize.
 */
package com.oblafen.airmenuprint.taxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SmartTDTaxiInterface implements TaxiInterface {

    /**
     * This stays null until initialize runs, so calling a request or stop before that throws
     * NullPointerException.
     */
    private Context context;

    // SmartTD broadcast response actions
    private static final String BROADCAST_LAST_TRIP_RESPONSE = "Taxitronic.LastTripData.Response";
    private static final String BROADCAST_ONCHANGE_DATA_RESPONSE = "Taxitronic.InTripData.Response";
    private static final String BROADCAST_STOP_DATA_RESPONSE = "Taxitronic.InStopData.Response";

    // Broadcast Receiver for SmartTD responses
    private BroadcastReceiver smartTDReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the three registered responses is ignored.
            String action = intent.getAction();

            if (BROADCAST_LAST_TRIP_RESPONSE.equals(action)) {
                handleLastTripData(intent);
            } else if (BROADCAST_ONCHANGE_DATA_RESPONSE.equals(action)) {
                handleOnChangeData(intent);
            } else if (BROADCAST_STOP_DATA_RESPONSE.equals(action)) {
                handleStopData(intent);
            }
        }
    };


    @Override
    public boolean initialize(Context context) {
        this.context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_LAST_TRIP_RESPONSE);
        filter.addAction(BROADCAST_ONCHANGE_DATA_RESPONSE);
        filter.addAction(BROADCAST_STOP_DATA_RESPONSE);

        // The receiver is registered on the given context, and stop unregisters it from that same
        // stored context; Android throws IllegalArgumentException if stop runs when the receiver
        // is not registered.
        context.registerReceiver(smartTDReceiver, filter);
        Log.i("SmartTDTaxiInterface", "SmartTD initialized and broadcast receiver registered.");
        // Always returns true, because no step here reports a failure.
        return true;
    }

    @Override
    public void requestLastTrip() {
        Intent intent = new Intent();
        // The data comes back later and asynchronously, as a Taxitronic response broadcast picked
        // up by smartTDReceiver, not from this call.
        intent.setAction("external.smartTD.getLastTrip");
        // App name sent to SmartTD
        intent.putExtra("APP", "OblaFen Taxi");
        context.sendBroadcast(intent);
        Log.i("SmartTDTaxiInterface", "Requested last trip data from SmartTD.");
    }

    @Override
    public void getOnChange() {
        Intent intent = new Intent();
        intent.setAction("external.smartTD.getOnChange");
        // App name sent to SmartTD
        intent.putExtra("APP", "OblaFen Taxi");
        context.sendBroadcast(intent);
        Log.i("SmartTDTaxiInterface", "Requested getOnChange from SmartTD.");
    }

    @Override
    public void print() {
        Intent intent = new Intent();
        intent.setAction("external.smartTD.print");
        // No response action for print is registered, so any reply to this request is not handled
        // here.
        intent.putExtra("APP", "OblaFen Taxi");
        context.sendBroadcast(intent);
        Log.i("SmartTDTaxiInterface", "Requested print from SmartTD.");
    }

    // --- Callback Handlers ---

    private void handleLastTripData(Intent intent) {
        // Missing extras default to 0, so an absent field cannot be told apart from a real zero
        // amount or coordinate.
        int id = intent.getIntExtra("ID", 0);
        int tripAmount = intent.getIntExtra("TRIP_AMOUNT", 0);
        int extrasAmount = intent.getIntExtra("EXTRAS_AMOUNT", 0);
        int tollsAmount = intent.getIntExtra("TOLLS_AMOUNT", 0);
        int totalAmount = intent.getIntExtra("TOTAL_AMOUNT", 0);
        double pickupLat = intent.getDoubleExtra("PICKUP_LAT", 0);
        double pickupLng = intent.getDoubleExtra("PICKUP_LNG", 0);
        double dropoffLat = intent.getDoubleExtra("DROPOFF_LAT", 0);
        double dropoffLng = intent.getDoubleExtra("DROPOFF_LNG", 0);
        int taximeterStatus = intent.getIntExtra("TAXIMETER_STATUS", 0);
        int distance = intent.getIntExtra("DISTANCE", 0);
        String startDate = intent.getStringExtra("START_DATE");
        String endDate = intent.getStringExtra("END_DATE");
        String state = intent.getStringExtra("STATE");

        JSONObject tripDetails = new JSONObject();
        try {
            tripDetails.put("id", id);
            tripDetails.put("tripAmount", tripAmount);
            tripDetails.put("extrasAmount", extrasAmount);
            tripDetails.put("tollsAmount", tollsAmount);
            tripDetails.put("totalAmount", totalAmount);
            tripDetails.put("pickupLat", pickupLat);
            tripDetails.put("pickupLng", pickupLng);
            tripDetails.put("dropoffLat", dropoffLat);
            tripDetails.put("dropoffLng", dropoffLng);
            tripDetails.put("taximeterStatus", taximeterStatus);
            tripDetails.put("distance", distance);
            // JSONObject.put with a null value removes the key, so null strings are replaced by ""
            // to keep every key present.
            tripDetails.put("startDate", startDate != null ? startDate : "");
            tripDetails.put("endDate", endDate != null ? endDate : "");
            tripDetails.put("state", state != null ? state : "");
        } catch (JSONException e) {
            // If a put fails, the partly filled object is still logged and sent below.
            e.printStackTrace();
        }
        Log.i("SmartTDTaxiInterface", "Trip Data: " + tripDetails.toString());
        // Consumers of onTaxiValue get JSON from this handler but plain "label: value" text from
        // the other two, so they must tell the formats apart.
        onTaxiValue(tripDetails.toString()); // Send the JSON string to the implementation
    }

    private void handleOnChangeData(Intent intent) {
        int taximeterStatus = intent.getIntExtra("TAXIMETER_STATUS", 0);

        Log.i("SmartTDTaxiInterface", "Taximeter Status: " + taximeterStatus);
        onTaxiValue("Taximeter Status: " + taximeterStatus);
    }

    private void handleStopData(Intent intent) {
        String state = intent.getStringExtra("STATE");

        Log.i("SmartTDTaxiInterface", "State: " + state);
        // A missing STATE extra gives the text "State: null".
        onTaxiValue("State: " + state);
    }
    @Override
    public void onTaxiDetails(String details) {
        // Only logs the details; nothing in this class calls it.
        Log.i("SmartTDTaxiInterface", "Reader Details: " + details);
    }

    @Override
    public void stop() {
        context.unregisterReceiver(smartTDReceiver);
        Log.i("SmartTDTaxiInterface", "SmartTD broadcast receiver unregistered.");
    }
}
