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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
		writeFrame(out, kind, pairs);
	}

	/** Reads one frame of the given kind as name/value text. */
	protected Map<String, String> read(String kind) throws IOException, TimeoutException {
		if (socket == null) {
			throw new IOException("Not connected");
		}
		try {
			Map<String, String> frame = new HashMap<String, String>();
			for (Map.Entry<String, byte[]> field : readFrame(in).entrySet()) {
				frame.put(field.getKey(), new String(field.getValue(), StandardCharsets.UTF_8));
			}
			if (!frame.get("").equals(kind) && !frame.get("").equals("END")) {
				throw new IOException("Unexpected answer : " + frame.get(""));
			}
			return frame;
		} catch (SocketTimeoutException e) {
			throw new TimeoutException("No answer from the gateway in " + READ_TIMEOUT + " ms");
		} catch (EOFException e) {
			throw new IOException("The gateway closed the link", e);
		}
	}

	/** Writes one frame: its kind, then name/value pairs. The gateway stand-in writes with it too. */
	public static void writeFrame(DataOutputStream out, String kind, Object... pairs) throws IOException {
		out.writeInt(pairs.length + 1);
		List<Object> fields = new ArrayList<Object>(Arrays.asList(pairs));
		fields.add(0, kind);
		for (Object value : fields) {
			byte[] field = value instanceof byte[] ? (byte[]) value
					: String.valueOf(value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
			out.writeInt(field.length);
			out.write(field);
		}
		out.flush();
	}

	/**
	 * Reads one frame as name/value pairs, its kind under "". Throws EOFException at the end of the
	 * link. The gateway stand-in reads with it too.
	 */
	public static Map<String, byte[]> readFrame(DataInputStream in) throws IOException {
		int count = in.readInt();
		byte[][] fields = new byte[count][];
		for (int i = 0; i < count; i++) {
			fields[i] = new byte[in.readInt()];
			in.readFully(fields[i]);
		}
		Map<String, byte[]> frame = new LinkedHashMap<String, byte[]>();
		frame.put("", fields[0]);
		for (int i = 1; i + 1 < count; i += 2) {
			frame.put(new String(fields[i], StandardCharsets.UTF_8), fields[i + 1]);
		}
		return frame;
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
