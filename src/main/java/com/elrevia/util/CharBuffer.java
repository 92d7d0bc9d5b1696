/*
 * Keeps text in a growable char array whose first count entries are the content, and edits it in
 * place: appending, inserting, removing, replacing, case changes, space and control-character
 * cleanup, searching and wildcard matching. Appends and inserts make room through ensureCapacity,
 * which reallocates to exactly the required size, while most setters allocate only when the new
 * text does not fit and otherwise reuse the array. Numbers are written by emitting digits least
 * significant first and then reversing them or inserting them into order. Ordering is delegated to
 * comparators from FormatRegistry.factory or a Group, and quote escaping and pattern matching ask
 * a SortTable which characters are equivalent.
 */
package com.elrevia.util;

import com.elrevia.paint.TextStyle;

import java.io.Serializable;

public class CharBuffer extends Obj implements ParseConstants,
		Serializable{
	/**
	 * Backing storage; only the first count entries are content, and setters that fit may leave
	 * old characters after count.
	 */
	public char[] chars;
	/**
	 * Number of valid characters; it is public, so callers that change it directly must keep it
	 * within chars.length.
	 */
	public int count;
	
	public CharBuffer(){
		this(0);
	}
	public CharBuffer(char c){
		this(1);
		chars[0] = c;
		count = 1;
	}
	public CharBuffer(int capacity){
		chars = new char[capacity];
	}
	public CharBuffer(CharBuffer cb){
		this(cb.count);
		copyFrom(cb);
	}
	public CharBuffer(String str){
		this(str != null?str.length():0);
		setString(str);
	}
	public CharBuffer(char[] chars, int offset, int length){
		this(length);
		setChars(chars, offset, length);
	}
	/**
	 * Single-character appends end here; ensureCapacity(1) grows the array to fit exactly one more
	 * character when it is full.
	 */
	public void append3(char ch){
		ensureCapacity(1);
		chars[count++] = ch;
	}
	public void appendChar(char ch){
		append3(ch);
	}
	public void append(char ch){
		append3(ch);
	}
	public void append(int x){
		appendInt(x);
	}
	public void append(String str){
		appendString(str);
	}
	public void append(CharBuffer cb){
		appendBuffer(cb);
	}
	/**
	 * Writes an optional minus sign, then the magnitude's digits in reverse, then flips them in
	 * place; for -305 it appends '-', writes "503" at pos, and reverseRange turns that into "305".
	 */
	public void appendInt(int x){
		ensureCapacity(11);
		if(x < 0){
			x = -x;
			append3('-');
		}
		int pos = count;
		writeDigits(x, 1);
		reverseRange(pos, count-pos);
	}
	
	// writes the digits least significant first, padded with zeros to at least the given count
	private void writeDigits(int x,int zeros){
		// With x of 0 and zeros of 1 the first loop does nothing and a single '0' is written,
		// which is how appendInt prints zero.
		while(x != 0){
			chars[count++] = (char)('0' + x % 10);
			x = x / 10;
			zeros--;
		}
		while(zeros > 0){
			chars[count++] = '0';
			zeros--;
		}
	}

	public void endUpdate(int x){
		appendInt(x);
	}

	/**
	 * Values that survive a round trip through int take the int path; otherwise the low nine
	 * digits are written zero-padded, then the upper part, and the whole run is reversed, so
	 * 12345678901 writes "109876543" then "21" and reverses to "12345678901", while the padding
	 * keeps the inner zeros of 5000000001.
	 */
	public void appendLong(long x){
		int intVal = (int)x;
		if(intVal == x){
			appendInt(intVal);
			return;
		}
		ensureCapacity(20);
		if(x < 0){
			x = -x;
			append3('-');
		}
		int pos = count; 
		writeDigits((int)(x % 1000000000), 9);
		writeDigits((int)(x / 1000000000), 0);
		reverseRange(pos, count-pos);
	}
	public void appendBuffer(CharBuffer cb){
		appendArrayRange(cb.chars, 0, cb.count);
	}
	/**
	 * Copies aSize characters from the parser's current position and advances that position, so
	 * parser and buffer move in step; the parser's buffer must hold aSize characters from pos.
	 */
	public void appendChars(TextParser cTok, int aSize){
		ensureCapacity(aSize);
		System.arraycopy(cTok.buffer, cTok.pos, chars, count, aSize);
		cTok.pos += aSize;
		count += aSize;
	}
	public void appendString(String str){
		int len = str.length();
		ensureCapacity(len);
		str.getChars(0, len, chars, count);
		count += len;
	}
	public void appendSubstring(String str, int offset, int length){
		ensureCapacity(length);
		str.getChars(offset, offset + length, chars, count);
		count += length;
	}
	public void appendSelected(boolean skipFilter, Group co) {
		appendString(skipFilter ? co.defaultTitle : co.defaultName);
	}
	/**
	 * Each byte becomes the char with its unsigned value, 0 to 255, so no charset decoding is
	 * applied.
	 */
	public void appendBytes(byte[] bytes, int offset, int length){
		ensureCapacity(length);
		int end = offset + length;
		while(offset < end){
			chars[count++] = (char)(bytes[offset++] & 0xFF);
		}
	}
	public void appendArray(char[] anArray){
		int len = anArray.length;
		ensureCapacity(len);
		System.arraycopy(anArray, 0, chars, count, len);
		count += len;
	}
	public void appendArrayRange(char[] anArray, int offset, int length) {
		ensureCapacity(length);
		System.arraycopy(anArray, offset, chars, count, length);
		count += length;
	}
	/**
	 * Duplicates a range of this buffer onto its end; the copy reads chars after ensureCapacity,
	 * so it still finds the content if the array was replaced.
	 */
	public void appendSelf(int offset, int length){
		ensureCapacity(length);
		System.arraycopy(chars, offset, chars, count, length);
		count += length;
	}
	/**
	 * Emits the lowest hex digit, then shifts right unsigned and inserts each higher digit in
	 * front at pos, so 0x1F gives "F" then "1F", zero gives "0", and a negative int yields eight
	 * digits.
	 */
	public void appendHex(int x){
		ensureCapacity(1);
		int pos = count;
		chars[count++] = hexDigit(x);
		x >>>= 4;
		while (x != 0) {
			insertChar(hexDigit(x), pos);
			x >>>= 4;
		}
	}
	/**
	 * Builds decimal digits by inserting each higher one at pos while counting down digits; any
	 * shortfall becomes leading zeros after the sign, so 7 with 3 digits gives "007" and -42 with
	 * 4 gives "-0042", while longer numbers are never cut.
	 */
	public void appendPadded(int v, int digits){
		ensureCapacity(2);
		if(v < 0){
			v = -v;
			chars[count++] = '-';
		}
		int pos = count;
		chars[count++] = (char)('0'+(v % 10));
		digits--;
		while((v /= 10) != 0){
			insertChar((char)('0'+(v % 10)), pos);
			digits--;
		}
		if(digits > 0){
			insertRepeatedAt('0', pos, digits);
		}
	}
	/**
	 * Positions at or beyond count read as char 0 instead of throwing.
	 */
	public char charAt(int pos){
		return pos < count?chars[pos]:0;
	}
	public char getChar(int pos){
		return charAt(pos);
	}
	/**
	 * Compacts in place with separate read and write indexes, keeping order; count then shrinks to
	 * the number of kept characters.
	 */
	public void removeNonPrintable() {
		int src = 0;
		int dst = 0;
		while(src < count){
			if(isPrintable(chars[src])){
				chars[dst++] = chars[src];
			}
			src++;
		}
		count = dst;
	}
	public void clear(){
		count = 0;
	}
	/**
	 * Both sides pass their counts, so spare capacity beyond count never affects the order.
	 */
	public int compareTo(CharBuffer cb) {
		return FormatRegistry.factory.createComparator(null, 0, 0).compare(chars, count, cb.chars, cb.count, true);
	}
	public int compareWith(Group fn, CharBuffer cb){
		return ((fn == null)
				  ? FormatRegistry.factory.createComparator(null, 0, 0)
				  : fn.getComparator()).compare(chars, count, cb.chars, cb.count, true);
	}
	public int compareWith(Group fn, CharBuffer cb, boolean sorted){
		return ((fn == null)
				  ? FormatRegistry.factory.createComparator(null, 0, 0)
				  : fn.getComparator()).compare(chars, count, cb.chars, cb.count, sorted);
	}
	/**
	 * Any character the SortTable treats as equivalent to a single quote is written twice, keeping
	 * the character that appeared, so "it's" becomes "it''s".
	 */
	public void appendEscapedQuotes(SortTable sTable, String str, boolean noCompress) {
		int limit = str.length();
		for(int i = 0; i < limit; i++){
			char ch = str.charAt(i);
			append3(ch);
			if(sTable.areEquivalent(ch, '\'')){
				append3(ch);
			}
		}
	}
	/**
	 * Reallocates only when the source is longer than the current array; a shorter source reuses
	 * the array and leaves old characters past count.
	 */
	public void copyFrom(CharBuffer cb){
		count = cb.count;
		if(count > chars.length){
			chars = new char[count];
		}
		if(count != 0){
			System.arraycopy(cb.chars, 0, chars, 0, count);
		}
	}
	/**
	 * Moves length characters starting at pos in cb into this buffer at p, inserting before
	 * removing so the source range is still intact when copied.
	 */
	public void cutInto(CharBuffer cb, int pos, int p, int length) {
		insertChars(cb.chars, pos, p, length);
		cb.removeRange(pos, length);
	}
	/**
	 * The tail after the removed range is shifted left only when one exists; count drops by count1
	 * either way.
	 */
	public void removeRange(int index, int count1){
		if(count > index + count1){
			System.arraycopy(chars, index + count1, chars, index, count - index - count1);
		}
		count -= count1;
	}
	public void removeLast(){
		count--;
	}
	public boolean contentEquals(CharBuffer other){
		if(count != other.count){
			return false;
		}
		for(int i = 0; i < count; i++){
			if(chars[i] != other.chars[i]){
				return false;
			}
		}
		return true;
	}
	public boolean contentEquals(String str) {
		if(count != str.length()){
			return false;
		}
		for(int i = 0; i < count; i++){
			if(chars[i] != str.charAt(i)){
				return false;
			}
		}
		return true;
	}
	public boolean equalsIgnoreCase(CharBuffer other) {
		if(count != other.count){
			return false;
		}
		for(int i = 0; i < count; i++){
			if(Character.toUpperCase(chars[i]) != Character.toUpperCase(other.chars[i])){
				return false;
			}
		}
		return true;
	}
	/**
	 * Grows with slack: when length more characters would not fit, it asks for at least half the
	 * count plus 256, and since ensureCapacity treats its argument as extra room, count 100 with a
	 * 105-char array and length 10 ends with a 506-char array.
	 */
	public void ensureExtra(int length){
		int used = length + count;
		if(used > chars.length){
			int limit = count + (count / 2) + 256;
			ensureCapacity(used > limit ? used : limit);
		}
	}
	/**
	 * Naive search: at each start it compares character by character and on the first mismatch
	 * advances one position and restarts; an empty other matches at pos whenever pos is within
	 * length.
	 */
	public int indexOfBuffer(int pos, CharBuffer other) {
		int otherLength = other.length();
		search:
			while(pos + otherLength <= this.length()){
				for(int i = 0; i < otherLength; i++){
					if(chars[pos + i] != other.chars[i]){
						pos++;
						continue search;
					}
				}
				return pos;
			}
		return -1;
	}
	/**
	 * The ch <= 13 test is a cheap filter before checking for CR or LF; returns the index of the
	 * first one at or after p, or -1.
	 */
	public int findLineEnd(int p) {
		while(p < count){
			char ch = chars[p];
			if(ch <= 13){
				if(ch == 13 || ch == 10){
					return p;
				}
			}
			p++;
		}
		return -1;
	}
	public int indexOfChar(int p, char ch) {
		while(p < count){
			if(chars[p] == ch){
				return p;
			}
			p++;
		}
		return -1;
	}
	// wildcard match ('?', '*', '~' as escape); returns the start of the match or -1
	public int matchPattern(SortTable sTable, int start, CharBuffer pat, int patStart, 
							boolean caseinsensitive, boolean mode,int[] matchLen) {
		// '?' consumes any one character, and after '~' the next pattern character is compared
		// literally through the SortTable with the case and mode flags. A mismatch slides start
		// forward one and restarts the pattern. For '*' the rest of the pattern is matched
		// recursively from p, and since that call also slides forward, the star spans whatever
		// lies between; a trailing '*' succeeds without advancing p. matchLen[0] receives p minus
		// the start, with the recursive length added after a star.
		int p = start;
		int strEnd = length();
		int pPos = patStart;
		int pEnd = pat.length();
		int sPos = -1;
		while(true){
			if(pPos >= pEnd){
				sPos = start;
				break;
			}
			if(sTable.areEquivalent(pat.chars[pPos], '?')){
				if(p < strEnd){
					p++;
					pPos++;
					continue;
				}
			}else if(sTable.areEquivalent(pat.chars[pPos], '*')){
				if(pPos >= pEnd - 1){
					sPos = start;
				}else if(matchPattern(sTable, p, pat, pPos + 1, caseinsensitive, mode, matchLen) >= 0){
					sPos = start;
					if(matchLen != null){
						p += matchLen[0];
					}
				}else if(p < strEnd){
					start++;
					p = start;
					pPos = patStart;
					continue;
				}
			}else{
				if(sTable.areEquivalent(pat.chars[pPos], '~')){
					if(pPos >= pEnd - 1){
						break;
					}
					pPos++;
				}
				if(p < strEnd){
					if(sTable.areEquivalent(pat.chars[pPos], chars[p], caseinsensitive, mode)){
						p++;
						pPos++;
						continue;
					}
					start++;
					p = start;
					pPos = patStart;
					continue;
				}
			}
			break;
		}
		if(matchLen != null){
			matchLen[0] = p - sPos;
		}
		return sPos;
	}
	public char[] toCharArray(){
		char[] other = new char[count];
		System.arraycopy(chars, 0, other, 0, count);
		return other;
	}
	public char lastChar() {
		return count > 0 ? chars[count - 1] : 0;
	}
	public int length(){
		return count;
	}
	public TextStyle getPainter() {
		return null;
	}
	/**
	 * n is extra room beyond count, not a total; the new array is exactly count + n long with no
	 * slack, and only the first count characters are carried over.
	 */
	public void ensureCapacity(int n){
		if(n + count > chars.length){
			char[] old = chars;
			chars = new char[n + count];
			if(count > 0){
				System.arraycopy(old, 0, chars, 0, count);
			}
		}
	}
	
	/**
	 * Masks to the low four bits, giving 0 to 9 or upper-case A to F.
	 */
	private static char hexDigit(int x){
		int digit = x & 15;
		if(digit < 0){
			digit = -digit;
		}
		if(digit < 10){
			return (char)('0'+digit);
		}
		return (char)('A'+(digit - 10));
	}
	public void setChar(char ch){
		count = 1;
		if(1 > chars.length){
			chars = new char[1];
		}
		chars[0] = ch;
	}
	public void set(CharBuffer cb){
		setChars(cb.chars, 0, cb.count);
	}
	public void set(String str){
		setString(str);
	}
	public void setText(String str){
		setString(str);
	}
	/**
	 * A null string is treated as empty; the array is reused when it fits, and the buffer itself
	 * is returned so calls can be chained.
	 */
	public CharBuffer setString(String str){
		count = str != null?str.length():0;
		if(count > chars.length){
			chars = new char[count];
		}
		if(count != 0){
			str.getChars(0, count, chars, 0);
		}
		return this;
	}
	public void setBytes(byte[] bytes, int offset, int length){
		count = 0;
		appendBytes(bytes, offset, length);
	}
	public void setChars(char[] chars, int offset, int length){
		count = length;
		if(count > this.chars.length){
			this.chars = new char[count];
		}
		if(count != 0){
			System.arraycopy(chars, offset, this.chars, 0, count);
		}
	}
	/**
	 * Shifts the tail right one place before writing; p may equal count to append.
	 */
	public void insertChar(char ch, int p){
		ensureCapacity(1);
		if(p < count){
			System.arraycopy(chars, p, chars, p + 1, count-p);
		}
		chars[p] = ch;
		count++;
	}
	public void insertRepeated(char ch, int p, int n) {
		ensureCapacity(n);
		int limit = p;
		if(limit < count){
			System.arraycopy(chars, limit, chars, limit+n, count-limit);
		}
		while(n-- > 0){
			chars[p++] = ch;
			count++;
		}
	}
	public void insertString(String str, int p){
		int len = str.length();
		ensureCapacity(len);
		int limit = p;
		if(limit < count){
			System.arraycopy(chars, limit, chars, limit+len, count-limit);
		}
		str.getChars(0, len, chars, p);
		count += len;
	}
	/**
	 * Copies aLen characters of a from pos into this buffer at p, after moving the tail right by
	 * aLen.
	 */
	public void insertChars(char[] a, int pos, int p, int aLen) {
		ensureCapacity(aLen);
		int limit = p;
		if(limit < count){
			System.arraycopy(chars, limit, chars, limit+aLen, count-limit);
		}
		System.arraycopy(a, pos, chars, p, aLen);
		count += aLen;
	}
	/**
	 * Accepts tab through carriage return, printable ASCII, and everything from 0xA0 up to 0xFFFD;
	 * other control characters and 0x7F to 0x9F fail.
	 */
	public static boolean isPrintable(char ch){
		return ch >= (char)'\t' && ch <= (char)'\r'
		    || ch >= ' ' && ch <= '~'
		    || ch >= 0xA0 && ch <= 0xFFFD;
	}

	public void truncate(int n) {
		if(n < count){
			count = n;
		}
	}
	/**
	 * Clamps pos and length to the content, then slides the kept slice to the front; pos 2 and
	 * length 10 on "abcdef" leaves "cdef".
	 */
	public void keepRange(int pos, int length) {
		if(pos > count){
			pos = count;
		}
		if(length > count - pos){
			length = count - pos;
		}
		if(length > 0){
			System.arraycopy(chars, pos, chars, 0, length);
		}
		count = length;
	}
	/**
	 * A character is upper-cased when the one before it is not a letter and lower-cased otherwise,
	 * so "hELLO wORLD" becomes "Hello World" and "o'neil" becomes "O'Neil".
	 */
	public void capitalizeWords() {
		boolean lower = false;
		for(int i = 0; i < count; i++){
			if(lower){
				chars[i] = Character.toLowerCase(chars[i]);
			}else{
				chars[i] = Character.toUpperCase(chars[i]);
			}
			lower = Character.isLetter(chars[i]);
		}
	}
	
	public void appendRepeated(char o, int times){
		ensureCapacity(times);
		while(times-- > 0){
			chars[count++] = o;
		}
	}
	/**
	 * Shifts the tail right by n, then fills the gap with ch; appendPadded relies on this to place
	 * leading zeros after the sign.
	 */
	public void insertRepeatedAt(char ch, int p, int n){
		ensureCapacity(n);
		int limit = p;
		if(limit < count){
			System.arraycopy(chars, limit, chars, limit+n, count-limit);
		}
		count += n;
		while(n-- > 0){
			chars[p++] = ch;
		}
	}
	/**
	 * Clamps the start to count and the removal length to what remains, then replaces that range
	 * with all of cb.
	 */
	public void replaceRange(int index, int count1, CharBuffer cb) {
		int limit = index;
		if(limit > count){
			limit = count;
			index = limit;
		}
		if(count1 > count - index){
			count1 = count - index;
		}
		replaceChars(cb.chars, 0, cb.length(), index, count1);
	}
	/**
	 * When the lengths differ the tail after the deleted range is moved first, then the new
	 * characters are copied in; a negative diff needs no growth because the content shrinks.
	 */
	public void replaceChars(char[] a, int pos, int aLen, int p, int delLen) {
		int diff = aLen - delLen;
		if(diff != 0){
			ensureCapacity(diff);
			System.arraycopy(chars, p + delLen, chars, p + aLen, count - p - delLen);
			count += diff;
		}
		System.arraycopy(a, pos, chars, p, aLen);
	}
	/**
	 * Swaps inward from both ends; a length of 0 or 1 changes nothing.
	 */
	public void reverseRange(int pos, int length){
		int e = pos + length;
		while(--e > pos){
			char t = chars[pos];
			chars[pos++] = chars[e];
			chars[e] = t;
		}
	}
	/**
	 * Keeps only the last n characters by moving them to the front; n at or above count leaves the
	 * buffer alone.
	 */
	public void keepLast(int n){
		if(n < count){
			System.arraycopy(chars, count - n, chars, 0, n);
			count = n;
		}
	}
	public void setPainter(TextStyle painter){
	}
	/**
	 * p must point at a line terminator, such as a result of findLineEnd; a CR followed by LF
	 * counts as one, so the returned index is after both.
	 */
	public int nextLineStart(int p){
		if(chars[p] == '\r' && p+1 < count && chars[p+1] == '\n'){
			p++;
		}
		return p+1;
	}
	/**
	 * max selects which matches change: 0 replaces every occurrence, resuming after each inserted
	 * text so it is not rescanned; 1 or less replaces only the first; a larger max skips max - 1
	 * occurrences and replaces the next. Returns the number of replacements made.
	 */
	public int replaceAll(CharBuffer pat, CharBuffer sub, int max){
		int count1 = 0;
		int p = 0;
		while(true){
			int pos = indexOfBuffer(p, pat);
			if(pos < 0){
				break;
			}
			if(max <= 1){
				replaceRange(pos, pat.length(), sub);
				count1++;
				if(max != 0) break;
				p = pos + sub.length();
			}else{
				max--;
				p = pos + pat.length();
			}
		}
		return count1;
	}
	public void toLowerCase() {
		for(int i = 0; i < count; i++){
			chars[i] = Character.toLowerCase(chars[i]);
		}
	}
	public String toString() {
		return new String(chars, 0, count);
	}
	public void toUpperCase() {
		for(int i = 0; i < count; i++){
			chars[i] = Character.toUpperCase(chars[i]);
		}
	}
	/**
	 * Collapses each run of ASCII or ideographic spaces to one, keeping the run's first character,
	 * and drops leading and trailing spaces, so "  a   b " becomes "a b"; lastSkipped starts true
	 * so leading spaces are never kept.
	 */
	public void collapseSpaces(){
		int dst = 0;
		int src = 0;
		boolean lastSkipped = true;
		while(src < count){
			chars[dst] = chars[src];
			if(chars[dst] == ' ' || chars[dst] == '\u3000' ){
				if(!lastSkipped){
					lastSkipped = true;
					dst++;
				}
			}else{
				lastSkipped = false;
				dst++;
			}
			src++;
		}
		if(lastSkipped && dst > 0){
			dst--;
		}
		count = dst;
	}
	/**
	 * Reports whether any character lies above 0xFF by testing its high byte.
	 */
	public boolean hasWideChars(){
		for(int i = 0; i < count; i++){
			if((chars[i] & 0xFF00) != 0){
				return true;
			}
		}
		return false;
	}
}
