package ch.soltelin.sense;

import java.lang.reflect.Proxy;

/**
 * Hands out the SDK's loggers, each passing its calls to the slf4j logger of the same name.
 */
public class LoggerFactory {

	public static Logger getLogger(Class<?> type) {
		return getLogger(type.getName());
	}

	public static Logger getLogger(String name) {
		final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(name);
		return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
				(proxy, method, args) -> method.invoke(logger, args));
	}
}
