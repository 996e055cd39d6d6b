// Stand-in for the messaging gateway's client library (com.allelio.*, which no registry serves):
// the link that the SMS, MMS and international connections share. A frame is a count of fields,
// then each field as its length and bytes; the fields after the first come as name/value pairs.
// The stand-in server in stubs/gateway speaks the same frames.
package com.allelio.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class GatewayLink {

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	private final String service;
	private final String command;
	private final String type;
	private String clientKey = "";
	private Socket socket = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	protected GatewayLink(String service, String command, String type) {
		this.service = service;
		this.command = command;
		this.type = type;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	/** Opens the link and logs in with the service, command, type and client key. */
	public void connect(String ip, int port) throws IOException {
		close();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			s.setSoTimeout(READ_TIMEOUT);
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
		} catch (IOException e) {
			s.close();
			throw e;
		}
		socket = s;
		write("LOGIN", "service", service, "command", command, "type", type, "clientKey", clientKey);
	}

	public void close() {
		try { socket.close(); } catch (Exception ignore) {}
		socket = null;
	}

	/** Writes one frame; a value is a String (sent as UTF-8), a byte[] or a number. */
	protected void write(String kind, Object... pairs) throws IOException {
		if (socket == null) {
			throw new IOException("Not connected");
		}
		out.writeInt(pairs.length + 1);
		writeField(kind.getBytes(StandardCharsets.UTF_8));
		for (Object value : pairs) {
			writeField(value instanceof byte[] ? (byte[]) value
					: String.valueOf(value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
		}
		out.flush();
	}

	private void writeField(byte[] field) throws IOException {
		out.writeInt(field.length);
		out.write(field);
	}

	/** Reads one frame of the given kind as name/value text. */
	protected Map<String, String> read(String kind) throws IOException, TimeoutException {
		if (socket == null) {
			throw new IOException("Not connected");
		}
		try {
			int count = in.readInt();
			String[] fields = new String[count];
			for (int i = 0; i < count; i++) {
				byte[] field = new byte[in.readInt()];
				in.readFully(field);
				fields[i] = new String(field, StandardCharsets.UTF_8);
			}
			Map<String, String> frame = new HashMap<String, String>();
			frame.put("", fields[0]);
			for (int i = 1; i + 1 < count; i += 2) {
				frame.put(fields[i], fields[i + 1]);
			}
			if (!fields[0].equals(kind) && !fields[0].equals("END")) {
				throw new IOException("Unexpected answer : " + fields[0]);
			}
			return frame;
		} catch (SocketTimeoutException e) {
			throw new TimeoutException("No answer from the gateway in " + READ_TIMEOUT + " ms");
		} catch (EOFException e) {
			throw new IOException("The gateway closed the link", e);
		}
	}

	/** Reads the send report of the last message. */
	public SendReport ackMsg() throws IOException, TimeoutException {
		Map<String, String> frame = read("SR");
		return new SendReport(Integer.parseInt(frame.get("member")), frame.get("status"));
	}

	/** Asks for the delivery reports of one user's messages sent on sentDate (yyyyMMdd). */
	public void sendRequest(String sentDate, String userCode, String deptCode) throws IOException {
		write("REQ", "sentDate", sentDate, "userCode", userCode, "deptCode", deptCode);
	}

	/** The next delivery report's fields, or null after the last. */
	protected Map<String, String> nextReport() throws IOException, TimeoutException {
		Map<String, String> frame = read("DR");
		return frame.get("").equals("END") ? null : frame;
	}
}
