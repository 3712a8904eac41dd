package ch.soltelin.sense;

import android.content.Context;
import android.util.Log;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's slf4j logger factory: every logger writes through one LogAppender, at the level it
 * is set to.
 */
public class SenseLoggerFactory implements ILoggerFactory {

    /**
     * Keys are the slf4j logging method names, mapped to android.util.Log priorities.
     */
    private static final Map<String, Integer> LEVELS = new ConcurrentHashMap<>();

    static {
        LEVELS.put("trace", Log.VERBOSE);
        LEVELS.put("debug", Log.DEBUG);
        LEVELS.put("info", Log.INFO);
        LEVELS.put("warn", Log.WARN);
        LEVELS.put("error", Log.ERROR);
    }

    private final LogAppender appender = new LogAppender();
    private final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    @Override
    public Logger getLogger(String name) {
        // computeIfAbsent gives one logger per name; repeated calls return the same proxy.
        return loggers.computeIfAbsent(name, this::createLogger);
    }

    /**
     * Each logger is a proxy: isXxxEnabled asks the appender, xxx(...) formats the message the
     * slf4j way and appends it.
     */
    private Logger createLogger(final String name) {
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
                (proxy, method, args) -> {
                    String methodName = method.getName();
                    if (methodName.startsWith("is") && methodName.endsWith("Enabled")) {
                        // Example: "isDebugEnabled" minus "is" and the 7-char "Enabled" gives
                        // "Debug", lowercased to "debug", which maps to Log.DEBUG.
                        return appender.isLoggable(LEVELS.get(methodName.substring(2, methodName.length() - 7).toLowerCase()));
                    }
                    Integer level = LEVELS.get(methodName);
                    if (level == null) {
                        // Object methods: getName and toString return the logger name, hashCode is
                        // the identity hash, and anything else is answered as equals by identity.
                        return "getName".equals(methodName) || "toString".equals(methodName) ? name
                                : "hashCode".equals(methodName) ? System.identityHashCode(proxy) : proxy == args[0];
                    }
                    // Example: warn(marker, "x {}", a) gives first = 1, so the pattern is args[1]
                    // and the parameters start at args[2].
                    int first = args[0] instanceof Marker ? 1 : 0;
                    Object[] parameters = Arrays.copyOfRange(args, first + 1, args.length);
                    // The varargs overloads pass all parameters as one Object[]; it is unwrapped
                    // so each element fills its own placeholder.
                    if (parameters.length == 1 && parameters[0] instanceof Object[]) {
                        parameters = (Object[]) parameters[0];
                    }
                    // arrayFormat also picks up a trailing Throwable that no placeholder uses and
                    // returns it as the throwable.
                    FormattingTuple message = MessageFormatter.arrayFormat((String) args[first], parameters);
                    appender.log(name, level, message.getMessage(), message.getThrowable());
                    return null;
                });
    }

    public void init(Context context) {
        appender.init(context);
    }

    public void setLevel(int level) {
        appender.setLogLevel(level);
    }

    public void reportLogs(SenseSessionServiceImpl uploader, AndroidSession session) {
        appender.reportLogs(uploader, session);
    }
}
