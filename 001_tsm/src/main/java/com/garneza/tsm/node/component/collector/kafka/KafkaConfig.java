/*
 * Holds one Kafka subscription's settings: the topic, the database connection and table the
 * collector writes to, and the JSON mapping text passed to the parser. init reads a JSON file into
 * an instance, and the collector keys its map by the topic read here.
 */
package com.garneza.tsm.node.component.collector.kafka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garneza.tsm.node.component.collector.util.TextUtil;

/**
 * kafka配置文件
 */
public class KafkaConfig {

    private String kafkaTopic;
    private int cacheSize;
    private int cacheTime;
    private String jsonConfig;
    private String dbClass;
    private String dbUrl;
    private String dbUsername;
    private String dbPassword;
    private String dbTable;

    public String getKafkaTopic() {
        return kafkaTopic;
    }

    public void setKafkaTopic(String kafkaTopic) {
        this.kafkaTopic = kafkaTopic;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public String getJsonConfig() {
        return jsonConfig;
    }

    public void setJsonConfig(String jsonConfig) {
        this.jsonConfig = jsonConfig;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

    public String getDbClass() {
        return dbClass;
    }

    public void setDbClass(String dbClass) {
        this.dbClass = dbClass;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getDbUsername() {
        return dbUsername;
    }

    public void setDbUsername(String dbUsername) {
        this.dbUsername = dbUsername;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public String getDbTable() {
        return dbTable;
    }

    public void setDbTable(String dbTable) {
        this.dbTable = dbTable;
    }

    public static KafkaConfig init(String configPath) {
        StringBuffer json = TextUtil.readWithStreamReader(configPath);
        JSONObject root = JSON.parseObject(json.toString());
        KafkaConfig config = new KafkaConfig();
        config.setKafkaTopic(root.getString("kafkaTopic"));
        // getIntValue yields 0 when the key is absent, while getString yields null, so missing
        // numbers and missing strings come back differently.
        config.setCacheSize(root.getIntValue("cacheSize"));
        config.setCacheTime(root.getIntValue("cacheTime"));
        config.setDbClass(root.getString("dbClass"));
        config.setDbUrl(root.getString("dbUrl"));
        config.setDbUsername(root.getString("dbUsername"));
        config.setDbPassword(root.getString("dbPassword"));
        config.setDbTable(root.getString("dbTable"));
        // The jsonConfig node is kept as its text form via toString, and both JsonParse and
        // JsonConfig.init later receive that text. A missing key makes get return null and this
        // line throw.
        config.setJsonConfig(root.get("jsonConfig").toString());
        return config;
    }

    public static void main(String[] args) {
        // Loads the file named by the first argument, or a fixed default path when none is given,
        // and prints the resulting object as JSON.
        String fileName = args.length > 0 ? args[0] : "F:/work_xgs2/TsmNodeI/node/kafka/config.kafka.json";
        KafkaConfig configs = init(fileName);
        System.out.println(JSON.toJSONString(configs));
    }

}
