/*
 * Tests DBHandler on the Reflex database opened through TestManager. Updates return their affected
 * row count and queries return a ResultSet, while failures come back as null or -1 rather than as
 * exceptions. The Oracle test checks that the schema argument becomes the current schema, and an
 * unknown driver name is rejected with an AssertionError.
 */
package com.quasato.reflex.test.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;

public class DBHandlerTest {

	private DBHandler db;

	@Before
	public void openConnection() {
		TestManager.getInstance().addEnvironment();
		TestManager.getInstance().openReflexDBConnection();
		db = TestManager.getInstance().getReflexDBConnection();
	}

	@Test
	public void queriesTheReflexDatabase() throws Exception {
		// Dropping the table first lets the test run again on a database that kept it.
		db.executeUpdate("DROP TABLE IF EXISTS Item");
		// A CREATE affects no rows, so 0 is expected; the two-row insert then gives 2.
		assertEquals(Integer.valueOf(0), db.executeUpdate("CREATE TABLE Item (Id INT, Label VARCHAR(20))"));
		assertEquals(Integer.valueOf(2), db.executeUpdate("INSERT INTO Item VALUES (1, 'one'), (2, 'two')"));
		ResultSet rs = db.executeQuery("SELECT Label FROM Item WHERE Id = 2");
		assertTrue(rs.next());
		assertEquals("two", rs.getString(1));
		assertEquals(2, db.executeRowCount("SELECT COUNT(*) FROM Item"));
		try (LogLines log = new LogLines()) {
			db.printQueryResult("SELECT * FROM Item ORDER BY Id");
			// printQueryResult logs a header line, then the upper-cased column names, then one
			// tab-led, comma-separated line per row.
			assertEquals("[Display results of query 'SELECT * FROM Item ORDER BY Id' : , \tID | LABEL, \t1,  one, \t2,  two]",
					log.toString());
		}
		TestManager.getInstance().getEnvironment().closeReflexDBConnection();
	}

	@Test
	public void failingQueriesAreReported() {
		assertEquals(-1, db.executeRowCount("SELECT COUNT(*) FROM Missing"));
		assertNull(db.executeQuery("SELECT * FROM Missing"));
		assertNull(db.executeUpdate("DELETE FROM Missing"));
		// A count query whose result has no row also gives -1, the same as a failing query.
		assertEquals(-1, db.executeRowCount("SELECT 1 FROM Measure WHERE 1 = 0"));
	}

	@Test
	public void oracleConnectionSetsTheSchema() throws Exception {
		// The last argument is the schema, and the query shows the connection made it current.
		ResultSet rs = new DBHandler("oracle", "localhost", "1433", "orcl", "reflex", "reflex", "REPORTS")
				.executeQuery("SELECT CURRENT_SCHEMA");
		assertTrue(rs.next());
		assertEquals("REPORTS", rs.getString(1));
	}

	@Test
	public void unsupportedDriverFails() {
		try {
			// The constructor fails by assertion rather than by exception, so the catch takes
			// AssertionError.
			new DBHandler("mysql", "localhost", "1433", "reflex", "reflex", "reflex", null);
		} catch (AssertionError e) {
			assertEquals("Database driver 'mysql' not supported", e.getMessage());
			return;
		}
		fail("no AssertionError");
	}
}
