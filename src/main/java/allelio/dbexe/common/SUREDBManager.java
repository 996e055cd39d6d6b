/*
 * Gives each engine's database handler a single lifetime. connect opens the connection through the
 * subclass's initConnection and then has initPrepared build statements on it. The query helpers
 * run plain SQL on a new Statement or run a prepared statement, adding the caller's name to any
 * SQLException.
 */
package allelio.dbexe.common;

import beom.api.connect.AlreadyConnectedException;
import beom.api.connect.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base of every engine's DBHandler: one connection, opened by initConnection, and the statements
 * that initPrepared builds on it.
 */
public abstract class SUREDBManager {

	private final DBConnection connection = new DBConnection();

	protected abstract void initConnection() throws SQLException, ClassNotFoundException, AlreadyConnectedException;

	protected abstract void initPrepared() throws SQLException;

	protected abstract void closePrepared();

	protected DBConnection getDBConnection() {
		return connection;
	}

	/**
	 * Opens the connection and builds the statements; does nothing when already connected.
	 */
	public void connect() throws SQLException, ClassNotFoundException, AlreadyConnectedException {
		// Returning early keeps a second connect from rebuilding statements on a live connection.
		if (connection.isConnected()) {
			return;
		}
		initConnection();
		try {
			initPrepared();
		} catch (SQLException e) {
			close();
			throw e;
		}
	}

	public void close() {
		// Statements go first, while their connection is still open.
		closePrepared();
		connection.close();
	}

	/** Runs a query; closing the ResultSet closes its statement too. */
	protected ResultSet select(String sql) throws SQLException {
		Statement stmt = connection.getConnection().createStatement();
		try {
			stmt.closeOnCompletion();
			return stmt.executeQuery(sql);
		} catch (SQLException e) {
			// When the query throws, no ResultSet exists to close the statement, so it is closed
			// here.
			stmt.close();
			throw e;
		}
	}

	protected int update(String sql) throws SQLException {
		try (Statement stmt = connection.getConnection().createStatement()) {
			return stmt.executeUpdate(sql);
		}
	}

	protected ResultSet selectPreparedStatement(String name, PreparedStatement pstmt) throws SQLException {
		try {
			return pstmt.executeQuery();
		} catch (SQLException e) {
			// The message becomes, for example, "Update DR : " plus the driver's text.
			throw new SQLException(name + " : " + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
		}
	}

	protected int updatePreparedStatement(String name, PreparedStatement pstmt) throws SQLException {
		try {
			return pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new SQLException(name + " : " + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
		}
	}
}
