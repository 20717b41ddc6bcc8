/*
 * Defines the contract every printer implementation meets, and the PrinterType enum that maps each
 * printer type to its implementation class. For a type, callers can check isSupported, list its
 * required configuration keys, validate a map of configuration strings and create an instance with
 * getInstance. Work then goes through one of the two print overloads, and the result comes back
 * through PrintDoneHandler. Configuration maps are keyed by enum constant names, such as
 * ConfigurationParams.NUM_OF_CHAR_COLS.name() or
 * NetworkPrinterInterface.ConfigurationParameters.PORT.name().
 */
package com.oblafen.airmenuprint.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.oblafen.airmenuprint.AMApiInterface;
import com.oblafen.airmenuprint.AMPrintService;
import com.oblafen.airmenuprint.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface PrinterInterface {
    /**
     * Which print overload an implementation prefers: BypassPrinterInterface reports BITMAP and
     * NetworkPrinterInterface reports TEXT.
     */
    enum SupportedFormat {TEXT, BITMAP};

    enum ConfigurationType {TEXT, NUMBER, SPINNER};

    /**
     * Constant names serve as configuration map keys. Each carries the ConfigurationType that
     * required-configuration entries report for it, as NetworkPrinterInterface does for
     * NUM_OF_CHAR_COLS.
     */
    enum ConfigurationParams {
        SUPPORTED_FORMAT(ConfigurationType.TEXT),
        NUM_OF_CHAR_COLS(ConfigurationType.NUMBER),
        BITMAP_SIZE(ConfigurationType.NUMBER),
        MAC_ADDRESS(ConfigurationType.TEXT),;

        ConfigurationParams(ConfigurationType configurationType) {
            this.configurationType = configurationType;
        }

        ConfigurationType configurationType;
    }

    enum PrinterType {
        XPrint, XTouch, System, Network, Bypass, BlueTooth, BlueToothText, Usb;

        /**
         * Builds a new implementation on every call. XPrint, Network, BlueToothText, BlueTooth and
         * Usb receive config, XTouch, System and Bypass take none, and context is not used.
         */
        public PrinterInterface getInstance(Context context, final HashMap<String, String> config) {
            switch (this) {
                case XPrint:
                    return new XPrintPrinterInterface(config);
                case XTouch:
                    return new XTouchPrinterInterface();
                case System:
                    return new SystemPrinterInterface();
                case Network:
                    return new NetworkPrinterInterface(config);
                case BlueToothText:
                    return new BluetoothPrinterInterfaceText(config);
                case Bypass:
                    return new BypassPrinterInterface();
                case BlueTooth:
                    return new BluetoothPrinterInterface(config);
                case Usb:
                    return new USBPrinterInterface(config);
                default:
                    return new NetworkPrinterInterface(config);
            }
        }

        /**
         * System, Network and Bypass are always available; the other types defer to a static check
         * on their implementation class.
         */
        public boolean isSupported(Context context) {
            switch (this) {
                case XPrint:
                    return XPrintPrinterInterface.isSupported(context);
                case XTouch:
                    return XTouchPrinterInterface.isSupported(context);
                case System:
                    return true;
                case Network:
                    return true;
                case BlueToothText:
                    return BluetoothPrinterInterfaceText.isSupported(context);
                case Bypass:
                    return true;
                case BlueTooth:
                    return BluetoothPrinterInterface.isSupported(context);
                case Usb:
                    return USBPrinterInterface.isSupported(context);
                default:
                    return true;
            }
        }

        /**
         * Only Network, BlueToothText, BlueTooth and Usb list required keys. Every other type gets
         * a new empty list.
         */
        public List<Map.Entry<String, String>> getRequiredConfigurations(Context context) {
            switch (this) {
                case Network:
                    return NetworkPrinterInterface.getRequiredConfigurations(context);
                case BlueToothText:
                    return BluetoothPrinterInterfaceText.getRequiredConfigurations(context);
                case BlueTooth:
                    return BluetoothPrinterInterface.getRequiredConfigurations(context);
                case Usb:
                    return USBPrinterInterface.getRequiredConfigurations(context);
                default:
                    return new ArrayList<>();
            }
        }

        /**
         * Each type runs its own validator, which reports once. Types with nothing to check
         * succeed immediately.
         */
        public void validateConfigurations(Context context, final HashMap<String, String> printerConfigurations, final AMApiInterface.ActionCompleteCommand actionCompleteCommand) {
            switch (this) {
                case Network:
                    NetworkPrinterInterface.validateConfigurations(context, printerConfigurations, actionCompleteCommand);
                    return;
                case BlueTooth:
                    BluetoothPrinterInterface.validateConfigurations(context, printerConfigurations, actionCompleteCommand);
                    return;
                case BlueToothText:
                    BluetoothPrinterInterfaceText.validateConfigurations(context, printerConfigurations, actionCompleteCommand);
                    return;
                case Usb:
                    USBPrinterInterface.validateConfigurations(context, printerConfigurations, actionCompleteCommand);
                    return;
                default:
                    actionCompleteCommand.onSuccess();
            }
        }

        /**
         * Each label comes from a string resource for its type, with name() as the fallback.
         */
        public String getDisplayName(Context context) {
            switch (this) {
                case XPrint:
                    return context.getString(R.string.printer_interface_xprint);
                case XTouch:
                    return context.getString(R.string.printer_interface_xtouch);
                case System:
                    return context.getString(R.string.printer_interface_system);
                case Network:
                    return context.getString(R.string.printer_interface_network);
                case BlueToothText:
                    return context.getString(R.string.printer_interface_bluetoothText);
                case Bypass:
                    return context.getString(R.string.printer_interface_bypass);
                case BlueTooth:
                    return context.getString(R.string.printer_interface_bluetooth);
                case Usb:
                    return context.getString(R.string.printer_interface_usb);
                default:
                    return this.name();
            }
        }
    }

    /**
     * An implementation reports each job through one of these. NetworkPrinterInterface calls them
     * on whichever thread ran print, which during validation is the worker thread.
     */
    public interface PrintDoneHandler {
        void onPrintDone();
        void onPrintError(AMPrintService.AlertType alertType);
    }

    /**
     * BypassPrinterInterface and NetworkPrinterInterface both call the handler before print
     * returns, on the thread that called print.
     */
    void print(Activity context, String text, PrintDoneHandler printDoneHandler);
    void print(Activity context, List<Bitmap> bmps, final PrintDoneHandler printDoneHandler);

    SupportedFormat getPreferredSupportedFormat();

    void initPrinter(Context context);
    /**
     * BypassPrinterInterface returns true for both of these and NetworkPrinterInterface returns
     * false for both.
     */
    boolean isBypass();
    boolean isForcePrompt();
}
