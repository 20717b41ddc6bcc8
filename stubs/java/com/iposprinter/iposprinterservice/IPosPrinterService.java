package com.iposprinter.iposprinterservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The iPOS printer service's interface, written as its AIDL interface would be (stubs/); the
 * service is reached in process, through the binder's local interface.
 */
public interface IPosPrinterService extends IInterface {
    void printBitmap(int alignment, int bitmapSize, Bitmap bitmap, IPosPrinterCallback callback) throws RemoteException;

    void printerPerformPrint(int feedLines, IPosPrinterCallback callback) throws RemoteException;

    void sendUserCMDData(byte[] data, IPosPrinterCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IPosPrinterService {
        private static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPosPrinterService asInterface(IBinder binder) {
            return binder == null ? null : (IPosPrinterService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
