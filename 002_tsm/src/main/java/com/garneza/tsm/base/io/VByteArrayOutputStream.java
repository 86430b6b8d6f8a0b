package com.garneza.tsm.base.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

/**
 * Byte sink that grows by adding fixed-size blocks instead of copying one big array. Every block
 * except the current one is full, and count equals their total length plus offset.
 */
public class VByteArrayOutputStream extends OutputStream {

	public static final int BLOCK_SIZE = 0x2000; // 8K

	/** Number of bytes in each block */
	protected int blockSize = BLOCK_SIZE;
	/** The current block where data is stored. */
	protected byte buffer[];
	/** The number of bytes used in the current block. */
	protected int offset = 0;
	/** The number of valid bytes in the buffers. */
	protected int count;
	/** All allocated blocks, in write order */
	protected List<byte[]> bufferList = new LinkedList<byte[]>();

	/**
	 * Creates a new byte array output stream, with the default block size.
	 */
	public VByteArrayOutputStream() {
		this(BLOCK_SIZE);
	}

	/**
	 * Creates a new byte array output stream, with blocks of the specified size, in bytes.
	 * 
	 * @param blockSize
	 *            the size of each block.
	 * @throws IllegalArgumentException
	 *             - if size is negative.
	 */
	public VByteArrayOutputStream(int blockSize) {
		if (blockSize < 0) {
			throw new IllegalArgumentException("Negative block size: " + blockSize);
		}

		this.blockSize = blockSize;
		// The first block is allocated here, so buffer is never null after construction.
		reSize();
	}

	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Allocates a new block, makes it the current block and appends it to the block list.
	 */
	protected void reSize() {
		buffer = new byte[blockSize];
		offset = 0;
		bufferList.add(buffer);
	}

	/**
	 * Writes the specified byte to this byte array output stream.
	 * 
	 */
	public synchronized void write(int b) {
		// overflow
		if (offset + 1 > buffer.length) {
			reSize();
		}
		buffer[offset] = (byte) b;
		count += 1;
		offset += 1;
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code> to this byte array output stream.
	 * 
	 * @param b
	 *            the data.
	 * @param off
	 *            the start offset in the data.
	 * @param len
	 *            the number of bytes to write.
	 */
	public synchronized void write(byte b[], int off, int len) {
		// Written as a difference so the bound stays correct even when off + len exceeds
		// Integer.MAX_VALUE.
		if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) - (b.length) > 0)) {
			throw new IndexOutOfBoundsException();
		}

		// overflow
		if (offset + len > buffer.length) {
			int tmpLen = len;

			// With 8K blocks, offset 8000 and len 20000, 192 bytes fill the current block, two
			// full blocks follow, and 3424 bytes go into a new block.
			do {
				int availableLen = (buffer.length - offset);
				int newOffset = (off + availableLen);

				System.arraycopy(b, off, buffer, offset, availableLen);
				reSize();

				off = newOffset;
				tmpLen -= availableLen;
			} while (tmpLen >= buffer.length);

			// A write that ends exactly on a block boundary copies zero bytes here and leaves an
			// empty current block.
			System.arraycopy(b, off, buffer, offset, tmpLen);
			offset += tmpLen;
		} else {
			System.arraycopy(b, off, buffer, offset, len);
			offset += len;
		}

		count += len;
	}

	/**
	 * Writes the complete contents of this byte array output stream to the specified output stream argument, block by block.
	 * 
	 * @param out
	 *            the output stream to which to write the data. IOException if an I/O error occurs.
	 */
	public synchronized void writeTo(OutputStream out) throws IOException {
		for (byte[] buf : bufferList) {
			// Blocks are compared by identity. Only the current block is partial, so it
			// contributes just offset bytes.
			if (buf != buffer) {
				out.write(buf);
			} else {
				out.write(buf, 0, offset);
			}
		}
	}

	/**
	 * Resets the <code>count</code> field of this byte array output stream to zero, so that all currently accumulated output in the output stream is discarded.
	 */
	public synchronized void reset() {
		// The current block is kept and reused because writeTo and toByteArray find it by
		// reference. Its old bytes are overwritten from offset 0.
		bufferList.clear();
		bufferList.add(buffer);

		count = 0;
		offset = 0;
	}

	/**
	 * Creates a newly allocated byte array. Its size is the current size of this output stream and the valid contents of the buffer have been copied into it.
	 */
	public synchronized byte[] toByteArray() {
		byte[] bigBuf = new byte[count];
		int off = 0;

		for (byte[] buf : bufferList) {
			if (buf != buffer) {
				System.arraycopy(buf, 0, bigBuf, off, buf.length);
				off += buf.length;
			} else {
				System.arraycopy(buf, 0, bigBuf, off, offset);
				off += offset;
			}
		}

		return bigBuf;
	}

	/**
	 * Returns the current size of the buffer.
	 * 
	 * @return the value of the <code>count</code> field, which is the number of valid bytes in this output stream.
	 */
	synchronized public int size() {
		return count;
	}

	/**
	 * Closing this stream has no effect. The methods in this class can be called after the stream has been closed without generating an
	 * <tt>IOException</tt>.
	 */
	public void close() throws IOException {
	}

	/**
	 * Converts the buffer's contents into a string, translating bytes into characters according to the platform's default character encoding.
	 */
	synchronized public String toString() {
		return new String(toByteArray(), 0, count);
	}

	/**
	 * Converts the buffer's contents into a string, translating bytes into characters according to the specified character encoding.
	 * 
	 * @param enc
	 *            the name of a supported character encoding.
	 */
	synchronized public String toString(String enc) throws UnsupportedEncodingException {
		return new String(toByteArray(), 0, count, enc);
	}

	/**
	 * Converts the buffer's contents into a string, using the given high byte for each character.
	 * 
	 * @param hibyte
	 *            the high byte of each resulting Unicode character.
	 */
	synchronized public String toString(int hibyte) {
		return new String(toByteArray(), hibyte, 0, count);
	}
}
