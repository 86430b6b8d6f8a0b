/*
 * Lets Hibernate keep an IpAddress in one VARCHAR column. Writes store the address's toString text
 * and reads pass the column text to the IpAddress constructor. SQL NULL or blank text reads as
 * null. Because the values are treated as immutable, copying, caching and merging hand back the
 * same object.
 */
package com.garneza.tsm.base.persistence.support;

import com.garneza.tsm.base.type.IpAddress;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type that stores an {@link IpAddress} in one character column as its text
 * (IpAddress.toString(), at most 39 characters) and reads it back with the IpAddress
 * constructor. Null maps to SQL NULL.
 */
public class IpAddressType implements UserType {

	private static final int[] SQL_TYPES = { Types.VARCHAR };

	@Override
	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	@Override
	public Class<?> returnedClass() {
		return IpAddress.class;
	}

	@Override
	public boolean equals(Object x, Object y) throws HibernateException {
		if (x == y) {
			return true;
		}
		if (x == null || y == null) {
			return false;
		}
		return x.equals(y);
	}

	@Override
	public int hashCode(Object x) throws HibernateException {
		return x.hashCode();
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner)
			throws HibernateException, SQLException {
		String value = rs.getString(names[0]);
		// Whitespace-only text would make the constructor throw (it trims to "", which parses to
		// nothing), so it is read as null instead.
		if (rs.wasNull() || value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			return new IpAddress(value);
		} catch (IllegalArgumentException e) {
			// The column name and stored text go into the message so the bad row can be found.
			throw new HibernateException("Column " + names[0] + " holds an invalid ip address '" + value + "'!", e);
		}
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session)
			throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.VARCHAR);
		} else {
			st.setString(index, value.toString());
		}
	}

	/**
	 * IpAddress is immutable, so the value itself serves as its copy.
	 */
	@Override
	public Object deepCopy(Object value) throws HibernateException {
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(Object value) throws HibernateException {
		// The cache keeps the IpAddress instance itself, and assemble returns it unchanged.
		return (Serializable) value;
	}

	@Override
	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return cached;
	}

	@Override
	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		// Since values are never changed in place, merging just takes the detached value.
		return original;
	}
}
