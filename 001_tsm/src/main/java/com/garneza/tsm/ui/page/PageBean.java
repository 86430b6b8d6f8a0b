package com.garneza.tsm.ui.page;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * 分页信息<br>
 * The page to read (page numbers start at 1) and its size. A paged query fills in the total
 * number of matching rows, counted over all pages.
 */
public class PageBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 页号,从1开始
	 */
	private final int pageNo;
	/**
	 * 每页记录数
	 */
	private final int pageSize;
	/**
	 * 总记录数, set by the query
	 */
	private int total;

	/**
	 * Page 3 with size 20 covers rows 41 to 60.
	 */
	public PageBean(int pageNo, int pageSize) {
		Validate.isTrue(pageNo >= 1, "pageNo must be 1 or more!");
		Validate.isTrue(pageSize >= 1, "pageSize must be 1 or more!");
		
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
