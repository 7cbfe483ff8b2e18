package com.evlerio.airkan.http;

import android.content.Context;

import com.evlerio.airkan.common.Logger;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Random;

public class HttpLinks {
    // http root directory
    public static String httpRoot = "";

    // directory holding the links, with trailing slash
    private static String linkDir = ".airkan/";

    /**
     * Shared by all naming methods; generated names are not checked against existing ones.
     */
    private static Random random = new Random();

    public static void makeRootDir(Context context) {

        // Only the first call fixes the root; later calls reuse it and just recheck the directory.
        if (httpRoot.equals("")) {
            httpRoot = context.getFilesDir().getAbsolutePath() + "/.airkan";
            linkDir = httpRoot + "/";
            Logger.info("Link", "http root:" + httpRoot);
        }

        try {
            // If the directory already exists, no shell is started.
            File fd = new File(linkDir);
            if (fd.isDirectory()) {
                return;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        String cmd = "mkdir -p ";
        Runtime runtime = Runtime.getRuntime();
        cmd = cmd + linkDir;
        Logger.info("Link", "" + linkDir);
        try {

            // The command goes to an `sh` process on stdin; the trailing `exit` ends the shell so
            // `waitFor` can return. A nonzero exit code is simply not logged as success.
            Process su = runtime.exec("sh");
            OutputStreamWriter os = new OutputStreamWriter(su.getOutputStream());
            os.write(cmd);
            os.write("\n");
            os.flush();

            os.write("exit\n");
            os.flush();

            int result = su.waitFor();
            if (result == 0) {
                Logger.info("Link", "Successfully to mkdir");
            }
        } catch (Exception e) {
            Logger.error("Link", "Fails to makeRootDir");
        }
    }

    public static ArrayList<String> renameFiles(final ArrayList<String> fileList) {
        ArrayList<String> newFileList = new ArrayList<String>(fileList.size());

        for (int i = 0; i < fileList.size(); i++) {

            String originalFile = fileList.get(i).trim();
            // Takes the text after the last slash; with no slash, `lastIndexOf` gives -1 and the
            // whole string is kept.
            String strFileName = originalFile.substring(originalFile.lastIndexOf("/") + 1);

            int dot = strFileName.lastIndexOf(".");
            // The extension keeps its dot: `/sdcard/a.b.mp4` gives `.mp4`, and a name with no dot
            // gives an empty extension.
            String fileExt = dot < 0 ? "" : strFileName.substring(dot);
            // Index first, then a random int that may be negative: index 2 and draw -123 with
            // `.mp4` give `2-123.mp4`. The output list has one name per input, in input order.
            String newFileName = i + String.valueOf(HttpLinks.random.nextInt()) + fileExt;

            newFileList.add(newFileName);
        }

        Logger.info("Link", "orgFileList " + fileList);
        Logger.info("Link", "newFileList " + newFileList);

        return newFileList;
    }

    public static String linkFile(String fileName) {
        Runtime runtime = Runtime.getRuntime();

        String originalFile = fileName.trim();
        String strFileName = originalFile.substring(originalFile.lastIndexOf("/") + 1);
        // Unlike `renameFiles`, a name with no dot becomes its own extension: `-1 + 1 = 0`, so
        // `song` yields `song` and a new name like `123.song`.
        String fileExt = strFileName.substring(strFileName.lastIndexOf(".") + 1);
        Logger.info("Link", "suffix:" + fileExt);

        String strNewName = HttpLinks.random.nextLong() + "." + fileExt;

        Logger.info("Link", "new filename:" + linkDir + strNewName);
        try {
            // Arguments are passed straight to `ln` without a shell. The generated name is
            // returned whether or not the link succeeded.
            Process su = runtime.exec(new String[] {"ln", "-s", fileName, linkDir + strNewName});

            int result = su.waitFor();
            if (result == 0) {
                Logger.info("Link", "Successfully to link");
            }
        } catch (Exception e) {
            Logger.error("Link", "Fails to link");
        }

        return strNewName;
    }

    public static void cleanLinks() {
        String cmd = "rm -f ";
        Runtime runtime = Runtime.getRuntime();
        // The `*` glob is expanded by `sh`, so it matches the numeric link names but not names
        // starting with a dot.
        cmd = cmd + linkDir + "*";

        Logger.info("Link", "to clean link");

        try {

            Process su = runtime.exec("sh");
            OutputStreamWriter os = new OutputStreamWriter(su.getOutputStream());
            os.write(cmd);
            os.write("\n");
            os.flush();

            os.write("exit\n");
            os.flush();

            int result = su.waitFor();
            if (result == 0) {
                Logger.info("Link", "Successfully to clean");
            }
        } catch (Exception e) {
            Logger.error("Link", "Fails to clean");
        }
    }

    public static boolean isLocalFile(String inputFile) {

        // Any input whose first four trimmed characters are `http` in any case, including `https`,
        // counts as remote. Inputs shorter than four characters throw
        // `StringIndexOutOfBoundsException` from `substring`.
        if (inputFile.trim().substring(0, 4).equalsIgnoreCase("http"))
            Logger.info("Link", "http");
        else
            Logger.info("Link", "local file");

        return !(inputFile.trim().substring(0, 4).equalsIgnoreCase("http"));
    }

    public static String buildUrl(Context context, String inputFile) {
        String ret = null;
        // A null IP ends the call with null before any link is made.
        String ip = HttpServerController.getLocalIp(context);

        if (ip == null) {
            Logger.error("Link", "can not get ip address of http server");
            return ret;
        }

        int port = -1;
        // Polls the port up to 40 times, 50 ms apart, so it waits about 2 seconds at most. An
        // interrupt is only printed and polling continues.
        for (int i = 0; i < 40; i++) {

            if ((port = HttpServerController.getPort()) <= 0) {

                Logger.info("Link", "server port is not ready, waiting " + i);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.info("Link", "server port:" + port);
                break;
            }
        }

        // Still no positive port after all retries means null is returned and no link is created.
        if (port <= 0) {
            Logger.error("Link", "can not get server port");
            return ret;
        }

        String url = "http://" + ip + ":" + port + "/";
        // Creates the symbolic link; the URL ends with the link's name, not the original file
        // name.
        String newFileName = linkFile(inputFile);
        ret = url + newFileName;
        Logger.info("Link", "new url:" + ret);

        return ret;
    }

    /**
     * Same IP and port checks as `buildUrl`, but the given names are appended as they are and no
     * links are made. On failure it returns null rather than an empty list.
     */
    public static ArrayList<String> buildUrlList(Context context, ArrayList<String> inputFileList) {
        ArrayList<String> newUrlList = null;
        String ip = HttpServerController.getLocalIp(context);

        if (ip == null) {
            Logger.error("Link", "can not get ip address of http server");
            return newUrlList;
        }

        int port = -1;
        for (int i = 0; i < 40; i++) {

            if ((port = HttpServerController.getPort()) <= 0) {

                Logger.info("Link", "server port is not ready, waiting " + i);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.info("Link", "server port:" + port);
                break;
            }
        }

        if (port <= 0) {
            Logger.error("Link", "can not get server port");
            return newUrlList;
        }

        String url = "http://" + ip + ":" + port + "/";
        newUrlList = new ArrayList<String>();
        // Output order matches input order, which callers rely on to pair URLs with files.
        for (String fn : inputFileList) {
            newUrlList.add(url + fn);
        }

        Logger.info("Link", "NewUrlList = :" + newUrlList);

        return newUrlList;
    }
}
