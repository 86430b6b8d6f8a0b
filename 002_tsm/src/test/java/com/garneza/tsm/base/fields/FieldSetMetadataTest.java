/*
 * Tests field-set metadata from end to end: XML import and export through DefaultDocumentFormater,
 * validation, loading from a directory or a pack file, code-string mapping, type creation, the
 * manager's tree of sets, inheritance, conflict resolution and the flat field formaters. The
 * builders at the top assemble fieldset XML from short specs, so each test can write its input
 * inline. parse and read import through a fresh FieldSetMetadataElementFormater and return the set
 * it built. Every file goes into the rule's temporary folder, so tests share no files.
 */
package com.garneza.tsm.base.fields;

import static org.junit.Assert.*;

import com.garneza.tsm.base.fields.support.*;
import com.garneza.tsm.base.fields.util.*;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.base.xml.XmlElementFormatable;
import com.garneza.tsm.util.io.PackUtils;
import com.garneza.tsm.util.io.PatternFileNameFilter;
import com.garneza.tsm.util.io.ZipUtils;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FieldSetMetadataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** "code alias name type description [more attributes]" */
	private static String fieldXml(String spec) {
		// The limit of 6 keeps everything after the fifth space together as extra attributes; for
		// example, "2 port SRC_PORT int dPort defaultvalue='7'" gives p[5] = "defaultvalue='7'". A
		// spec with fewer than five parts throws on p[4].
		String[] p = spec.split(" ", 6);
		return "<field code='" + p[0] + "' alias='" + p[1] + "' name='" + p[2] + "' type='" + p[3] + "' description='" + p[4] + "' "
				+ (p.length > 5 ? p[5] : "") + "/>";
	}

	private static String cat(String name, String... fields) {
		// A category's description is "d" plus its name, for example "dbase".
		StringBuilder sb = new StringBuilder("<category name='" + name + "' description='d" + name + "'>");
		for (String field : fields)
			sb.append(fieldXml(field));
		return sb.append("</category>").toString();
	}

	private static String set(String name, String... cats) {
		// A set's description is also "d" plus its name; the manager test checks "dROOT/A".
		return "<fieldset name='" + name + "' description='d" + name + "'>" + String.join("", cats) + "</fieldset>";
	}

	private static DefaultDocumentFormater doc(XmlElementFormatable formater) {
		DefaultDocumentFormater doc = new DefaultDocumentFormater();
		doc.setFormater(formater);
		return doc;
	}

	private static FieldSetMetadata parse(String xml) throws XmlAccessException {
		FieldSetMetadataElementFormater formater = new FieldSetMetadataElementFormater();
		doc(formater).importObjectFromString(xml);
		return formater.getFieldSet();
	}

	private static FieldSetMetadata read(String file) throws XmlAccessException {
		FieldSetMetadataElementFormater formater = new FieldSetMetadataElementFormater();
		// The name goes through the resource loader, so a "classpath:" name works as well as a
		// file path.
		doc(formater).importObjectFromFile(file);
		return formater.getFieldSet();
	}

	private static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		FileUtils.writeStringToFile(file, text, "UTF-8");
		return file;
	}

	private static String codes(FieldSetMetadata fieldSet) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<FieldMetadata> it = fieldSet.getFieldIterator(); it.hasNext();) {
			FieldMetadata field = it.next();
			// Lists the fields as NAME=code in iteration order, separated by spaces, for example
			// "DEF_NAME=1 SRC_IP=2".
			sb.append(field.getName()).append('=').append(field.getCode()).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Runs the call and expects it to throw the given type. The exception is returned so the
	 * caller can check its cause; if nothing is thrown, the AssertionError is raised outside the
	 * try, so it is not caught here.
	 */
	private static Throwable fails(Class<? extends Throwable> type, Callable<?> call) {
		try {
			call.call();
		} catch (Throwable e) {
			assertTrue(e.toString(), type.isInstance(e));
			return e;
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static Map<String, FieldSetMetadata> byName(FieldSetMetadataLoader loader) {
		Map<String, FieldSetMetadata> map = new TreeMap<String, FieldSetMetadata>();
		// Loaders key their sets differently (the pack loader keys by file name), so sets are
		// re-keyed by set name. The TreeMap sorts them, which keeps toString stable.
		for (FieldSetMetadata fieldSet : loader.getFieldSetDefinitions().values())
			map.put(fieldSet.getName(), fieldSet);
		return map;
	}

	@Test
	public void sampleFileRoundTripsAndCodingUtilNumbersAndCopiesCodes() throws Exception {
		FieldSetMetadataElementFormater formater = new FieldSetMetadataElementFormater();
		// The sample is read from the class path, exported to a string and parsed back, so each
		// later check also covers the round trip.
		formater.setFieldSet(read("classpath:samples/fieldset.xml"));
		FieldSetMetadata fieldSet = parse(doc(formater).exportObjectToString());
		assertEquals("SAMPLE", fieldSet.getName());
		assertEquals("custom", fieldSet.getFieldCategories().get(1).getName());
		FieldMetadata ip = fieldSet.findFieldDefinitionByAlias("src");
		assertTrue(ip.isKey() && !ip.isNullable() && ip.isVisible() && ip.isPersistence());
		assertEquals("Ip", ip.getType());
		FieldMetadata port = fieldSet.findFieldDefinitionByName("SRC_PORT");
		assertEquals(5, port.getLength());
		assertEquals("0", port.getDefaultValue());
		assertEquals(FieldMetadata.EXTENDED_EXTENDED, port.getExtended());
		assertEquals(FieldMetadata.EXTENDED_NEW, fieldSet.findFieldDefinitionByName("VSYS1").getExtended());

		String coded = new File(tmp.getRoot(), "coded.xml").getPath();
		// "auto" writes a copy of the sample to coded, with the fields numbered 1 to 4 in the
		// order they are listed.
		CodingUtil.main(new String[] { "auto", "classpath:samples/fieldset.xml", coded });
		assertEquals("DEF_NAME=1 SRC_IP=2 SRC_PORT=3 VSYS1=4", codes(read(coded)));
		File ext = write(tmp.getRoot(), "ext.xml", set("EXT", cat("c", "0 n VSYS1 String d1", "0 p SRC_PORT int d2")));
		// "trans" rewrites ext in place, giving its fields, which start at code 0, the codes of
		// the matching fields in coded.
		CodingUtil.main(new String[] { "trans", coded, ext.getPath() });
		assertEquals("VSYS1=4 SRC_PORT=3", codes(read(ext.getPath())));
	}

	@Test
	public void validatorRejectsConflictsOnImportAndExport() throws Exception {
		// any number of fields may keep code 0
		assertNotNull(parse(set("OK", cat("c", "0 a A String dA", "0 b B String dB"))));
		// The bad cases are, in order: a repeated non-zero code 5, the name A in two categories, a
		// repeated alias a, a repeated description d and a repeated category name c. Import wraps
		// the validator's FieldMetadataException in an XmlAccessException.
		String[] bad = { cat("c", "5 a A String dA", "5 b B String dB"), cat("c", "0 a A String dA") + cat("x", "0 b A String dB"),
				cat("c", "0 a A String dA", "0 a B String dB"), cat("c", "0 a A String d", "0 b B String d"),
				cat("c", "0 a A String dA") + cat("c", "0 b B String dB") };
		for (String categories : bad)
			assertTrue(fails(XmlAccessException.class, () -> parse(set("BAD", categories))).getCause() instanceof FieldMetadataException);
		FieldSetMetadataElementFormater formater = new FieldSetMetadataElementFormater();
		formater.setFieldSet(parse(set("S", cat("c", "1 a A String dA", "2 b B String dB"))));
		// B's code is changed to 1 after import so it clashes with A, which shows that export
		// validates too.
		formater.getFieldSet().findFieldDefinitionByName("B").setCode(1);
		assertTrue(fails(XmlAccessException.class, () -> doc(formater).exportObjectToString()).getCause() instanceof FieldMetadataException);
		// a required attribute (type) is missing
		fails(XmlAccessException.class, () -> parse("<fieldset name='S' description='d'><category name='c'><field code='1' alias='a' name='A'/></category></fieldset>"));
	}

	@Test
	public void loadsFromDirectoryAndPackFileThenMapsAndCreatesTypes() throws Exception {
		File dir = tmp.newFolder("meta");
		// BASE gives SRC_PORT a default of 7, which createTypeByName returns below when given no
		// value.
		write(dir, "base.xml", set("BASE", cat("c", "1 src SRC_IP Ip dSrc", "2 port SRC_PORT int dPort defaultvalue='7'")));
		write(dir, "typedef.xml", set("TYPEDEF", cat("c", "0 DEF_NAME DEF_NAME String dName", "1 port SRC_PORT int dPort", "2 msg MESSAGE String dMsg")));
		// A file that is not XML in the directory is skipped: only BASE and TYPEDEF load.
		write(dir, "readme.txt", "not a field set");
		FieldSetMetadataLoader loader = FieldSetMetadataLoaderFactory.createLoader(dir.getPath());
		// The factory hands back the same loader for the same path.
		assertSame(loader, FieldSetMetadataLoaderFactory.createLoader(dir.getPath()));
		assertEquals("[BASE, TYPEDEF]", byName(loader).keySet().toString());
		File pack = new File(tmp.getRoot(), "meta.pack");
		// the pack is the zip, DES-encrypted; the cipher takes whole 8-byte blocks, so the zip is padded
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			ZipUtils.zipDirectory(dir.getPath(), new PatternFileNameFilter("xml"), false, zos);
		}
		// Arrays.copyOf pads with zero bytes up to the next multiple of 8; for example, a
		// 1001-byte zip becomes (1001 + 7) / 8 * 8 = 1008 bytes.
		PackUtils.pack(new ByteArrayInputStream(Arrays.copyOf(zip.toByteArray(), (zip.size() + 7) / 8 * 8)), pack.getPath());
		FieldSetMetadataLoader packLoader = FieldSetMetadataLoaderFactory.createLoader(pack.getPath());
		// Only .xml files went into the zip, so readme.txt is absent and the sets are keyed by
		// their entry names.
		assertEquals("[base.xml, typedef.xml]", packLoader.getFieldSetDefinitions().keySet().toString());
		assertEquals(codes(byName(loader).get("TYPEDEF")), codes(byName(packLoader).get("TYPEDEF")));

		// FieldMap2String both ways; the set name travels under code 0
		FieldMap2String mapper = new FieldMap2String(pack.getPath());
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("port", 8080);
		map.put("msg", "a,b=c");
		map.put("unknown", "x");
		map.put("empty", null);
		// Aliases become codes taken from TYPEDEF, port to 1 and msg to 2. The unknown alias and
		// the null value are dropped, and the set name is appended under code 0.
		String text = mapper.fieldAliasMap2CodeString(map);
		// The value "a,b=c" is written as is; its delimiters keep it as one item.
		assertEquals("\u300e1=8080\u300f,\u300e2=a,b=c\u300f,\u300e0=TYPEDEF\u300f", text);
		Map<String, Object> back = mapper.codeString2FieldAliasMap(text);
		// Three entries come back: port, msg and DEF_NAME, the alias of TYPEDEF's code-0 field,
		// which holds the set name. The port value comes back as the int 8080.
		assertEquals(3, back.size());
		assertEquals(8080, back.get("port"));
		assertEquals("a,b=c", back.get("msg"));
		assertEquals("TYPEDEF", back.get("DEF_NAME"));
		// codeString2Map keeps the raw codes as keys and skips any item that has no "=".
		assertEquals(Collections.singletonMap("1", "x"), mapper.codeString2Map("\u300e1=x\u300f,\u300ebad\u300f"));
		// Decoding needs a known set: with no code-0 item, or with a set name that was not loaded,
		// it throws.
		fails(IllegalArgumentException.class, () -> mapper.codeString2FieldAliasMap("\u300e1=2\u300f"));
		fails(IllegalArgumentException.class, () -> mapper.codeString2FieldAliasMap("\u300e0=NONE\u300f"));

		// FieldTypeDefinition: codes and names from BASE, aliases from the named set with BASE behind it
		FieldTypeDefinition definition = FieldTypeDefinitionFactory.createDefinition(dir.getPath(), null);
		// A null value gives BASE's default for SRC_PORT, 7, as an int.
		assertEquals(7, definition.createTypeByName("SRC_PORT", null, null));
		// Code 2 in BASE is SRC_PORT, so "9" becomes the int 9.
		assertEquals(9, definition.createTypeByCode(2, "9", null));
		assertEquals(3, definition.createTypeByAlias("TYPEDEF", "port", "3", null));
		// TYPEDEF has no alias src, so the lookup goes through to BASE's code-1 Ip field, and both
		// calls give equal values.
		assertEquals(definition.createTypeByCode(1, "10.0.0.1", null), definition.createTypeByAlias("TYPEDEF", "src", "10.0.0.1", null));
		assertEquals(3, definition.listField("TYPEDEF").size());
		// Neither code 0 nor code 3 is defined in BASE, and "none" is no alias, so each of the
		// three calls throws.
		fails(IllegalArgumentException.class, () -> definition.createTypeByCode(0, "1", null));
		fails(IllegalArgumentException.class, () -> definition.createTypeByCode(3, "1", null));
		fails(IllegalArgumentException.class, () -> definition.createTypeByAlias("TYPEDEF", "none", "1", null));
	}

	@Test
	public void managerBuildsTreeCreatesSavesSyncsAndRemoves() throws Exception {
		File dir = tmp.newFolder("tree");
		// Set names that contain "/" place a set under its parent, so ROOT/A hangs below ROOT.
		write(dir, "root.xml", set("ROOT", cat("base", "1 A A String dA"), cat("custom", "2 VSYS1 VSYS1 String dV")));
		write(dir, "a.xml", set("ROOT/A", cat("base", "1 A A String dA"), cat("extra", "3 X X String dX extended='new'")));
		FieldSetMetadataManager manager = new FieldSetMetadataManager(dir.getPath());
		manager.setResolver(new FieldMetadataConflictResolverImpl());
		// A top-level set's node hangs from the tree root.
		assertSame(manager.getTreeRoot(), manager.findNodeByName("ROOT").getParent());
		assertSame(manager.findNodeByName("ROOT"), manager.findNodeByName("ROOT/A").getParent());
		// The third argument is the file name, so this writes b.xml. The new set inherits ROOT's
		// fields, including VSYS1 from the custom category.
		FieldSetMetadata b = manager.create("ROOT/B", "dB", "b");
		assertNotNull(b.findFieldDefinitionByName("VSYS1"));
		// a file name already in use leaves no fieldset behind
		fails(IllegalArgumentException.class, () -> manager.create("ROOT/C", "dC", "b"));
		assertNull(manager.findNodeByName("ROOT/C"));
		assertEquals(2, manager.findNodeByName("ROOT").getChildCount());

		FieldSetMetadata root = manager.findFieldSetDefinitionByName("ROOT");
		// N is copied from A and given code 4, then appended to ROOT's first category. save(root,
		// true) writes ROOT, and the files reloaded below show that N also reached ROOT/A and
		// ROOT/B.
		FieldMetadata n = new FieldMetadata();
		n.copy(root.findFieldDefinitionByName("A"));
		n.setCode(4);
		n.setName("N");
		n.setAlias("N");
		n.setDescription("dN");
		root.getFieldCategories().get(0).getFields().add(n);
		manager.save(root, true);

		// A fresh loader reads the files on disk, so these checks see what was saved, not the
		// manager's memory.
		Map<String, FieldSetMetadata> saved = byName(new DirectoryFieldSetMetadataLoader(dir.getPath()));
		assertEquals("[ROOT, ROOT/A, ROOT/B]", saved.keySet().toString());
		// ROOT/A lists the inherited fields in ROOT's order, then its own X, and it keeps its own
		// description.
		assertEquals("A=1 N=4 VSYS1=2 X=3", codes(saved.get("ROOT/A")));
		assertEquals("dROOT/A", saved.get("ROOT/A").getDescription());
		assertEquals("A=1 N=4 VSYS1=2", codes(saved.get("ROOT/B")));

		// A set that still has children can't be removed. Removing the leaf returns the same
		// instance, deletes b.xml and drops its node, so the name and file can then be used again.
		fails(FieldMetadataException.class, () -> manager.remove("ROOT"));
		assertSame(b, manager.remove("ROOT/B"));
		assertFalse(new File(dir, "b.xml").exists());
		assertNull(manager.findNodeByName("ROOT/B"));
		assertNotNull(manager.create("ROOT/B", "dB", "b"));

		File orphans = tmp.newFolder("orphans");
		write(orphans, "y.xml", set("X/Y", cat("c", "1 A A String dA")));
		// X/Y has no X set to hang from, so building the manager fails.
		fails(FieldMetadataException.class, () -> new FieldSetMetadataManager(orphans.getPath()));
	}

	@Test
	public void inheritAddsNewFieldsOverwritesParentFieldsAndResolvesConflicts() throws Exception {
		// a field whose alias differs from its name is a conflict field: VSYS is taken by DVC
		FieldSetMetadata parent = parse(set("P", cat("base", "1 A A String dA", "2 B B String dB"),
				cat("custom", "3 DVC VSYS String dDvc", "5 VSYS1 VSYS1 String dV")));
		// The child adds X as new, overwrites B's type with int, adds VSYS1 as new with code 0 and
		// overwrites VSYS.
		FieldSetMetadata child = parse(set("P/C", cat("base", "1 A A String dA"), cat("own", "4 X X String dX extended='new'",
				"2 B B int dB2 extended='overwrite'", "0 VSYS1 VSYS1 String dV2 extended='new'", "3 VSYS VSYS int dMine extended='overwrite'")));
		FieldMetadataConflictResolverImpl resolver = new FieldMetadataConflictResolverImpl();
		resolver.setCustomCategory(Collections.singletonMap("c", "custom"));
		FieldSetMetadata result = FieldSetMetadataHelper.inherit(child, parent, resolver);
		// The code-0 VSYS1 ends up with the parent's code 5, and B keeps code 2 with its type
		// overwritten.
		assertEquals("A=1 X=4 B=2 VSYS1=5 VSYS=3", codes(result));
		assertEquals("own", result.getFieldCategories().get(1).getName());
		assertEquals("int", result.findFieldDefinitionByName("B").getType());
		assertEquals("dMine", result.findFieldDefinitionByAlias("VSYS").getDescription());
		// The parent's field with alias DVC keeps its own description.
		assertEquals("dDvc", result.findFieldDefinitionByAlias("DVC").getDescription());
		assertTrue(FieldSetMetadataValidator.validate(result));
		// inherit leaves the parent unchanged: its B is still a String.
		assertEquals("String", parent.findFieldDefinitionByName("B").getType());

		// Z is marked overwrite but the parent has no Z, so inherit fails.
		FieldSetMetadata orphan = parse(set("P/D", cat("base", "0 Z Z String dZ extended='overwrite'")));
		fails(FieldMetadataException.class, () -> FieldSetMetadataHelper.inherit(orphan, parent, resolver));
	}

	@Test
	public void conflictResolverTakesTheNextCustomFieldName() throws Exception {
		FieldSetMetadata custom = parse(set("P", cat("custom", "1 dvc VSYS String d0", "2 v1 VSYS1 String d1", "3 v2 VSYS2 String d2")));
		FieldMetadataConflictResolver resolver = new FieldMetadataConflictResolverImpl();
		// resolve hands back the custom field whose name comes next after the given field's name.
		// After VSYS2 there is none, so it throws.
		assertEquals("VSYS1", resolver.resolve(custom, custom.findFieldDefinitionByName("VSYS")).getName());
		assertEquals("VSYS2", resolver.resolve(custom, custom.findFieldDefinitionByName("VSYS1")).getName());
		fails(FieldMetadataException.class, () -> resolver.resolve(custom, custom.findFieldDefinitionByName("VSYS2")));
		// The trailing number is incremented: VSYS9 becomes VSYS10, and 41 becomes 42.
		assertEquals("VSYS10", CustomFieldMetadataNameStrategy.getNextName("VSYS9"));
		assertEquals("42", CustomFieldMetadataNameStrategy.getNextName("41"));
	}

	/**
	 * Returns the formater only so the call fits a Callable.
	 */
	private static Object parseFlat(XmlElementFormatable formater, String xml) throws XmlAccessException {
		doc(formater).importObjectFromString(xml);
		return formater;
	}

	/**
	 * Lists every Field property in a fixed order, so two fields can be compared as one string.
	 */
	private static String props(Field f) {
		return Arrays.asList(f.getCode(), f.getAlias(), f.getName(), f.getType(), f.getPersistenceType(), f.getDescription(), f.isVisible(),
				f.isKey(), f.isNullable(), f.getLength(), f.getDefaultValue(), f.isPersistence(), f.getValue()).toString();
	}

	@Test
	public void flatFormatersWriteAndReadFields() throws Exception {
		Field full = new Field();
		full.setCode(3);
		full.setAlias("a");
		full.setName("A");
		full.setType("int");
		full.setPersistenceType("NUMBER");
		full.setDescription("dA");
		full.setKey(true);
		full.setNullable(false);
		full.setLength(4);
		full.setDefaultValue("1");
		full.setPersistence(false);
		full.setValue("9");
		Field bare = new Field();
		// bare's code is never set, so it is 0; together with the empty alias it tests what the
		// simple formater leaves out.
		bare.setAlias("");
		bare.setName("B");
		bare.setType("String");
		bare.setValue("v");

		FieldSetFormater formater = new FieldSetFormater();
		formater.setFields(Arrays.asList(full));
		String xml = doc(formater).exportObjectToString();
		FieldSetFormater back = new FieldSetFormater();
		doc(back).importObjectFromString(xml);
		// FieldSetFormater keeps every property on a round trip.
		assertEquals(props(full), props(back.getFields().get(0)));

		FieldSetSimpleFormater simple = new FieldSetSimpleFormater();
		simple.setFields(Arrays.asList(full, bare));
		FieldSetSimpleFormater simpleBack = new FieldSetSimpleFormater();
		doc(simpleBack).importObjectFromString(doc(simple).exportObjectToString());
		// the simple formater keeps code, alias, name, type, description and value; code 0 and "" are left out
		assertEquals("[3, a, A, int, null, dA, true, false, true, 0, null, true, 9]", props(simpleBack.getFields().get(0)));
		// Properties the simple formater drops come back at their defaults: key false, nullable
		// true, length 0, persistence true, and null for the persistence type and default value.
		assertEquals("[0, null, B, String, null, null, true, false, true, 0, null, true, v]", props(simpleBack.getFields().get(1)));

		// FieldSetFormater needs a description, the simple one does not
		fails(XmlAccessException.class, () -> parseFlat(back, "<fieldset><field code='1' alias='b' name='B' type='String'/></fieldset>"));
		fails(XmlAccessException.class, () -> parseFlat(back, "<fields/>"));
	}
}
