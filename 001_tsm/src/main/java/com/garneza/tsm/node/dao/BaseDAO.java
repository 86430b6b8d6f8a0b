package com.garneza.tsm.node.dao;

import com.garneza.tsm.ui.page.PageBean;

import java.util.List;

/**
 * the base data access object is used to Child DAO for extend.
 * @param <T>
 */
public interface BaseDAO<T> {
	/**
	 * query the all elements of clazz.
	 * @param clazz
	 * @return
	 */
	public List<T> listAll(Class<T> clazz);

	/**
	 * query by hql.
	 * @param clazz
	 * @param hql
	 * @return
	 */
	public List<T> queryByHql(Class<T> clazz, String hql);

	/**
	 * query with hql and page data.
	 * @param clazz
	 * @param hql
	 * @param pageBean
	 * @return
	 */
	public <T> List<T> queryWithPage(Class<T> clazz, String hql,
			PageBean pageBean);

	/**
	 * query clazz element by id.
	 * 
	 * @param clazz
	 * @param id
	 * @return
	 */
	public T findById(Class<T> clazz, String id);
	
	/**
	 * save the element.
	 * @param entity
	 * @return
	 */
	public boolean save(Object entity);
	
	/**
	 * save and updates the specified element.
	 * @param object
	 * @return
	 */
	public boolean update(Object object);

	/**
	 * delete the element by the specified id.
	 * @param arg
	 * @param id
	 * @return
	 */
	public boolean delete(Class<T> arg, String id);
}
