/*
 * Extends RandomAccessFile with readers for the map header: byte-swapped ints, fixed-width strings
 * and one-byte flags.
 */
package com.bravelix.map.tilesource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class Utils {

	public static class AARandomAccessFile extends RandomAccessFile {

	    public AARandomAccessFile(File file, String mode) throws FileNotFoundException {
			super(file, mode);
		}

		
		/**
		 * readInt reads big-endian, so the four bytes are reversed: bytes 01 00 00 00 read as
		 * 0x01000000 and return 1.
		 */
		public int readLittleEndianInt() throws IOException {
	        int value = super.readInt();
	        return ((value & (0xFF        )) << 24) +
	                ((value & (0xFF << 8  )) << 8)   +
	                ((value & (0xFF << 16 )) >>> 8)  +
	                ((value & (0xFF << 24 )) >>> 24);       
	    }
	    
	    
	    public String readString(int len) throws IOException {
	        byte[] bytes = new byte[len];
	        super.read(bytes);
	        // Uses the platform charset; trim also drops padding NUL bytes.
	        return new String(bytes).trim();
	    }
	    
	    
	    public boolean readBooleanFromByte() throws IOException {
	        int value = super.readUnsignedByte();
	        // Only the value 1 counts as true.
	        return value == 1;
	    }
	}

}
