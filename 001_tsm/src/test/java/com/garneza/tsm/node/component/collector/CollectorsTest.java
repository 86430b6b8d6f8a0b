/*
 * Runs end-to-end checks of the node's collectors against real services. The class setup starts an
 * NSQ daemon process and an H2 database, then the node process, and finally a Kafka broker inside
 * this JVM. Before that it copies the shipped sample configs into a temporary node home and
 * rewrites them to point at these services. The tests then send Kafka messages and check the rows
 * in TSM_SAMPLE, insert a row straight through DB, and check that NSQ messages arrive on the Kafka
 * topic. All shared state sits in static fields that start sets once and stop releases.
 */
package com.garneza.tsm.node.component.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garneza.tsm.db.DB;
import com.garneza.tsm.json.Column;
import com.garneza.tsm.json.JsonConfig;
import com.garneza.tsm.node.component.collector.kafka.KafkaConfig;
import com.github.brainlag.nsq.NSQProducer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kafka.server.KafkaConfig$;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The collectors in a node process (NodeMain, collectors_node.xml) started in a working directory
 * holding the shipped samples of run/ pointed at a Kafka broker (KRaft, in this JVM), the NSQ
 * stand-in (stubs/nsqd, its own process) and an H2 database shared over AUTO_SERVER.
 */
public class CollectorsTest {
	/**
	 * Class-level rule: it is created before start runs and deleted after stop, so the database
	 * files, node home, broker data and nsqd log are all removed together.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Used both as the NSQ topic and as the Kafka topic, so the shipped sample configs must route
	 * between the same name for the tests to see their messages.
	 */
	private static final String TOPIC = "tsm-sample";
	private static KafkaRaftServer kafka;
	/**
	 * host:port of the broker's PLAINTEXT listener. It is fixed before the broker exists so the
	 * node's and the tests' client properties can be written early.
	 */
	private static String bootstrap;
	private static Process nsqd;
	private static Process node;
	/**
	 * Parsed from the daemon's own output, because the daemon is given its ports as arguments
	 * rather than fixed ones.
	 */
	private static int nsqPort;
	/**
	 * One connection shared by every test. AUTO_SERVER lets the node process open the same
	 * database file at the same time.
	 */
	private static Connection db;
	private static File home;
	/**
	 * Kept open until stop, but accept is never called, so connections to it queue in the backlog
	 * and never get a byte back.
	 */
	private static ServerSocket silent;

