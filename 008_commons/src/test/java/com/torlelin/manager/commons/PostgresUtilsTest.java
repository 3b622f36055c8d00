package com.torlelin.manager.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class PostgresUtilsTest {

	private static final String DATABASE = "manager_commons_test";
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + DATABASE;

	@BeforeClass
	public static void createDatabase() throws Exception {
		// Drop and create run while connected to the postgres database, since PostgreSQL cannot
		// drop the database a session is connected to.
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				Statement statement = con.createStatement()) {
			statement.execute("drop database if exists " + DATABASE);
			statement.execute("create database " + DATABASE);
		}
	}

	@Test
	public void urlParts() {
		assertEquals("db.local", PostgresUtils.extractHost("jdbc:postgresql://db.local:5433/reporter"));
		assertEquals("5433", PostgresUtils.extractPort("jdbc:postgresql://db.local:5433/reporter"));
		assertEquals("reporter", PostgresUtils.extractDatabaseName("jdbc:postgresql://db.local:5433/reporter"));

		assertEquals("db.local", PostgresUtils.extractHost("jdbc:postgresql://db.local/reporter"));
		// Without an explicit port the parser gives null, not a default of 5432.
		assertNull(PostgresUtils.extractPort("jdbc:postgresql://db.local/reporter"));

		// The short form with no slashes carries no host, only the database name.
		assertNull(PostgresUtils.extractHost("jdbc:postgresql:reporter"));
		assertEquals("reporter", PostgresUtils.extractDatabaseName("jdbc:postgresql:reporter"));

		// URLs of other drivers are not parsed at all.
		assertNull(PostgresUtils.extractHost("jdbc:mysql://db.local/reporter"));
		assertNull(PostgresUtils.extractDatabaseName("jdbc:mysql://db.local/reporter"));
	}

	@Test
	public void settingsVersionAndTables() throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "postgres", "")) {
			try (Statement statement = con.createStatement()) {
				statement.execute("create table sized (id int)");
				// A thousand rows give the table a nonzero size on disk.
				statement.execute("insert into sized select generate_series(1, 1000)");
			}
			assertTrue(PostgresUtils.getVersion(con).startsWith("PostgreSQL"));
			Map<String, String> settings = PostgresUtils.getSettings(con);
			assertEquals("5432", settings.get("port"));
			assertEquals(settings.get("data_directory"), PostgresUtils.getDataDirectory(con));
			Map<String, Long> tables = PostgresUtils.getTablesWithSize(con);
			assertTrue(tables.get("sized") > 0);
			// System catalog tables, whose names start with pg_, must be left out of the result.
			assertTrue(tables.keySet().stream().noneMatch(t -> t.startsWith("pg_")));
		}
	}
}
