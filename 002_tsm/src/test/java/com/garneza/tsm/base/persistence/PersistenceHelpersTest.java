/*
 * Tests the persistence helpers. The first test saves entities into an in-memory H2 database
 * through Hibernate and checks the generated ids, the completed URIs and the life fields set on
 * insert. The others test LifeFiller directly, then the string helpers for resource handlers,
 * external ids and "original" strings.
 */
package com.garneza.tsm.base.persistence;

import static org.junit.Assert.*;

import com.garneza.tsm.base.persistence.support.*;
import com.garneza.tsm.util.MapEntry;

import java.util.Date;

import javax.persistence.*;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.junit.Test;

public class PersistenceHelpersTest {

	/**
	 * Item takes its id, URI and life fields from Resource and adds nothing of its own.
	 */
	@Entity
	@Table(name = "T_ITEM")
	public static class Item extends Resource {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Plain uses the UUID generator without Resource, which shows the generator works on any
	 * entity.
	 */
	@Entity
	@Table(name = "T_PLAIN")
	public static class Plain {
		@Id
		@GeneratedValue(generator = "uuid")
		@GenericGenerator(name = "uuid", strategy = "com.garneza.tsm.base.persistence.support.UUIDGenerator")
		@Column(length = 24)
		String id;
	}

	private static Item item(String id, String uri) {
		Item item = new Item();
		item.setId(id);
		item.setUri(uri);
		return item;
	}

	@Test
	public void generatorsMakeIdsUrisAndLifeFieldsOnInsert() {
		// The schema is created when the factory is built, and the database lives only in memory.
		Configuration cfg = new Configuration().addAnnotatedClass(Item.class).addAnnotatedClass(Plain.class)
				.setProperty("hibernate.connection.driver_class", "org.h2.Driver").setProperty("hibernate.connection.url", "jdbc:h2:mem:t2ids")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect").setProperty("hibernate.hbm2ddl.auto", "create");
		SessionFactory factory = cfg.buildSessionFactory(new StandardServiceRegistryBuilder().applySettings(cfg.getProperties()).build());
		try {
			Session session = factory.openSession();
			session.beginTransaction();
			// fresh has no id and only a parent URI, given has both an id and a URI, and bare has
			// an id but no URI.
			Item fresh = item(null, "/parent"), given = item("given", "/p/given"), bare = item("bare", null);
			Plain plain = new Plain();
			for (Object entity : new Object[] { fresh, given, bare, plain })
				session.save(entity);
			session.getTransaction().commit();
			// Clearing the session makes the later get calls read from the database rather than
			// from the session cache.
			session.clear();

			String id = fresh.getId();
			// A generated id is 24 lowercase letters or digits, which fits the length-24 id
			// column.
			assertTrue(id, id.matches("[0-9a-z]{24}"));
			Item stored = (Item) session.get(Item.class, id);
			// A new item's URI becomes its given URI plus "/" plus the new id. An item with a
			// given id keeps its URI, and one with no URI gets "/" plus its id.
			assertEquals("/parent/" + id, stored.getUri());
			assertNotNull(stored.getCreatedTime());
			assertEquals(stored.getCreatedTime(), stored.getLastModifiedTime());
			assertNotNull(stored.getCreator());
			assertEquals("/p/given", ((Item) session.get(Item.class, "given")).getUri());
			assertEquals("/bare", ((Item) session.get(Item.class, "bare")).getUri());
			assertTrue(plain.id, plain.id.matches("[0-9a-z]{24}") && !plain.id.equals(id));
			assertNotNull(session.get(Plain.class, plain.id));
			session.close();
		} finally {
			factory.close();
		}
	}

	@Test
	public void lifeFillerSetsCreationOnceAndModificationEveryTime() {
		Item item = new Item();
		LifeFiller.fill(item);
		assertNotNull(item.getCreatedTime());
		// A first fill sets the created and last-modified times to the same Date object, and the
		// creator equals the last modifier.
		assertSame(item.getCreatedTime(), item.getLastModifiedTime());
		assertEquals(item.getCreator(), item.getLastModifier());
		Date created = new Date(0);
		item.setCreatedTime(created);
		item.setCreator("T:1:first");
		LifeFiller.fill(item);
		// A second fill keeps the existing created time and creator, and sets a newer
		// last-modified time and a different modifier.
		assertSame(created, item.getCreatedTime());
		assertTrue(item.getLastModifiedTime().after(created));
		assertEquals("T:1:first", item.getCreator());
		assertFalse(item.getLastModifier().equals("T:1:first"));
		// With an operator context set, the creator is written as type:id:name. The context is
		// cleared afterwards so later fills don't use it.
		LifeFiller.setOperatorContext("User", "7", "bo");
		Item byUser = new Item();
		LifeFiller.fill(byUser);
		assertEquals("User:7:bo", byUser.getCreator());
		LifeFiller.setOperatorContext(null, null, null);
	}

	@Test
	public void handlerExternalIdAndOriginalStringsRoundTrip() {
		String text = ResourceHandlerHelper.assemble("/Node", "id1", "node one");
		assertEquals("/Node:id1:node one", text);
		ResourceHandler handler = ResourceHandlerHelper.disassemble(text);
		assertEquals("id1", handler.getResourceId());
		assertEquals(text, ResourceHandlerHelper.assemble(handler));
		// A handler string must have exactly three parts, so an id that contains ":" can't be
		// assembled.
		for (Runnable bad : new Runnable[] { () -> ResourceHandlerHelper.disassemble("a:b"), () -> ResourceHandlerHelper.disassemble("a:b:c:d"),
				() -> ResourceHandlerHelper.assemble("T", "a:b", "n") }) {
			try {
				bad.run();
				fail();
			} catch (IllegalArgumentException e) {
			}
		}

		@SuppressWarnings("unchecked")
		MapEntry<String, String>[] ids = new MapEntry[] { new MapEntry<String, String>(), new MapEntry<String, String>() };
		ids[0].setName("crm");
		ids[0].setValue("42");
		ids[1].setName("ldap");
		ids[1].setValue("cn=a:b");
		// Entries are joined as name:value separated by ","; the value keeps its own colons when
		// parsed back.
		assertEquals("crm:42,ldap:cn=a:b", ExternalIdHelper.assemble(ids));
		MapEntry<String, String>[] back = ExternalIdHelper.disassemble("crm:42,ldap:cn=a:b");
		assertEquals(2, back.length);
		assertEquals("ldap", back[1].getName());
		assertEquals("cn=a:b", back[1].getValue());

		// null and strings starting with ":" count as local, while "/n1/abc" is a node path.
		assertTrue(OriginalHelper.isLocal(null) && OriginalHelper.isLocal(":abc") && !OriginalHelper.isLocal("/n1/abc"));
		assertEquals(":abc", OriginalHelper.makeOriginal("abc"));
		assertEquals("abc", OriginalHelper.getResourceId(":abc"));
		assertNull(OriginalHelper.getResourceId("/n1/abc"));
		// joinNodeId puts "/n0" in front of a node path, and a local original becomes just "/n0".
		assertEquals("/n0/n1/abc", OriginalHelper.joinNodeId("n0", "/n1/abc"));
		assertEquals("/n0", OriginalHelper.joinNodeId("n0", ":abc"));
		assertArrayEquals(new String[] { "n1", "abc" }, OriginalHelper.disassembleUri(OriginalHelper.assembleUri(new String[] { "n1", "abc" })));
	}
}
