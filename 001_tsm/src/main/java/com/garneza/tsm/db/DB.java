package com.garneza.tsm.db;

import com.garneza.tsm.json.Column;
import com.garneza.tsm.node.component.collector.kafka.KafkaConfig;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Binds parsed rows to a JDBC insert and runs them as one batch; the SQL text comes from buildSQL.
 */
public class DB {
	/**
	 * 时间的格式
	 */
	public static final String TIMESTAMP_FORMAT="yyyy-MM-dd HH:mm:ss";

	public DB(){
		super();
	}

	/**
	 * Parameter i+1 binds cols.get(i), so cols must be in the same order buildSQL used. The
	 * statement's connection must have auto-commit off, because commit is called on it.
	 * 
	 * @param pstt 就是个PreparedState，最终是调用这个语句
	 * @param listObject
	 * @param cols 列定义
	 * @throws SQLException
	 */
	public void insertDatasByPreparedStatement(PreparedStatement pstt, List<Map<String, Object>> listObject,List<Column> cols) throws SQLException {
		String fieldFormat = "";
		// Each map becomes one batch row. Parameter index i + 1 follows the order of cols, which
		// must be the same list passed to buildSQL.
		for (Map<String, Object> row : listObject) {
			try {
				for (int i = 0; i < cols.size(); i++) {
					Column col = cols.get(i);
					Object colVal = row.get(col.getName());
					
					// These columns take no value from the map by name. $GARNEZA_UUID (or the older
					// GARNEZA_UUID) gets a fresh random UUID per row, and $GARNEZA_SOURCE gets the
					// raw record JSON that JsonParse stores under GARNEZA_SOURCE.
					if(col.getXpath().equals("$GARNEZA_UUID") || col.getXpath().equals("GARNEZA_UUID")){
						colVal =  UUID.randomUUID().toString();	
					}else if(col.getXpath().equals("$GARNEZA_SOURCE")){
						colVal = row.get("GARNEZA_SOURCE");
					}
					
					if(colVal ==null||"null".equalsIgnoreCase(String.valueOf(colVal))||"".equalsIgnoreCase(String.valueOf(colVal))){//空值和"null"按 null 处理
						pstt.setObject(i + 1, null);
						continue;
					}
					String type="String"; //default
					if(col.getType()!=null){
						type = col.getType();
					}
					// The type name must match a DataTypeName constant after upper-casing, e.g.
					// "timestamp" gives TIMESTAMP. A null type counts as STRING, and an unknown
					// name makes valueOf throw IllegalArgumentException.
					DataTypeName columnType =DataTypeName.valueOf(type.toUpperCase());
					fieldFormat = col.getFormat();
					// EXTEND values must be byte[].
					if(type.toUpperCase().equals("EXTEND"))
						pstt.setBlob(i + 1, new ByteArrayInputStream((byte[]) colVal));
					else if (DataTypeName.STRING.equals(columnType))
						pstt.setString(i + 1, String.valueOf(colVal));
					// DECIMAL values must already be BigDecimal instances.
					else if (DataTypeName.DECIMAL.equals(columnType))
						pstt.setBigDecimal(i + 1, (BigDecimal) colVal);
					else if (DataTypeName.TIMESTAMP.equals(columnType)) {
						timestampProcess(colVal, fieldFormat, i, pstt);
					}
					else if (DataTypeName.DOUBLE.equals(columnType))
						pstt.setDouble(i + 1, Double.parseDouble(String.valueOf(colVal)));
					else if (DataTypeName.DATE.equals(columnType)) {
						Date date = new Date();
						// A string date must be in yyyy-MM-dd HH:mm:ss form. Only its milliseconds
						// reach java.sql.Date.
						if(colVal instanceof java.lang.String){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							date = sdf.parse(String.valueOf(colVal));
						}else{
							date = (Date)colVal;
						}
						pstt.setDate(i + 1, new java.sql.Date(date.getTime()));
					} else if (DataTypeName.LONG.equals(columnType)) {
						String value=String.valueOf(colVal);
						// "12.5" is stored as BigDecimal 12.5 via Double, while "42" stays exact
						// through Long.
						if(value.indexOf(".")>=0)//判断如果传过来的是小数,强转为double
							pstt.setBigDecimal(i + 1, BigDecimal.valueOf(Double.valueOf(value)));
						else
							pstt.setBigDecimal(i + 1, BigDecimal.valueOf(Long.valueOf(value)));
					} else
						pstt.setObject(i + 1, colVal);
				}
				pstt.addBatch();
			}catch(Exception e){
				// A row with a binding error is only printed and left out of the batch.
				e.printStackTrace();
			}
		}

		// All rows go in one batch and one commit on the statement's own connection.
		pstt.executeBatch();
		pstt.getConnection().commit();
	}

