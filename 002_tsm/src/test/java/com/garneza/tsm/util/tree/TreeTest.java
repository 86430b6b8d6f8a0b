/*
 * Tests FileSystemTreeBuilder, which turns a directory into TreeNodes of the .xml files and the
 * folders above them, along with path lookup and node creation through TreeAccessor. Other tests
 * check buildChildren and build errors, and lazy loading through ResourceObjectProxy and
 * ResourceObjectRepository. Loader records each location it is asked for, so the tests can count
 * when and how often objects are loaded.
 */
package com.garneza.tsm.util.tree;

import static org.junit.Assert.*;

import com.garneza.tsm.base.exception.TsmException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Gives "obj:" + location and records each load. */
	static class Loader implements ResourceObjectLoader {
		List<String> loads = new ArrayList<String>();

		@SuppressWarnings("unchecked")
		public <T> T loadResourceObject(String location) {
			loads.add(location);
			// The cast is unchecked; the tests use the result only as a String or a CharSequence.
			return (T) ("obj:" + location);
		}
	}

	private FileSystemTreeBuilder<String> builder(Loader loader) throws Exception {
		// The tree is root/a.xml, root/b.txt, root/sub/c.xml and root/sub/deeper/d.xml; newFolder
		// creates the nested folders in one call.
		new File(tmp.newFolder("root", "sub", "deeper"), "d.xml").createNewFile();
		new File(tmp.getRoot(), "root/a.xml").createNewFile();
		new File(tmp.getRoot(), "root/b.txt").createNewFile();
		new File(tmp.getRoot(), "root/sub/c.xml").createNewFile();
		FileSystemTreeBuilder<String> builder = new FileSystemTreeBuilder<String>();
		builder.setResourceLoader(loader);
		builder.setFilePattern("\\.xml$");
		return builder;
	}

	@Test
	public void fileSystemTreeAndPaths() throws Exception {
		Loader loader = new Loader();
		File root = new File(tmp.getRoot(), "root");
		TreeNode<String> tree = builder(loader).build(root.getPath());
		assertEquals("root", tree.getName());
		assertNull(tree.getParent());
		// b.txt does not match the pattern, so the only top-level children are a.xml and sub.
		assertEquals(new HashSet<String>(Arrays.asList("a.xml", "sub")), names(tree.getChildren()));
		// All descendants are a.xml, sub, c.xml, deeper and d.xml, 5 in all.
		assertEquals(5, tree.getChildren(true).size());
		// Only the three .xml files are loaded; folders load nothing.
		assertEquals(3, loader.loads.size());

		String path = "root/sub/deeper/d.xml";
		TreeNode<String> d = TreeAccessor.findTreeNode(path, tree, false);
		assertEquals("obj:" + new File(root, "sub/deeper/d.xml"), d.getObject());
		assertTrue(d.isLeaf());
		assertEquals(path, TreeAccessor.getTreeNodePath(d));
		// A missing name below the root, or a path whose first part is not the root's name, gives
		// null.
		assertNull(TreeAccessor.findTreeNode("root/sub/none", tree, false));
		assertNull(TreeAccessor.findTreeNode("other/sub", tree, false));
		// With true the missing nodes "new" and "leaf" are created, and the same node is found by
		// the later lookup.
		TreeNode<String> made = TreeAccessor.findTreeNode("root/sub/new/leaf", tree, true);
		assertSame(made, TreeAccessor.findTreeNode("root/sub/new/leaf", tree, false));
		assertEquals("new", made.getParent().getName());
	}

	@Test
	public void buildChildrenAndErrors() throws Exception {
		Loader loader = new Loader();
		FileSystemTreeBuilder<String> builder = builder(loader);
		File root = new File(tmp.getRoot(), "root");
		// a directory's children are its own matching files
		List<TreeNode<String>> children = builder.buildChildren(root.getPath());
		assertEquals(1, children.size());
		assertEquals("a.xml", children.get(0).getName());
		assertEquals("root", children.get(0).getParent().getName());
		// A file path gives a list holding only a node for that file.
		children = builder.buildChildren(new File(root, "sub/c.xml").getPath());
		assertEquals("c.xml", children.get(0).getName());
		assertEquals(1, children.size());

		// Building from a file, or from a path that does not exist, must throw TsmException.
		for (String bad : new String[] {"a.xml", "missing"}) {
			try {
				builder.build(new File(root, bad).getPath());
				fail(bad);
			} catch (TsmException expected) {
			}
		}
	}

	@Test
	public void lazyProxyAndRepository() throws Exception {
		Loader loader = new Loader();
		ResourceObjectProxy<CharSequence> handler = new ResourceObjectProxy<CharSequence>();
		handler.setResourceLoader(loader);
		handler.setLocation("x");
		CharSequence proxy = handler.buildProxy(CharSequence.class);
		// Making the proxy loads nothing; the first method call loads "obj:x" (length 5, 'b' at
		// index 1), and the second call does not load it again.
		assertTrue(loader.loads.isEmpty());
		assertEquals(5, proxy.length());
		assertEquals('b', proxy.charAt(1));
		assertEquals(Arrays.asList("x"), loader.loads);

		ResourceObjectRepository<String> repo = new ResourceObjectRepository<String>();
		repo.setResourceLoader(loader);
		// The repository keeps one object per location: both calls return the same object and "y"
		// is loaded once.
		assertSame(repo.loadResource("y"), repo.loadResource("y"));
		assertEquals(Arrays.asList("x", "y"), loader.loads);
	}

	private static HashSet<String> names(List<TreeNode<String>> nodes) {
		HashSet<String> names = new HashSet<String>();
		for (TreeNode<String> node : nodes) {
			names.add(node.getName());
		}
		return names;
	}
}
