/*
 * Android service that exposes the HTTP server to clients through a remote binder. Binder calls
 * start the server, build a linked URL for one file, or rewrite a path list so each local entry
 * becomes a server URL under a random name that the daemon maps back to the real path. `running`
 * keeps start and stop from repeating. A static counter is raised on each start request and
 * lowered through the handler, stopping the server at zero; unbinding stops it outright and
 * deletes the links.
 */
package com.evlerio.airkan.http;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpService extends Service {

    /**
     * True between a completed `startServer` and the next `stopServer`; `filterPaths` refuses to
     * work while false.
     */
    private boolean running = false;

    /**
     * Static, so the count survives across service instances in the same process.
     */
    private static int connectionCount = 0;
    private HttpServerController httpServer = null;

    /**
     * Created with the service, so posted work runs on the thread that built the service rather
     * than on the calling binder thread.
     */
    private Handler handler = new Handler();

    private void reset() {
        running = false;
        httpServer = null;
    }

    @Override
    public void onCreate() {
        Logger.setLevel(3);
        Logger.debug("HttpService", " ==  ==  ==  ==  ==  == > onCreate");
        reset();
        super.onCreate();
        Logger.debug("HttpService", " ==  ==  ==  ==  ==  == > onCreate done");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.debug("HttpService",
                " ==  ==  ==  ==  ==  == > onStart");
        super.onStart(intent, startId);
        Logger.debug("HttpService", " ==  ==  ==  ==  ==  == > onStart done.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("HttpService",
                " ==  ==  ==  ==  ==  == > onBind");
        return new HttpServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("HttpService",
                " ==  ==  ==  ==  ==  == > onUnbind");
        stopServer();
        // Returning false means `onRebind` is not called for later binds.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug("HttpService",
                " ==  ==  ==  ==  ==  == > onRebind");
    }

    @Override
    public void onDestroy() {
        Logger.debug("HttpService",
                " ==  ==  ==  ==  ==  == > onDestroy");
        super.onDestroy();
    }

    int startServer() {
        // A repeated start only logs; the method always returns 0.
        if (running) {
            Logger.info("HttpService", "already running");
        } else {
            // create root dir of http server
            HttpLinks.makeRootDir(this);

            Logger.info("HttpService", "to start http server");
            // The root directory was created just above because the controller reads
            // `HttpLinks.httpRoot` when it starts.
            httpServer = new HttpServerController(HttpService.this);
            httpServer.start();
            running = true;
        }

        return 0;
    }

    String buildUrl(String inputFile) {
        return HttpLinks.buildUrl(this, inputFile);
    }

    int closeSession() {
        if (!running) {
            Logger.info("HttpService", "server not running");
        } else {
            Logger.debug("HttpService", "to close http session");
        }

        return 0;
    }

    int stopServer() {
        if (!running) {
            Logger.info("HttpService", "already stopped");
        } else {
            Logger.info("HttpService", "to stop http server");

            // The daemon stops first, then every link in the root is deleted, so URLs handed out
            // earlier stop resolving.
            httpServer.stop();

            // clean link
            HttpLinks.cleanLinks();

            running = false;
            Logger.info("HttpService", "http server stopped");
        }

        return 0;
    }

    public class HttpServiceBinder extends com.evlerio.airkan.http.remote.HttpService.Stub {
        @Override
        public int getPort() throws RemoteException {
            // Counted on every call, even when the server is already running. Returns 0, not the
            // server's port.
            ++connectionCount;
            HttpService.this.startServer();

            return 0;
        }

        @Override
        public String handleRequest(String inputFile) throws RemoteException {
            return HttpService.this.buildUrl(inputFile);
        }

        @Override
        public List<String> filterPaths(List<String> urlList) {
            // Null when the server was never started or has been stopped.
            if (!HttpService.this.running) {
                return null;
            }

            // rename local files to random names
            ArrayList<String> inputFileList = new ArrayList<String>();
            // Keeps only local paths, in their original order, for renaming.
            for (String fn : urlList) {
                if (HttpLinks.isLocalFile(fn)) {
                    inputFileList.add(fn);
                }
            }

            ArrayList<String> newFilelist = HttpLinks.renameFiles(inputFileList);

            Map<String, String> renameMappings = new HashMap<String, String>();

            Logger.info("HttpService", "renameedList = " + newFilelist);

            // Maps each random name back to its real path; the indices line up because
            // `renameFiles` returns one name per input in the same order.
            for (int i = 0; i < newFilelist.size(); i++) {
                renameMappings.put(newFilelist.get(i), inputFileList.get(i));
            }

            //the mapping list will be used for real file access
            HttpService.this.httpServer.applyRenameMap(renameMappings);

            //build url list for remote device
            List<String> formatedUrlList = HttpLinks.buildUrlList(HttpService.this, newFilelist);
            // Null here means no IP or port was found, though the rename map has already been
            // handed to the daemon.
            if (formatedUrlList == null) {
                return null;
            }

            List<String> callerFormatedUrlList = new ArrayList<String>();
            for (String fn : urlList) {
                if (HttpLinks.isLocalFile(fn)) {
                    // The same `isLocalFile` test as above guarantees exactly one URL per local
                    // entry, consumed from the front.
                    callerFormatedUrlList.add(formatedUrlList.remove(0));
                } else {
                    callerFormatedUrlList.add(fn);
                }
            }

            Logger.info("HttpService", "formatedUrlList = " + callerFormatedUrlList);

            return callerFormatedUrlList;
        }

        @Override
        public int getStatus() throws RemoteException {
            // Only posts the work and returns 0 at once; `closeSession` itself just logs.
            HttpService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    HttpService.this.closeSession();
                }
            });

            return 0;
        }

        @Override
        public int getConnectionCount() throws RemoteException {
            HttpService.this.handler.post(new Runnable() {
                @Override
                public void run() {

                    // The count never drops below zero. After two `getPort` calls, the second
                    // decrement reaches zero and stops the server.
                    if (connectionCount >= 1) {
                        connectionCount--;
                    }

                    if (connectionCount == 0) {
                        HttpService.this.stopServer();
                    }
                }
            });

            return 0;
        }
    }
}