	/**
	 * A Date is formatted as yyyy-MM-dd HH:mm:ss. Other values must end as a string
	 * Timestamp.valueOf accepts, e.g. "2016-03-02 18:53:29" or "2016-03-02 18:53:29.251".
	 * Oracle-style patterns are mapped first: "yyyy-mm-dd hh24:mi:ss.ff" becomes "yyyy-MM-dd
	 * HH:mm:ss.SSS".
	 */
	private static void timestampProcess(Object colVal, String fieldFormat, int i, PreparedStatement pstt) throws Exception {
		Date d;
		String str=String.valueOf(colVal);
		// Timestamp extends Date, so Timestamp values also take this branch and are cut to whole
		// seconds.
		if (colVal instanceof Date) {
			str = new SimpleDateFormat(TIMESTAMP_FORMAT).format(colVal);
		} else if (!TIMESTAMP_FORMAT.equalsIgnoreCase(fieldFormat) && fieldFormat !=null && !"".equalsIgnoreCase(fieldFormat) &&!"null".equalsIgnoreCase(fieldFormat)) {//有format
			if ("yyyy-mm-dd hh24:mi:ss".equalsIgnoreCase(fieldFormat))
				fieldFormat = "yyyy-MM-dd HH:mm:ss";
			else if ("yyyy-mm-dd hh24:mi:ss.ff".equalsIgnoreCase(fieldFormat))
				fieldFormat = "yyyy-MM-dd HH:mm:ss.SSS";
			d = new SimpleDateFormat(fieldFormat).parse(str);
			str = new SimpleDateFormat(TIMESTAMP_FORMAT+".SSS").format(d); //would be like this -> 2016-03-02 18:53:29.251
		}else if (colVal instanceof Timestamp) {
			pstt.setTimestamp(i+1, (Timestamp) colVal);
		}

		pstt.setTimestamp(i + 1, Timestamp.valueOf(str));
	}

	/**
	 * 构建insert语句<br>
	 * Table t with columns a, b, c gives "insert into t (a,b,c) values(?,?,?)". Names are inserted
	 * unquoted, and an empty list yields "insert into t () values()".
	 */
	public static StringBuilder buildSQL(String tableName,List<Column> cols){
		StringBuilder wenhao = new StringBuilder();
		StringBuilder sb = new StringBuilder("insert into ").append(tableName).append(" (");
		for(int i=0;i<cols.size();i++){
			if(i==cols.size()-1){
				sb.append(cols.get(i).getName());
				wenhao.append("?");
			}else{
				sb.append(cols.get(i).getName()+",");
				wenhao.append("?,");
			}
		}
		sb.append(") values(").append(wenhao.toString()).append(")");
		return sb;
	}
	
	/**
	 * Returns null if the connection cannot be opened. A driver class that is not found is only
	 * printed, and the connection is still attempted.
	 */
	public static Connection getConn(KafkaConfig conf) {
		try {
			Class.forName(conf.getDbClass());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(conf.getDbUrl(), conf.getDbUsername(), conf.getDbPassword());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}
	
	public static void main(String[] args) {
	}
}
