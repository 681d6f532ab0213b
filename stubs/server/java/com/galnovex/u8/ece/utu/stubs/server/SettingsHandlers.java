// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// Settings and account: 222 change my photo, 214 change my password, 500 the company the server is licensed to,
// and the update site that base/CompareVersionThread asks for the newest version (files under data/www, port 80).
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple3;
import com.galnovex.u8.ece.utu.common.Contracts.U8Helper.U8RightServerHeadContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ChangePersonPhotoResultContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;

public class SettingsHandlers {
    /** The version check names http://updates.example/... without a port; the hosts file maps that host to 127.0.0.1. */
    public static final int UPDATE_SITE_PORT = 80;
    /** Class-path directory (stubs/server/data/www) whose files the update site serves by their URL path. */
    public static final String UPDATE_SITE_ROOT = "/www";

    public static void register(UTUServer server) {
        // 222 ChangePersonPhoto: PersonInfo{CustomInfo{PhotoType, PhotoName, PhotoImage}} -> ChangePersonPhotoResultContract
        server.register(222, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                PersonInfo request = call.read(PersonInfo.class);
                if (request == null || request.CustomInfo == null) {
                    call.fail("No photo given");
                }
                PersonCustomInfo photo = new PersonCustomInfo();
                photo.UserId = call.getUserID();
                photo.PhotoType = request.CustomInfo.PhotoType;
                photo.PhotoName = request.CustomInfo.PhotoName;
                photo.PhotoImage = request.CustomInfo.PhotoType == 1 ? request.CustomInfo.PhotoImage : null;
                if (photo.PhotoType == 1 && (photo.PhotoImage == null || photo.PhotoImage.length == 0)) {
                    call.fail("The picture is empty");
                }
                call.getStore().putPhoto(call.getUserID(), photo);
                ChangePersonPhotoResultContract result = new ChangePersonPhotoResultContract();
                result.Result = true;
                result.ModifyTime = new Date();
                return result;
            }
        });
        // 214 ChangePassword: UTUTuple3<String userCode, String old, String new> of the caller -> UTUTuple1<Boolean>
        server.register(214, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                UTUTuple3 request = UTUTuple3.getInstance(call.getInfo(), String.class, String.class, String.class);
                if (request == null) {
                    call.fail("No password given");
                }
                Store.User me = call.getStore().findUser(call.getUserID());
                if (request.Item1 != null && !me.code.equalsIgnoreCase((String) request.Item1)) {
                    call.fail("Cannot change the password of " + request.Item1);
                }
                boolean changed = call.getStore().changePassword(call.getUserID(), (String) request.Item2, (String) request.Item3);
                return new UTUTuple1<Boolean>(changed);
            }
        });
        // 500 GetU8RightServerHead: no payload -> UTUTuple1<U8RightServerHeadContract{UserName, Customer}>
        server.register(500, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                U8RightServerHeadContract head = new U8RightServerHeadContract();
                head.UserName = call.getStore().findUser(call.getUserID()).name;
                head.Customer = call.getStore().company;
                return new UTUTuple1<U8RightServerHeadContract>(head);
            }
        });
    }

    /** Starts the update site on 127.0.0.1:80; null (with a message) when the port cannot be had. */
    public static HttpServer startUpdateSite(final UTUServer server) {
        HttpServer site;
        try {
            site = HttpServer.create(new InetSocketAddress("127.0.0.1", UPDATE_SITE_PORT), 0);
        } catch (IOException e) {
            System.err.println("[utu-server] update site not started, port " + UPDATE_SITE_PORT + ": " + e);
            return null;
        }
        site.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                InputStream in = SettingsHandlers.class.getResourceAsStream(UPDATE_SITE_ROOT + path);
                server.log("update site: " + exchange.getRequestMethod() + " " + path + (in == null ? " not found" : ""));
                if (in == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                in.close();
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "text/xml; charset=utf-8" : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.size());
                OutputStream out = exchange.getResponseBody();
                out.write(body.toByteArray());
                out.close();
            }
        });
        site.start();
        return site;
    }
}
