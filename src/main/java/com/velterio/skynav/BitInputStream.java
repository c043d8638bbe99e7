package com.velterio.skynav;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that allows bitwise reads from the underlying stream.
 */
public class BitInputStream
{
   // The current input stream.
   private InputStream input;
   // The current byte being accessed.
   private int currentByte;
   // Current bit of the byte being accessed. (If 8, then new byte needed.)
   private int bitIndex = 8;
   
   /***
    * Class constructor.
    * @param stream Underlying input stream.
    */
   public BitInputStream(InputStream stream)
   {
      input = stream;
   }
   
   /***
    * Closes the stream.
    * @throws IOException If an I/O error occurs.
    */
   public void close() throws IOException
   {
      input.close();
      input = null;
   }
   
   /***
    * Reads one bit from the stream.
    * @return Int of value 0 or 1.
    * @throws IOException If an I/O error occurs.
    */
   public synchronized int readBit() throws IOException
   {
      if (input == null) { throw new IOException("Already closed"); }
      
      // Read another byte if needed
      if (bitIndex == 8) 
      { 
         currentByte = input.read(); 
         // At end of input bitIndex stays 8, so the next call tries to read a fresh byte.
         if (currentByte == -1) { throw new EOFException(); }
         bitIndex = 0; 
      }
      
      // Get the individual bit
      int bit = currentByte & (1 << bitIndex);
      
      // Within a byte, bits are handed out least-significant first.
      bitIndex++;
      return bit != 0 ? 1 : 0;
   }
   
   /***
    * Reads a specific number of bits from the stream.
    * @param numBits Number of bits to read.
    * @return Integer containing number of bits requested.
    * @throws IOException If an I/O error occurs.
    */
   public synchronized int readBits(short numBits) throws IOException
   {
      // A numBits of zero or less reads nothing and returns 0.
      int bits = 0;
    
      // Read in the correct number of bits, shifting the result
      for (int n = numBits - 1; n >= 0; n--)
      {
         int bit = readBit();
         // The first bit read lands highest. A byte 0x05 gives bits 1,0,1, so readBits(3) returns
         // 1<<2 | 0<<1 | 1 = 5.
         bits |= bit << n;
      }
      
      return bits;
   }
}
