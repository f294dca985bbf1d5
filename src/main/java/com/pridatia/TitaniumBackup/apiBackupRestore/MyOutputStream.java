/*
 * Writes the tagged binary format that MyInputStream reads. writeInt emits tag 1 and four
 * big-endian bytes. writeString emits tag 2, the UTF-8 byte length, then the bytes.
 */
package com.pridatia.TitaniumBackup.apiBackupRestore;

import java.io.IOException;
import java.io.OutputStream;

public class MyOutputStream {
    private final OutputStream os;
    
    public final static int TYPE_INT32=1;
    public final static int TYPE_STRING=2;
    
    public final static String charset="UTF-8";
    
    public MyOutputStream(final OutputStream os) {
        this.os=os;
    }
    
    public void writeInt(int n) throws IOException {
        os.write(TYPE_INT32);
        
        writeInt_direct(n);
    }
    
    // Writes a big-endian 32-bit value
    private void writeInt_direct(int n) throws IOException {
        // The unsigned shift plus mask yields each byte in the range 0 to 255; 258 becomes 00 00
        // 01 02 and -1 becomes FF FF FF FF.
        os.write((n>>>24)&0xFF);
        os.write((n>>>16)&0xFF);
        os.write((n>>>8)&0xFF);
        os.write(n&0xFF);
    }
    
    public void writeString(String string) throws IOException {
        os.write(TYPE_STRING);
        
        byte[] allData=string.getBytes(charset);
        
        // The length is the count of encoded bytes, not characters: "é" writes a length of 2.
        writeInt_direct(allData.length);
        
        for(byte data: allData)
            os.write(data);
    }
}
