package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a network receipt printer, a device (stubs/server): a loopback TCP listener that
 * keeps every byte of each connection as one job, in memory and as a file in target/printer-jobs.
 */
public class NetworkPrinterStandIn {
    private final ServerSocket server;
    private final List<byte[]> jobs = new CopyOnWriteArrayList<>();
    private final Path folder = Paths.get("target", "printer-jobs");

    public NetworkPrinterStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Files.createDirectories(folder);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    byte[] job = in.readAllBytes();
                    jobs.add(job);
                    Files.write(folder.resolve("job-" + System.currentTimeMillis() + "-" + jobs.size() + ".bin"), job);
                } catch (IOException e) {
                    return;
                }
            }
        }, "printer stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        NetworkPrinterStandIn printer = new NetworkPrinterStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        System.out.println("Printer stand-in on 127.0.0.1:" + printer.getPort() + ", jobs in target/printer-jobs");
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public List<byte[]> getJobs() {
        return jobs;
    }

    /** The printer goes off: new jobs are refused. */
    public void stop() throws IOException {
        server.close();
    }
}
