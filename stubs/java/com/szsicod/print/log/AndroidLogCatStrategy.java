package com.szsicod.print.log;

/**
 * Stand-in for the printer vendor's logcat log strategy (stubs/).
 */
public class AndroidLogCatStrategy {
}
