package com.drarenor.smartdata.agiledataengine;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;
import stubs.remote.RemoteServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Starts the remote-services stand-in on a free port before any test class loads, and points every
 * setting that names the stand-in's default address at it (system properties win over
 * application.properties for Spring and for the platform's property readers).
 */
public class RemoteStandInSession implements LauncherSessionListener {

    private static final String DEFAULT_ADDRESS = "127.0.0.1:" + RemoteServices.DEFAULT_PORT;

    private static RemoteServices remote;

    public static RemoteServices remote() {
        return remote;
    }

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        int port = freePort();
        Properties settings = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/application.properties")) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        settings.forEach((key, value) -> {
            if (value.toString().contains(DEFAULT_ADDRESS)) {
                System.setProperty(key.toString(), value.toString().replace(DEFAULT_ADDRESS, "127.0.0.1:" + port));
            }
        });
        remote = RemoteServices.start(port);
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        remote.stop();
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
