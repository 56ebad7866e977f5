/*
 * Computes a 160-bit digest over 64-byte blocks, returned as 20 bytes or as 40 lowercase hex
 * characters. update buffers input and compresses each full block into the five-word chaining
 * state hasBuffer. digest appends a 0x80 byte, zero fill and the 64-bit bit length, compresses the
 * last one or two blocks, then resets the state for reuse. Bytes are packed into words and back
 * low byte first.
 */
package com.draledex.commonlib.enc;

public final class HAS160 implements Cloneable {
  private static int blockSize=64;
  private byte[] inputBuffer = new byte[blockSize];
  /**
   * update compresses a block as soon as it fills, so this stays below 64, which digest needs to
   * write its 0x80 byte.
   */
  private int inputBufferOffset = 0;
  /**
   * Counts all bytes fed since the last reset; its low 6 bits equal inputBufferOffset.
   */
  private int plainTextLength = 0;
  private int[] hasBuffer = new int[5];

  public HAS160(){
    hasBuffer[0] = 1732584193;
    hasBuffer[1] = -271733879;
    hasBuffer[2] = -1732584194;
    hasBuffer[3] = 271733878;
    hasBuffer[4] = -1009589776;
  }

	public String hashedString(String str){
		StringBuffer hasStr = new StringBuffer();
		update(str);
		byte[] mdbytes = digest();
		for(int i=0; i<mdbytes.length; i++){
			// Bytes 0..15 get a leading zero, and negative bytes mask to 0x80..0xFF, already two
			// digits, so every byte gives two characters.
			if(mdbytes[i] <=15 && mdbytes[i]>=0){
			    hasStr.append(new StringBuffer("0").append(Integer.toHexString(0xFF & mdbytes[i])).toString());
			}else{
			    hasStr.append(Integer.toHexString(0xFF & mdbytes[i]));
			}
		}
reset();
		return hasStr.toString();
	}
  protected byte[] digest(){
    int padding = 0;
    // padding is the byte count from the 0x80 marker up to index 56, where the length goes. With 3
    // bytes buffered it is 53 and fits one block; with 60 buffered it is 56-60+64 = 60 and spills
    // into a second block.
    padding = 56 - (plainTextLength & 0x3F);
    if(padding <= 0) {
      padding += 64;
    }

    inputBuffer[inputBufferOffset] = (byte)0x80;
    int padIndx = 1;
    // The current block is zero-filled after 0x80 and compressed. The offset is then set to
    // -padIndx so that the loop below, starting at padIndx, clears the reused buffer from index 0.
    // For 60 buffered bytes, padIndx is 4, indices 61..63 are zeroed, and then 0..55 are cleared.
    if(inputBufferOffset + padding > blockSize){
      padIndx = blockSize - inputBufferOffset;
      for(int i=1; i<padIndx; i++){
        inputBuffer[inputBufferOffset + i] = 0;
      }
      doDecodeBlock(hasBuffer, bytesToInts(inputBuffer, 0, blockSize));
      inputBufferOffset = -padIndx;
    }

    for(int i=padIndx; i<padding; i++){
          inputBuffer[inputBufferOffset + i] = 0;
    }
    // The offset is now always 56, leaving 8 bytes for the bit length, low byte first.
    inputBufferOffset += padding;
    long datalenInBits = plainTextLength * 8;
    for(int i=0; i<8; i++){
      inputBuffer[inputBufferOffset + i] = (byte)(datalenInBits >>> (i * 8) & 0xFFL);
    }
    doDecodeBlock(hasBuffer, bytesToInts(inputBuffer, 0,blockSize));
    byte[] digest = intsToBytes(hasBuffer);
    doReset();
    return digest;
  }

  protected void reset(){
    doReset();
  }

  private final void doReset(){
    inputBufferOffset = 0;
    plainTextLength = 0;
    hasBuffer[0] = 1732584193;
    hasBuffer[1] = -271733879;
    hasBuffer[2] = -1732584194;
    hasBuffer[3] = 271733878;
    hasBuffer[4] = -1009589776;
  }

  protected void update(byte plainText){
    update(new byte [] {plainText}, 0, 1);
  }

  protected void update(byte[] plainText){
    update(plainText, 0, plainText.length);
  }

