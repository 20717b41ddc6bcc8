/*
 * Holds the settings of one order flag: its name, key, colour, action, whether it is a system
 * flag, whether rollback is allowed, and two sets of keys under which it is shown or hidden.
 * FlagAction lists the possible actions and resolves each to a display name from string resources.
 */
package com.oblafen.airmenuprint;

import android.content.Context;

import java.util.HashSet;

public class FlagConfiguration {
    private String flagName;
    private String flagKey;
    /**
     * New flags start with no action.
     */
    private FlagAction flagAction = FlagAction.NO_ACTION;
    private boolean isSystem = false;
    private String color="";

    /**
     * Both sets start empty. The getters return the live sets, so callers can change them in
     * place, and the setters replace them.
     */
    private HashSet<String> showOnKeys = new HashSet<>();
    private HashSet<String> hideOnKeys = new HashSet<>();
    /**
     * Rollback is allowed unless it is turned off.
     */
    private boolean allowRollback=true;

    public String getFlagName() {
        return flagName;
    }

    public void setFlagName(String flagName) {
        this.flagName = flagName;
    }

    public String getFlagKey() {
        return flagKey;
    }

    public void setFlagKey(String flagKey) {
        this.flagKey = flagKey;
    }

    public FlagAction getFlagAction() {
        return flagAction;
    }

    public void setFlagAction(FlagAction flagAction) {
        this.flagAction = flagAction;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean system) {
        isSystem = system;
    }

    public HashSet<String> getShowOnKeys() {
        return showOnKeys;
    }

    public void setShowOnKeys(HashSet<String> showOnKeys) {
        this.showOnKeys = showOnKeys;
    }

    public HashSet<String> getHideOnKeys() {
        return hideOnKeys;
    }

    public void setHideOnKeys(HashSet<String> hideOnKeys) {
        this.hideOnKeys = hideOnKeys;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isAllowRollback() {
        return allowRollback;
    }

    public void setAllowRollback(boolean allowRollback) {
        this.allowRollback = allowRollback;
    }

    /**
     * Each action carries the string resource id of its display name.
     */
    public enum FlagAction {
        NO_ACTION(R.string.flag_action_no_action),
        PRINT(R.string.flag_action_print),
        SKIP(R.string.flag_action_skip),
        PRINT_AND_SKIP(R.string.flag_action_print_and_skip),
        AUTO_SKIP(R.string.flag_action_auto_skip);

        int resId;

        FlagAction(int resId) {
            this.resId = resId;
        }

        /**
         * Falls back to the constant's name, such as "PRINT", if the resource lookup throws.
         */
        public String getDisplayName(Context context) {
            try {
                return context.getString(resId);
            } catch (Exception e) {
                return this.name();
            }
        }
    }
}
