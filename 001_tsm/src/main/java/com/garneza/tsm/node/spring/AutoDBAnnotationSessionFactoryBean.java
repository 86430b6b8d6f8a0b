/*
 * Hibernate session factory bean that inspects the DataSource it is given, decides between MySQL
 * and Oracle, and forces the matching Hibernate dialect into the Hibernate properties.
 * setDataSource detects the type and records it in the instance dialect and the static
 * databaseType. setHibernateProperties then writes that dialect over any configured one, so
 * setDataSource has to run first for the detected dialect to be applied.
 */
package com.garneza.tsm.node.spring;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate4.LocalSessionFactoryBean;

/*
 * 自动判定数据库类型并且初始化AnnotationSessionFactoryBean属性联系MySQL和Oracle不同的数据库
 * Built on Spring's hibernate4 LocalSessionFactoryBean (annotated classes, packagesToScan), as the
 * hibernate3 AnnotationSessionFactoryBean cannot run on Hibernate 4.
 * */
public class AutoDBAnnotationSessionFactoryBean extends LocalSessionFactoryBean {

	private Map<String, String> jdbcSubProtocolToPlatform = new HashMap<String, String>();// jdbc：xxxx :前面的子协议标示
	private Map<String, String> jdbcDriverToPlatform = new HashMap<String, String>();// 驱动程序jdbc
	
	private static final String PROPERTY_NAME_DIALECT = "hibernate.dialect";
	public static final String ORACLE_TYPE = "Oracle";
	public static final String MYSQL_TYPE = "MySQL";
	/**
	 * Static, so it reflects the last bean in this class loader that saw a recognised database. It
	 * stays "Unknown" until one does, and an unrecognised source leaves the earlier value in
	 * place.
	 */
	private static String databaseType = "Unknown";
	
	public static String getDatabaseType() {
		return databaseType;
	}

	private Logger logger = LoggerFactory.getLogger(getClass());
	private String dialect = null;

	public AutoDBAnnotationSessionFactoryBean() {
		jdbcDriverToPlatform.put("com.mysql.jdbc.Driver", MYSQL_TYPE);
		jdbcDriverToPlatform.put("oracle.jdbc.driver.OracleDriver", ORACLE_TYPE);

		this.jdbcSubProtocolToPlatform.put("mysql", MYSQL_TYPE);
		this.jdbcSubProtocolToPlatform.put("oracle", ORACLE_TYPE);
	}

	public void setDataSource(DataSource dataSource) {
		String dbType = determineDatabaseType(dataSource);
		logger.info("Database type is \"" + dbType + "\"");
		if (MYSQL_TYPE.equals(dbType)) {
			databaseType = MYSQL_TYPE;
			dialect = MySQLDialect.class.getName();
		} else if (ORACLE_TYPE.equals(dbType)) {
			databaseType = ORACLE_TYPE;
			dialect = Oracle10gDialect.class.getName();
		} else {
			logger.error("unknown database :" + dbType);
		}
		super.setDataSource(dataSource);
	}

	/**
	 * Opens one connection only to read its metadata and closes it at once. The driver name from
	 * the metadata is looked up first. Otherwise the URL is matched against "jdbc:<subprotocol>:"
	 * prefixes: a URL beginning "jdbc:oracle:thin" matches "jdbc:oracle:" and gives Oracle. The
	 * prefixes cannot both match, so the map's iteration order does not matter. Null means nothing
	 * matched.
	 */
	private String determineDatabaseType(DataSource dataSource) {
		Connection connection = null;
		String driverName = null;
		String jdbcConnectionUrl = null;
		try {
			connection = dataSource.getConnection();
			DatabaseMetaData metaData = connection.getMetaData();
			driverName = metaData.getDriverName();
			jdbcConnectionUrl = metaData.getURL();
		} catch (SQLException e) {
			// A connection failure aborts setDataSource, so the bean is not configured when the
			// database cannot be reached.
			throw new IllegalStateException("Cannot obtain a connection to determine the database type", e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		if (jdbcDriverToPlatform.containsKey(driverName)) {
			return jdbcDriverToPlatform.get(driverName);
		} 
		if(jdbcConnectionUrl == null) {
			return null;
		}
		for(Map.Entry<String, String> entry : jdbcSubProtocolToPlatform.entrySet()) {
			String curSubProtocol = "jdbc:" + entry.getKey() + ":";
			if(jdbcConnectionUrl.startsWith(curSubProtocol)) {
				return entry.getValue();
			}
		}
		
		return null;
	}

	public void setHibernateProperties(Properties hibernateProperties) {
		// The detected dialect takes precedence over any hibernate.dialect already present in the
		// supplied properties.
		if (hibernateProperties.containsKey(PROPERTY_NAME_DIALECT)) {
			hibernateProperties.remove(PROPERTY_NAME_DIALECT);
		}
		hibernateProperties.setProperty(PROPERTY_NAME_DIALECT, dialect);
		super.setHibernateProperties(hibernateProperties);
	}
}
