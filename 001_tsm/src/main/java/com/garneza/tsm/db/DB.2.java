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
public class DB{

    /**
     * 时间的格式
     */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public DB(){
		super();
	}

	/**
	 * Parameter i+1 binds cols.get(i), so cols must be in the same order buildSQL used. The
	 * statement's connection must have auto-commit off, because commit is called on it.
	 */
	public   void insertDatasByPreparedStatement(PreparedStatement pstt,List<Map<String,Object>> listObject,List<Column> cols)
			throws SQLException{

		for (Map<String, Object> row : listObject) {
			try{
				for(int i=0;i<cols.size();i++){
					Column col = cols.get(i);
					Object colVal = row.get(col.getName());
					// a GARNEZA_UUID column always gets a freshly generated id
					if(col.getXpath().equals("GARNEZA_UUID")){
						colVal = UUID.randomUUID().toString();
					}
					// A null value, the text "null" in any case, or an empty string is stored as
					// SQL NULL.
					if(colVal == null || "null".equalsIgnoreCase(String.valueOf(colVal)) || "".equalsIgnoreCase(String.valueOf(colVal))){
						pstt.setObject(i + 1, null);
					}else {
						String type = "String";
						// A missing type defaults to String. The upper-cased name must be a
						// DataTypeName constant, or valueOf throws.
						if (col.getType() != null) {
							type = col.getType();
						}
						DataTypeName columnType = DataTypeName.valueOf(type.toUpperCase());
						String fieldFormat = TIMESTAMP_FORMAT;
						if(type.toUpperCase().equals("EXTEND")){
							// EXTEND values must be byte[].
							pstt.setBlob(i+1,new ByteArrayInputStream((byte[])colVal));
						}else if(DataTypeName.STRING.equals(columnType)){
							pstt.setString(i+1,String.valueOf(colVal));
						} else if(DataTypeName.DECIMAL.equals(columnType)){
							// DECIMAL values must already be BigDecimal instances.
							pstt.setBigDecimal(i+1,(BigDecimal)colVal);
						}else if(DataTypeName.TIMESTAMP.equals(columnType)){
							timestampProcess(colVal, fieldFormat, i, pstt);
						}else if(DataTypeName.DOUBLE.equals(columnType)){
							pstt.setDouble(i+1,Double.parseDouble(String.valueOf(colVal)));
						}else if(DataTypeName.DATE.equals(columnType)){
							Date date = new Date();
							if(colVal instanceof String){
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								date = sdf.parse(String.valueOf(colVal));
							}else {
								date = (Date)colVal;
							}
							pstt.setDate(i + 1,new java.sql.Date(date.getTime()));
						}else if(DataTypeName.LONG.equals(columnType)){
							String value = String.valueOf(colVal);
							// A value with a dot goes through double, so "12.5" becomes 12.5,
							// while "42" goes through long.
							if(value.indexOf(".") >= 0){
								pstt.setBigDecimal(i+1, BigDecimal.valueOf(Double.valueOf(value)));
							}else {
								pstt.setBigDecimal(i+1, BigDecimal.valueOf(Long.valueOf(value)));
							}

						}
					}
				}
			}catch(Exception e){
				// Binding errors are only printed, and addBatch below still runs for that row.
				e.printStackTrace();
			}

			pstt.addBatch();
		}
		// All rows share one executeBatch and one commit.
		pstt.executeBatch();
		pstt.getConnection().commit();
	}

	/**
	 * Always ends by binding a string in yyyy-MM-dd HH:mm:ss[.SSS] form, the form
	 * Timestamp.valueOf accepts.
	 */
	private static void timestampProcess(Object colVal, String fieldFormat, int i, PreparedStatement pstt)
			throws Exception {
		String str = String.valueOf(colVal);
		// Timestamp extends Date, so Timestamp values also take this branch and are cut to whole
		// seconds.
		if(colVal instanceof Date){
			str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(colVal);
		} else if(!"yyyy-MM-dd HH:mm:ss".equalsIgnoreCase(fieldFormat)
					&& fieldFormat != null && !"".equalsIgnoreCase(fieldFormat)
					&& !"null".equalsIgnoreCase(fieldFormat)){
			// Database-style patterns are mapped to SimpleDateFormat ones, and "hh24:mi:ss.ff"
			// keeps milliseconds.
			if("yyyy-mm-dd hh24:mi:ss".equalsIgnoreCase(fieldFormat)){
				fieldFormat = "yyyy-MM-dd HH:mm:ss";
			}else if("yyyy-mm-dd hh24:mi:ss.ff".equalsIgnoreCase(fieldFormat)){
				fieldFormat = "yyyy-MM-dd HH:mm:ss.SSS";
			}
			Date d = new SimpleDateFormat(fieldFormat).parse(str);
			str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d);
		}else if(colVal instanceof Timestamp){
			pstt.setTimestamp(i+1,(Timestamp)colVal);
		}
		pstt.setTimestamp(i+1,Timestamp.valueOf(str));
	}

	/**
	 * 构建insert语句
	 */
	public static StringBuilder buildSQL(String tableName, List<Column> cols) {
		StringBuilder wenhao = new StringBuilder();
		// Column names are appended as given; for example, A and B into T give insert into T (A,B)
		// values(?,?).
		StringBuilder sb = new StringBuilder().append("insert into ").append(tableName).append(" (");
		for(int i=0;i<cols.size();i++){
			if(i== cols.size()-1){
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
	 * Returns null if the connection cannot be opened. A driver class load failure is only
	 * printed, and the connection is still attempted.
	 */
	public static Connection getConn(KafkaConfig conf) {
		try {
			Class.forName(conf.getDbClass());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Connection conn;
		try {
			conn = DriverManager.getConnection(conf.getDbUrl(), conf.getDbUsername(), conf.getDbPassword());
			return conn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void main(String[] args) {

	}
}