	@BeforeClass
	public static void start() throws Exception {
		// the broker's ports, held until it starts after the node
		ServerSocket port = new ServerSocket(0), controllerPort = new ServerSocket(0);
		// The reserved port is read now, while the socket still holds it, so no other process can
		// take it before the broker binds.
		bootstrap = "127.0.0.1:" + port.getLocalPort();
		// The daemon's combined output goes to this file, which is polled below for its listening
		// line.
		File nsqdOut = new File(tmp.getRoot(), "nsqd.out");
		nsqd = new ProcessBuilder(java(), "../stubs/nsqd/NsqdStub.java", "0", "0").redirectErrorStream(true)
				.redirectOutput(nsqdOut).start();

		// This URL must match the dbUrl written into the Kafka collector config below, or the node
		// would write to a different database.
		db = DriverManager.getConnection("jdbc:h2:" + tmp.getRoot() + "/db;AUTO_SERVER=TRUE", "sa", "");
		// Runs the shipped sample script on the shared database before the node starts inserting.
		db.createStatement().execute(read(new File("run/kafka/sample.sql")));

		// The node process runs with this folder as its working directory, so the relative kafka/
		// and nsq/ config paths resolve here.
		home = tmp.newFolder("node");
		Files.copy(Paths.get("run/log.property"), home.toPath().resolve("log.property"));
		new File(home, "kafka").mkdir();
		new File(home, "nsq").mkdir();
		// Only bootstrap.servers is overridden; every other client setting comes from the shipped
		// file.
		for (String name : new String[] {"consumer", "producer"}) {
			Properties props = load("run/kafka/" + name + ".properties");
			props.setProperty("bootstrap.servers", bootstrap);
			store(props, new File(home, "kafka/" + name + ".properties"));
		}
		// The sample's database settings are replaced so the collector writes to the test's H2
		// database with its credentials.
		JSONObject kafkaConf = JSON.parseObject(read(new File("run/kafka/sample.kafka.json")));
		kafkaConf.put("dbClass", "org.h2.Driver");
		kafkaConf.put("dbUrl", "jdbc:h2:" + tmp.getRoot() + "/db;AUTO_SERVER=TRUE");
		kafkaConf.put("dbUsername", "sa");
		kafkaConf.put("dbPassword", "");
		write(new File(home, "kafka/sample.kafka.json"), kafkaConf.toJSONString());
		// The file is passed so that a timeout prints the daemon's output instead of node.out.
		await("the NSQ stand-in to listen", nsqdOut, () -> read(nsqdOut).contains("listening on"));
		Matcher tcp = Pattern.compile("tcp [^ ]+:(\\d+)").matcher(read(nsqdOut));
		// Fails here with a clear assertion rather than with an IllegalStateException from group.
		assertTrue(tcp.find());
		nsqPort = Integer.parseInt(tcp.group(1));
		JSONObject nsqConf = JSON.parseObject(read(new File("run/nsq/sample.nsq.json")));
		nsqConf.put("nsqPort", nsqPort);
		write(new File(home, "nsq/sample.nsq.json"), nsqConf.toJSONString());
		// a second NSQ source that accepts connections but never answers: the node waits 15 s for it
		// after subscribing to the sample (whose topic comes first in the configs), and the sample's
		// messages are forwarded meanwhile, so the producer properties must be loaded before
		silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The silent source uses its own topics on both sides, so nothing from it can mix with
		// TOPIC.
		write(new File(home, "nsq/silent.nsq.json"), "{\"nsqTopic\":\"tsm-stalled\",\"nsqHost\":\"127.0.0.1\","
				+ "\"nsqPort\":" + silent.getLocalPort() + ",\"kafkaTopic\":\"tsm-stalled\"}");

		// waits in NSQ until the node subscribes; handled while the node waits for the silent source
		publishNsq("{\"data\":[{\"src\":{\"ip\":\"nsq-before-start\"}}]}");
		// NodeMain runs in a separate JVM with this test's classpath and the node home as working
		// directory. Its output goes to node.out, which await prints on a timeout.
		node = new ProcessBuilder(java(), "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), "com.garneza.tsm.node.main.NodeMain",
				"classpath:collectors_node.xml").directory(home).redirectErrorStream(true)
				.redirectOutput(new File(home, "node.out")).start();

		// The broker is configured only after the node has been launched. The reserved sockets are
		// closed just before the broker binds them, keeping short the window in which another
		// process could take the ports.
		Properties broker = load("run/kafka/broker.properties");
		String controller = "127.0.0.1:" + controllerPort.getLocalPort();
		// PLAINTEXT serves the clients and CONTROLLER the KRaft quorum, whose single voter is
		// given id 1 at the controller address.
		broker.setProperty("listeners", "PLAINTEXT://" + bootstrap + ",CONTROLLER://" + controller);
		broker.setProperty("advertised.listeners", "PLAINTEXT://" + bootstrap);
		broker.setProperty("controller.quorum.voters", "1@" + controller);
		port.close();
		controllerPort.close();
		broker.setProperty("log.dirs", tmp.newFolder("kafka-data").getPath());
		File brokerFile = store(broker, new File(tmp.getRoot(), "broker.properties"));
		// KRaft needs its log dirs formatted with a cluster id before startup. A fresh random id
		// is used each run, and 0 is the tool's success result.
		assertEquals(0, StorageTool.execute(new String[] {"format", "-t", Uuid.randomUuid().toString(), "-c",
				brokerFile.getPath()}, System.out));
		kafka = new KafkaRaftServer(KafkaConfig$.MODULE$.fromProps(broker), Time.SYSTEM);
		kafka.startup();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each process is force-killed and awaited before the broker and database close. The null
		// checks cover a setup that failed partway.
		for (Process p : new Process[] {node, nsqd}) {
			if (p != null) {
				p.destroyForcibly().waitFor();
			}
		}
		if (kafka != null) {
			kafka.shutdown();
			// Blocks until the broker's threads have finished, so the temporary folder can be
			// deleted afterwards.
			kafka.awaitShutdown();
		}
		if (db != null) {
			db.close();
		}
		if (silent != null) {
			silent.close();
		}
	}

