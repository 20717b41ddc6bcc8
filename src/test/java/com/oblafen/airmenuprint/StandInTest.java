package com.oblafen.airmenuprint;

import org.junit.After;
import org.junit.Before;

import standin.ApiStandIn;
import standin.NetworkPrinterStandIn;

/** Starts the API and printer stand-ins and the host before each test, and stops them after it. */
public abstract class StandInTest {
    protected ApiStandIn server;
    protected NetworkPrinterStandIn printer;
    protected AppHost host;

    @Before
    public void startStandIns() throws Exception {
        server = ApiStandIn.start();
        printer = new NetworkPrinterStandIn(0);
        host = new AppHost().grantAll();
    }

    @After
    public void stopStandIns() throws Exception {
        host.close();
        server.stop();
        printer.stop();
    }
}
