/*
 * Reads every *.kafka.json file in a configured directory into a per-topic config, then starts one
 * thread per topic that polls a Kafka consumer and writes each message as rows into a database
 * table through a prepared statement. initialize loads the consumer properties once, bumps the
 * shared volatile generation counter, and only then loads configs and starts threads. Each thread
 * captures that counter and stops once initialize or destroy changes it. The other overridden
 * methods only print and return null or nothing.
 */
package com.garneza.tsm.node.component.collector.kafka;

import com.garneza.tsm.db.DB;
import com.garneza.tsm.json.JsonConfig;
import com.garneza.tsm.json.JsonParse;
import com.garneza.tsm.node.BaseNodeComponent;
import com.garneza.tsm.node.ComponentException;
import com.garneza.tsm.node.SegmentConfiguration;
import com.garneza.tsm.node.comm.CommandHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaCollector extends BaseNodeComponent {
	// 订阅配置文件所在的目录路径
	private String regSourcesPath;
	private Properties prop;
	/**
	 * Keyed by topic, so a later file naming the same topic replaces the earlier one. The map is
	 * never cleared, so a second initialize restarts listeners for every topic loaded so far.
	 */
	private Map<String, KafkaConfig> configs = new HashMap<String, KafkaConfig>();
	// Listener threads run only while this matches the value they started with.
	private volatile int generation;

	@Override
	public void initialize() throws ComponentException {
		// 消费者配置需在启动监听线程前加载
		try {
			// prop is assigned before the file is opened, so if the file is missing it stays an
			// empty Properties and later calls do not try again.
			if (prop == null) {
				prop = new Properties();
				InputStream is = new FileInputStream("./kafka/consumer.properties");
				try {
					prop.load(is);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		// Incrementing before receiveInit makes threads from an earlier initialize see a mismatch
		// and exit, while the new threads capture the new value.
		generation++;
		configInit();
		receiveInit();
		System.out.println("NSQCollector:initialize");
	}

	/**
	 * 获取标准化配置文件
	 */
	private void configInit() {
		if (this.regSourcesPath == null || this.regSourcesPath.trim().isEmpty()) {
			return;
		}
		File dir = new File(regSourcesPath);
		String[] files = dir.list();
		for (int i = 0; files != null && i < files.length; i++) {
			String file = files[i];
			// Only names ending in .kafka.json are read. dir.list returns null for a missing or
			// non-directory path, which the loop condition treats as no files.
			if (file.endsWith(".kafka.json")) {
				file = regSourcesPath + "/" + file;
				KafkaConfig conf = KafkaConfig.init(file);
				this.configs.put(conf.getKafkaTopic(), conf);
			}
		}
	}

	/**
	 * 订阅kafka主题
	 */
	private void receiveInit() {
		Set<String> sets = configs.keySet();
		Iterator<String> it = sets.iterator();
		while (it.hasNext()) {
			String key = it.next();
			KafkaConfig config = configs.get(key);
			listen(config);
		}
	}

	/**
	 * Each topic gets its own thread, consumer, connection and prepared statement, and the loop
	 * runs until the component is destroyed or initialized again.
	 */
	private void listen(final KafkaConfig config) {
		// Captured once, so the thread compares against the generation at its start and any later
		// increment ends its loop.
		final int gen = generation;
		Thread reader = new Thread() {
			@Override
			public void run() {
				KafkaConsumer<String, String> consumer = new KafkaConsumer<>(prop);
				String topic = config.getKafkaTopic();
				consumer.subscribe(Arrays.asList(topic));
				long times = 1000;
				JsonParse parse = new JsonParse(config.getJsonConfig());
				JsonConfig jsonCfg = JsonConfig.init(config.getJsonConfig());
				Connection conn = DB.getConn(config);
				try {
					// Auto-commit is turned off on the connection before the statement is
					// prepared, so it applies to every insert made through pst.
					conn.setAutoCommit(false);
				} catch (SQLException e2) {
					e2.printStackTrace();
				}
				StringBuilder sb = DB.buildSQL(config.getDbTable(), jsonCfg.getColumns());
				PreparedStatement pst = null;
				try {
					// If preparing fails, the thread releases its consumer and connection and
					// returns, so that topic receives nothing until the next initialize.
					pst = conn.prepareStatement(sb.toString());
				} catch (SQLException e1) {
					e1.printStackTrace();
					consumer.close();
					try {
						conn.close();
					} catch (SQLException e3) {
						e3.printStackTrace();
					}
					return;
				}

				// The check runs only between iterations, so after destroy a thread may still
				// finish one poll of up to 1000 ms, its inserts and the 100 ms sleep before
				// closing.
				while (gen == generation) {
					try {
						ConsumerRecords<String, String> records = consumer.poll(times);

						if (records.iterator().hasNext()) {
							for (Iterator iterator = records.iterator(); iterator.hasNext(); ) {
								ConsumerRecord<String, String> record = (ConsumerRecord<String, String>) iterator.next();
								String message = record.value();
								DB db = new DB();
								try {
									List<Map<String, Object>> ls = parse.parse(message);
									db.insertDatasByPreparedStatement(pst, ls, jsonCfg.getColumns());
								} catch (Throwable e) {
									e.printStackTrace();
									// 解析失败时保存原始消息
									Map<String, Object> row = new HashMap<String, Object>();
									row.put("GARNEZA_SOURCE", message);
									List<Map<String, Object>> ls = new ArrayList<Map<String, Object>>();
									ls.add(row);
									db.insertDatasByPreparedStatement(pst, ls, jsonCfg.getColumns());
								}
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				consumer.close();
				try {
					pst.close();
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		};

		reader.start();
	}

	@Override
	public void destroy() throws ComponentException {
		generation++;
		System.out.println("NSQCollector:destroy");
	}

	@Override
	public List<SegmentConfiguration> getRegistConfiguration() throws ComponentException {
		System.out.println("NSQCollector:getRegistConfiguration");
		return null;
	}

	@Override
	public List<SegmentConfiguration> getConfiguration() throws ComponentException {
		System.out.println("NSQCollector:getConfiguration");
		return null;
	}

	@Override
	public void setConfiguration(List<SegmentConfiguration> segments) throws ComponentException {
		System.out.println("NSQCollector:setConfiguration");
	}

	@Override
	public Serializable onCommand(String command, Serializable obj, String[] route, CommandHandle handle) {
		System.out.println("NSQCollector:onCommand");
		return null;
	}

	@Override
	protected void innerStart() throws ComponentException {
		System.out.println("NSQCollector:innerStart");
	}

	@Override
	protected void innerStop() throws ComponentException {
		System.out.println("NSQCollector:innerStop");
	}

	@Override
	protected Map<String, Object> innerHandle(Map<String, Object> event) throws ComponentException {
		System.out.println("NSQCollector:innerHandle");
		System.out.println(event);
		return null;
	}

	public String getRegSourcesPath() {
		return regSourcesPath;
	}

	public void setRegSourcesPath(String regSourcesPath) {
		this.regSourcesPath = regSourcesPath;
	}
}
