/*
 * Reads tokens from a string with gkScanner. Each get_next_ method returns the token text, or null
 * while leaving the position where it was. The has_next_ methods test without consuming, and eol
 * and eat_eol deal with line ends. The must_ methods throw an error that shows the context, the
 * line number and a caret. Integers come back as decimal text, whatever base they were written in.
 */
package pwgk.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class gkScannerTest {
   @Test
   void integersInTheFourBases() {
      // 0x is hex, 0b binary and 0c octal, so 0c17 = 15. A leading minus also works with a prefix:
      // -0x10 gives "-16".
      gkScanner s = new gkScanner("0xff 0b101 0c17 -42 -0x10");
      assertEquals("255", s.get_next_int());
      assertEquals("5", s.get_next_int());
      assertEquals("15", s.get_next_int());
      assertEquals("-42", s.get_next_int());
      assertEquals("-16", s.get_next_int());
      assertTrue(s.eof());
   }

   @Test
   void realsWithFractionAndExponent() {
      gkScanner s = new gkScanner("3.25e2 -7 2ex 3.x");
      // A real is returned as it was written, exponent included.
      assertEquals("3.25e2", s.get_next_real());
      assertEquals("-7", s.get_next_real());
      // "e" with no digits is put back.
      assertEquals("2", s.get_next_real());
      assertEquals("ex", s.get_next_id());
      // "3." gives "3" and leaves the dot.
      assertEquals("3", s.get_next_real());
      assertEquals(".", s.get_next_symbol());
   }

   @Test
   void idsSymbolsAndStrings() {
      gkScanner s = new gkScanner("a1_b <= < \"hi there\" +");
      s.add_symbol("<");
      // "<" is added first, yet "<=" still comes back as one token, so here the longer symbol
      // wins.
      s.add_symbol("<=");
      assertEquals("a1_b", s.get_next_id());
      assertEquals("<=", s.get_next_symbol());
      assertEquals("<", s.get_next_symbol());
      // A quoted string is not an id, so get_next_id returns null.
      assertNull(s.get_next_id());
      // The quotes are removed and the inner space is kept.
      assertEquals("hi there", s.get_next_string());
      // "+" was never added but still comes back as a one-character symbol.
      assertEquals("+", s.get_next_symbol());
   }

   @Test
   void commentsAreWhitespaceOrTokens() {
      gkScanner s = new gkScanner("/* a */ 5 // rest\n6");
      s.add_comment_delimiters("/*", "*/");
      // A null end delimiter means the comment runs to the end of the line. Comments are skipped
      // as whitespace, which is why the scanner is at a line end right after 5.
      s.add_comment_delimiters("//", null);
      assertEquals("5", s.get_next_int());
      assertTrue(s.eol());
      assertTrue(s.eat_eol());
      assertEquals("6", s.get_next_int());

      s = new gkScanner("// line one\nx");
      s.add_comment_delimiters("//", null);
      // Once comments are not whitespace they become tokens. The comment comes back with its "//"
      // but without the newline.
      s.set_comments_are_whitespace(false);
      assertEquals("// line one", s.get_next_comment());
      assertTrue(s.eat_eol());
      assertEquals("x", s.get_next_id());
   }

   @Test
   void linesEolAndEatEol() {
      // "\r\n" counts as a single line end, and line numbers start at 1.
      gkScanner s = new gkScanner("a b\r\nnext line\n\nlast");
      assertEquals("a", s.get_next_id());
      assertFalse(s.eol());
      assertEquals("b", s.get_next_id());
      assertTrue(s.eol());
      assertTrue(s.eat_eol());
      assertEquals(2, s.get_line_num());
      // get_next_line returns the rest of the line without its terminator: "" for the blank line,
      // and the last line even with no newline. At the end of the input, eol is true.
      assertEquals("next line", s.get_next_line());
      assertEquals("", s.get_next_line());
      assertEquals("last", s.get_next_line());
      assertFalse(s.has_next_line());
      assertTrue(s.eol());
   }

   @Test
   void aFailedMatchLeavesThePosition() {
      // 'z' is not a hex digit, so the hex read fails and the scanner stays at "0". get_next_int
      // then takes just "0", and the scanner stays at "xz" through each failed test after that.
      gkScanner s = new gkScanner("0xz abc");
      assertNull(s.get_next_hex_int());
      assertFalse(s.has_next_id());
      assertEquals("0", s.get_next_int());
      assertFalse(s.has_next_int());
      assertNull(s.get_next_int());
      assertFalse(s.eat("abd"));
      assertTrue(s.has_next_id());
      assertEquals("xz", s.get_next_id());
      assertEquals("abc", s.get_next_id());
   }

   @Test
   void escapedStringChars() {
      // A backtick followed by four hex digits gives that code. With fewer valid digits, as in
      // "`0g", the backtick itself is returned. A backslash with two hex digits gives 0x4A = 74,
      // "\n" gives a newline, and caret notation ^A gives 1.
      assertEquals(0xE9, new gkScanner("`00e9").read_string_char());
      assertEquals('`', new gkScanner("`0g").read_string_char());
      assertEquals(74, new gkScanner("\\4A").read_string_char());
      assertEquals('\n', new gkScanner("\\n").read_string_char());
      assertEquals(1, new gkScanner("^A").read_string_char());
   }

   @Test
   void theErrorReportsLineAndColumn() {
      gkScanner s = new gkScanner("first\n  b c");
      s.set_context("test.txt");
      s.must_get_next_id();
      s.must_eat_eol();
      s.must_get_next_id();
      RuntimeException e = assertThrows(RuntimeException.class, s::must_get_next_int);
      // The thrown error's toString is the bare message, with no class name. The line is shown
      // indented by two spaces, and the caret sits at index 3 of that line plus the indent. That
      // is the space after "b", where the scanner stood when the integer was required.
      assertEquals("test.txt line 2 - integer expected\n    b c\n     ^", e.toString());
   }
}
