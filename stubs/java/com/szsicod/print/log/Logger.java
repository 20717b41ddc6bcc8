package com.szsicod.print.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the printer vendor's logger (stubs/).
 */
public class Logger {
    private static final List<AndroidLogCatStrategy> STRATEGIES = new ArrayList<>();

    public static void addLogStrategy(AndroidLogCatStrategy strategy) {
        STRATEGIES.add(strategy);
    }
}
