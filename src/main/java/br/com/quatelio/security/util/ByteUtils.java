/*
 * Static helpers for byte arrays: big-endian reads and writes of short, int and long at an offset,
 * whole-array bit shifts, OR-ing, right-aligned copying, hex conversion both ways, digit-to-table
 * mapping, random filling through SCPSecureRandom, and four-byte little-endian conversion via the
 * data streams. set4ints and set16bytes build on the int accessors to move a 16-byte block to and
 * from four ints. hexToByteArray relies on byteFromHex, and byteArrayToHex on hexFromByte and
 * hexFrom4bits. The only shared state is the public EBCDIC table read by stringParaByteArrayEBCDI.
 */
package br.com.quatelio.security.util;

import br.scopus.security.random.SCPSecureRandom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ByteUtils {

    /**
     * Ten entries indexed by a decimal digit in stringParaByteArrayEBCDI; the array is public and
     * mutable, so any change here changes that method's output.
     */
    static public byte[] EBCDIC = new byte[]{-16, -15, -14, -13, -12, -11, -10, -9, -8, -7};

	/**
	 * Right-aligns source inside dest by copying backward from both last indexes, zeroing leftover
	 * leading dest bytes and dropping leading source bytes that do not fit; {1,2,3} into a 5-byte
	 * dest gives {0,0,1,2,3}, into a 2-byte dest {2,3}. The given dest is returned.
	 */
	public static  byte [] copyMSB (byte []source, byte [] dest){
		int sourceIndex = source.length -1, destIndex = dest.length -1;

	 while (sourceIndex >= 0 && destIndex >= 0){
	      dest[destIndex] = source[sourceIndex];
	      sourceIndex-- ;
	      destIndex-- ;
	    }

	  while ( destIndex >= 0)
			dest[destIndex--] = 0;

	return dest;
	}



    /**
     * Treats the array as one big-endian bit string and shifts it into a new array of equal
     * length: positive offsets move bits toward higher indexes, negative toward lower, vacated
     * bits become zero. Each output byte merges a shifted source byte with spill bits from its
     * neighbour; {0x12,0x34} with offset 4 gives {0x01, 0x03|0x20 = 0x23}.
     */
    static public byte [] shift (byte [] buf, int offset){
		byte[] dest = new byte[buf.length];
		int bitShift = offset % 8;
		int byteShift = offset/8;

		// Offset zero takes the else branch, where both shifts are 0 and the neighbour term is
		// shifted right by 8 to nothing, giving a plain copy.
		if (offset > 0){
			for (int t = (buf.length-1); (t-byteShift)>=0; t--) {
				dest[t] =  (byte) ((buf[t-byteShift]& 0XFF ) >>> bitShift);
				if ((t-byteShift) > 0)
					dest[t] |= (byte) (buf[t-byteShift-1] << (8 - bitShift));
			}
		}else {
			// Java's % and / truncate toward zero, so offset -12 yields -4 and -1 here, negated to
			// 4 bits and 1 byte for the left-shift loop.
			bitShift = -bitShift;
			byteShift = -byteShift;
			for (int t=0; (t+byteShift)<buf.length; t++) {
				dest[t] =  (byte) (buf[t+byteShift] << bitShift);
				if ((t+byteShift+1) < buf.length)
					dest[t] |= (byte) (((short)buf[t+byteShift+1] & 0XFF) >>> (8 - bitShift));
			}
		}

     return dest;
	}


    /**
     * Big-endian signed short from index and index+1; the check rejects an index whose second byte
     * would fall past the end, such as index 3 in a 4-byte array.
     */
    static public short getShortValue(byte[] array, int index)  {

            if (index + 1 >= array.length) {
                    throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a short on index: "+ index);
             }
            return (short)(((short)((short)array[index] & 0xFF) << 8) |
                                            (((short)array[index + 1])  & 0xFF));
     }

        static public void setShortValue(byte[] array, int index, short val)
                        {

            if (index + 1 >= array.length) {
                    throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a short on index: "+ index);
             }
            array[index] = (byte) (val >>> 8);
            array[index+1] = (byte) (val);
     }

    /**
     * Each byte is masked to 0..255 before shifting so sign extension cannot leak into higher
     * bytes; {0x01,0x02,0x03,0x04} at 0 gives 0x01020304.
     */
    static public int getIntValue(byte[] array, int index)  {

            if (index + 3 >= array.length) {
                    throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: "+ index);
             }
                    return ((array[index] & 0xff) << 24) | ((array[index+1] & 0xff) << 16) |
                       ((array[index+2]  & 0xff) << 8) | (array[index+3] & 0xff);

	}


        static public void setIntValue(byte[] array, int index, int val)
            {
            if (index + 3 >= array.length) {
                    throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: "+ index);
             }
            array[index] = (byte) (val >>> 24);
            array[index+1] = (byte) (val >>> 16);
            array[index+2] = (byte) (val >>> 8);
            array[index+3] = (byte) (val );


	}

       static public long getLongValue(byte[] array, int index)  {
            if (index + 7 >= array.length) {
                    throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a long on index: "+ index);
             }
            return ( ((long)(array[index] & 0xFF ) << 56 ) |
                            ((long)(array[index+1] & 0xFF ) << 48 ) |
                            ((long)(array[index+2] & 0xFF ) << 40 ) |
                            ((long)(array[index+3] & 0xFF ) << 32 ) |
                            ((long)(array[index+4] & 0xFF ) << 24 ) |
                            ((long)(array[index+5] & 0xFF ) << 16 ) |
                            ((long)(array[index+6] & 0xFF ) << 8 ) |
                            ((long)array[index+7] & 0xFF ));

        }

    static public void setLongValue (byte[] array, int index, long val) {

        if (index + 7 >= array.length)
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a long on index: "+ index);
            array[index] = (byte) (val >>> 56);
            array[index+1] = (byte) (val >>> 48);
            array[index+2] = (byte) (val >>> 40);
            array[index+3] = (byte) (val >>> 32);
            array[index+4] = (byte) (val >>> 24);
            array[index+5] = (byte) (val >>> 16);
            array[index+6] = (byte) (val >>> 8);
            array[index+7] = (byte) (val );
        }


         /**
          * ORs byte by byte from index 0 into a new array the length of the longer input, copying
          * the longer one's extra tail unchanged; equal lengths make a the longer. {0x01,0x02}
          * with {0x10} gives {0x11,0x02}.
          */
         static public byte [] opOr( byte [] a, byte [] b){
		byte [] longer;
		byte [] shorter;

		longer = a.length >= b.length  ? a: b;
		shorter = a.length >= b.length ? b: a;
		byte [] dest = new byte[longer.length];

		for (int t = 0; t < shorter.length; t++)
			dest[t] = (byte) (longer[t] | shorter[t]);

		for (int t = shorter.length; t < longer.length; t++)
			dest[t] = longer[t];

		return dest;
	}

        /**
         * Needs at least 16 bytes and room for four ints in dest; otherwise the int reader or the
         * array store throws.
         */
        static public void set4ints (byte []bytes, int dest[]){
		dest[0] = getIntValue ( bytes, 0);
		dest[1] = getIntValue ( bytes, 4);
 		dest[2] = getIntValue ( bytes, 8);
 		dest[3] = getIntValue ( bytes, 12);
	}

        static public void set16bytes (int[] ints, byte []dest){
		setIntValue (dest, 0, ints[0]);
		setIntValue (dest, 4, ints[1]);
		setIntValue (dest, 8, ints[2]);
		setIntValue (dest, 12, ints[3]);
		}


        static public void fill (byte [] bytes, byte b){


	for (int i = 0; i < bytes.length; i++)
		bytes[i] = b;
	}

        static public void fill (int [] ints, int b){

                for (int i = 0; i < ints.length; i++)
                        ints[i] = b;
        }

	/**
	  * Transforma a string em hexadecimais para byte array (Big endian) de hexadecimais.
	  * Se a string conter número ímpar de caracteres, um '0' será colocado
	  * antes da string
	  * @param string String contando dados hexadecimais. ATENCAO: Só serão usados
	  * as primeiras metades dos bytes especificados na string (0 a 9, A a F e a a f)
	  * @return byte array (big-endian) dos bytes na string.
	  */
        static public byte [] hexToByteArray(String string) {

		// An odd-length string is padded with a leading zero, so "abc" becomes "0abc" and yields
		// {0x0a,0xbc}; characters outside 0-9, A-F and a-f count as zero through byteFromHex.
		int len = string.length();
		String workString;

		//garante uma quantidade par de caracteres
		if (len % 2 != 0) {
			workString = new String ("0" + string);
			len ++;
		} else
			workString = new String (string);

		byte array [] = new byte [len / 2];

		//loop para conversao de caracter para bit
		for (int i = 0; i < len; i+=2) {
			char c1 = workString.charAt(i);
			char c2 = workString.charAt(i+1);
			byte b1 = byteFromHex(c2);				//LOW
			byte b2 = byteFromHex(c1);				//HIGH
			array[i/2] = (byte) ((b2 << 4) + b1);	//JUNCAO DOS BITS HIGH E LOW
		}

		return array;
	}


	/**
	  * Converte byte array em string de hexadecimais.
	  * @param inputBa byte array a ser convertido
	  * @return String hexadecimal
	  */
        static public String byteArrayToHex(byte[] inputBa) {
		int i;
		StringBuffer string = new StringBuffer();

		//loop para conversao de bit para caracter
		for (i = 0; i < inputBa.length; i++) {
			byte b = inputBa[i];
			string.append(hexFromByte(b));
		}

		return string.toString();
	}

        /**
         * Accepts either letter case; any other character returns 0 instead of failing.
         */
        static public byte byteFromHex(char c) {
    		if ((c >= '0') && (c <= '9'))
    			return (byte) (c - '0');
    		if ((c >= 'A') && (c <= 'F'))
    			return (byte) (c - 'A' + 10);
    		if ((c >= 'a') && (c <= 'f'))
    			return (byte) (c - 'a' + 10);

    		return 0;
	}

        static public String hexFromByte(byte b) {
	    	byte low = (byte) (b & 0x0F);
		// The byte is sign-extended before >>>, but the 0x0F mask keeps only the high nibble, so
		// 0xFF still gives 15.
		byte high = (byte) ((b >>> 4) & 0x0F);
		char charArray [] = new char[2];

		charArray[0] = hexFrom4bits(high);
		charArray[1] = hexFrom4bits(low);

		return new String(charArray);
	}

        static public char hexFrom4bits(byte b) {


		switch (b) {
			case 0:	return '0';
			case 1:	return '1';
			case 2:	return '2';
			case 3:	return '3';
			case 4:	return '4';
			case 5:	return '5';
			case 6:	return '6';
			case 7:	return '7';
			case 8:	return '8';
			case 9:	return '9';
			case 10: return 'a';
			case 11: return 'b';
			case 12: return 'c';
			case 13: return 'd';
			case 14: return 'e';
			case 15: return 'f';
		}
		return 0;
	}


    /**
     * Each character is parsed as a single decimal digit and replaced by the table entry at that
     * index; a non-digit character throws NumberFormatException.
     */
    static public byte[] stringParaByteArrayEBCDI(String dados){
		byte[] ret = new byte[dados.length()];

		for(int i=0;i<ret.length;i++)
			ret[i] = EBCDIC[Integer.parseInt(dados.substring(i, i+1))];

		return ret;
     }

    /**
     * A new SCPSecureRandom is made on each call, given the current time as seed material, and
     * four bytes are drawn and discarded before the returned size bytes are drawn.
     */
    static public byte[] random(int size) {
        byte[] bytes = new byte[size];
        byte[] trash = new byte[4];
        SCPSecureRandom srand = new SCPSecureRandom();
        srand.addSeedMaterial(System.currentTimeMillis());
        srand.nextBytes(trash);
        srand.nextBytes(bytes);
        return bytes;
    }


     static public  void fill (byte[] key) {
                byte[] trash = new byte[4];
                SCPSecureRandom srand = new SCPSecureRandom();
                srand.addSeedMaterial(System.currentTimeMillis());
                srand.nextBytes(trash);
                srand.nextBytes(key);
    }


     /**
      * DataOutputStream writes big-endian, and the loop reverses the four bytes, so the result is
      * least significant first: 0x01020304 gives {0x04,0x03,0x02,0x01}.
      */
     static public byte[] getBEIntegerArray(int val) throws IOException {


          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream( baos );
          dos.writeInt(val); // big-endian

          byte[] array = baos.toByteArray();

          byte [] ret = new byte [4];

          for(int j=0; j < ret.length; j++ )
                ret[j] = array[array.length - (j+1)];

        return ret;

  }


     /**
      * Reverses the last four bytes and reads them big-endian, so {0x04,0x03,0x02,0x01} gives
      * 0x01020304; longer arrays use only their final four bytes, and arrays shorter than four
      * throw.
      */
     static public int getIntegerFromLE (byte[] array ) throws IOException{

          byte[] val = new byte[4];

          for(int j=0; j < val.length; j++)
                val[j] = array[array.length - (j+1)];



          DataInputStream in = new DataInputStream(new ByteArrayInputStream(val));

          return in.readInt();
   }


      /**
       * True when every byte is zero, and also for an empty array; the scan stops at the first
       * non-zero byte.
       */
      static public boolean isZeroArray (byte []vet){
		boolean ret = true;

		for (int i = 0; i < vet.length; i++)
			if (vet[i] != 0) {
				ret = false;
				break;
			}

	return ret;
	}

 }
