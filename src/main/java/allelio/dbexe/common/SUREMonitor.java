/*
 * Acts as a single-instance guard: monitoring binds a UDP socket on the given port, and a second
 * binding of that port fails with "Process is already running." until close releases the socket.
 */
package allelio.dbexe.common;

import java.net.DatagramSocket;
import java.net.SocketException;

public class SUREMonitor {

	private DatagramSocket isRun = null;
	private int port;
	
	public SUREMonitor(int port) {
		this.port = port;
	}
	
	public void monitoring() throws SocketException {
		try {
			isRun = new DatagramSocket(port);
		} catch (SocketException e) {
			throw new SocketException("Process is already running.");
		}
	}
	
	public void close() {
		try { isRun.close(); } catch(Exception ignore) {}
		isRun = null;
	}
}
