package com.galsavel.myflight2;

import java.io.IOException;
import java.net.Socket;

/**
 * Starts the service stand-in (stubs/service, see README) once per JVM, unless it already runs, and
 * stops it when the JVM exits. Its names reach it through surefire's hosts file and trust store.
 */
public final class ServiceStandIn {

    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null || answers()) return;
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "service.TrackingService", "stubs/service.txt").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        try (Socket socket = new Socket("www.service.example", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
