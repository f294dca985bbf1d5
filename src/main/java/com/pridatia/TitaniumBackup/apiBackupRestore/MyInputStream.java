/*
 * Reads the tagged binary format written by MyOutputStream, where every value starts with a
 * one-byte type tag: 1 for an int, 2 for a string. An int is then four big-endian bytes; a string
 * is a four-byte length followed by that many UTF-8 bytes. Reads must follow the order in which
 * the values were written, since a wrong tag throws IOException.
 */
package com.pridatia.TitaniumBackup.apiBackupRestore;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MyInputStream {
    private final InputStream is;
    
    public MyInputStream(final InputStream is) {
        this.is=is;
    }
    
    public int readInt() throws IOException {
        final int dataType=is.read();
        if (dataType!=1)
            throw new IOException("Expected TYPE_INT32");
        return readInt_direct();
    }
    
    // Reads a big-endian 32-bit value
    private int readInt_direct() throws IOException {
        int value=0;
        // Shifts in one byte at a time with the most significant first: bytes 00 00 01 02 give
        // (1<<8)+2 = 258.
        for(int i=0;i<4;i++)
            value=(value<<8)+(is.read()&0xFF);
        return value;
    }
    
    public String readString() throws IOException {
        final int dataType=is.read();
        if (dataType!=2)
            throw new IOException("Expected TYPE_STRING");
        int length=readInt_direct();
        if (length<0)
            throw new IOException("Invalid string length: "+length);
        // Grow the buffer with the data actually read rather than trusting the declared length up front
        final ByteArrayOutputStream allData=new ByteArrayOutputStream(Math.min(length,8192));
        for(int i=0;i<length;i++) {
            final int b=is.read();
            if (b<0)
                throw new EOFException("Unexpected end of stream while reading TYPE_STRING");
            allData.write(b);
        }
        // Decodes with the charset constant from MyOutputStream, so the reader and writer use the
        // same encoding.
        return new String(allData.toByteArray(),MyOutputStream.charset);
    }
}
