/*
 * Holds the app's setup, that is the account, enterprise, division, point of sale, printer type
 * and settings, flag lists and alert options. It is saved as one Gson JSON string in private
 * SharedPreferences, and load and fromJSON rebuild it. They fall back to an empty instance when
 * nothing is stored or parsing throws. The device id is kept under its own key, so reset does not
 * clear it. The password is stored encrypted through AESUtil and decrypted when read.
 */
package com.oblafen.airmenuprint;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblafen.airmenuprint.printer.PrinterInterface;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetupData implements Serializable {

    private static final String MY_PREF = "OblaFen Print";
    /**
     * Key for the JSON string of the whole instance. The device id uses PREF_DEVICE_ID instead.
     */
    private static final String PREF_NAME = "setupDate";
    private static final String PREF_DEVICE_ID = "deviceId";
    private String enterpriseId;
    private String enterpriseName = "";
    private String username;
    private String password;
    private String divisionId;
    private String posId;
    private PrinterInterface.PrinterType printerType;
    private HashMap<String, String> printerConfigurations;
    private List<FlagConfiguration> flagConfigurations = new ArrayList<>();
    private List<FlagConfiguration> availableFlags = null;
    private boolean riseAlert=true;
    private String posRole="";
    private String macAddress = "";

    public List<FlagConfiguration> getFlagConfigurations() {
        return flagConfigurations;
    }

    public void setFlagConfigurations(List<FlagConfiguration> flagConfigurations) {
        this.flagConfigurations = flagConfigurations;
    }

    public OrderHandlingType getOrderHandlingType(){
        // PROMPT whenever at least one flag configuration exists. An empty list gives
        // PRINT_AUTOMATICALLY.
        return flagConfigurations.isEmpty()?OrderHandlingType.PRINT_AUTOMATICALLY:OrderHandlingType.PROMPT;
    }
    public List<FlagConfiguration> getAvailableFlags() {
        return availableFlags;
    }
    public String getEnterpriseName() {
        return enterpriseName;
    }

    public boolean isRiseAlert() {
        return riseAlert;
    }

    public void setRiseAlert(boolean riseAlert) {
        this.riseAlert = riseAlert;
    }

    /**
     * Declared as a Boolean, so an unset value is null rather than false. Unboxing it without a
     * null check throws.
     */
    private Boolean riseFlags;

    public Boolean isRiseFlags() {
        return riseFlags;
    }
    public void setRiseFlags(Boolean riseFlags){
        this.riseFlags = riseFlags;
    }
    public String getPosRole() {
        return posRole;
    }

    public void setPosRole(String posRole) {
        this.posRole = posRole;
    }

    public void setMacAddress(String value){
        this.macAddress = value;
    }

    /**
     * Private, so instances come only from load, fromJSON or reset. Gson creates them reflectively
     * when parsing.
     */
    private SetupData() {

    }

    public String getMacAddress(){
        return macAddress;
    }

    /**
     * Save this instance of SetupData in the phone memory
     */
    public void save(Context context) {
        // Serializes every instance field, including the encrypted password, and commits
        // synchronously. The lock on context serializes commits made through the same Context
        // object.
        Gson gson = new Gson();
        String jsonString = gson.toJson(this);

        SharedPreferences.Editor editor = context.getSharedPreferences(MY_PREF, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_NAME, jsonString);
        synchronized (context) {
            editor.commit();
        }
    }

    public static void saveDeviceId(Context context,String deviceId){

        SharedPreferences.Editor editor = context.getSharedPreferences(MY_PREF, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_DEVICE_ID, deviceId);
        synchronized (context) {
            editor.commit();
        }
    }
    public static String getDeviceId(Context context){
        SharedPreferences prefs = context.getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_DEVICE_ID, "");
        // A missing value and the literal strings "null" and "NULL" all become an empty string, so
        // callers only need to test isEmpty().
        if(id==null||id.isEmpty()||id.equals("null")||id.equals("NULL")){
            id="";
        }
        return id;
    }

    /**
     * Load the instance of SetupData from the phone memory
     */
    public static SetupData load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        String restoredText = prefs.getString(PREF_NAME, "");
        return fromJSON(restoredText);
    }

    /**
     * An empty string, or any exception while parsing (including a null argument), yields a fresh
     * default instance.
     */
    public static SetupData fromJSON(String json) {
        try {
            if (!json.isEmpty()) {
                Gson gson = new Gson();
                return gson.fromJson(json, SetupData.class);
            }
        } catch (Exception e) {
        }
        return new SetupData();
    }

    /**
     * Return true if the setup is done
     */
    public boolean isSetupDone() {
        // Setup counts as done only when username, enterprise id, password, printer type and
        // printer configurations are all non-null. The division and POS ids are not checked.
        return !(username == null || enterpriseId == null || username == null || password == null || printerType == null || printerConfigurations == null);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the decrypted value. If decryption throws, the stored string is returned as is.
     */
    public String getPassword() {
        try {
            return AESUtil.decrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return password;
    }

    /**
     * Encrypts before storing. If encryption throws, the plain value is stored instead, and
     * getPassword returns it as is when decrypting it throws.
     */
    public void setPassword(String password) {
        try {
            this.password = AESUtil.encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
            this.password = password;
        }
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(String divisionId) {
        this.divisionId = divisionId;
    }

    /**
     * Overwrites the stored setup with an empty instance and returns that instance. The object
     * this is called on keeps its values, so callers must use the returned one.
     */
    public SetupData reset(Context context) {
        SetupData setupData = new SetupData();
        setupData.save(context);
        return setupData;
    }

    public HashMap<String, String> getPrinterConfigurations() {
        return printerConfigurations;
    }

    public void setPrinterConfigurations(HashMap<String, String> printerConfigurations) {
        this.printerConfigurations = printerConfigurations;
    }

    public PrinterInterface.PrinterType getPrinterType() {
        return printerType;
    }

    public void setPrinterType(PrinterInterface.PrinterType printerType) {
        this.printerType = printerType;
    }

    public void setEnterpriseName(String enterpriseName) {
        this.enterpriseName = enterpriseName;
    }
    public static enum OrderHandlingType{
        PRINT_AUTOMATICALLY(R.string.flag_receive_action_print_auto),
        PROMPT(R.string.flag_receive_action_prompt);
        int resId;
        OrderHandlingType(int stringId){
            this.resId=stringId;
        }

        /**
         * Falls back to the constant's name when the string resource cannot be loaded.
         */
        public String getDisplayName(Context context){
            try{
                return context.getString(resId);
            }catch(Exception e) {
                return this.name();
            }
        }
    }
}
