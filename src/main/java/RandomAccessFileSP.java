/*
 * Extends RandomAccessFile with typed reads and writes of bytes, integers, floats and strings,
 * either at a tracked cursor or at explicit file offsets, in a settable byte order. In SETBUFFER
 * mode each read goes straight to the file. In RANDOMACCESSBUFFER mode reads are served from an
 * in-memory window that is reloaded around any request falling outside it. The Buffed methods work
 * only on that window array, with their own cursor. Writes always reach the file and are copied
 * into any overlapping window. shift inserts or removes bytes and logs Shift records, which Offset
 * objects use to remap positions taken earlier.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class RandomAccessFileSP extends RandomAccessFile{
	/**
	 * Values for bufferType. They decide which branch getBytes takes.
	 */
	public static final boolean RANDOMACCESSBUFFER = false;
	public static final boolean SETBUFFER = true;
	
	/**
	 * The first constructor keeps this default. The sized constructor switches to
	 * RANDOMACCESSBUFFER.
	 */
	boolean bufferType = SETBUFFER;
	/**
	 * Holds file bytes starting at file position bufferOffset. It is empty after the first
	 * constructor, null after the sized one until buffer runs, and null again after killBuffer.
	 */
	public byte[] fileBuffer;
	/**
	 * The number of valid bytes in the window. -1 means no window, so the first windowed read
	 * always reloads.
	 */
	int bufferSize = -1;
	/**
	 * The preferred window length passed to the sized constructor. It is used only when getBytes
	 * reloads the window.
	 */
	int attemptBufferSize = -1;
	long bufferOffset = 0;
	/**
	 * The cursor for the Buffed methods that take no offset. Every buffered read or write leaves
	 * it just past the bytes it touched.
	 */
	int offsetInBuffer = 0;
	/**
	 * The cursor for the get and put methods that take no offset. Every file read, write and seek
	 * leaves it just past the bytes it touched, so consecutive calls read or write in sequence.
	 */
	long fileOffset = 0;
	
	public static final ByteOrder READER_WRITER_BYTE_ORDER = ByteOrder.BIG_ENDIAN;
	/**
	 * Starts as the platform's native order. correctOrderByteArray consults it on every multi-byte
	 * get and put.
	 */
	ByteOrder byteOrder = ByteOrder.nativeOrder();
	/**
	 * Grows by one entry for each shift call. Offset.getOffsetUpdated reads every entry.
	 */
	public ArrayList<Shift> shifts;
	
	public RandomAccessFileSP(File file, String fileAccess) throws FileNotFoundException
	{
		super(file, fileAccess);
		fileBuffer = new byte[0];
		shifts = new ArrayList<Shift>();
	}
	/**
	 * Keeps the bytes in memory and reloads a window of about bufferSize bytes whenever a read
	 * falls outside it. fileBuffer stays null until the first reload.
	 */
	public RandomAccessFileSP(File file, String fileAccess, int bufferSize) throws FileNotFoundException{
		super(file, fileAccess);
		bufferType = RANDOMACCESSBUFFER;
		this.attemptBufferSize = bufferSize;
		shifts = new ArrayList<Shift>();
	}

	/**
	 * Sets the cursor used by the Buffed methods. It does not read from or move the file.
	 */
	public void bufferSeek(int offset){ offsetInBuffer = offset;}
	public void setByteOrder(ByteOrder byteOrder){this.byteOrder = byteOrder;}
	/**
	 * Records the position in fileOffset, so the cursor-based get and put methods continue from
	 * the new position.
	 */
	@Override
	public void seek(long offset) throws IOException{ super.seek(offset); fileOffset = offset; }

	/**
	 * Reads at fileOffset and moves it on by the bytes read. The same holds for every get method
	 * that takes no offset.
	 */
	public byte getByte()throws IOException{byte[] data = getBytes(fileOffset, 1);return data[0];}
	public short getUByte()throws IOException{byte[] data = getBytes(fileOffset, 1);return (short)(data[0]&0xff);}
	/**
	 * The bytes are put in big-endian order first and then assembled high byte first. Example:
	 * file bytes 0x12 0x34 read big-endian give 0x1234 = 4660. With LITTLE_ENDIAN the file bytes
	 * 0x34 0x12 give the same result.
	 */
	public short getShort()throws IOException{byte[] data = correctOrderByteArray(getBytes(fileOffset, 2));return (short)((data[0] << 8) & 0xff00|data[1]&0xff);}
	public int getUShort()throws IOException{byte[] data = correctOrderByteArray(getBytes(fileOffset, 2));return (data[0] <<8)&0xff00|data[1]&0xff;}
	public int getInt()throws IOException{byte[] data = correctOrderByteArray(getBytes(fileOffset, 4));return (data[0] <<24)&0xff000000|(data[1]<<16)&0xff0000|(data[2] <<8)&0xff00|data[3]&0xff;}
	/**
	 * Masking after the widening keeps the top bit from spreading sign bits. Example: bytes FF 00
	 * 00 01 read big-endian give 4278190081, not a negative number.
	 */
	public long getUInt()throws IOException{byte[] data = correctOrderByteArray(getBytes(fileOffset, 4));return ((long) (data[0] <<24)&0xff000000L|((long) data[1]<<16)&0xff0000L|((long) data[2] <<8)&0xff00L|data[3]&0xffL);}
	public long getLong()throws IOException{byte[] data = correctOrderByteArray(getBytes(fileOffset, 8));return (((long) data[0] <<56)&0xff00000000000000L|((long) data[1]<<48)&0xff000000000000L|((long) data[2] <<40)&0xff0000000000L|((long) data[3] <<32)&
																																					 0xff00000000L|((long) data[4] <<24)&0xff000000L|((long) data[5] <<16)&0xff0000L|((long) data[6] <<8)&0xff00L|((long) data[7])&0xffL);}
	/**
	 * Reads the 4 bytes as an int in the current byte order and reinterprets its bits as an IEEE
	 * 754 float.
	 */
	public float getFloat()throws IOException{int i = getInt(); return Float.intBitsToFloat(i);}
	/**
	 * Reads one byte at a time until a zero byte. Each getBytes call moves fileOffset, so the loop
	 * moves forward. The zero terminator is consumed but not returned. Each byte becomes one char
	 * by a plain cast.
	 */
	public String getString()throws IOException{String string = "";byte[] data = getBytes(fileOffset, 1); while(data[0] != 0){string += (char)data[0];data = getBytes(fileOffset, 1);}return string;}
	/**
	 * Always consumes length bytes. Without reverse it stops at the first zero byte. With reverse
	 * every byte, zeros included, is placed in front of the previous ones. Example: bytes
	 * 'a','b','c' give "cba".
	 */
	public String getString(int length, boolean reverse)throws IOException{String string = "";byte[] data = getBytes(fileOffset, length);for(int i = 0;i < length; i++){if(!reverse){if(data[i] == 0)return string; else string += (char)data[i];} else {string = (char)data[i] + string;}}return string;}
	
	public void putByte(byte b)throws IOException{writeBytes(fileOffset, new byte[]{b});}
	public void putUByte(short b)throws IOException{writeBytes(fileOffset, new byte[]{(byte)b});}
	/**
	 * Builds the bytes big-endian and reverses them for LITTLE_ENDIAN before writing. putUShort
	 * writes only the low 16 bits, the same as this.
	 */
	public void putShort(short s)throws IOException{byte[] b = new byte[2]; b[0] = (byte)((s >> 8) &0xff); b[1] = (byte)(s &0xff); writeBytes(fileOffset, correctOrderByteArray(b));}
	public void putUShort(short s)throws IOException{byte[] b = new byte[2]; b[0] = (byte)((s >> 8) &0xff); b[1] = (byte)(s &0xff); writeBytes(fileOffset, correctOrderByteArray(b));}
	/**
	 * Stores the four bytes high byte first. correctOrderByteArray reverses them when byteOrder is
	 * LITTLE_ENDIAN.
	 */
	public void putInt(int i)throws IOException{byte[] b = new byte[4]; b[0] = (byte)((i >> 24) &0xff); b[1] = (byte)((i >> 16) &0xff); b[2] = (byte)((i >> 8) &0xff); b[3] = (byte)(i &0xff); writeBytes(fileOffset, correctOrderByteArray(b));}
	/**
	 * Only the low 32 bits of the long are stored. Example: 4278190081 becomes FF 00 00 01 in
	 * big-endian order.
	 */
	public void putUInt(long i)throws IOException{byte[] b = new byte[4]; b[0] = (byte)((i >> 24) &0xffL); b[1] = (byte)((i >> 16) &0xffL); b[2] = (byte)((i >> 8) &0xffL); b[3] = (byte)(i &0xffL); writeBytes(fileOffset, correctOrderByteArray(b));}
	public void putLong(long l)throws IOException{byte[] b = new byte[8]; b[0] = (byte)((l >> 56) &0xffL); b[1] = (byte)((l >> 48) &0xffL); b[2] = (byte)((l >> 40) &0xffL); b[3] = (byte)((l >> 32) &0xffL);
		b[4] = (byte)((l >> 24) &0xffL); b[5] = (byte)((l >> 16) &0xffL); b[6] = (byte)((l >> 8) &0xffL); b[7] = (byte)(l &0xffL); writeBytes(fileOffset, correctOrderByteArray(b));}
	/**
	 * Converts the float to its IEEE 754 bits with floatToIntBits and writes them as a 4-byte int.
	 */
	public void putFloat(float f)throws IOException{int i = Float.floatToIntBits(f); putInt(i);}
	/**
	 * Writes string.length() + 1 bytes. The last one stays zero and acts as the terminator that
	 * getString looks for. Each char keeps only its low 8 bits.
	 */
	public void putString(String string) throws IOException {byte[] b = new byte[string.length() + 1];for(int i = 0;i < string.length(); i++){b[i] = (byte)string.charAt(i);}writeBytes(fileOffset, b);}
	/**
	 * Writes exactly length bytes, and unused bytes stay zero. With reverse the chars are placed
	 * from the end backwards. The string must be no longer than length, or the array index runs
	 * out of bounds.
	 */
	public void putString(String string, int length, boolean reverse)throws IOException{byte[] b = new byte[length];for(int i = 0;i < string.length(); i++){if(!reverse){b[i] = (byte)string.charAt(i);}else{b[b.length-1-i] = (byte)string.charAt(i);}}writeBytes(fileOffset, b);}

	/**
	 * The offset versions behave like the cursor versions, but start at the given file position.
	 * They still leave fileOffset just past the data.
	 */
	public byte getByte(long offset)throws IOException{byte[] data = getBytes(offset, 1);return data[0];}
	public short getUByte(long offset)throws IOException{byte[] data = getBytes(offset, 1);return (short)(data[0]&0xff);}
	public short getShort(long offset)throws IOException{byte[] data = correctOrderByteArray(getBytes(offset, 2));return (short)((data[0] << 8) & 0xff00|data[1]&0xff);}
	public int getUShort(long offset)throws IOException{byte[] data = correctOrderByteArray(getBytes(offset, 2));return (data[0] <<8)&0xff00|data[1]&0xff;}
	public int getInt(long offset)throws IOException{byte[] data = correctOrderByteArray(getBytes(offset, 4));return (data[0] <<24)&0xff000000|(data[1]<<16)&0xff0000|(data[2] <<8)&0xff00|data[3]&0xff;}
	public long getUInt(long offset)throws IOException{byte[] data = correctOrderByteArray(getBytes(offset, 4));return ((long) (data[0] <<24)&0xff000000L|((long) data[1]<<16)&0xff0000L|((long) data[2] <<8)&0xff00L|data[3]&0xffL);}
	public long getLong(long offset)throws IOException{byte[] data = correctOrderByteArray(getBytes(offset, 8));return (((long) data[0] <<56)&0xff00000000000000L|((long) data[1]<<48)&0xff000000000000L|((long) data[2] <<40)&0xff0000000000L|((long) data[3] <<32)&
																																					 0xff00000000L|((long) data[4] <<24)&0xff000000L|((long) data[5] <<16)&0xff0000L|((long) data[6] <<8)&0xff00L|((long) data[7])&0xffL);}
	public float getFloat(long offset)throws IOException{int i = getInt(offset); return Float.intBitsToFloat(i);}
	/**
	 * After the first byte, reading continues from fileOffset, which getBytes has already moved to
	 * offset + 1.
	 */
	public String getString(long offset)throws IOException{String string = "";byte[] data = getBytes(offset, 1); while(data[0] != 0){string += (char)data[0];data = getBytes(fileOffset, 1);}return string;}
	public String getString(long offset, int length, boolean reverse)throws IOException{String string = "";byte[] data = getBytes(offset, length);for(int i = 0;i < length; i++){if(!reverse){if(data[i] == 0)return string; else string += (char)data[i];} else {string = (char)data[i] + string;}}return string;}
	
	public void putByte(long offset, byte b)throws IOException{writeBytes(offset, new byte[]{b});}
	public void putUByte(long offset, short b)throws IOException{writeBytes(offset, new byte[]{(byte)b});}
	public void putShort(long offset, short s)throws IOException{byte[] b = new byte[2]; b[0] = (byte)((s >> 8) &0xff); b[1] = (byte)(s &0xff); writeBytes(offset, correctOrderByteArray(b));}
	public void putUShort(long offset, short s)throws IOException{byte[] b = new byte[2]; b[0] = (byte)((s >> 8) &0xff); b[1] = (byte)(s &0xff); writeBytes(offset, correctOrderByteArray(b));}
	public void putInt(long offset, int i)throws IOException{byte[] b = new byte[4]; b[0] = (byte)((i >> 24) &0xff); b[1] = (byte)((i >> 16) &0xff); b[2] = (byte)((i >> 8) &0xff); b[3] = (byte)(i &0xff); writeBytes(offset, correctOrderByteArray(b));}
	public void putUInt(long offset, long i)throws IOException{byte[] b = new byte[4]; b[0] = (byte)((i >> 24) &0xffL); b[1] = (byte)((i >> 16) &0xffL); b[2] = (byte)((i >> 8) &0xffL); b[3] = (byte)(i &0xffL); writeBytes(offset, correctOrderByteArray(b));}
	public void putLong(long offset, long l)throws IOException{byte[] b = new byte[8]; b[0] = (byte)((l >> 56) &0xffL); b[1] = (byte)((l >> 48) &0xffL); b[2] = (byte)((l >> 40) &0xffL); b[3] = (byte)((l >> 32) &0xffL);
		b[4] = (byte)((l >> 24) &0xffL); b[5] = (byte)((l >> 16) &0xffL); b[6] = (byte)((l >> 8) &0xffL); b[7] = (byte)(l &0xffL); writeBytes(offset, correctOrderByteArray(b));}
	public void putFloat(long offset, float f)throws IOException{int i = Float.floatToIntBits(f); putInt(offset, i);}
	public void putString(long offset, String string) throws IOException {byte[] b = new byte[string.length() + 1];for(int i = 0;i < string.length(); i++){b[i] = (byte)string.charAt(i);}writeBytes(offset, b);}
	public void putString(long offset, String string, int length, boolean reverse)throws IOException{byte[] b = new byte[length];for(int i = 0;i < string.length(); i++){if(!reverse){b[i] = (byte)string.charAt(i);}else{b[b.length-1-i] = (byte)string.charAt(i);}};writeBytes(offset, b);}

	/**
	 * Moves the buffer cursor forward without reading. A negative size moves it back.
	 */
	public void bufferSkip(int size){offsetInBuffer += size;}
	/**
	 * The Buffed readers touch only fileBuffer and never the file. They use the same byte order
	 * handling and decoding as the file readers.
	 */
	public byte getBuffedByte(){byte[] data = readBuffedBytes(offsetInBuffer, 1);return data[0];}
	public short getBuffedUByte(){byte[] data = readBuffedBytes(offsetInBuffer, 1);return (short)(data[0]&0xff);}
	public short getBuffedShort(){byte[] data = correctOrderByteArray(readBuffedBytes(offsetInBuffer, 2));return (short)((data[0] << 8) & 0xff00|data[1]&0xff);}
	public int getBuffedUShort(){byte[] data = correctOrderByteArray(readBuffedBytes(offsetInBuffer, 2));return (data[0] <<8)&0xff00|data[1]&0xff;}
	public int getBuffedInt(){byte[] data = correctOrderByteArray(readBuffedBytes(offsetInBuffer, 4));return (data[0] <<24)&0xff000000|(data[1]<<16)&0xff0000|(data[2] <<8)&0xff00|data[3]&0xff;}
	public long getBuffedUInt(){byte[] data = correctOrderByteArray(readBuffedBytes(offsetInBuffer, 4));return ((long) (data[0] <<24)&0xff000000L|((long) data[1]<<16)&0xff0000L|((long) data[2] <<8)&0xff00L|data[3]&0xffL);}
	public long getBuffedLong(){byte[] data = correctOrderByteArray(readBuffedBytes(offsetInBuffer, 8));return (((long) data[0] <<56)&0xff00000000000000L|((long) data[1]<<48)&0xff000000000000L|((long) data[2] <<40)&0xff0000000000L|((long) data[3] <<32)&
			 0xff00000000L|((long) data[4] <<24)&0xff000000L|((long) data[5] <<16)&0xff0000L|((long) data[6] <<8)&0xff00L|((long) data[7])&0xffL);}
	public float getBuffedFloat(){int i = getBuffedInt(); return Float.intBitsToFloat(i);}
	/**
	 * Scans the window from offsetInBuffer up to a zero byte. readBuffedBytes moves the cursor
	 * each time, so the loop moves forward. The scan throws if the window ends before a zero byte.
	 */
	public String getBuffedString(){String string = "";byte[] data = readBuffedBytes(offsetInBuffer, 1); while(data[0] != 0){string += (char)data[0];data = readBuffedBytes(offsetInBuffer, 1);}return string;}
	public String getBuffedString(int length, boolean reverse){String string = "";byte[] data = readBuffedBytes(offsetInBuffer, length);for(int i = 0;i < length; i++){if(!reverse){if(data[i] == 0)return string; else string += (char)data[i];} else {string = (char)data[i] + string;}}return string;}
	
	/**
	 * The Buffed writers change only fileBuffer and never the file. They leave offsetInBuffer just
	 * past the written bytes.
	 */
	public void putBuffedByte(byte b){writeBuffedBytes(offsetInBuffer, new byte[]{b});}
	public void putBuffedUByte(short b){writeBuffedBytes(offsetInBuffer, new byte[]{(byte)b});}
	public void putBuffedShort(short s){byte[] b = new byte[2]; b[0] = (byte)((s >> 8) &0xff); b[1] = (byte)(s &0xff); writeBuffedBytes(offsetInBuffer, correctOrderByteArray(b));}
	public void putBuffedUShort(short s){byte[] b = new byte[2]; b[0] = (byte)((s >> 8) &0xff); b[1] = (byte)(s &0xff); writeBuffedBytes(offsetInBuffer, correctOrderByteArray(b));}
	public void putBuffedInt(int i){byte[] b = new byte[4]; b[0] = (byte)((i >> 24) &0xff); b[1] = (byte)((i >> 16) &0xff); b[2] = (byte)((i >> 8) &0xff); b[3] = (byte)(i &0xff); writeBuffedBytes(offsetInBuffer, correctOrderByteArray(b));}
	public void putBuffedUInt(long i){byte[] b = new byte[4]; b[0] = (byte)((i >> 24) &0xffL); b[1] = (byte)((i >> 16) &0xffL); b[2] = (byte)((i >> 8) &0xffL); b[3] = (byte)(i &0xffL); writeBuffedBytes(offsetInBuffer, correctOrderByteArray(b));}
	public void putBuffedLong(long l){byte[] b = new byte[8]; b[0] = (byte)((l >> 56) &0xffL); b[1] = (byte)((l >> 48) &0xffL); b[2] = (byte)((l >> 40) &0xffL); b[3] = (byte)((l >> 32) &0xffL);
		b[4] = (byte)((l >> 24) &0xffL); b[5] = (byte)((l >> 16) &0xffL); b[6] = (byte)((l >> 8) &0xffL); b[7] = (byte)(l &0xffL); writeBuffedBytes(offsetInBuffer, correctOrderByteArray(b));}
	public void putBuffedFloat(float f){int i = Float.floatToIntBits(f); putBuffedInt(i);}
	public void putBuffedString(String string){byte[] b = new byte[string.length() + 1]; for(int i = 0;i < string.length(); i++){b[i] = (byte)string.charAt(i);}writeBuffedBytes(offsetInBuffer, b);}
	public void putBuffedString(String string, int length, boolean reverse){byte[] b = new byte[length];for(int i = 0;i < string.length(); i++){if(!reverse){b[i] = (byte)string.charAt(i);}else{b[b.length-1-i] = (byte)string.charAt(i);}}writeBuffedBytes(offsetInBuffer, b);}

	/**
	 * These readers take an index into fileBuffer, not a file position. They also move
	 * offsetInBuffer to just after the value.
	 */
	public byte getBuffedByte(int offset){byte[] data = readBuffedBytes(offset, 1);return data[0];}
	public short getBuffedUByte(int offset){byte[] data = readBuffedBytes(offset, 1);return (short)(data[0]&0xff);}
	public short getBuffedShort(int offset){byte[] data = correctOrderByteArray(readBuffedBytes(offset, 2));return (short)((data[0] << 8) & 0xff00|data[1]&0xff);}
	public int getBuffedUShort(int offset){byte[] data = correctOrderByteArray(readBuffedBytes(offset, 2));return (data[0] <<8)&0xff00|data[1]&0xff;}
	public int getBuffedInt(int offset){byte[] data = correctOrderByteArray(readBuffedBytes(offset, 4));return (data[0] <<24)&0xff000000|(data[1]<<16)&0xff0000|(data[2] <<8)&0xff00|data[3]&0xff;}
	public long getBuffedUInt(int offset){byte[] data = correctOrderByteArray(readBuffedBytes(offset, 4));return ((long) (data[0] <<24)&0xff000000L|((long) data[1]<<16)&0xff0000L|((long) data[2] <<8)&0xff00L|data[3]&0xffL);}
	public long getBuffedLong(int offset){byte[] data = correctOrderByteArray(readBuffedBytes(offset, 8));return (((long) data[0] <<56)&0xff00000000000000L|((long) data[1]<<48)&0xff000000000000L|((long) data[2] <<40)&0xff0000000000L|((long) data[3] <<32)&
			 0xff00000000L|((long) data[4] <<24)&0xff000000L|((long) data[5] <<16)&0xff0000L|((long) data[6] <<8)&0xff00L|((long) data[7])&0xffL);}
	public float getBuffedFloat(int offset)throws IOException{int i = getBuffedInt(offset); return Float.intBitsToFloat(i);}
	/**
	 * Only the first byte comes from offset. Later bytes come from offsetInBuffer, which
	 * readBuffedBytes has already set to offset + 1.
	 */
	public String getBuffedString(int offset){String string = "";byte[] data = readBuffedBytes(offset, 1); while(data[0] != 0){string += (char)data[0];data = readBuffedBytes(offsetInBuffer, 1);}return string;}
	public String getBuffedString(int offset, int length, boolean reverse){String string = "";byte[] data = readBuffedBytes(offset, length);for(int i = 0;i < length; i++){if(!reverse){if(data[i] == 0)return string; else string += (char)data[i];} else {string = (char)data[i] + string;}}return string;}
	
	public void putBuffedByte(int offset, byte b){writeBuffedBytes(offset, new byte[]{b});}
	public void putBuffedUByte(int offset, short b){writeBuffedBytes(offset, new byte[]{(byte)b});}
	public void putBuffedShort(int offset, short s){byte[] b = new byte[2]; b[0] = (byte)((s >> 8) &0xff); b[1] = (byte)(s &0xff); writeBuffedBytes(offset, correctOrderByteArray(b));}
	public void putBuffedUShort(int offset, short s){byte[] b = new byte[2]; b[0] = (byte)((s >> 8) &0xff); b[1] = (byte)(s &0xff); writeBuffedBytes(offset, correctOrderByteArray(b));}
	public void putBuffedInt(int offset, int i){byte[] b = new byte[4]; b[0] = (byte)((i >> 24) &0xff); b[1] = (byte)((i >> 16) &0xff); b[2] = (byte)((i >> 8) &0xff); b[3] = (byte)(i &0xff); writeBuffedBytes(offset, correctOrderByteArray(b));}
	public void putBuffedUInt(int offset, long i){byte[] b = new byte[4]; b[0] = (byte)((i >> 24) &0xffL); b[1] = (byte)((i >> 16) &0xffL); b[2] = (byte)((i >> 8) &0xffL); b[3] = (byte)(i &0xffL); writeBuffedBytes(offset, correctOrderByteArray(b));}
	public void putBuffedLong(int offset, long l){byte[] b = new byte[8]; b[0] = (byte)((l >> 56) &0xffL); b[1] = (byte)((l >> 48) &0xffL); b[2] = (byte)((l >> 40) &0xffL); b[3] = (byte)((l >> 32) &0xffL);
		b[4] = (byte)((l >> 24) &0xffL); b[5] = (byte)((l >> 16) &0xffL); b[6] = (byte)((l >> 8) &0xffL); b[7] = (byte)(l &0xffL); writeBuffedBytes(offset, correctOrderByteArray(b));}
	public void putBuffedFloat(int offset, float f){int i = Float.floatToIntBits(f); putBuffedInt(offset, i);}
	public void putBuffedString(int offset, String string){byte[] b = new byte[string.length() + 1];for(int i = 0;i < string.length(); i++){b[i] = (byte)string.charAt(i);}writeBuffedBytes(offset, b);}
	public void putBuffedString(int offset, String string, int length, boolean reverse){byte[] b = new byte[length];for(int i = 0;i < string.length(); i++){if(!reverse){b[i] = (byte)string.charAt(i);}else{b[b.length-1-i] = (byte)string.charAt(i);}};writeBuffedBytes(offset, b);}
	
	
	/**
	 * Every encoder and decoder builds or reads arrays in big-endian order. For LITTLE_ENDIAN this
	 * returns a reversed copy. For any other order it returns the same array unchanged.
	 */
	public byte[] correctOrderByteArray(byte[] old){
		if(byteOrder.equals(ByteOrder.LITTLE_ENDIAN)){
			byte[] data = new byte[old.length];
			int pos = 0;
			for(int i = old.length - 1;i > -1;i--){
				data[pos] = old[i];
				pos++;
			}
			return data;
		}
		else{
			return old;
		}
	}
	/**
	 * Copies size bytes starting at fileBuffer[offset]. Reading past the window's end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte[] readBuffedBytes(int offset, int size) {
		byte[] data = new byte[size];
		for(int i = 0;i < size; i++){
			data[i] = fileBuffer[offset+i];
		}
		// Leaves the buffer cursor after the data, so reads without an offset continue in
		// sequence.
		offsetInBuffer = offset + size;
		return data;
	}
	/**
	 * Overwrites bytes inside the array. The array never grows, so writing past its end throws.
	 */
	public void writeBuffedBytes(int offset, byte[] data) {
		for (int i = 0; i < data.length; i++) {
			fileBuffer[offset + i] = data[i];
		}
		offsetInBuffer = offset + data.length;
	}

	/**
	 * Returns amount bytes from file position offset and leaves fileOffset just past them. The
	 * RANDOMACCESSBUFFER branch does not move the file pointer unless it reloads the window.
	 */
	public byte[] getBytes(long offset, int amount)throws IOException{
		if(bufferType == RANDOMACCESSBUFFER){
			// The window is reloaded unless the request starts after bufferOffset and ends within
			// bufferOffset + bufferSize. With bufferSize -1 the first call always reloads.
			if((bufferOffset >= offset)||(bufferSize + bufferOffset < offset + amount)){ //run buffer
				// The new window is centred on the request. Example: attemptBufferSize 1024 and
				// amount 4 give side 510, so the window starts 510 bytes before offset. A request
				// longer than attemptBufferSize gets a window of its own length, starting at offset.
				int side = Math.max(0, (attemptBufferSize - amount) / 2);
				long nbufferOffset = offset - side;
				int nbufferSize = Math.max(attemptBufferSize, amount);
				
				// Near the start of the file the window is moved right rather than letting it
				// begin before byte 0.
				if(nbufferOffset < 0) nbufferOffset = 0;
				// Near the end of the file the window is cut short. Example: length 1000, window
				// start 900, nbufferSize 1024 become 100 bytes.
				if(nbufferOffset + nbufferSize > length()) nbufferSize = (int)(length() - nbufferOffset);
				
				buffer(nbufferOffset, nbufferSize);

			}
			// Set before reading, so it already marks the end of this request when the bytes are
			// returned.
			fileOffset = offset + amount;
			// Turns the file position into an index in the window. The read also moves
			// offsetInBuffer.
			return readBuffedBytes((int)(offset - bufferOffset), amount);
		}
		else{ //set buffer
			// The seek also sets fileOffset. It is set again after the read to point past the
			// data.
			seek(offset);
			byte[] data = new byte[amount];
			read(data, 0, amount);
			fileOffset = offset + amount;
			return data;

		}
	}
	
	/**
	 * Writes data to the file at offset and first copies any part that overlaps the current window
	 * into fileBuffer. Later windowed reads then see the new bytes without reloading.
	 */
	public void writeBytes(long offset, byte[] data) throws IOException{
		// After killBuffer, or before the first reload in windowed mode, there is no window to
		// keep in step.
		if(fileBuffer != null){
			// Example: window at 100 with size 50, data 20 bytes at 140. startInBuffer is 40 and
			// bytesToBufferEnd is 10. roomAfterData is -10, so only the first 10 bytes are copied.
			if((bufferOffset <= offset) && (bufferSize + bufferOffset >= offset)){ //start overlaps
				int startInBuffer = (int) (offset - bufferOffset);
				// This is the number of bytes from offset to the end of the buffer. It is used
				// when the data runs past the window, so only that prefix is copied.
				int bytesToBufferEnd = (int)(bufferSize + bufferOffset - offset);
				// This is the room left after the data. A negative value means the data overflows
				// the buffer.
				int roomAfterData = (int)(bufferSize + bufferOffset - (offset + data.length));
				
				if(roomAfterData > -1){ //the whole data lies in the buffer
					writeBuffedBytes(startInBuffer, data);
				}
				else{ //only the part up to the buffer end is copied into it
					byte[] temp = new byte[bytesToBufferEnd];
					for(int i = 0;i < bytesToBufferEnd;i++){
						temp[i] = data[i];
					}
					writeBuffedBytes(startInBuffer, temp);
				}
			}
			else if((offset < bufferOffset) && (offset + data.length > bufferOffset)){ //end overlaps
				// Only the data from bufferOffset on is copied, up to the buffer end.
				int skip = (int) (bufferOffset - offset);
				// Example: window at 100 with size 50, data 20 bytes at 90. skip is 10, so
				// data[10..19] goes into fileBuffer[0..9].
				byte[] temp = new byte[Math.min(data.length - skip, bufferSize)];
				System.arraycopy(data, skip, temp, 0, temp.length);
				writeBuffedBytes(0, temp);
			}
		}
		// The file always gets the whole array, whatever part was copied into the window. Copying
		// into the window moves offsetInBuffer as a side effect.
		super.seek(offset);
		super.write(data, 0, data.length); 
		
		fileOffset = offset + data.length;
	}
	/**
	 * Writes at the file's current pointer, not at fileOffset. It advances fileOffset by the same
	 * count on the assumption that the two match.
	 */
	public void writeBytes(byte[] bytes) throws IOException {
		super.write(bytes, 0, bytes.length);
		fileOffset += bytes.length;
	}
	/**
	 * Loads size bytes at offset into a new fileBuffer and resets the buffer cursor to 0.
	 */
	public void buffer(long offset, int size) throws IOException {
		bufferOffset = offset;
		offsetInBuffer = 0;
		bufferSize = size;
		// Moves the file pointer and fileOffset to the window start.
		seek(offset);
		fileBuffer = new byte[size];
		super.read(fileBuffer, 0, size);
	}
	/**
	 * Marks that there is no window. writeBytes then skips buffer syncing, and a windowed getBytes
	 * reloads before its next read.
	 */
	public void killBuffer() {
		bufferOffset = -1;
		offsetInBuffer = 0;
		bufferSize = -1;
		fileBuffer = null;
	}
	
	
	/**
	 * Records one call to shift: where bytes were inserted or removed, by how many, and when.
	 */
	public static class Shift{
		public long offset;
		public int size;
		public long timeStamp = System.currentTimeMillis();
		public Shift(long offset, int size){
			this.offset = offset;
			this.size = size;
		}
	}
	/**
	 * The Offset is stamped with the current time, so only shifts made after this call will move
	 * it.
	 */
	public Offset createOffset(long offset){ return new Offset(offset); }
	/**
	 * Lets the caller choose the stamp. Every recorded shift made after time then applies to this
	 * Offset.
	 */
	public Offset createOffset(long offset, long time){ Offset off = new Offset(offset); off.dateStamp = time; return off; }
	/**
	 * A file position taken at dateStamp that can be recalculated after later inserts or removals.
	 */
	public class Offset {
		public long offset;
		public long dateStamp = System.currentTimeMillis();
		public Offset(long offset){this.offset = offset;}
		/**
		 * Goes through the shifts in the order they were recorded. It adds the size of each shift
		 * that is newer than dateStamp and lies at or before the position so far. Example: offset
		 * 100, then a later shift(50, 16) gives 116. A shift at 200 leaves it unchanged.
		 */
		public long getOffsetUpdated(){
			long updated = offset;
			for(int i = 0;i < shifts.size();i++){
				Shift shift = shifts.get(i);
				// Strictly newer: a shift in the same millisecond as dateStamp is not applied.
				if(shift.timeStamp > dateStamp){
					// Compares against the already moved value, so earlier shifts can bring the
					// position into range of later ones.
					if(updated >= shift.offset) updated += shift.size;
				}
			}
			return updated;
		}
	}
	
	/**
	 * Moves every byte from offset to end of file by size, up for positive size and down for
	 * negative. Then it zero-fills the gap, sets the new length, drops the buffer, whose bytes may
	 * have moved, and records a Shift so Offsets made earlier can be remapped.
	 */
	public void shift(long offset, long size)throws Exception{
		// Collects garbage first so that the free memory reading below reflects memory that can
		// really be used.
		System.gc();
		// Keeps a margin of 1,000,000 bytes. The result is both the limit for the one-pass move
		// and the chunk size.
		long freeMemory = Runtime.getRuntime().freeMemory()-1000000L;
		long oldLength = super.length();
		long newLength = oldLength + size;
		
		// The number of bytes from offset to the end of file. This must fit in an int.
		int shiftSize = (int)(oldLength - offset);
		boolean shortWay = (shiftSize < freeMemory);
		// When size is negative, the tail is always moved in a single read and write, whatever the
		// free memory.
		if(size < 0) shortWay = true;
		if(shortWay){ //enough memory to move it all
			System.out.println("short way");
			byte[] data = new byte[shiftSize];
			super.seek(offset);
			super.read(data, 0, shiftSize);
			
			super.seek(offset + size);
			super.write(data, 0, shiftSize);
			
			data = null;
		}
		else{ //we do it in chunks
			// Moves the tail in chunks of about the free memory, starting from the end of the
			// file. When moving up, each chunk is read before anything is written over it.
			int chunkSize, defaultChunkSize = (int)freeMemory;
			System.out.println("long way");
			long fileReadPos = oldLength, fileWritePos = newLength, amountLeft = shiftSize;
			
			// Example: length 1000, offset 200, size 100, chunk 300. Bytes 700–1000 go to
			// 800–1100, then 400–700 go to 500–800, then 200–400 go to 300–500.
			while(amountLeft != 0){
				byte[] temp;
				if(amountLeft > defaultChunkSize) chunkSize = defaultChunkSize;
				else chunkSize = (int)amountLeft;
				fileReadPos -= chunkSize;
				fileWritePos -= chunkSize;
				
				temp = new byte[chunkSize];
				super.seek(fileReadPos);
				super.read(temp, 0, chunkSize);
				
				super.seek(fileWritePos);
				super.write(temp, 0, chunkSize);
				
				amountLeft -= chunkSize;
			}
		}
		
		// When bytes are inserted, the gap from offset to offset + size is filled with zeros.
		if(size > 0){
			byte[] temp = new byte[(int)size];
			super.seek(offset);
			super.write(temp, 0, temp.length);
		}
		// Sets the final length. For a negative size this cuts off the stale bytes left at the old
		// end.
		super.setLength(newLength);
		// Drops the window, since its bytes may no longer match the file after the move.
		killBuffer();
		// size is stored as an int. Offsets taken before this moment will add it when they are at
		// or past offset.
		shifts.add(new Shift(offset, (int)size));
	}
}
