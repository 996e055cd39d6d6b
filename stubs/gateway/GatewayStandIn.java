// Stand-in for the messaging gateway, which can't be had here: a small server that speaks the
// frames of the client stand-in in stubs/com/allelio/net, read and written by GatewayLink. It
// listens on the ports it is given, checks each SMS, MMS and international message, answers its
// send report ("O" when accepted, "E" for an empty or malformed destination, "A" for an MMS
// without an accepted auth), keeps and prints every message it accepts, and answers result
// requests with one delivery report (result "1", error code 0) for each accepted message of that
// service, user and date, once.
// Start: java -cp target/classes gateway.GatewayStandIn PORT...
package gateway;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.allelio.net.GatewayLink.readFrame;
import static com.allelio.net.GatewayLink.writeFrame;

public class GatewayStandIn {

	/** One accepted message. */
	public static class Message {
		public final String service;
		public final String userCode;
		public final int member;
		public final String callPhone;
		public final String text;
		public final String recvTime;
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		private boolean reported = false;

		Message(String service, Map<String, byte[]> frame) {
			this.service = service;
			this.userCode = text(frame, "userCode");
			this.member = Integer.parseInt(text(frame, "member"));
			this.callPhone = text(frame, "callPhone");
			String charset = frame.containsKey("charset") ? text(frame, "charset") : "UTF-8";
			this.text = new String(frame.containsKey("msg") ? frame.get("msg") : new byte[0], Charset.forName(charset));
			this.recvTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			for (Map.Entry<String, byte[]> field : frame.entrySet()) {
				if (field.getKey().startsWith("file:")) {
					files.put(field.getKey().substring(5), field.getValue());
				}
			}
		}
	}

	private final List<Message> messages = new ArrayList<Message>();
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();

	public static void main(String[] args) throws IOException {
		int[] ports = new int[args.length];
		for (int i = 0; i < args.length; i++) {
			ports[i] = Integer.parseInt(args[i]);
		}
		start(ports);
		System.out.println("Gateway stand-in listening on 127.0.0.1, ports " + String.join(" ", args));
	}

	/** Listens on each port of 127.0.0.1 until close(). */
	public static GatewayStandIn start(int... ports) throws IOException {
		final GatewayStandIn gateway = new GatewayStandIn();
		for (int port : ports) {
			final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			gateway.servers.add(server);
			new Thread(() -> {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						Thread handler = new Thread(() -> gateway.serve(socket));
						handler.setDaemon(true);
						handler.start();
					} catch (IOException e) {
						// closed
					}
				}
			}, "gateway-" + port).start();
		}
		return gateway;
	}

	public void close() {
		for (ServerSocket server : servers) {
			try { server.close(); } catch (IOException ignore) {}
		}
	}

	/** A copy of the messages accepted so far. */
	public List<Message> messages() {
		synchronized (messages) {
			return new ArrayList<Message>(messages);
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			String service = "";
			boolean authorized = false;
			while (true) {
				Map<String, byte[]> frame;
				try {
					frame = readFrame(in);
				} catch (EOFException e) {
					break;
				}
				String kind = text(frame, "");
				if (kind.equals("LOGIN")) {
					service = text(frame, "service");
				} else if (kind.equals("AUTH")) {
					authorized = !text(frame, "userCode").isEmpty();
					writeFrame(out, "AUTH", "status", authorized ? "1" : "0");
				} else if (kind.equals("MSG")) {
					writeFrame(out, "SR", "member", text(frame, "member"), "status", accept(service, frame, authorized));
				} else if (kind.equals("REQ")) {
					for (Message m : report(service, text(frame, "userCode"), text(frame, "sentDate"))) {
						writeFrame(out, "DR", "member", String.valueOf(m.member), "result", "1", "errorCode", "0",
								"recvDate", m.recvTime.substring(0, 8), "recvTime", m.recvTime.substring(8));
					}
					writeFrame(out, "END");
				}
			}
		} catch (IOException e) {
			System.out.println("Gateway stand-in: link ended: " + e);
		}
	}

	private String accept(String service, Map<String, byte[]> frame, boolean authorized) {
		String callPhone = text(frame, "callPhone");
		boolean valid = service.equals("IMS")
				? !text(frame, "country").isEmpty() && callPhone.matches("[0-9]{4,15}")
				: callPhone.matches("0[0-9]{8,10}");
		if (!valid) {
			return "E";
		}
		if (service.equals("MMS") && !authorized) {
			return "A";
		}
		Message m = new Message(service, frame);
		synchronized (messages) {
			messages.add(m);
		}
		StringBuilder line = new StringBuilder("[").append(service).append("] member=").append(m.member)
				.append(" user=").append(m.userCode).append(" to=").append(callPhone)
				.append(" text=").append(m.text.replace("\r", "\\r").replace("\n", "\\n"));
		for (Map.Entry<String, byte[]> file : m.files.entrySet()) {
			line.append(" file=").append(file.getKey()).append('(').append(file.getValue().length).append(" bytes)");
		}
		System.out.println(line);
		return "O";
	}

	private List<Message> report(String service, String userCode, String sentDate) {
		List<Message> due = new ArrayList<Message>();
		synchronized (messages) {
			for (Message m : messages) {
				if (!m.reported && m.service.equals(service) && m.userCode.equals(userCode)
						&& m.recvTime.startsWith(sentDate)) {
					m.reported = true;
					due.add(m);
				}
			}
		}
		return due;
	}

	private static String text(Map<String, byte[]> frame, String name) {
		byte[] value = frame.get(name);
		return (value == null) ? "" : new String(value, StandardCharsets.UTF_8);
	}
}
