package digest.md5;

/**
 * Pure-Java MD5. The only field is the hex alphabet, so no state carries over between digest
 * calls.
 */
public final class Md5Digest {
  private String hexDigits;
  
  public Md5Digest() {
    this.hexDigits = "0123456789abcdef";
  }
  
  /**
   * Emits the low byte first, high nibble before low. For example, 0x12345678 gives "78563412".
   */
  private String toHex(int input) {
    String output = "";
    for (int i = 0; i <= 3; i++) {
      output += this.hexDigits.charAt(input >> (i << 3) + 4 & 0xF);
      output += this.hexDigits.charAt(input >> (i << 3) & 0xF);
    } 
    return output;
  }
  
  // 32-bit addition from the low 31 bits of both values plus their sign bits
  private static int addUnsigned(int lX, int lY) {
    // Always equals lX + lY with ordinary int wraparound, because the XOR folds the sign bits into
    // the carry out of the 31-bit sum.
    return (lX & 0x7FFFFFFF) + (lY & 0x7FFFFFFF) ^ lX & 0x80000000 ^ lY & 0x80000000;
  }
  
  /**
   * Adds q, a, x and t, rotates left by s (4 to 23 here, so 32 - s stays in range), then adds b.
   */
  private static int md5Step(int q, int a, int b, int x, int s, int t) {
    int sum = addUnsigned(addUnsigned(a, q), addUnsigned(x, t));
    return addUnsigned(
        sum << s | 
        sum >>> 32 - s, b);
  }
  
  private int roundF(int a, int b, int c, int d, int x, int s, int ac) {
    return md5Step(b & c | ~b & d, a, b, x, s, ac);
  }
  
  private int roundG(int a, int b, int c, int d, int x, int s, int ac) {
    return md5Step(b & d | c & ~d, a, b, x, s, ac);
  }
  
  private int roundH(int a, int b, int c, int d, int x, int s, int ac) {
    return md5Step(b ^ c ^ d, a, b, x, s, ac);
  }
  
  private int roundI(int a, int b, int c, int d, int x, int s, int ac) {
    return md5Step(c ^ (b | ~d), a, b, x, s, ac);
  }
  