	@Test
	public void kafkaMessagesBecomeRows() throws Exception {
		// One record that fills every column type: IP, integer, decimals, time, date and a string
		// array.
		String good = "{\"src\":{\"ip\":\"127.0.0.1\"},\"bytes\":1200,\"duration\":0.25,\"rate\":12.5,"
				+ "\"time\":\"02/03/2016 18:53:29\",\"date\":\"2016-03-02 00:00:00\",\"proto\":[\"tcp\",\"http\"]}";
		// a time not in the column's format: the record is left out, the message's other records stay
		String bad = "{\"src\":{\"ip\":\"127.0.0.2\"},\"bytes\":7,\"time\":\"yesterday\"}";
		Properties props = load("run/kafka/producer.properties");
		props.setProperty("bootstrap.servers", bootstrap);
		// Closing the producer at the end of the try block waits for the two sends to complete.
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
			producer.send(new ProducerRecord<>(TOPIC, "{\"data\":[" + good + "," + bad + "]}"));
			producer.send(new ProducerRecord<>(TOPIC, "not json"));
		}
		// Selects only this test's rows. NSQ messages forwarded to the same topic produce rows
		// with other SRC_IP values, and integerColumnValuesAreStored uses 'db-integer'. With H2's
		// default ordering the raw row's NULL SRC_IP sorts first.
		String where = " FROM TSM_SAMPLE WHERE SRC_IP LIKE '127.0.0.%' OR SOURCE = 'not json' ORDER BY SRC_IP";
		// the raw row of the later message marks the end of both
		await("the rows", null, () -> query("SELECT SOURCE" + where).contains("not json"));
		List<String> rows = query("SELECT ID, SRC_IP, BYTES, DURATION, RATE, EVENT_TIME, EVENT_DATE, PROTO, SOURCE"
				+ where);
		// Two rows: the good record and the raw "not json" row; the bad record was dropped.
		assertEquals(rows.toString(), 2, rows.size());
		// The limit of -1 keeps trailing empty fields. query writes a SQL NULL as the text "null".
		String[] raw = rows.get(0).split("\\|", -1);
		String[] row = rows.get(1).split("\\|", -1);
		// The raw row has no parsed columns; only SOURCE holds the message text.
		assertEquals("null|null|null|null|null|null|null|not json",
				String.join("|", Arrays.copyOfRange(raw, 1, raw.length)));
		// RATE comes back with four decimals, the time string is stored reformatted as a
		// timestamp, and the array is stored as JSON text.
		assertEquals("127.0.0.1|1200|0.25|12.5000|2016-03-02 18:53:29|2016-03-02|[\"tcp\",\"http\"]",
				String.join("|", Arrays.copyOfRange(row, 1, 8)));
		// SOURCE is compared as parsed JSON so that key order or spacing in the stored text do not
		// matter.
		assertEquals(JSON.parseObject(good), JSON.parseObject(row[8]));
		// The round trip through UUID.fromString holds only if the ID is a canonical UUID string;
		// the next check requires the two rows' IDs to differ.
		assertEquals(row[0], UUID.fromString(row[0]).toString());
		assertEquals(raw[0], UUID.fromString(raw[0]).toString());
		assertNotEquals(row[0], raw[0]);
	}

	@Test
	public void integerColumnValuesAreStored() throws Exception {
		// Each column maps to [path, type, ""]. The row map gives no ID, leaving that column to
		// DB.
		List<Column> cols = JsonConfig.init("{\"columns\":{\"ID\":[\"$GARNEZA_UUID\",\"String\",\"\"],"
				+ "\"SRC_IP\":[\"src/ip\",\"String\",\"\"],\"BYTES\":[\"bytes\",\"Integer\",\"\"]}}").getColumns();
		Map<String, Object> row = new HashMap<>();
		row.put("SRC_IP", "db-integer");
		row.put("BYTES", 7);
		// Builds the INSERT for these columns and runs it for a single row on the test's own
		// connection.
		new DB().insertDatasByPreparedStatement(db.prepareStatement(DB.buildSQL("TSM_SAMPLE", cols).toString()),
				Collections.singletonList(row), cols);
		assertEquals("[7]", query("SELECT BYTES FROM TSM_SAMPLE WHERE SRC_IP = 'db-integer'").toString());
	}

	@Test
	public void nsqMessagesReachKafka() throws Exception {
		String live = "{\"data\":[{\"src\":{\"ip\":\"nsq-live\"}}]}";
		publishNsq(live);
		Properties props = load("run/kafka/consumer.properties");
		props.setProperty("bootstrap.servers", bootstrap);
		// A group id of its own, so this consumer gets its own offsets. Seeing nsq-before-start,
		// which was sent before this consumer existed, depends on where a new group starts
		// reading, as set by the shipped consumer properties.
		props.setProperty("group.id", "collectors-test");
		List<String> seen = new ArrayList<>();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
			consumer.subscribe(Collections.singletonList(TOPIC));
			await("the NSQ messages in Kafka", null, () -> {
				// Each check polls for up to 200 ms, and records pile up in seen across checks
				// until both messages have arrived.
				for (ConsumerRecord<String, String> r : consumer.poll(java.time.Duration.ofMillis(200))) {
					seen.add(r.value());
				}
				// The early message is matched as a substring of the whole list, not as an exact
				// element.
				return seen.contains(live) && seen.toString().contains("nsq-before-start");
			});
		}
	}

	@Test
	public void configErrors() {
		try {
			KafkaConfig.init("no/such.kafka.json");
			fail();
		} catch (UncheckedIOException e) {
			// The message must name the missing path.
			assertTrue(e.getMessage(), e.getMessage().contains("no/such.kafka.json"));
		}
	}

	private static void publishNsq(String body) throws Exception {
		// A new producer for each message, shut down in finally so its connection closes even if
		// produce throws.
		NSQProducer producer = new NSQProducer().addAddress("127.0.0.1", nsqPort).start();
		try {
			producer.produce(TOPIC, body.getBytes(StandardCharsets.UTF_8));
		} finally {
			producer.shutdown();
		}
	}

	private static List<String> query(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (ResultSet rs = db.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// Columns are 1-based in JDBC; fields after the first are prefixed with "|", so
				// three columns give "a|b|c".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	private static void await(String what, File log, Callable<Boolean> done) throws Exception {
		// 60 s deadline, checked every 100 ms. On a timeout the given log, or node.out by default,
		// is added to the failure message.
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what + "\n" + read(log != null ? log : new File(home, "node.out")));
			}
			Thread.sleep(100);
		}
	}

	private static String java() {
		// The java binary of the JVM running the test, so the child processes use the same
		// runtime.
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	private static Properties load(String file) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	private static File store(Properties props, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
		return file;
	}

	private static String read(File file) throws IOException {
		// A missing file reads as "", so await can poll a log that has not been created yet and
		// print nothing for it.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