  protected void update(String str){
	// Uses the platform default charset, so non-ASCII text can hash differently across systems.
	byte[] plainText = str.getBytes();
	 update(plainText, 0, plainText.length);
  }

  protected void update(byte[] plainText, int offset, int len){
    int totalLen = len;
    // cpyLen is the room left in the current block, and each pass fills and compresses a block.
    // For example, with 10 bytes buffered and 100 new bytes, 54 are copied and compressed, and the
    // other 46 wait at offset 0.
    int cpyOffset = 0, cpyLen = blockSize - inputBufferOffset;
    while(cpyLen <= len){
      System.arraycopy(plainText, cpyOffset + offset, inputBuffer, inputBufferOffset, cpyLen);
      doDecodeBlock(hasBuffer, bytesToInts(inputBuffer, 0, blockSize));
      len -= cpyLen;
      inputBufferOffset = 0;
      cpyOffset += cpyLen;
      cpyLen = blockSize;
    }
    System.arraycopy(plainText, cpyOffset + offset, inputBuffer, inputBufferOffset, len);
    inputBufferOffset += len;
    plainTextLength += totalLen;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Copies every piece of state into a fresh instance, so the copy shares no arrays and can be
    // finished separately.
    HAS160 h = new HAS160();
    h.inputBufferOffset = inputBufferOffset;
    h.plainTextLength = plainTextLength;
    System.arraycopy(hasBuffer, 0, h.hasBuffer, 0, 5);
    System.arraycopy(inputBuffer, 0, h.inputBuffer, 0, blockSize);
    return h;
  }

  static private void round1Step(int[] E,
                                int Aindex, int Bindex, int Cindex, int Dindex, int Eindex,
                                int M0, int s){
		// Adds the rotated A word, a function of B, C and D, and the message word into E, then
		// rotates B. The four step kinds differ in that function, their added constant and B's
		// rotation of 10, 17, 25 or 30.
		int temp = E[Eindex] + ROTL(E[Aindex], s) + ((E[Cindex] & E[Bindex]) | (E[Dindex] & ~E[Bindex])) + M0;
		E[Eindex] = temp;
		E[Bindex] = ROTL(E[Bindex], 10);
  }

  static private void round2Step(int[] E,
                                int Aindex, int Bindex, int Cindex, int Dindex, int Eindex,
                                int M0, int s){
		int temp = E[Eindex] + ROTL(E[Aindex], s) + (E[Cindex] ^ E[Bindex] ^ E[Dindex]) + M0 + 0x5A827999;
		E[Eindex] = temp;
		E[Bindex] = ROTL(E[Bindex], 17);
  }

  static private void round3Step(int[] E,
                                int Aindex, int Bindex, int Cindex, int Dindex, int Eindex,
                                int M0, int s){
		int temp = E[Eindex] + ROTL(E[Aindex], s) + (E[Cindex] ^ (E[Bindex] | ~E[Dindex])) + M0 + 0x6ED9EBA1;
		E[Eindex] = temp;
		E[Bindex] = ROTL(E[Bindex], 25);
  }
  static private void round4Step(int[] E,
                                int Aindex, int Bindex, int Cindex, int Dindex, int Eindex,
                                int M0, int s){
		int temp = E[Eindex] + ROTL(E[Aindex], s) + (E[Bindex] ^ E[Cindex] ^ E[Dindex]) + M0 - 0x70E44324;
		E[Eindex] = temp;
		E[Bindex] = ROTL(E[Bindex], 30);
  }

