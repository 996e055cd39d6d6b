// Stand-in for the beom.api library (served by no registry): thrown by DBConnection.connect when
// the connection is already open.
package beom.api.connect;

public class AlreadyConnectedException extends Exception {

	public AlreadyConnectedException(String message) {
		super(message);
	}
}
