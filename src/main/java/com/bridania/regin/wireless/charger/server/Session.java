/*
 * Holds the ip of a client that has logged in; Functions.logIn keeps one per ip.
 */
package com.bridania.regin.wireless.charger.server;

/**
 * A client of the web server that has logged in, known by its ip.
 */
public class Session {

    private final String ip;

    public Session(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }
}
