// Stand-in for the beom.api library (served by no registry): one JDBC connection opened through
// java.sql.DriverManager, with the calls the DB handlers make on it.
package beom.api.connect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DBConnection {

	private Connection connection = null;

	public void connect(String uri, String user, String password) throws SQLException, AlreadyConnectedException {
		if (isConnected()) {
			throw new AlreadyConnectedException("Already connected : " + uri);
		}
		connection = DriverManager.getConnection(uri, user, password);
	}

	public boolean isConnected() {
		return connection != null;
	}

	public Connection getConnection() {
		return connection;
	}

	public PreparedStatement createPreparedStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public void close() {
		try { connection.close(); } catch (Exception ignore) {}
		connection = null;
	}
}
