/*
 * Records printed bitmaps and raw command bytes and counts performed prints, answering each
 * callback with a fixed result, or with "Paper Less" instead while paperOut is set.
 */
package standin;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the iPOS printer service, a device (stubs/server): it keeps what it is given and
 * answers as the service does, "Paper Less" while it has no paper.
 */
public class IPosPrinterStandIn extends IPosPrinterService.Stub {
    public final List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
    public final ByteArrayOutputStream commands = new ByteArrayOutputStream();
    public volatile boolean paperOut = false;
    public volatile int jobsDone = 0;

    @Override
    public void printBitmap(int alignment, int bitmapSize, Bitmap bitmap, IPosPrinterCallback callback) throws RemoteException {
        if (paperOut) {
            callback.onReturnString("Paper Less");
        } else {
            bitmaps.add(bitmap);
            callback.onRunResult(true);
        }
    }

    @Override
    public void printerPerformPrint(int feedLines, IPosPrinterCallback callback) throws RemoteException {
        if (paperOut) {
            callback.onReturnString("Paper Less");
        } else {
            jobsDone++;
            callback.onReturnString("NO ERROR");
        }
    }

    @Override
    public void sendUserCMDData(byte[] data, IPosPrinterCallback callback) throws RemoteException {
        if (paperOut) {
            callback.onReturnString("Paper Less");
        } else {
            commands.write(data, 0, data.length);
            callback.onReturnString("DATA OK");
        }
    }
}
