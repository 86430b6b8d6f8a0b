package com.garneza.tsm.node.dao.impl;

import com.garneza.tsm.node.dao.BaseDAO;
import com.garneza.tsm.node.dao.DaoHelper;
import com.garneza.tsm.ui.page.PageBean;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;

/**
 * JPA implementation of the generic DAO. The entity manager is injected by Spring
 * (@PersistenceContext), a shared one bound to the current transaction; with Hibernate its
 * delegate is the Hibernate Session.
 * @param <T>
 */
public abstract class BaseDAOImpl<T> implements BaseDAO<T> {

	@PersistenceContext
	private EntityManager entityManager;

	protected EntityManager getEntityManager() {
		return entityManager;
	}

	@Override
	public List<T> listAll(Class<T> clazz) {
		CriteriaQuery<T> criteria = entityManager.getCriteriaBuilder().createQuery(clazz);
		criteria.select(criteria.from(clazz));
		return entityManager.createQuery(criteria).getResultList();
	}

	@Override
	public List<T> queryByHql(Class<T> clazz, String hql) {
		return entityManager.createQuery(hql, clazz).getResultList();
	}

	/**
	 * A null page bean returns every match. Otherwise the page bean receives the total number of
	 * matches and only its page is returned.
	 */
	@Override
	public <T> List<T> queryWithPage(Class<T> clazz, String hql, PageBean pageBean) {
		TypedQuery<T> query = entityManager.createQuery(hql, clazz);
		return DaoHelper.getPagedResource(query, pageBean);
	}

	/**
	 * Null when no entity has this id.
	 */
	@Override
	public T findById(Class<T> clazz, String id) {
		return entityManager.find(clazz, id);
	}

	/**
	 * Persists a new entity; true once the entity is managed. Failures are thrown.
	 */
	@Override
	public boolean save(Object entity) {
		entityManager.persist(entity);
		return entityManager.contains(entity);
	}

	/**
	 * Merges the state of the given object, managed or detached, into the persistence context;
	 * true once the merged copy is managed. Failures are thrown.
	 */
	@Override
	public boolean update(Object object) {
		Object merged = entityManager.merge(object);
		return entityManager.contains(merged);
	}

	/**
	 * False when no entity has this id, true when it was removed.
	 */
	@Override
	public boolean delete(Class<T> arg, String id) {
		T entity = entityManager.find(arg, id);
		if (entity == null) {
			return false;
		}
		entityManager.remove(entity);
		return true;
	}
}
