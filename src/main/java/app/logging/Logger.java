/*
 * Maps four severity methods onto XLog's debug, info, warning and error calls, so messages go
 * wherever XLog was configured.
 */
package app.logging;

import com.elvishew.xlog.XLog;

/**
 * 日志入口：转给 XLog（AppCore.initLogger 里初始化）。
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String msg) {
        XLog.d(msg);
    }

    public static void info(String msg) {
        XLog.i(msg);
    }

    public static void warn(String msg) {
        XLog.w(msg);
    }

    public static void error(String msg) {
        XLog.e(msg);
    }
}
