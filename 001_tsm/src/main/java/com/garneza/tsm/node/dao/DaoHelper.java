package com.garneza.tsm.node.dao;

import com.garneza.tsm.ui.page.PageBean;

import java.util.List;

import javax.persistence.Query;

public abstract class DaoHelper {
	/**
	 * get the paged resource in list.
	 * @param query
	 * @param pageBean
	 * @return
	 */
	public static <T>List<T> getPagedResource(Query query, PageBean pageBean) {
		if(pageBean == null) {
			return query.getResultList();
		}
		// The total is counted before the paging limits are set, so it covers every matching row.
		int total  = getTotalCount(query);
		pageBean.setTotal(total);
		query = pagedQuery(query, pageBean);
		return query.getResultList();
	}
	private static Query pagedQuery(Query query, PageBean pageBean) {
		if(pageBean == null) {
			return query;
		}
		query.setMaxResults(pageBean.getPageSize());
		// Page numbers start at 1. Page 3 with size 20 skips 40 rows.
		query.setFirstResult((pageBean.getPageNo() - 1)* pageBean.getPageSize());
		return query;
	}
    public static int getTotalCount(Query query) {
    	return query.getResultList().size();
    }

	/**
	 * escape single quotes for use inside an HQL string literal.
	 * @param value
	 * @return
	 */
	public static String escapeHql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}
}
