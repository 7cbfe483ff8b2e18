package com.xiaomi.mitv.phone.tvassistant;

import java.security.Permission;

/**
 * The test JVM hosts the app's processes one test after another, so the app's System.exit (its crash
 * handler ends the process) is refused with a SecurityException: it ends the crashed thread, not the
 * whole run. Surefire's own exit goes through; nothing else is checked. Installed by
 * -Djava.security.manager in the pom.
 */
public class TestHostExit extends SecurityManager {

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkExit(int status) {
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().startsWith("org.apache.maven.surefire.")) return;
        }
        throw new SecurityException("exit " + status + ": the app's process ends here, the test JVM goes on");
    }
}
