/*
 * Bridges NSQ to Kafka. Each *.nsq.json file in a configured directory names an NSQ topic, its
 * host and port, and a Kafka topic, and initialize starts one NSQ consumer per NSQ topic whose
 * handler republishes every message body to the matching Kafka topic. Producer properties are
 * loaded once into prop and shared by all handlers. Consumers are kept in a list so destroy can
 * shut each one down; messages are finished only after forwarding returns and are requeued
 * otherwise.
 */
package com.garneza.tsm.node.component.collector.nsq;

import com.alibaba.fastjson.JSON;
import com.github.brainlag.nsq.NSQConsumer;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class NSQCollector extends BaseNodeComponent {
    //订阅配置文件所在的目录路径
    private String regSourcesPath;
    /**
     * Producer settings shared by every send. A new KafkaProducer is built from them for each
     * message and closed right after the send.
     */
    private Properties prop;
    private Map<String, NsqConfig> configs = new HashMap<>();
    /**
     * Filled by listen and emptied by destroy. Each initialize call adds one consumer per entry in
     * configs, without checking what is already here.
     */
    private final List<NSQConsumer> consumers = new ArrayList<>();

    @Override
    public void initialize() throws ComponentException {
        // The producer properties are loaded before the consumers start, because send2kafka reads
        // prop for every message.
        try {
            // prop is set before opening the file, so a missing file leaves an empty Properties
            // and later initialize calls skip loading.
            if (prop == null) {
                prop = new Properties();
                InputStream is = new FileInputStream("./kafka/producer.properties");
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
        configInit();
        receiveInit();
        System.out.println("NSQCollector:initialize");
    }

    /**
     * 获取配置文件
     */
    private void configInit() {
        if (this.regSourcesPath == null || this.regSourcesPath.trim().isEmpty()) {
            return;
        }
        File dir = new File(regSourcesPath);
        String[] files = dir.list();
        for (int i = 0; files != null && i < files.length; i++) {
            String file = files[i];
            if (file.endsWith(".nsq.json")) {
                file = regSourcesPath + "/" + file;
                NsqConfig conf = NsqConfig.init(file);
                // Keyed by NSQ topic, so a later file with the same nsqTopic replaces an earlier
                // one. configs is not cleared between initialize calls.
                this.configs.put(conf.getNsqTopic(), conf);
            }
        }
    }

    /**
     * 订阅NSQ
     */
    private void receiveInit() {
        Set<String> sets = configs.keySet();
        Iterator<String> it = sets.iterator();
        while (it.hasNext()) {
            String key = it.next();
            NsqConfig config = configs.get(key);
            listen(config);
        }
    }

    private void listen(final NsqConfig config) {
        // The lookup always answers with this one host and port, whatever topic the consumer asks
        // for.
        XgsNSQLookup lookup = new XgsNSQLookup();
        lookup.addLookupAddress(config.getNsqHost(), config.getNsqPort());
        // The handler sets sent only after send2kafka returns. A ComponentException or any other
        // Throwable leaves it false.
        final NSQConsumer consumer = new NSQConsumer(lookup, config.getNsqTopic(), null, (message) -> {
            // process message
            boolean sent = false;
            try {
                try {
                    send2kafka(config, message.getMessage());
                    sent = true;
                } catch (ComponentException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // A message is acknowledged only when forwarding succeeded; otherwise it is
                // requeued so NSQ redelivers it.
                if (sent) {
                    message.finished();
                } else {
                    message.requeue();
                }
            }
        });
        consumers.add(consumer);
        // start is called after the consumer is added, so destroy can find every consumer that was
        // started.
        consumer.start();

    }

    /**
     * 把NSQ消息发送给kafka
     * @param config
     */
    private void send2kafka(NsqConfig config, byte[] data) throws ComponentException {
        //生产者
        Producer<String, String> producer = new KafkaProducer<>(prop);
        // The bytes are decoded as UTF-8.
        ProducerRecord<String, String> record = new ProducerRecord<>(config.getKafkaTopic(), new String(data, StandardCharsets.UTF_8));
        // The future returned by send is not inspected, so the caller's success flag means only
        // that send and close returned without throwing. close waits for pending sends to
        // complete.
        producer.send(record);
        producer.close();
    }

    /**
     * Wraps the event in a one-element list, so an event {a=1} is sent as the JSON array [{"a":1}]
     * rather than a bare object.
     */
    private void send2kafka(NsqConfig config, Map<String, Object> event) throws ComponentException {
        List<Map<String, Object>> datas = new ArrayList<>();
        datas.add(event);
        //生产者
        Producer<String, String> producer = new KafkaProducer<>(prop);
        ProducerRecord<String, String> record = new ProducerRecord<>(config.getKafkaTopic(), JSON.toJSONString(datas));
        producer.send(record);
        producer.close();
    }


    @Override
    public void destroy() throws ComponentException {
        // Each consumer is shut down before the list is cleared, so a later initialize starts from
        // an empty list.
        for (NSQConsumer consumer : consumers) {
            consumer.shutdown();
        }
        consumers.clear();
        System.out.println("NSQCollector:destroy");
    }

    @Override
    public List<SegmentConfiguration> getRegistConfiguration()
            throws ComponentException {
        System.out.println("NSQCollector:getRegistConfiguration");
        return null;
    }

    @Override
    public List<SegmentConfiguration> getConfiguration()
            throws ComponentException {
        System.out.println("NSQCollector:getConfiguration");
        return null;
    }

    @Override
    public void setConfiguration(List<SegmentConfiguration> segments)
            throws ComponentException {
        System.out.println("NSQCollector:setConfiguration");
    }

    @Override
    public Serializable onCommand(String command, Serializable obj,
                                  String[] route, CommandHandle handle) {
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
    protected Map<String, Object> innerHandle(Map<String, Object> event)
            throws ComponentException {
        System.out.println("NSQCollector:innerHandle");
        // Prints the event and returns null; events are not forwarded to Kafka here.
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
