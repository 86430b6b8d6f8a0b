/*
 * STAND-IN for an outside NSQ daemon (nsqd); it is not part of the program and not a real nsqd.
 *
 * No package served here runs an NSQ daemon, so this small one stands in for it in tests and manual
 * runs of NSQCollector. It speaks the part of the nsqd TCP protocol ("  V2") that the
 * com.github.brainlag:nsq-client consumer and producer use: IDENTIFY (feature negotiation answered
 * with a JSON without TLS or compression), SUB, RDY, FIN, REQ, TOUCH, NOP, CLS, PUB, MPUB, and
 * heartbeats. Frames are [size][type][data] (type 0 response, 1 error, 2 message), a message is
 * timestamp(8) + attempts(2) + id(16) + body. Topics keep messages until a channel exists; each
 * channel gets a copy of every message and hands it to one ready subscriber; a message not finished
 * within msg_timeout, or in flight on a closed connection, is delivered again. Nothing is stored on
 * disk and there is no lookup daemon. Of nsqd's HTTP interface only "POST /pub?topic=NAME" (the body
 * is the message) is served, for publishing by hand, e.g. with curl --data-binary.
 *
 * Run: java stubs/nsqd/NsqdStub.java [tcpPort [httpPort [host]]]   (defaults 4150 4151 127.0.0.1; a
 * port 0 picks a free one). Once it accepts connections it prints
 * "NsqdStub listening on tcp HOST:PORT http HOST:PORT".
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NsqdStub implements AutoCloseable {
	private static final int FRAME_RESPONSE = 0, FRAME_ERROR = 1, FRAME_MESSAGE = 2;
	private static final Pattern NAME = Pattern.compile("[.a-zA-Z0-9_-]{1,64}(#ephemeral)?");
	private static final int MAX_BODY = 1024 * 1024;

	private final ServerSocket server;
	private final HttpServer http;
	private final Object lock = new Object();
	private final Map<String, Topic> topics = new LinkedHashMap<>();
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	private long nextId;
	private volatile boolean closed;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4150;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 4151;
		String host = args.length > 2 ? args[2] : "127.0.0.1";
		NsqdStub stub = new NsqdStub(host, port, httpPort);
		System.out.println("NsqdStub listening on tcp " + host + ":" + stub.port() + " http " + host + ":"
				+ stub.http.getAddress().getPort());
		System.out.flush();
	}

	public NsqdStub(String host, int port, int httpPort) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(host));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), httpPort), 10);
		http.createContext("/pub", this::httpPub);
		http.start();
		Thread acceptor = new Thread(this::accept, "nsqd-accept");
		acceptor.start();
		Thread timer = new Thread(this::tick, "nsqd-timer");
		timer.setDaemon(true);
		timer.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		closed = true;
		server.close();
		http.stop(0);
		for (Client c : clients) {
			c.socket.close();
		}
	}

	private void httpPub(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		Matcher m = Pattern.compile("(?:^|&)topic=([^&]*)").matcher(query == null ? "" : query);
		byte[] body = readAll(exchange.getRequestBody());
		String topic = m.find() ? m.group(1) : "";
		int status = 200;
		String answer = "OK";
		if (!"POST".equals(exchange.getRequestMethod()) && !"PUT".equals(exchange.getRequestMethod())) {
			status = 405;
			answer = "METHOD_NOT_ALLOWED";
		} else if (!valid(topic)) {
			status = 400;
			answer = "INVALID_TOPIC";
		} else if (body.length == 0) {
			status = 400;
			answer = "MSG_EMPTY";
		} else {
			List<byte[]> one = new ArrayList<>();
			one.add(body);
			synchronized (lock) {
				publish(topic, one);
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private void accept() {
		while (!closed) {
			try {
				Socket socket = server.accept();
				socket.setTcpNoDelay(true);
				Client client = new Client(socket);
				clients.add(client);
				new Thread(client::serve, "nsqd-client-" + socket.getPort()).start();
			} catch (IOException e) {
				if (!closed) {
					System.err.println("NsqdStub: accept failed: " + e);
				}
			}
		}
	}

	/** Sends heartbeats, redelivers messages whose msg_timeout ran out and deferred requeues. */
	private void tick() {
		while (!closed) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			synchronized (lock) {
				for (Client c : clients) {
					// Heartbeats go out here, but a client that never answers them is never
					// dropped, unlike nsqd, which closes a connection after two heartbeats go
					// unanswered.
					if (c.identified && now >= c.nextHeartbeat) {
						c.nextHeartbeat = now + c.heartbeatInterval;
						c.send(FRAME_RESPONSE, "_heartbeat_".getBytes(StandardCharsets.US_ASCII));
					}
					for (Iterator<Message> it = c.inFlight.values().iterator(); it.hasNext();) {
						Message m = it.next();
						if (now >= m.deadline) {
							it.remove();
							m.channel.queue.add(m);
						}
					}
				}
				for (Topic t : topics.values()) {
					for (Channel ch : t.channels.values()) {
						for (Iterator<Message> it = ch.deferred.iterator(); it.hasNext();) {
							Message m = it.next();
							if (now >= m.deadline) {
								it.remove();
								ch.queue.add(m);
							}
						}
					}
				}
				pump();
			}
		}
	}

	private Topic topic(String name) {
		Topic t = topics.get(name);
		if (t == null) {
			t = new Topic();
			topics.put(name, t);
		}
		return t;
	}

	private void publish(String topicName, List<byte[]> bodies) {
		Topic t = topic(topicName);
		for (byte[] body : bodies) {
			if (t.channels.isEmpty()) {
				t.waiting.add(body);
			}
			for (Channel ch : t.channels.values()) {
				ch.queue.add(new Message(ch, body));
			}
		}
		pump();
	}

	/** Hands queued messages to subscribers that have room (RDY above their in-flight count). */
	private void pump() {
		for (Topic t : topics.values()) {
			for (Channel ch : t.channels.values()) {
				while (!ch.queue.isEmpty()) {
					Client target = null;
					for (int i = 0; i < ch.subscribers.size() && target == null; i++) {
						Client c = ch.subscribers.get((ch.cursor + i) % ch.subscribers.size());
						if (!c.closing && c.inFlight.size() < c.ready) {
							target = c;
							ch.cursor = (ch.cursor + i + 1) % ch.subscribers.size();
						}
					}
					if (target == null) {
						break;
					}
					Message m = ch.queue.poll();
					m.attempts++;
					m.deadline = System.currentTimeMillis() + target.msgTimeout;
					target.inFlight.put(m.id, m);
					target.send(FRAME_MESSAGE, m.encode());
				}
			}
		}
	}

	private final class Topic {
		final Map<String, Channel> channels = new LinkedHashMap<>();
		final List<byte[]> waiting = new ArrayList<>();
	}

	private static final class Channel {
		final ArrayDeque<Message> queue = new ArrayDeque<>();
		final List<Message> deferred = new ArrayList<>();
		final List<Client> subscribers = new ArrayList<>();
		int cursor;
	}

	private final class Message {
		final Channel channel;
		final String id;
		final byte[] body;
		final long timestamp = System.currentTimeMillis() * 1000000L;
		int attempts;
		long deadline;

		Message(Channel channel, byte[] body) {
			this.channel = channel;
			this.body = body;
			this.id = String.format("%016x", nextId++);
		}

		byte[] encode() {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				out.writeLong(timestamp);
				out.writeShort(attempts);
				out.write(id.getBytes(StandardCharsets.US_ASCII));
				out.write(body);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return bytes.toByteArray();
		}
	}

	private final class Client {
		final Socket socket;
		final Map<String, Message> inFlight = new LinkedHashMap<>();
		Channel channel;
		boolean identified;
		boolean closing;
		int ready;
		long heartbeatInterval = 30000;
		long msgTimeout = 60000;
		long nextHeartbeat;
		private DataOutputStream out;

		Client(Socket socket) {
			this.socket = socket;
		}

		void serve() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(socket.getOutputStream());
				byte[] magic = new byte[4];
				in.readFully(magic);
				if (!"  V2".equals(new String(magic, StandardCharsets.US_ASCII))) {
					sendLocked(FRAME_ERROR, "E_BAD_PROTOCOL unsupported protocol version");
					return;
				}
				String line;
				while ((line = readLine(in)) != null) {
					if (!command(line.split(" "), in)) {
						return;
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				disconnect();
			}
		}

		/** Returns false when the connection must be closed. */
		private boolean command(String[] cmd, DataInputStream in) throws IOException {
			synchronized (lock) {
				switch (cmd[0]) {
				case "IDENTIFY":
					return identify(body(in));
				case "SUB":
					if (cmd.length != 3 || !valid(cmd[1]) || !valid(cmd[2])) {
						return fail("E_BAD_TOPIC SUB topic and channel names must be valid");
					}
					if (channel != null) {
						return fail("E_INVALID cannot SUB twice");
					}
					Topic t = topic(cmd[1]);
					channel = t.channels.get(cmd[2]);
					if (channel == null) {
						channel = new Channel();
						t.channels.put(cmd[2], channel);
						for (byte[] body : t.waiting) {
							channel.queue.add(new Message(channel, body));
						}
						t.waiting.clear();
					}
					channel.subscribers.add(this);
					send(FRAME_RESPONSE, "OK");
					break;
				case "RDY":
					// Any count of up to nine digits is taken, even above the max_rdy_count of
					// 2500 that the IDENTIFY answer advertises, unlike nsqd, which answers
					// E_INVALID for a count outside 0 to max_rdy_count.
					if (cmd.length != 2 || !cmd[1].matches("\\d{1,9}")) {
						return fail("E_INVALID RDY count is not valid");
					}
					ready = Integer.parseInt(cmd[1]);
					break;
				case "FIN":
					if (cmd.length != 2 || inFlight.remove(cmd[1]) == null) {
						send(FRAME_ERROR, "E_FIN_FAILED FIN " + (cmd.length > 1 ? cmd[1] : "") + " failed");
					}
					break;
				case "REQ": {
					Message m = cmd.length == 3 ? inFlight.remove(cmd[1]) : null;
					if (m == null || !cmd[2].matches("\\d{1,9}")) {
						send(FRAME_ERROR, "E_REQ_FAILED REQ failed");
						break;
					}
					// Every requeue, even with a timeout of 0, waits in deferred until tick moves
					// it, so it comes back after up to about 200 ms. nsqd puts a zero-timeout
					// requeue straight back on the channel and rejects a timeout above its
					// max_req_timeout; this stub does not check that limit.
					m.deadline = System.currentTimeMillis() + Long.parseLong(cmd[2]);
					m.channel.deferred.add(m);
					break;
				}
				case "TOUCH": {
					Message m = cmd.length == 2 ? inFlight.get(cmd[1]) : null;
					if (m == null) {
						send(FRAME_ERROR, "E_TOUCH_FAILED TOUCH failed");
					} else {
						m.deadline = System.currentTimeMillis() + msgTimeout;
					}
					break;
				}
				case "NOP":
					break;
				case "CLS":
					closing = true;
					send(FRAME_RESPONSE, "CLOSE_WAIT");
					break;
				case "PUB": {
					byte[] body = body(in);
					if (cmd.length != 2 || !valid(cmd[1])) {
						return fail("E_BAD_TOPIC PUB topic name is not valid");
					}
					if (body.length == 0) {
						return fail("E_BAD_MESSAGE PUB invalid message body size 0");
					}
					List<byte[]> one = new ArrayList<>();
					one.add(body);
					publish(cmd[1], one);
					send(FRAME_RESPONSE, "OK");
					break;
				}
				case "MPUB": {
					int size = in.readInt();
					if (size < 4 || size > MAX_BODY) {
						return fail("E_BAD_BODY MPUB invalid body size " + size);
					}
					// Neither the count nor the outer size is checked against the bodies that
					// follow, and a count of 0 or an empty body is published without error, unlike
					// nsqd, which rejects both.
					int count = in.readInt();
					List<byte[]> bodies = new ArrayList<>();
					for (int i = 0; i < count; i++) {
						bodies.add(body(in));
					}
					if (cmd.length != 2 || !valid(cmd[1])) {
						return fail("E_BAD_TOPIC MPUB topic name is not valid");
					}
					publish(cmd[1], bodies);
					send(FRAME_RESPONSE, "OK");
					break;
				}
				default:
					return fail("E_INVALID invalid command " + cmd[0]);
				}
				pump();
				return true;
			}
		}

		private boolean identify(byte[] body) {
			String json = new String(body, StandardCharsets.UTF_8);
			// Only a non-negative number matches, so a heartbeat_interval of -1 keeps the 30 s
			// default, unlike nsqd, where -1 turns heartbeats off. msg_timeout is also not checked
			// against the advertised max_msg_timeout.
			Long heartbeat = number(json, "heartbeat_interval");
			if (heartbeat != null && heartbeat > 0) {
				heartbeatInterval = heartbeat;
			}
			Long timeout = number(json, "msg_timeout");
			if (timeout != null && timeout > 0) {
				msgTimeout = timeout;
			}
			identified = true;
			nextHeartbeat = System.currentTimeMillis() + heartbeatInterval;
			if (json.matches("(?s).*\"feature_negotiation\"\\s*:\\s*true.*")) {
				// These values are fixed, apart from msg_timeout, whatever the client asked for,
				// whereas nsqd answers with the values it agreed on, such as the client's
				// output_buffer_size and sample_rate.
				send(FRAME_RESPONSE, "{\"max_rdy_count\":2500,\"version\":\"stub-1.0\",\"max_msg_timeout\":900000,"
						+ "\"msg_timeout\":" + msgTimeout + ",\"tls_v1\":false,\"deflate\":false,\"deflate_level\":0,"
						+ "\"max_deflate_level\":6,\"snappy\":false,\"sample_rate\":0,\"auth_required\":false,"
						+ "\"output_buffer_size\":16384,\"output_buffer_timeout\":250}");
			} else {
				send(FRAME_RESPONSE, "OK");
			}
			return true;
		}

		private boolean fail(String error) {
			send(FRAME_ERROR, error);
			return false;
		}

		private void disconnect() {
			synchronized (lock) {
				clients.remove(this);
				if (channel != null) {
					// A channel stays after its last subscriber leaves, even a "#ephemeral" one,
					// unlike nsqd, which deletes an ephemeral channel once it has no clients.
					channel.subscribers.remove(this);
					for (Message m : inFlight.values()) {
						m.channel.queue.add(m);
					}
					inFlight.clear();
				}
				pump();
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		void send(int type, String text) {
			send(type, text.getBytes(StandardCharsets.UTF_8));
		}

		void send(int type, byte[] data) {
			try {
				out.writeInt(data.length + 4);
				out.writeInt(type);
				out.write(data);
				out.flush();
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException ignored) {
					// the reader thread ends the client
				}
			}
		}

		private void sendLocked(int type, String text) {
			synchronized (lock) {
				send(type, text);
			}
		}
	}

	private static boolean valid(String name) {
		return NAME.matcher(name).matches();
	}

	private static Long number(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\d+)").matcher(json);
		return m.find() ? Long.valueOf(m.group(1)) : null;
	}

	private static byte[] body(DataInputStream in) throws IOException {
		int size = in.readInt();
		if (size < 0 || size > MAX_BODY) {
			throw new IOException("invalid body size " + size);
		}
		byte[] body = new byte[size];
		in.readFully(body);
		return body;
	}

	private static byte[] readAll(java.io.InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return null;
			}
			line.write(b);
		}
		String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}
}
