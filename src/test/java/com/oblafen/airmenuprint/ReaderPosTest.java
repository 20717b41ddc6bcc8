/*
 * Checks that, in a POS setup, bytes from two USB serial readers turn into pluSearch calls in the
 * POS page's WebView. setUp attaches three serial devices to the shadowed USB host and gives the
 * UHF reader five replies before launch. It then sets up the POS with the bypass printer, opens
 * the POS screen and keeps the shadow of its WebView for the tests to watch. The Devices buffers
 * are cleared first because they are class-level fields that would otherwise carry bytes and
 * scripts from one test into the next. The UHF test first compares the exact bytes written to the
 * reader. It then feeds one corrupted frame and one good frame split in two, and expects only the
 * good one to reach the page.
 */
package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.oblafen.airmenuprint.printer.PrinterInterface.PrinterType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** POS build: the barcode and UHF readers on USB serial reach the page through pluSearch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.UsbHost.class, Devices.WebViewHost.class})
public class ReaderPosTest extends StandInTest {
    // Device ids passed both to attachUsb and to send, so a packet is delivered as coming from
    // that attached device.
    private static final int SCANNER = 4;
    private static final int UHF = 5;
    private ShadowWebView page;

    @Before
    public void setUp() throws Exception {
        Devices.UsbHost.received.reset();
        Devices.UsbHost.toSend.clear();
        Devices.WebViewHost.scripts.clear();
        // another serial adapter, one that names no product
        Devices.attachUsb(RuntimeEnvironment.getApplication(), 3, 0x0403, 0x6001, null, true);
        Devices.attachUsb(RuntimeEnvironment.getApplication(), SCANNER, 0xE851, 0x1000, "2D Barcode Scanner", true);
        Devices.attachUsb(RuntimeEnvironment.getApplication(), UHF, 0x10C4, 0xEA60, "CP2102 USB to UART Bridge Controller", true);
        // the UHF reader answers each setup command
        for (int i = 0; i < 5; i++) {
            // Each reply answers command 0x21 with one zero data byte, one reply for each of the
            // five setup commands the UHF test checks.
            Devices.UsbHost.send(UHF, frame(0x00, (byte) 0x21, new byte[]{0x00}));
        }
        host.launch();
        host.setUpPos(PrinterType.Bypass, host.app.getString(R.string.main_pos_role_place));
        host.click(R.id.buttonPOSView);
        page = shadowOf((WebView) host.openPos().findViewById(R.id.webview));
    }

    /** A reader frame: length, address, command, data, then the CRC-16, low byte first. */
    private static byte[] frame(int address, byte command, byte[] data) {
        // Size is three header bytes, the data and two CRC bytes; the length byte counts
        // everything but itself, so empty data gives a 5-byte frame with frame[0] = 4.
        byte[] frame = new byte[5 + data.length];
        frame[0] = (byte) (frame.length - 1);
        frame[1] = (byte) address;
        frame[2] = command;
        System.arraycopy(data, 0, frame, 3, data.length);
        // Reflected CRC-16 with polynomial 0x8408 and start value 0xFFFF, taken over every byte
        // except the two CRC slots, with no final XOR.
        int crc = 0xFFFF;
        for (int i = 0; i < frame.length - 2; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    private void waitForScript(String script) {
        // Passes only while the last evaluated script equals the expected one exactly, so a later
        // script would hide an earlier match.
        host.waitFor(script, () -> script.equals(page.getLastEvaluatedJavascript()));
    }

    @Test
    public void aScannedBarcodeReachesThePage() {
        Devices.UsbHost.send(SCANNER, "590123".getBytes(StandardCharsets.US_ASCII));
        // Each ASCII byte is written as two uppercase hex digits and a space: '5' is 0x35, so
        // "590123" becomes '35 39 30 31 32 33 '.
        waitForScript("(function(){window.pluSearch('X64XTouchOptical','35 39 30 31 32 33 ');})()");
    }

    @Test
    public void theUhfReaderIsSetUpThenItsTagsReachThePageAndBadFramesDoNot() throws Exception {
        // INFO, POWER 30, SCAN_TIME 10, GET_WORK_MODE, SET_WORK_MODE, each with its CRC
        ByteArrayOutputStream setup = new ByteArrayOutputStream();
        setup.write(frame(0x00, (byte) 0x21, new byte[0]));
        setup.write(frame(0x00, (byte) 0x2F, new byte[]{30}));
        setup.write(frame(0x00, (byte) 0x25, new byte[]{10}));
        setup.write(frame(0x00, (byte) 0x36, new byte[0]));
        setup.write(frame(0x00, (byte) 0x35, new byte[]{0x01, 0x06, 0x04, 0x00, 0x01, 0x00}));
        host.waitFor("the setup commands", () -> Devices.UsbHost.received.size() >= setup.size());
        assertTrue(Arrays.equals(setup.toByteArray(), Devices.UsbHost.received.toByteArray()));

        // a scan frame: 0xEE, then the EPC after the 4th byte, up to the CRC
        byte[] epc = {0x00, 0x0C, (byte) 0xE2, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
        byte[] scan = frame(0x00, (byte) 0xEE, epc);
        byte[] broken = scan.clone();
        // Flipping one bit of the high CRC byte is enough for the frame to fail its check.
        broken[broken.length - 1] ^= 0x01;
        Devices.UsbHost.send(UHF, broken);
        // split across two packets, the frame is put together
        Devices.UsbHost.send(UHF, Arrays.copyOfRange(scan, 0, 6));
        Devices.UsbHost.send(UHF, Arrays.copyOfRange(scan, 6, scan.length));
        // The page gets frame bytes from index 4 up to the CRC, 0x0C through 0x88, which is eleven
        // bytes; the leading 0x00 of the epc array is not part of it.
        waitForScript("(function(){window.pluSearch('X64UHFTab','0C E2 00 11 22 33 44 55 66 77 88 ');})()");
        // the broken frame gave nothing
        assertEquals(1, Devices.WebViewHost.scripts.stream().filter(script -> script.contains("X64UHFTab")).count());
    }
}
