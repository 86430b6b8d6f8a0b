/*
 * Packs a batch of event maps into one compressed byte array and unpacks it again. compress turns
 * each map into a coded string with FieldMap2String and appends it with StringEncoder into a
 * caller-supplied work buffer. It then compresses the filled part with Lucene CompressionTools.
 * unCompress reverses this with decompress, StringDecoder and codeString2FieldAliasMap.
 */
package com.garneza.tsm.node.comm;

import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.fields.util.FieldMap2String;
import com.garneza.tsm.util.StringDecoder;
import com.garneza.tsm.util.StringEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.lucene.document.CompressionTools;

public class EventCompressHelper {

	protected FieldMap2String mapper = null;
	
	public EventCompressHelper(String fieldMap2StringPath) throws FieldMetadataException {
		Validate.notEmpty(fieldMap2StringPath, "fieldMap2StringPath is empty!");
		this.mapper = new FieldMap2String(fieldMap2StringPath);
	}

	public List<Map<String, Object>> unCompress(byte[] obj) throws IOException {
		List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
		String mapstr = null;
		try {
			ByteBuffer strBuffer = ByteBuffer.wrap(CompressionTools.decompress(obj));
			// Stops once 8 or fewer bytes remain, so a trailing fragment that short is never
			// decoded.
			while (strBuffer.remaining() > 8) {
				mapstr = StringDecoder.decode(strBuffer);
				Map<String, Object> outMap = mapper.codeString2FieldAliasMap(mapstr);

				events.add(outMap);

			}
			return events;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return events;
	}

	/**
	 * Codes the events into byteBuffer (a work area) and returns them compressed.
	 */
	public byte[] compress(List<Map<String, Object>> events, ByteBuffer byteBuffer) throws IOException {
		// Clearing resets the position so earlier contents are overwritten; the buffer needs an
		// accessible backing array, because array() is read below.
		byteBuffer.clear();
		for (Map<String, Object> event : events) {
			String out = mapper.fieldAliasMap2CodeString(event);
			StringEncoder.encode(byteBuffer, out);
			out = null;
		}
		// Only the bytes up to position are compressed: a batch that encodes to 120 bytes
		// compresses exactly those 120.
		int len = byteBuffer.position();
		return CompressionTools.compress(byteBuffer.array(), 0, len);
	}
}
