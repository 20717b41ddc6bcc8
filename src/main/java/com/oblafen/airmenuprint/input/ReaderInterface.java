/*
 * Contract for readers: initialize starts one, stop ends it, and results arrive through the two
 * callbacks.
 */
package com.oblafen.airmenuprint.input;

import android.content.Context;

public interface ReaderInterface {
    void onValue(String value);
    void onReaderDetails(String details);
    boolean initialize(Context context);
    void stop();

    public enum ReaderTypes {
        X64UHFTab,
        X64XTouchOptical
    }
}
