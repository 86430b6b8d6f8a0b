/*
 * Database-backed change flag kept in the ND_MOD_SEMAPHORE table: modified stores the current
 * time, reset stores 0, and isModified reports whether the stored time is nonzero. Each call opens
 * and closes its own connection from the DataSource, which setDataSource must supply first. SQL
 * errors are logged and swallowed rather than thrown.
 */
package com.garneza.tsm.node.support;

import com.garneza.tsm.util.UUIDUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库修改时间信号量<br>
 * <br>
 */
public class ModifiedSemaphore {
	private static final Logger logger = LoggerFactory.getLogger(ModifiedSemaphore.class);
	/**
	 * There is no WHERE clause, so every row in the table gets the new time.
	 */
	public static final String SQL_MODIFIED = "UPDATE ND_MOD_SEMAPHORE SET MODIFIED_TIME = ?";
	public static final String SQL_IS_MODIFIED = "SELECT * FROM ND_MOD_SEMAPHORE";
	public static final String SQL_INIT_MODIFIED ="INSERT INTO ND_MOD_SEMAPHORE  (UUID,MODIFIED_TIME) VALUES (?,?)";
	private DataSource dataSource;
	
	public void modified(){
		updateTime(System.currentTimeMillis());
	}

	public boolean isModified() {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		long modifiedTime = 0;
		try {
			connection = dataSource.getConnection();
			ps = connection.prepareStatement(SQL_IS_MODIFIED);
			rs = ps.executeQuery();
			if(rs.next()){
				// Reads the second column, which the insert statement lists as MODIFIED_TIME; only
				// the first row is read.
				modifiedTime = rs.getLong(2);
			}
			else{
				// On an empty table a row holding -1 is inserted and this call returns false. The
				// next call reads -1, which is nonzero, and returns true.
				initDB(connection);
			}
		} catch (SQLException e) {
			logger.warn(e.getMessage(), e );
		} finally {
			try {
				if(rs != null){
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				logger.warn(e.getMessage(), e );
			}
		}
		// A SQL failure leaves modifiedTime at 0, so an error reads as not modified.
		if(modifiedTime != 0){
			return true;
		}
		return false;
	}
	
	public void reset(){
		updateTime(0L);
	}
	
	private void initDB(Connection connection){
		PreparedStatement ps1 = null;
		try {
			ps1 = connection.prepareStatement(SQL_INIT_MODIFIED);
			ps1.setString(1, UUIDUtils.compressedUUID());
			ps1.setLong(2,-1L);
			ps1.execute();
		} catch (SQLException e) {
			logger.warn(e.getMessage(), e);
		} finally{
			try {
				if(ps1 != null){
					ps1.close();
				}
			} catch (SQLException e) {
				logger.warn(e.getMessage(), e);
			}
		}
	}
	
	
	protected void updateTime(long modifiedTime){
		Connection connection = null;
		PreparedStatement ps = null;
		
		try {
			connection = dataSource.getConnection();
			ps = connection.prepareStatement(SQL_MODIFIED);
			ps.setLong(1, modifiedTime);
			int count = ps.executeUpdate();
			// With no row to update, a row is inserted holding -1 instead of the requested time,
			// so the first modified() or reset() on an empty table stores -1.
			if(count == 0){
				initDB(connection);
			}
		} catch (SQLException e) {
			logger.warn(e.getMessage(), e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				logger.warn(e.getMessage(), e);
			}
		}
	}
	
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		Validate.notNull(dataSource,"dataSource is null!");	
		this.dataSource = dataSource;
	}
}