  /**
   * Works on a copy of the chaining words. Instead of moving words, the five index arguments shift
   * by one slot each step. In every group of five steps, the first takes the XOR of four message
   * words and the others take single words.
   */
  private static void doDecodeBlock(int[] Hindex, int X[]){
    int[] E = new int[5];
    System.arraycopy(Hindex, 0, E, 0, 5);

    // round 1
    round1Step(E, 0, 1, 2, 3, 4, (X[8]  ^ X[9]  ^ X[10] ^ X[11]), 5);
    round1Step(E, 4, 0, 1, 2, 3,  X[0],			  11);
    round1Step(E, 3, 4, 0, 1, 2,  X[1],			   7);
    round1Step(E, 2, 3, 4, 0, 1,  X[2],			  15);
    round1Step(E, 1, 2, 3, 4, 0,  X[3],			   6);

    round1Step(E, 0, 1, 2, 3, 4, (X[12] ^ X[13] ^ X[14] ^ X[15]), 13);
    round1Step(E, 4, 0, 1, 2, 3,  X[4],			   8);
    round1Step(E, 3, 4, 0, 1, 2,  X[5],			  14);
    round1Step(E, 2, 3, 4, 0, 1,  X[6],			   7);
    round1Step(E, 1, 2, 3, 4, 0,  X[7],			  12);

    round1Step(E, 0, 1, 2, 3, 4, (X[0]  ^ X[1]  ^ X[2]  ^ X[3]), 9);
    round1Step(E, 4, 0, 1, 2, 3,  X[8],			  11);
    round1Step(E, 3, 4, 0, 1, 2,  X[9],			   8);
    round1Step(E, 2, 3, 4, 0, 1,  X[10],			  15);
    round1Step(E, 1, 2, 3, 4, 0,  X[11],			   6);

    round1Step(E, 0, 1, 2, 3, 4, (X[4]  ^ X[5]  ^ X[6]  ^ X[7]), 12);
    round1Step(E, 4, 0, 1, 2, 3,  X[12],			   9);
    round1Step(E, 3, 4, 0, 1, 2,  X[13],			  14);
    round1Step(E, 2, 3, 4, 0, 1,  X[14],			   5);
    round1Step(E, 1, 2, 3, 4, 0,  X[15],			  13);

    // round 2
    round2Step(E, 0, 1, 2, 3, 4, (X[11] ^ X[14] ^ X[1]  ^ X[4]), 5);
    round2Step(E, 4, 0, 1, 2, 3,  X[3],			  11);
    round2Step(E, 3, 4, 0, 1, 2,  X[6],			   7);
    round2Step(E, 2, 3, 4, 0, 1,  X[9],			  15);
    round2Step(E, 1, 2, 3, 4, 0,  X[12],			   6);

    round2Step(E, 0, 1, 2, 3, 4, (X[7]  ^ X[10] ^ X[13] ^ X[0]), 13);
    round2Step(E, 4, 0, 1, 2, 3,  X[15],			   8);
    round2Step(E, 3, 4, 0, 1, 2,  X[2],			  14);
    round2Step(E, 2, 3, 4, 0, 1,  X[5],			   7);
    round2Step(E, 1, 2, 3, 4, 0,  X[8],			  12);

    round2Step(E, 0, 1, 2, 3, 4, (X[3]  ^ X[6]  ^ X[9]  ^ X[12]), 9);
    round2Step(E, 4, 0, 1, 2, 3,  X[11],			  11);
    round2Step(E, 3, 4, 0, 1, 2,  X[14],			   8);
    round2Step(E, 2, 3, 4, 0, 1,  X[1],			  15);
    round2Step(E, 1, 2, 3, 4, 0,  X[4],			   6);

    round2Step(E, 0, 1, 2, 3, 4, (X[15] ^ X[2]  ^ X[5]  ^ X[8]), 12);
    round2Step(E, 4, 0, 1, 2, 3,  X[7],			   9);
    round2Step(E, 3, 4, 0, 1, 2,  X[10],			  14);
    round2Step(E, 2, 3, 4, 0, 1,  X[13],			   5);
    round2Step(E, 1, 2, 3, 4, 0,  X[0],			  13);

    // round 3
    round3Step(E, 0, 1, 2, 3, 4, (X[4]  ^ X[13] ^ X[6]  ^ X[15]), 5);
    round3Step(E, 4, 0, 1, 2, 3,  X[12],			  11);
    round3Step(E, 3, 4, 0, 1, 2,  X[5],			   7);
    round3Step(E, 2, 3, 4, 0, 1,  X[14],			  15);
    round3Step(E, 1, 2, 3, 4, 0,  X[7],			   6);

    round3Step(E, 0, 1, 2, 3, 4, (X[8]  ^ X[1]  ^ X[10] ^ X[3]), 13);
    round3Step(E, 4, 0, 1, 2, 3,  X[0],			   8);
    round3Step(E, 3, 4, 0, 1, 2,  X[9],			  14);
    round3Step(E, 2, 3, 4, 0, 1,  X[2],			   7);
    round3Step(E, 1, 2, 3, 4, 0,  X[11],			  12);

    round3Step(E, 0, 1, 2, 3, 4, (X[12] ^ X[5]  ^ X[14] ^ X[7]), 9);
    round3Step(E, 4, 0, 1, 2, 3,  X[4],			  11);
    round3Step(E, 3, 4, 0, 1, 2,  X[13],			   8);
    round3Step(E, 2, 3, 4, 0, 1,  X[6],			  15);
    round3Step(E, 1, 2, 3, 4, 0,  X[15],			   6);

    round3Step(E, 0, 1, 2, 3, 4, (X[0]  ^ X[9]  ^ X[2]  ^ X[11]), 12);
    round3Step(E, 4, 0, 1, 2, 3,  X[8],			   9);
    round3Step(E, 3, 4, 0, 1, 2,  X[1],			  14);
    round3Step(E, 2, 3, 4, 0, 1,  X[10],			   5);
    round3Step(E, 1, 2, 3, 4, 0,  X[3],			  13);

    // round 4
    round4Step(E, 0, 1, 2, 3, 4, (X[15] ^ X[10] ^ X[5]  ^ X[0]), 5);
    round4Step(E, 4, 0, 1, 2, 3,  X[7],			  11);
    round4Step(E, 3, 4, 0, 1, 2,  X[2],			   7);
    round4Step(E, 2, 3, 4, 0, 1,  X[13],			  15);
    round4Step(E, 1, 2, 3, 4, 0,  X[8],			   6);

    round4Step(E, 0, 1, 2, 3, 4, (X[11] ^ X[6]  ^ X[1]  ^ X[12]), 13);
    round4Step(E, 4, 0, 1, 2, 3,  X[3],			   8);
    round4Step(E, 3, 4, 0, 1, 2,  X[14],			  14);
    round4Step(E, 2, 3, 4, 0, 1,  X[9],			   7);
    round4Step(E, 1, 2, 3, 4, 0,  X[4],			  12);

    round4Step(E, 0, 1, 2, 3, 4, (X[7]  ^ X[2]  ^ X[13] ^ X[8]), 9);
    round4Step(E, 4, 0, 1, 2, 3,  X[15],			  11);
    round4Step(E, 3, 4, 0, 1, 2,  X[10],			   8);
    round4Step(E, 2, 3, 4, 0, 1,  X[5],			  15);
    round4Step(E, 1, 2, 3, 4, 0,  X[0],			   6);

    round4Step(E, 0, 1, 2, 3, 4, (X[3]  ^ X[14] ^ X[9]  ^ X[4]), 12);
    round4Step(E, 4, 0, 1, 2, 3,  X[11],			   9);
    round4Step(E, 3, 4, 0, 1, 2,  X[6],			  14);
    round4Step(E, 2, 3, 4, 0, 1,  X[1],			   5);
    round4Step(E, 1, 2, 3, 4, 0,  X[12],			  13);

    // The block result is added to the previous chaining value with wrapping int arithmetic.
    Hindex[0] += E[0];
    Hindex[1] += E[1];
    Hindex[2] += E[2];
    Hindex[3] += E[3];
    Hindex[4] += E[4];
  }

  private static final byte[] intsToBytes(int[] ints){
    byte[] bytes = new byte[ints.length * 4];
    for(int i=0; i<bytes.length; i++){
      // Byte i holds bits (i%4)*8 of word i/4, so five words give 20 bytes.
      bytes[i] = (byte)((ints[i / 4] >>> (i % 4) * 8) & 0xFF);
    }
    return bytes;
  }

  private static final int[] bytesToInts(byte[] bytes, int offset, int len){
    int[] ints = new int[(len + 3) / 4];
    for(int i=0; i<len; i++){
      // += works because the array starts at zero and each byte fills separate bits, so 64 bytes
      // give the 16 words X[0..15].
      ints[i / 4] += (((int)bytes[i + offset]) & 0x000000FF) << ((i % 4) * 8);
    } return ints;
  }

  public static void main(String[] args) throws Exception {
    HAS160 hh = new HAS160();
String test = "0000";
System.out.println(test+" ----> "+hh.hashedString(test));
  }

  private static int ROTL(int value, int shift){
    // The step calls use shifts from 5 to 30, so neither part shifts by 32.
    return (value >>> (32 - shift)) | (value << shift);
  }
}
