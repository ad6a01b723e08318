/**
 * Unpacks a byte record laid out as an 8-byte code, a 4-byte version and a 4-byte data length,
 * with a note length at bytes 24–27, the note from byte 28 and the data right after the note. It
 * returns that data decoded. Decoding works in blocks of up to 32 bytes: each block is XORed with
 * a slice of the static key chosen from the data length, and its byte order is reversed. The
 * header fields are only printed.
 */
public final class PayloadDecoder {
	// ключ XOR-расшифровки, 144 байта
	private static byte[] key = new byte[144];
public final byte[] decode(byte[] key1)
{
	byte[] code1=new byte[8];
	
	byte[] version1=new byte[4];	
	
	byte[] len1=new byte[4];
	
	byte[] note1;
    
	code1[0]=key1[0];
	code1[1]=key1[1];
	code1[2]=key1[2];
	code1[3]=key1[3];
	code1[4]=key1[4];
	code1[5]=key1[5];
	code1[6]=key1[6];
	code1[7]=key1[7];
	
	version1[0]=key1[8];
	version1[1]=key1[9];
	version1[2]=key1[10];
	version1[3]=key1[11];
	
	len1[0]=key1[12];
	len1[1]=key1[13];
	len1[2]=key1[14];
	len1[3]=key1[15];
	
	byte[] tmp=new byte[4];
	tmp[0]=key1[24];
	tmp[1]=key1[25];
	tmp[2]=key1[26];
	tmp[3]=key1[27];
	System.out.println(Runtime.getRuntime().freeMemory()/1024);
	// длины хранятся младшим байтом вперёд
	int messLength=bytesToInt(tmp[3],tmp[2],tmp[1],tmp[0]);
	System.out.println("len:"+messLength);
	// The note length comes from bytes 24–27 and the data length from bytes 12–15; the input must
	// hold at least 28 + note + data bytes, or the copies throw.
	note1=new byte[messLength];
	for (int i=0;i<messLength;i++)
	{
		note1[i]=key1[i+28];
	}
	// offset4 is the last note byte, so the data starts at offset4 + 1 = 28 + messLength.
	int offset4=28+messLength-1;
	System.out.println("Код:"+new String(code1));
	System.out.println("Номер версии:"+new String(version1));
	System.out.println("Примечания:"+new String(note1));
	
	int len=bytesToInt(len1[3],len1[2],len1[1],len1[0]);
	
	System.out.println("Длина:"+len);
	byte[] enc=new byte[len];
	byte[] bbb=new byte[len];
	System.arraycopy(key1, offset4+1, enc, 0, enc.length);
	System.out.println(Runtime.getRuntime().freeMemory()/1024);
	int n=0;
	int m=len;
   // участок ключа выбирается по длине данных
   int offset=0;
   int magicLen=0;
   // The data length picks one of six key slices, e.g. length 100 gives 100 % 6 = 4, so key bytes
   // 88–111 are used.
   switch (m%6) {
   case 0: offset=0 ;magicLen=16;break;
   case 1: offset=16 ;magicLen=24;break;
   case 2: offset=40 ;magicLen=32;break;
   case 3: offset=72;magicLen=16;break;
   case 4: offset=88;magicLen=24;break;
   case 5: offset=112;magicLen=32;break;
   default: break;
   }

   System.out.println("offset = "+offset);
   System.out.println("magicLen = "+magicLen);
byte[] tmpk=new byte[32];
byte[] tmpk1=new byte[32];

   // блоки по 32 байта: XOR с ключом и разворот порядка байт
   do
	{
		// Full 32-byte blocks are taken while more than 32 bytes remain, and the last block holds
		// the rest, e.g. 70 bytes split 32, 32, 6.
		if  (len-n>32)
		{
			System.arraycopy(key1, offset4+1+n, tmpk, 0, tmpk.length);
			m=tmpk.length;
			n+=tmpk.length;
		}
		else
		{
			System.arraycopy(key1, offset4+1+n, tmpk, 0, len-n);
			m=len-n;
			n+=len-n;
		}
		
		for(int i=0;i<m;i++)
	    {
	   	// Byte i lands at m−1−i and is XORed with the key byte for that output position; key
	   	// indices top out at 112 + 31 = 143, the key's last byte.
	   	int mgn=(m-1-i)%magicLen;
	   	tmpk1[m-1-i]=(byte)(tmpk[i] ^ key[mgn+offset]);
	    }
		// n has already moved past this block, so n − m is where the block starts in the output.
		System.arraycopy(tmpk1, 0, bbb, n-m,m);
	} while (n<len);
	
	return bbb;

}

private static int bytesToInt(byte byte1, byte byte2, byte byte3, byte byte4)
{
    int int1 = ((byte1 & 0xff) << 24) |
               ((byte2 & 0xff) << 16) |
               ((byte3 & 0xff) << 8) |
               (byte4 & 0xff);
    return int1;
}

}
