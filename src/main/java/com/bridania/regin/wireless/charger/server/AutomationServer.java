/*
 * Runs a NanoHTTPD web server that answers each request with a file from Functions.readFile, or
 * with a login or device-info response from Functions. The request path is first normalised by
 * resolvePath, and "/" maps to index.html. The sessions list lives as long as the server and is
 * passed to Functions.logIn on each login request.
 */
package com.bridania.regin.wireless.charger.server;

import android.content.Context;

import com.bridania.regin.wireless.charger.utils.Functions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class AutomationServer extends NanoHTTPD {

    /**
     * Shared by all login requests on this server instance.
     */
    ArrayList<Session> sessions = new ArrayList<Session>();
    private Context context;

    public AutomationServer(int port, Context context) {
        super(port);
        this.context = context;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        // Strips the leading slash before normalising.
        String fileName = resolvePath(session.getUri().substring(1));
        if (session.getUri().equalsIgnoreCase("/")) {
            fileName = "index.html";
        }

        Response response;

        // Each branch tests the raw URI with contains, not its ending, and the first match wins:
        // "/a.css.js" is served as text/css.
        if (session.getUri().contains(".css")) {
            response = Functions.readFile(context, fileName, "text/css");
        } else if (session.getUri().contains(".js")) {
            response = Functions.readFile(context, fileName, "application/javascript");
        } else if (session.getUri().contains(".jpg") || session.getUri().contains(".png") || session.getUri().contains(".gif")) {
            response = Functions.readFile(context, fileName, "image/*");
        } else if (session.getUri().contains("index.html") || session.getUri().contains("register.html") ||
                session.getUri().contains("begin-password-reset.html")) {
            response = Functions.readFile(context, fileName, "text/html");
        } else if (session.getUri().contains("loginAction")) {
            // The client address comes from the http-client-ip header entry and is null if that
            // entry is absent.
            response = Functions.logIn(context, sessions, session, headers.get("http-client-ip"));
        } else if (session.getUri().contains("getAllMobileInfo")) {
            response = Functions.getAllMobileInfo(context, session, headers.get("http-client-ip"));
        } else {
            // Any other URI is still read as a file and labelled text/html.
            response = Functions.readFile(context, fileName, "text/html");
        }

        return response;
    }

    /**
     * Drops empty and "." segments and lets ".." remove the previous segment, but never above the
     * root. Example: "a/../../b/./c" keeps a, removes it, ignores the second "..", skips ".", and
     * returns "b/c".
     */
    private static String resolvePath(String path) {
        Deque<String> parts = new ArrayDeque<String>();
        // Splits on both forward and back slashes, so either separator breaks segments.
        for (String part : path.split("[/\\\\]")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.removeLast();
                }
            } else {
                parts.addLast(part);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(part);
        }
        return builder.toString();
    }
}
