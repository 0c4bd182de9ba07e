/*
 * Registers itself with DriverManager on class load. connect turns a matching URL into an H2 TCP
 * URL on an in-memory database and opens it through DriverManager. It then proxies the connection
 * so that statements from createStatement get the schema rewrite.
 */
package com.quasato.reflex.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SQL Server and Oracle JDBC drivers: it accepts the two URL forms that DBHandler
 * builds and hands on to the stand-in H2 TCP server, in the matching compatibility mode. H2 has no
 * ALTER SESSION, so that statement becomes CREATE SCHEMA IF NOT EXISTS + SET SCHEMA.
 */
public class StandinJdbcDriver implements Driver {

	private static final Pattern SQLSERVER_URL = Pattern.compile("jdbc:sqlserver://([^:;]+):(\\d+);DatabaseName=(\\w+)(;.*)?");
	private static final Pattern ORACLE_URL = Pattern.compile("jdbc:oracle:thin:@([^:]+):(\\d+):(\\w+)");
	private static final Pattern ALTER_SCHEMA = Pattern.compile("(?i)\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*(\\w+)\\s*");

	static {
		try {
			DriverManager.registerDriver(new StandinJdbcDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static String h2Url(String url) {
		String mode = "MSSQLServer";
		Matcher m = SQLSERVER_URL.matcher(url);
		if (!m.matches()) {
			mode = "Oracle";
			m = ORACLE_URL.matcher(url);
			if (!m.matches()) return null;
		}
		return "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/mem:" + m.group(3) + ";MODE=" + mode
				+ ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		String h2Url = h2Url(url);
		if (h2Url == null) return null;
		Connection connection = DriverManager.getConnection(h2Url, info);
		return proxy(Connection.class, (proxy, method, args) -> {
			Object result = invoke(method, connection, args);
			return method.getName().equals("createStatement") ? statement((Statement) result) : result;
		});
	}

	private static Statement statement(Statement statement) {
		return proxy(Statement.class, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String) {
				Matcher m = ALTER_SCHEMA.matcher((String) args[0]);
				if (m.matches()) args[0] = "CREATE SCHEMA IF NOT EXISTS " + m.group(1) + "; SET SCHEMA " + m.group(1);
			}
			return invoke(method, statement, args);
		});
	}

	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(StandinJdbcDriver.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return h2Url(url) != null;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// Unlike the vendor drivers, which list their connection properties here, this stub lists
		// none.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
