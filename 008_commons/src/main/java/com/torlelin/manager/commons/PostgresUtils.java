/*
 * Helpers for a PostgreSQL database: parsing the host, port and database name out of a JDBC URL,
 * and plain JDBC queries that return a scalar or a list of rows. These queries read the server
 * version, settings, data directory and table sizes. Each query method has a Connection form,
 * which leaves the connection open, and a DataSource form, which borrows a connection and closes
 * it. The URL parsers accept only the two shapes in the patterns and return null for anything
 * else.
 */
package com.torlelin.manager.commons;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class PostgresUtils {

	/**
	 * Host-less form, such as jdbc:postgresql:app, where the single group is the database name.
	 */
	private static final String PG_URL_REGEX_NO_HOST = "jdbc:postgresql:([\\w\\$\\-_]*)";
	private static final String PG_URL_REGEX_WITH_HOST = "jdbc:postgresql://([\\w\\.:-]+)/([\\w\\$\\-_]*)";
	private static final String SQL_GET_SETTINGS = "select name, setting from pg_settings";
	private static final String SQL_GET_PG_VERSION = "select version()";
	private static final String SQL_GET_DATA_DIRECTORY = "select setting from pg_settings where name = 'data_directory'";
	/**
	 * Ordinary tables (relkind 'r') of every schema outside the two system ones, with their size
	 * in bytes from pg_relation_size.
	 */
	private static final String SQL_GET_TABLES_WITH_SIZE = "select relname, pg_relation_size(c.oid) size from pg_class c"
	                                                     + " left join pg_namespace n on n.oid = C.relnamespace"
	                                                     + " where nspname not in ('pg_catalog', 'information_schema')"
	                                                     + " and relkind = 'r'";

	//-------------------------------------------------------------------------
	// Static methods
	//-------------------------------------------------------------------------

	public static String extractHostAndPort(String url) {
		// A host-less URL yields null, as does a URL of neither shape.
		if (url.matches(PG_URL_REGEX_NO_HOST)) {
			return null;
		} else if (url.matches(PG_URL_REGEX_WITH_HOST)) {
			Pattern pattern = Pattern.compile(PG_URL_REGEX_WITH_HOST);
		    Matcher matcher = pattern.matcher(url); 
		    // matches() has already shown that the pattern fits, so find() succeeds here.
		    if (!matcher.find()) {
		    	return null;
		    }
		    return matcher.group(1);
		} else {
			return null;
		}
	}

	public static String extractHost(String url) {
		String hostAndPort = extractHostAndPort(url);
		if (hostAndPort != null) {
			// Splits at the first colon, so "db.local:5433" gives "db.local"; without a colon the
			// whole value is the host.
			int pos = hostAndPort.indexOf(':');
			if (pos == -1) {
				return hostAndPort;
			} else {
				return hostAndPort.substring(0, pos);
			}
		} else {
			return null;
		}
	}

	public static String extractPort(String url) {
		String hostAndPort = extractHostAndPort(url);
		if (hostAndPort != null) {
			int pos = hostAndPort.indexOf(':');
			if (pos == -1) {
				return null;
			} else {
				// "db.local:5433" gives "5433"; a value without a colon gives null rather than a
				// default port.
				return hostAndPort.substring(pos + 1);
			}
		} else {
			return null;
		}
	}

	public static String extractDatabaseName(String url) {
		Pattern pattern = null;
		// The group index depends on the shape: 1 in the host-less pattern, 2 in the pattern with
		// a host.
		int index = 1;
	    if (url.matches(PG_URL_REGEX_NO_HOST)) {
	    	pattern = Pattern.compile(PG_URL_REGEX_NO_HOST);
	    } else if (url.matches(PG_URL_REGEX_WITH_HOST)) {
	    	pattern = Pattern.compile(PG_URL_REGEX_WITH_HOST);
	    	index = 2;
	    } else {
	    	return null;
	    }
	    Matcher matcher = pattern.matcher(url); 
	    if (!matcher.find()) {
	    	return null;
	    }
	    return matcher.group(index);
	}

	public static Object queryForScalar(Connection con, String sql) throws SQLException {
		try (Statement statement = con.createStatement()) {
			try (ResultSet resultSet = statement.executeQuery(sql)) {
				// Only the first column of the first row is read; a query with no rows gives null.
				if (resultSet.next()) {
					return resultSet.getObject(1);
				} else {
					return null;
				}
			}
		}
	}

	public static Object queryForScalar(DataSource dataSource, String sql) throws SQLException {
		try (Connection con = dataSource.getConnection()) {
			return queryForScalar(con, sql);
		}
	}
	
	public static List<Map<String, Object>> queryForList(Connection con, String sql) throws SQLException {
		List<Map<String, Object>> result = new ArrayList<>();
		try (Statement statement = con.createStatement()) {
			try (ResultSet resultSet = statement.executeQuery(sql)) {
				ResultSetMetaData metaData = resultSet.getMetaData();
				while (resultSet.next()) {
					// Each row is a HashMap keyed by column name, so columns sharing a name keep
					// only the last value.
					Map<String, Object> row = new HashMap<>();
					for (int i = 0; i < metaData.getColumnCount(); i++) {
						row.put(metaData.getColumnName(i + 1), resultSet.getObject(i + 1));
					}
					result.add(row);
				}
			}
		}
		return result;
	}

	public List<Map<String, Object>> queryForList(DataSource dataSource, String sql) throws SQLException {
		try (Connection con = dataSource.getConnection()) {
			return queryForList(con, sql);
		}
	}

	public static Map<String, String> getSettings(Connection con) throws SQLException {
		Map<String, String> result = new TreeMap<>();
		List<Map<String, Object>> rows = queryForList(con, SQL_GET_SETTINGS);
		// The TreeMap keeps the settings sorted by name, so the backup's info.txt lists them
		// alphabetically.
		rows.forEach(row -> result.put((String) row.get("name"), (String) row.get("setting")));
		return result;
	}

	public static Map<String, String> getSettings(DataSource dataSource) throws SQLException {
		try (Connection con = dataSource.getConnection()) {
			return getSettings(con);
		}
	}

	public static String getVersion(Connection con) throws SQLException {
		return (String) queryForScalar(con, SQL_GET_PG_VERSION);
	}

	public static String getVersion(DataSource dataSource) throws SQLException {
		return (String) queryForScalar(dataSource, SQL_GET_PG_VERSION);
	}
	
	public static String getDataDirectory(Connection con) throws SQLException {
		return (String) queryForScalar(con, SQL_GET_DATA_DIRECTORY);
	}

	public static String getDataDirectory(DataSource dataSource) throws SQLException {
		return (String) queryForScalar(dataSource, SQL_GET_DATA_DIRECTORY);
	}

	public static Map<String, Long> getTablesWithSize(Connection con) throws SQLException {
		Map<String, Long> result = new HashMap<>();
		List<Map<String, Object>> rows = queryForList(con, SQL_GET_TABLES_WITH_SIZE);
		// Tables with the same name in different schemas share one key, so a later row replaces an
		// earlier one. The size is read through Number, so any numeric JDBC type converts.
		rows.forEach(row -> result.put((String) row.get("relname"), ((Number) row.get("size")).longValue()));
		return result;
	}

	public static Map<String, Long> getTablesWithSize(DataSource dataSource) throws SQLException {
		try (Connection con = dataSource.getConnection()) {
			return getTablesWithSize(con);
		}
	}

}