  // MD5 digest of the string's characters, returned as lowercase hex
  public final String digest(String str) {
    // Word count rounded up to whole 16-word blocks, leaving room for the 0x80 marker and the
    // length: 55 chars give 16 words, 56 give 32.
    int nBlocks = ((str.length() + 8 >> 6) + 1) * 16;
    int[] words = new int[nBlocks];
    int i = 0;
    for (i = 0; i < nBlocks; i++)
      words[i] = 0; 
    for (i = 0; i < str.length(); i++)
      words[i >> 2] |= str.charAt(i) << (i % 4 << 3); 
    // i now equals the length, so the 0x80 marker lands right after the last char.
    words[i >> 2] |= 128 << (i % 4 << 3);
    // The bit length goes in the low word of the 64-bit length field; the high word stays 0.
    words[nBlocks - 2] = str.length() << 3;
    // Standard MD5 starting state.
    int a = 1732584193;
    int b = -271733879;
    int c = -1732584194;
    int d = 271733878;
    // Four rounds of 16 steps per block. The word order, shifts and constants must stay exactly as
    // written.
    for (int k = 0; k < words.length; k += 16) {
      int a0 = a;
      int b0 = b;
      int c0 = c;
      int d0 = d;
      a = roundF(a, b, c, d, words[k + 0], 7, -680876936);
      d = roundF(d, a, b, c, words[k + 1], 12, -389564586);
      c = roundF(c, d, a, b, words[k + 2], 17, 606105819);
      b = roundF(b, c, d, a, words[k + 3], 22, -1044525330);
      a = roundF(a, b, c, d, words[k + 4], 7, -176418897);
      d = roundF(d, a, b, c, words[k + 5], 12, 1200080426);
      c = roundF(c, d, a, b, words[k + 6], 17, -1473231341);
      b = roundF(b, c, d, a, words[k + 7], 22, -45705983);
      a = roundF(a, b, c, d, words[k + 8], 7, 1770035416);
      d = roundF(d, a, b, c, words[k + 9], 12, -1958414417);
      c = roundF(c, d, a, b, words[k + 10], 17, -42063);
      b = roundF(b, c, d, a, words[k + 11], 22, -1990404162);
      a = roundF(a, b, c, d, words[k + 12], 7, 1804603682);
      d = roundF(d, a, b, c, words[k + 13], 12, -40341101);
      c = roundF(c, d, a, b, words[k + 14], 17, -1502002290);
      b = roundF(b, c, d, a, words[k + 15], 22, 1236535329);
      a = roundG(a, b, c, d, words[k + 1], 5, -165796510);
      d = roundG(d, a, b, c, words[k + 6], 9, -1069501632);
      c = roundG(c, d, a, b, words[k + 11], 14, 643717713);
      b = roundG(b, c, d, a, words[k + 0], 20, -373897302);
      a = roundG(a, b, c, d, words[k + 5], 5, -701558691);
      d = roundG(d, a, b, c, words[k + 10], 9, 38016083);
      c = roundG(c, d, a, b, words[k + 15], 14, -660478335);
      b = roundG(b, c, d, a, words[k + 4], 20, -405537848);
      a = roundG(a, b, c, d, words[k + 9], 5, 568446438);
      d = roundG(d, a, b, c, words[k + 14], 9, -1019803690);
      c = roundG(c, d, a, b, words[k + 3], 14, -187363961);
      b = roundG(b, c, d, a, words[k + 8], 20, 1163531501);
      a = roundG(a, b, c, d, words[k + 13], 5, -1444681467);
      d = roundG(d, a, b, c, words[k + 2], 9, -51403784);
      c = roundG(c, d, a, b, words[k + 7], 14, 1735328473);
      b = roundG(b, c, d, a, words[k + 12], 20, -1926607734);
      a = roundH(a, b, c, d, words[k + 5], 4, -378558);
      d = roundH(d, a, b, c, words[k + 8], 11, -2022574463);
      c = roundH(c, d, a, b, words[k + 11], 16, 1839030562);
      b = roundH(b, c, d, a, words[k + 14], 23, -35309556);
      a = roundH(a, b, c, d, words[k + 1], 4, -1530992060);
      d = roundH(d, a, b, c, words[k + 4], 11, 1272893353);
      c = roundH(c, d, a, b, words[k + 7], 16, -155497632);
      b = roundH(b, c, d, a, words[k + 10], 23, -1094730640);
      a = roundH(a, b, c, d, words[k + 13], 4, 681279174);
      d = roundH(d, a, b, c, words[k + 0], 11, -358537222);
      c = roundH(c, d, a, b, words[k + 3], 16, -722521979);
      b = roundH(b, c, d, a, words[k + 6], 23, 76029189);
      a = roundH(a, b, c, d, words[k + 9], 4, -640364487);
      d = roundH(d, a, b, c, words[k + 12], 11, -421815835);
      c = roundH(c, d, a, b, words[k + 15], 16, 530742520);
      b = roundH(b, c, d, a, words[k + 2], 23, -995338651);
      a = roundI(a, b, c, d, words[k + 0], 6, -198630844);
      d = roundI(d, a, b, c, words[k + 7], 10, 1126891415);
      c = roundI(c, d, a, b, words[k + 14], 15, -1416354905);
      b = roundI(b, c, d, a, words[k + 5], 21, -57434055);
      a = roundI(a, b, c, d, words[k + 12], 6, 1700485571);
      d = roundI(d, a, b, c, words[k + 3], 10, -1894986606);
      c = roundI(c, d, a, b, words[k + 10], 15, -1051523);
      b = roundI(b, c, d, a, words[k + 1], 21, -2054922799);
      a = roundI(a, b, c, d, words[k + 8], 6, 1873313359);
      d = roundI(d, a, b, c, words[k + 15], 10, -30611744);
      c = roundI(c, d, a, b, words[k + 6], 15, -1560198380);
      b = roundI(b, c, d, a, words[k + 13], 21, 1309151649);
      a = roundI(a, b, c, d, words[k + 4], 6, -145523070);
      d = roundI(d, a, b, c, words[k + 11], 10, -1120210379);
      c = roundI(c, d, a, b, words[k + 2], 15, 718787259);
      b = roundI(b, c, d, a, words[k + 9], 21, -343485551);
      // Adds the block's starting state back in before the next block.
      a = addUnsigned(a, a0);
      b = addUnsigned(b, b0);
      c = addUnsigned(c, c0);
      d = addUnsigned(d, d0);
    } 
    // For example, "abc" yields 900150983cd24fb0d6963f7d28e17f72.
    return toHex(a) + toHex(b) + toHex(c) + toHex(d);
  }
}
