/*
 * Holds one NSQ-to-Kafka route: where to find the NSQ topic and which Kafka topic receives its
 * messages. init parses a JSON file into an instance, and NSQCollector keys its configs by the NSQ
 * topic.
 */
package com.garneza.tsm.node.component.collector.nsq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garneza.tsm.node.component.collector.util.TextUtil;

/**
 * nsq配置文件
 */
public class NsqConfig{
    private String nsqTopic;
    private String nsqHost;
    private int nsqPort;
    private String kafkaTopic;

    public static NsqConfig init(String configPath){
        StringBuffer json = TextUtil.readWithStreamReader(configPath);
        JSONObject root = JSON.parseObject(json.toString());
        NsqConfig config = new NsqConfig();
        config.setNsqTopic(root.getString("nsqTopic"));
        config.setNsqHost(root.getString("nsqHost"));
        // getIntValue returns 0 for a missing nsqPort, which the lookup then uses as the port.
        // Missing strings come back null.
        config.setNsqPort(root.getIntValue("nsqPort"));
        config.setKafkaTopic(root.getString("kafkaTopic"));
        return config;
    }

    public String getNsqTopic() {
        return nsqTopic;
    }

    public void setNsqTopic(String nsqTopic) {
        this.nsqTopic = nsqTopic;
    }

    public String getNsqHost() {
        return nsqHost;
    }

    public void setNsqHost(String nsqHost) {
        this.nsqHost = nsqHost;
    }

    public int getNsqPort() {
        return nsqPort;
    }

    public void setNsqPort(int nsqPort) {
        this.nsqPort = nsqPort;
    }

    public String getKafkaTopic() {
        return kafkaTopic;
    }

    public void setKafkaTopic(String kafkaTopic) {
        this.kafkaTopic = kafkaTopic;
    }

    public static void main(String[] args) {
        // Parses the file given as the first argument, or a fixed default path, and prints it as
        // JSON.
        String fileName = args.length > 0 ? args[0] : "F:/work_xgs2/TsmNodeI/node/nsq.config/config.nsq.json";
        NsqConfig configs = NsqConfig.init(fileName);
        System.out.println(JSON.toJSONString(configs));
    }

}
