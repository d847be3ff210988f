/*
 * Serves every file under a folder over HTTP from the device. startServer walks the folder with
 * visitAllDirsAndFiles into the shared paths list, then registerPath adds one GET route per file
 * to a new AsyncHttpServer listening on port 9191. stopServer stops every server kept in
 * serverList. CSS and JS files are read into text by getIndexContent, font files are streamed, and
 * other files are sent with sendFile.
 */
package com.belribex.utils;

import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HttpServerManager {
    public static final String TAG = HttpServerManager.class.getSimpleName();

    /**
     * Holds the absolute paths of all files found. Nothing here clears it, so each startServer
     * call adds to it and registers the earlier entries again.
     */
    private static List<String> paths = new ArrayList<String>();//记录所有路径
    /**
     * Each server made by startServer is kept here so stopServer can stop and forget them all.
     */
    public static List<AsyncHttpServer> serverList = new ArrayList<AsyncHttpServer>();

    public static void startServer(String basePath) {
        AsyncHttpServer server = new AsyncHttpServer();
        serverList.add(server);
        AsyncServer asyncServer = new AsyncServer();

        File dirFile = new File(basePath);
        visitAllDirsAndFiles(dirFile);

        for (String path : paths) {
            registerPath(server, path);
        }
        // Binds to the fixed port 9191 on a new AsyncServer made for this call.
        server.listen(asyncServer, 9191);
    }

    /**
     * With no servers the loop is skipped. The paths list is left as it is.
     */
    public static void stopServer() {
        if (serverList.size() > 0) {
            for (AsyncHttpServer server : serverList) {
                server.stop();
            }
        }
        serverList.clear();
    }

    /**
     * Recurses depth first. Entries that are neither a folder nor a file, or do not exist, add
     * nothing.
     */
    private static void visitAllDirsAndFiles(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // list() gives null for a folder that cannot be read; it is skipped.
            for (int i = 0; children != null && i < children.length; i++) {
                visitAllDirsAndFiles(new File(dir, children[i]));
            }
        } else if (dir.isFile()) {
            paths.add(dir.getAbsolutePath());
        }
    }

    private static void registerPath(AsyncHttpServer server, final String path) {
        // The route drops the first 7 characters of the absolute path, so "/sdcard/www/a.css" is
        // served at "/www/a.css". A path shorter than 7 characters throws here.
        server.get(path.substring(7), new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                Log.d(TAG, "request ---" + request.getPath());
                // Suffixes are matched without a dot, so any name ending in these letters takes
                // the branch. css is tested before the font and js cases.
                if (path.endsWith("css")) {
                    response.send("text/css", getIndexContent(path));
                } else if (path.endsWith("ttf") || path.endsWith("woff")) {
                    FileInputStream inputStream = null;
                    try {
                        response.setContentType("application/x-font-truetype");
                        inputStream = new FileInputStream(new File(path));
                        // available() is used as the response length. sendStream sends the
                        // stream later and closes it itself, so it is not closed here.
                        response.sendStream(inputStream, inputStream.available());
                        inputStream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (path.endsWith("js")) {
                    response.send("application/javascript", getIndexContent(path));
                } else {
                    // Anything not matched above is sent as the file's bytes, typed by its
                    // extension.
                    response.sendFile(new File(path));
                }
            }
        });
    }

    /**
     * Reads the whole file in 10 KB chunks and decodes it as UTF-8. On an IOException it logs and
     * returns null, which the callers pass on to response.send.
     */
    private static String getIndexContent(String path) {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(new File(path)));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[10240];
            int bufcount = 0;
            while ((bufcount = bis.read(buffer)) > 0) {
                baos.write(buffer, 0, bufcount);
            }
            return new String(baos.toByteArray(), "utf-8");//将baos流转换成string
        } catch (IOException e) {
            e.printStackTrace();
            // The rethrown exception is caught at once, so the caller never sees it.
            try {
                throw e;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after an IOException.
        return null;
    }

}
