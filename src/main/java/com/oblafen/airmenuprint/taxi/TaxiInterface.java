package com.oblafen.airmenuprint.taxi;

import android.content.Context;

public interface TaxiInterface {

    // Called by the activity that needs to use the TaxiInterface
    public boolean initialize(Context context);

    // Call to request the last trip data from SmartTD
    public void requestLastTrip();

    // Call to request immediate in-trip data
    public void getOnChange();

    // Call to request the printing of the last trip
    public void print();

    // Call to stop the BroadcastReceiver (important for cleanup)
    public void stop();

    // Receives the details of the taxi device
    public void onTaxiDetails(String details);

    //This will return the Data
    public void onTaxiValue(String data);

    // Supported taxi devices
    public enum TaxiTypes {
        SmartTD        
    }
}
