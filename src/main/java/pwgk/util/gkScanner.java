package pwgk.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.Vector;

/** 
 * gkScanner - Parsing helper class. Translates text in files and 
 * strings into regularly occurring chunks.
 */
public class gkScanner
{
   // Language Constants
   public static final String decimal_chars = "0123456789";
   public static final String binary_chars = "01";
   public static final String hex_chars = "0123456789abcdefABCDEF";
   public static final String octal_chars = "01234567";
   
   // Data
   protected gkMarkReader src;
   protected String original_line = "";
   protected String context;
   
   // Flags
   protected boolean filter_whitespace = true;
   protected boolean filter_comments = true;

   // Data specification stuff
   protected Vector<Vector<Object>> symbols_of_length =
      new Vector<Vector<Object>>();
   protected Vector<Object> string_begin_chars = new Vector<Object>();
   protected Vector<Object> string_end_chars = new Vector<Object>();
   protected Vector<Object> comment_begin_chars = new Vector<Object>();
   protected Vector<Object> comment_end_chars = new Vector<Object>();

   /**
    * Peeks at the rest of the current line for error reports by reading it and rewinding, so the
    * read position is left where it was.
    */
   protected void set_original_line()
   {
      src.set_mark();
      original_line = get_next_line();
      src.rewind_to_mark();
   }

   public gkScanner()
   {
      // Double quote is the only string delimiter registered by default; clear_string_delimiters()
      // removes it.
      add_string_delimiters("\"", "\"");
   }

   public gkScanner(gkMarkReader src)
   {
      this();
      this.src = src;
      // Must run after src is assigned, since it reads through src.
      set_original_line();
   }

   public gkScanner(Reader reader) { this(new gkMarkReader(reader)); }
   public gkScanner(InputStream stream) { this(new InputStreamReader(stream)); }

   public gkScanner(File file)
   {
      try
      {
         if(file.exists())
         {
            src = new gkMarkReader(new FileReader(file));
            context = file.toString();
         }
         else
         {
            String path = file.toString().replace('\\', '/');
            context = path;
            
            InputStream stream = this.getClass().getResourceAsStream(path);
            
            if(stream == null)
               throw new Exception("File not found: " + path);
            
            src = new gkMarkReader(new InputStreamReader(stream));
         }
         
         // This constructor does not chain to this(), so the default string delimiter is added
         // here.
         add_string_delimiters("\"", "\"");
         set_original_line();
      }
      catch(FileNotFoundException e)
      {
         // Rethrown as the scanner's own unchecked Exception, so callers need no checked handling.
         throw new Exception("File not found: " + file);
      }
   }

   public gkScanner(String text) { this(new StringReader(text)); }

   // Function to get the context.
   public String get_context() { return context; }
   public void set_context(String context){ this.context = context; }

   // Closes the file or stream that the scanner reads from.
   public void close() throws IOException { src.reader.close(); }

   // Functions to control Flags
   public void set_whitespace_filter(boolean filter_state) 
      { this.filter_whitespace = filter_state; }
   public void set_comments_are_whitespace(boolean filter_comments_state)
      { this.filter_comments = filter_comments_state; }

   /** Remove leading whitespace. <p>
   *  Also removes comments when comments are treated as whitespace. It is legal to
   *  pass through multiple rows of comments and whitespace in an attempt to
   *  find a non-whitespace, non-comment character. 
   */
   public boolean eat_whitespace()
   {
      boolean eaten_whitespace = false;
      boolean repeat = true;
      int c;

      while(repeat)
      {
         repeat = false;
         c = src.peek();

         // Only space and tab (9) count; line breaks are never eaten here, so eol() still sees
         // them.
         while(c == ' ' || c == 9) //space or tab
         {
            eaten_whitespace = true;
            repeat = true;
            src.read();
            c = src.peek(); 
         }
         
         if(filter_comments)
         {
            // The flag is switched off while the comment is read so the inner get_next_comment()
            // does not call eat_whitespace() again and recurse.
            filter_comments = false;
            
            if(get_next_comment() != null) 
            {
               repeat = true;
               eaten_whitespace = true;
            }
            
            filter_comments = true;
         }
      }
      
      return eaten_whitespace;
   }
///////////////////////////////////////////////////////////
// Peek Functions
   /** Checks if there is an integer as the next item in the source */
   public boolean has_next_int() 
   { 
      // Each has_next_* reads with the matching get_next_* and then rewinds to the mark, so it
      // consumes nothing beyond whitespace eaten before the mark.
      src.set_mark();
      boolean found = get_next_int() != null;
      src.rewind_to_mark();
      return found;
   }
   
   /** Checks if there is a decimal integer as the next item in the source */
   public boolean has_next_decimal_int() 
   { 
      src.set_mark();
      boolean found = get_next_decimal_int() != null;
      src.rewind_to_mark(); 
      return found;
   }

   /** Checks if there is a binary integer as the next item in the source */
   public boolean has_next_binary_int() 
   { 
      src.set_mark();
      boolean found = get_next_binary_int() != null;
      src.rewind_to_mark();
      return found;
   }

   /** Checks if there is a hex integer as the next item in the source */
   public boolean has_next_hex_int() 
   { 
      src.set_mark();
      boolean found = get_next_hex_int() != null;
      src.rewind_to_mark();
      return found;
   }

   /** Checks if there is a octal integer as the next item in the source */
   public boolean has_next_octal_int() 
   { 
      src.set_mark();
      boolean found = get_next_octal_int() != null;
      src.rewind_to_mark();
      return found;
   }

   /** Checks if there is an id as the next item in the source */
   public boolean has_next_id() 
   { 
      src.set_mark();
      boolean found = get_next_id() != null;
      src.rewind_to_mark();
      return found;
   }

   /** Checks if there is a symbol as the next item in the source */
   public boolean has_next_symbol() 
   { 
      src.set_mark();
      boolean found = get_next_symbol() != null;
      src.rewind_to_mark();
      return found;
   }

   /** Checks if there is a string as the next item in the source */
   public boolean has_next_string() 
   { 
      src.set_mark();
      boolean found = get_next_string() != null;
      src.rewind_to_mark();
      return found;
   }

   /** Checks if there is a comment as the next item in the source */
   public boolean has_next_comment() 
   { 
      src.set_mark(); 
      boolean found = get_next_comment() != null;
      src.rewind_to_mark();
      return found;
   }
   /** Checks if there is a line as the next item in the source */
   public boolean has_next_line() 
   { 
      src.set_mark();
      boolean found = get_next_line() != null;
      src.rewind_to_mark();
      return found;
   }

   /** Checks if there is a real number as the next item in the source */
   public boolean has_next_real() 
   { 
      src.set_mark();
      boolean found = get_next_real() != null;
      src.rewind_to_mark();
      return found;
   }

   /** Checks if there is another valid character to read */
   public boolean has_next_char() { return src.peek() != -1; }

   /** Checks if the next item in the source is immediately start of EOL.<p>
    *  Whitespace at the beginning of the line is ignored.
    */
   public boolean eol()
   {
      if(filter_whitespace) eat_whitespace();

      int c = src.peek();

      // A -1 from peek means end of input, and it is treated as an end of line as well.
      return c == '\n' || c == '\r' || c == -1;
   }

   /** Checks if the next item in the source is EOF */
   public boolean eof()
   {
      if(filter_whitespace) eat_whitespace();
      return src.peek() == -1;
   }

   /** Determine if the next characters in the source match the input.
    *@param  string  String for which to search
    *@return true if the string matches the first characters of the source.
    */
   public boolean next_matches(String string)
   {
      if(filter_whitespace) eat_whitespace();
      return src.next_matches(string);
   }

///////////////////////////////////////////////////////////
// gkScanner Functions
   
   /** Eats whitespace and a single EOL sequence (\r, \n or \r\n).<p>
    *  Records the following line as the current original line.
    *@return   true if EOL reached.
    */
   public boolean eat_eol()
   {
      if(filter_whitespace) eat_whitespace();

      // eol() eats whitespace again when filtering is on, so nothing is skipped twice.
      if(!eol()) return false;

      // Accepts "\r", "\n" or "\r\n" as one line break; "\n\r" counts as two.
      if(src.peek() == '\r') src.read();
      if(src.peek() == '\n') src.read();

      // Records the line that follows the break, so later errors can print it.
      set_original_line();
      return true;
   }

   /** Checks if next characters in the source are as expected. <p>
    *  Attempts to eat the string if it is found, and whitespace is
    *  still being honored.
    *@param  to_eat  string to eat
    *@return        true if the string was eaten on success
    */
   public boolean eat(String to_eat)
   {
      if(filter_whitespace) eat_whitespace();
      return src.eat( to_eat );
   }

   /** Throws an exception reporting that the given item was expected
    *  on the current line. Never returns normally.
    */
   protected String error_expected(String str)
   {
      // Always throws, so the String return type only lets callers write "return
      // error_expected(...)".
      throw new Exception(get_line_num(),  str + " expected");
   }
 
   /** Must eat the next end of line character, so that an error response
    *  will be returned if no EOL char is found. 
    */
   public void must_eat_eol()
   {
      if(!eat_eol()) error_expected("EOL");
   }

   /** Must eat the next sequence of characters, so that an error 
    *  response will be returned if next characters are not found.
    */
   public void must_eat(String keyword)
   {
      if(!eat(keyword))
         error_expected('\"' + keyword + '\"');
   }

   /** Must grab the next integer from the source.*/
   public String must_get_next_int()
   { 
      if(!has_next_int())
         return error_expected("integer");
      
      return get_next_int();
   }

   /** Must grab the next id from the source.*/
   public String must_get_next_id()
   { 
      if(!has_next_id())
         return error_expected("id");

      return get_next_id();
   }

   /** Must grab the next symbol from the source.*/
   public String must_get_next_symbol()
   { 
      if(!has_next_symbol())
         return error_expected("symbol");
      
      return get_next_symbol();
   }

   /** Must grab the next string from the source.*/
   public String must_get_next_string()
   { 
      if(!has_next_string())
         return error_expected("string");
      
      return get_next_string();
   }
   /** Must grab the next comment from the source.*/
   public String must_get_next_comment()
   { 
      if(!has_next_comment())
         return error_expected("comment");

      return get_next_comment();
   }

   /** Must grab the next line from the source.*/
   public String must_get_next_line()
   { 
      if(!has_next_line())
         return error_expected("line");
           
      return get_next_line();
   }
      
   /** Must grab the next real from the source.*/
   public String must_get_next_real()
   { 
      if(!has_next_real())
         return error_expected("real");
   
      return get_next_real();
   }


   /** Extract the next contiguous sequence of characters 
    *  represented within the given string.<br>
    *  Does not eat whitespace.
    *@param charset  a string of characters that define the set of characters
    *                to be extracted.
    *@return extracted string 
    */
   public String get_next_seq(String charset)
   {
      StringBuffer buffer = new StringBuffer();
      int c = src.peek();
      
      // If c is -1 at end of input, indexOf(-1) finds nothing, so the loop stops.
      while(charset.indexOf(c) != -1)
      {
         buffer.append((char) src.read());
         c = src.peek();
      }
      
      return buffer.toString();
   }

   /** Extract the next integer.  Can be decimal
    *  binary, hex, or octal.<p>
    *  Possibly eats last whitespace, but not any extra.  If no match
    *  is found, function returns without affecting position.
    *@return extracted integer 
    */
   public String get_next_int()
   {
      if(filter_whitespace) 
         eat_whitespace(); 

      src.set_mark();
 
      // The sign is skipped only to peek at the first digit; the rewind puts it back so each
      // subtype parser reads it itself.
      if(src.peek() == '+' || src.peek() == '-')
         src.read();
     
      int c = src.peek();
      src.rewind_to_mark();

      // If next key char is a number, check for an integer subtype
      if(c >= '0' && c <= '9')
      {
         String int_str;

         // INTEGER SUBTYPES ACCEPTED
         //  0xff    Hex
         //  0b0101  Binary
         //  0c315   Octal
         //  255     Base 10

         if((int_str = get_next_hex_int()) != null) return int_str;
         if((int_str = get_next_binary_int()) != null) return int_str;
         if((int_str = get_next_octal_int()) != null) return int_str;
         if((int_str = get_next_decimal_int()) != null) return int_str;
       }

       // This character IS NOT an integer
       return null;
   }

   /** Attempts to eat the next base 10 integer in the token stream.<p>
    *  Does not eat extra whitespace if no match is found.
    *@return extracted decimal integer 
    */
   public String get_next_decimal_int()
   {
      if(filter_whitespace) eat_whitespace(); 
      src.set_mark();
      
      // Takes any run of '+' and '-', so "+-5" gives "+-5" here, but in the prefixed parsers
      // BigInteger rejects such a sign string.
      String u_sign = get_next_seq("+-");
      String decimals = get_next_seq(decimal_chars);
        
      if(decimals.length() == 0)
      {
         src.rewind_to_mark(); 
         return null;
      }
      
      // Clears the mark once the match succeeds, so later rewinds go only to marks set after this.
      src.clear_mark();

      return u_sign + decimals;
   }
   
   /** Attempts to eat the next binary encoded integer in the token stream.<p>
    *  Does not eat extra whitespace if no match is found.
    *@return extracted binary integer as a decimal string
    */
   public String get_next_binary_int()
   {
      if(filter_whitespace) eat_whitespace(); 
      src.set_mark();
      
      String u_sign = get_next_seq("+-");
      
      if( !src.eat( "0b" ) )
      {
         src.rewind_to_mark();
         return null;
      }
      
      String bins = get_next_seq(binary_chars);

      if(bins.length() == 0)
      {
         src.rewind_to_mark(); 
         return null;
      }
      
      src.clear_mark();

      // Returned in base 10, so "0b101" gives "5" and "-0b11" gives "-3".
      return new BigInteger(u_sign + bins, 2).toString(10);
   }

  /** Attempts to eat the next hex encoded integer in the token stream.<p>
    *  Does not eat extra whitespace if no match is found.
    *@return extracted hex integer as a decimal string
    */
   public String get_next_hex_int()
   {
      if(filter_whitespace) eat_whitespace(); 
      src.set_mark();

      String u_sign = get_next_seq("+-");
      
      if( !src.eat( "0x" ) )
      {
         src.rewind_to_mark();
         return null;
      }
      
      String hex_code = get_next_seq(hex_chars);

      if(hex_code.length() == 0)
      {
         src.rewind_to_mark();
         return null; 
      }
      
      src.clear_mark();
      // Example: "0xff" gives "255".
      return new BigInteger(u_sign + hex_code, 16).toString(10);      
   }

   /** Attempts to eat the next octal encoded integer in the token stream.<p>
    *  Does not eat extra whitespace if no match is found.
    *@return extracted octal integer as a decimal string
    */
   public String get_next_octal_int()
   {
      if(filter_whitespace) eat_whitespace(); 
      src.set_mark();
      
      String u_sign = get_next_seq("+-");
      
      if( !src.eat( "0c" ) )
      {
         src.rewind_to_mark();
         return null;
      }
      
      String octals = get_next_seq(octal_chars);
      
      if(octals.length() == 0)
      {
         src.rewind_to_mark();
         return null; 
      }
        
      src.clear_mark();
      // The 'c' prefix marks octal: "0c17" gives "15".
      return new BigInteger(u_sign + octals, 8).toString(10);      
   }

   /** Attempts to (eat) and return the next identifier.<p>
    *  Possibly eats last whitespace, but not any extra.  If no match
    *  is found, function returns without affecting position.
    *@return extracted identifier 
    */
   public String get_next_id()
   {
      if(filter_whitespace) eat_whitespace();
      int c = src.peek();

      if((c >= 'a' && c <= 'z') || (c >= 'A' && c<= 'Z') || c == '_')
      {
         StringBuffer buffer = new StringBuffer();
         c = src.peek();
            
         // Digits are allowed after the first character, so "a1_b" is one identifier, while "1a"
         // is not one.
         while((c >= 'a' && c <= 'z') || (c >= 'A' && c<= 'Z') ||
            (c >= '0' && c <= '9') || c == '_')
         {
            src.read();
            buffer.append( (char)c );
            c = src.peek();
         }

         return buffer.toString();
      }
      
      return null;
   }
   /** Removes all symbols from symbol list */
   public void clear_symbol_list()
      { symbols_of_length.clear(); }
   
   /** adds symbol to the symbol list.  */
   public void add_symbol(String symbol)
   {
      int len = symbol.length();
      // symbols_of_length is indexed by symbol length, with null in lengths that have no symbols;
      // index 0 is never searched.
      while(symbols_of_length.size() <= len)
         symbols_of_length.add( null );
      
      if(symbols_of_length.get(len) == null)
         symbols_of_length.set(len, new Vector<Object>() );
      
      symbols_of_length.get(len).add( symbol );
   }

   /** Extract the next non-alphanumeric symbol.<p>
    *  Longer registered symbols are tried first.
    *  Possibly eats last whitespace, but not any extra.  If no match
    *  is found, function returns without affecting position.
    *@return extracted symbol
    */
   public String get_next_symbol()
   {                                                                               
      if(filter_whitespace) eat_whitespace();
      
      // Fails on control characters, space and end of input (-1).
      if(src.peek() <= ' ' ) return null;
      
      // Lengths are tried from longest down, so if "<=" and "<" are both added, "<=" wins on input
      // "<=".
      for(int i = symbols_of_length.size() - 1; i >= 1; i--)
      {
         if( symbols_of_length.get( i ) != null )
         {
            Vector symbol_list = symbols_of_length.get(i);
            
            for(int j = 0; j < symbol_list.size(); j++)
            {
               String symbol = symbol_list.get( j ).toString();
               
               if(src.eat( symbol )) return symbol;
            }
         }
      }
      
      // No predefined symbol was found. Consume a single character,
      // which is currently not in the list of reserved characters...
      int c = src.peek();

      // Letters, digits and '_' are left for ids and numbers; any other single character is
      // returned as a one-character symbol.
      if((c >= 'a' && c <= 'z') ||
         (c >= 'A' && c<= 'Z') ||
         (c >= '0' && c <= '9') ||
         c == '_' || c == ' ') return null;

      src.read();
      return (char) c + "";
   }

   protected int hex_char_to_value(int c)
   {
      if(c >= '0' && c <= '9')
         return c - '0';
      else if(c >= 'a' && c <= 'f')
         return (c - 'a') + 10;
      else if(c >= 'A' && c <= 'F')
         return (c - 'A') + 10;
      else return -1;
   }

   /** Extract an escaped string character code using the caret syntax.<p>
    *  Expects the caret character ('^') at the current position.<p>
    *@return extracted character code or -1 if no match is found.
    */
   public int read_caret_escape_string_char()
   {
      if(src.peek() != '^') return -1;
      src.read();
      
      int c = src.peek();
      
      // Only '@' through '_' form a control code; otherwise the caret is returned and the next
      // character is left unread.
      if(c < '@' || c > '_') return '^';
      
      // Example: "^A" gives 1 and "^@" gives 0.
      return src.read() - '@';
   }

   /** Extract an escaped string character code using backslash + hex syntax.<p>
    *  Expects the backslash character ('\\') at the current position.
    *  If two hex characters follow, they are combined into a character
    *  code; otherwise the escaped character is returned, with n, r and t
    *  translated to their control characters.<p>
    *@return extracted character code or -1 if no match is found.
    */
   public int read_backslash_escape_string_char()
   {
      if(src.peek() != '\\') return -1;
      src.read();
      
      // Take 2 hex ASCII chars 
      int c = src.read();
      int v1 = hex_char_to_value(c);
      
      if(v1 >= 0)
      {
         int v2 = hex_char_to_value(src.peek());
         // If only one hex digit follows, that digit is returned as a literal, so "\a" gives 'a'
         // and not 10.
         if(v2 == -1) return c;
         src.read();
         
         // Two hex digits make one byte: "\4A" gives 0x4A, which is 74.
         return (v1 << 4) | (v2 & 0x0f); 
      }

      // Accept specially accepted escapes
      switch(c)
      {
         case 'n':  return '\n';
         case 't':  return '\t';
         case 'r':  return '\r';
      };

      return c;
   }

   /** Extract an unicode character code using backquote syntax.<p>
    *  Expects the backquote character ('`') at the current position,
    *  followed by four hex characters.<p>
    *@return extracted character code or -1 if no match is found
    */
   public int read_backquote_unicode_string_char()
   {
      if(src.peek() != '`') return -1;       
      // peek(1) through peek(4) are read after the backquote has been consumed, so which
      // characters they see depends on how gkMarkReader counts peek offsets.
      int c = src.read();
         
      int v1 = hex_char_to_value(src.peek(1));
      int v2 = hex_char_to_value(src.peek(2));
      int v3 = hex_char_to_value(src.peek(3));
      int v4 = hex_char_to_value(src.peek(4));

      if(v1 == -1 || v2 == -1 || v3 == -1 || v4 == -1)
         return c;
      
      src.read(); src.read(); src.read(); src.read();
      
      // Example: "`00e9" gives 0xE9, which is 233.
      return (v1 << 12) | (v2 << 8) | (v3 << 4) | v4;  
   }

   /** Extract an escaped string character, represented using escape sequence.<p>
    *@return extracted character code
    */
   public int read_string_char()
   {
      int c_escape = read_caret_escape_string_char();
      if(c_escape != -1) return c_escape;

      int b_escape = read_backslash_escape_string_char();
      if(b_escape != -1) return b_escape;

      // Returns -1 when no escape form starts here; callers must check for it.
      return read_backquote_unicode_string_char();
   }

   public void clear_string_delimiters()
      { string_begin_chars.clear(); string_end_chars.clear(); }

   public void add_string_delimiters(String begin, String end)
   {
      string_begin_chars.add( begin );
      string_end_chars.add( end );
   }

   public int get_string_delimiter_index()
   {
      int len = string_begin_chars.size();
      
      // Delimiters are tried in the order added, so when one begin string is a prefix of another,
      // the one added first wins.
      for(int i = 0; i < len; i++)
         if( src.eat( string_begin_chars.get( i ).toString() )) 
            return i;

      return -1;
   }

   protected void on_unterminated_string() { }

   /** Extract the next String.<p>
    *  Attempts to eat the ending delimiter of the string.<p>
    *  Possibly eats last whitespace, but not any extra.  If no match
    *  is found, function returns without affecting position.
    */
   public String get_next_string()
   {
      if(filter_whitespace) eat_whitespace();
      
      int delim_index = get_string_delimiter_index();
      if(delim_index == -1) return null;
      
      String end_symbol = string_end_chars.get( delim_index ).toString();
      StringBuffer buffer = new StringBuffer();

      // Escape sequences are not decoded here; the body is copied raw until the end delimiter.
      while(!src.eat( end_symbol ))
      {
         int c = src.peek();         
         // A string may not run past a line break; on that or end of input the hook is called and
         // the text read so far is returned.
         if(c == '\n' || c == '\r' || c == -1)
         {  
            on_unterminated_string();
            break;
         }
         else buffer.append( (char) src.read() );
      }

      return buffer.toString();
   }

   public void clear_comment_delimiters()
      { comment_begin_chars.clear(); comment_end_chars.clear(); }

   public void add_comment_delimiters(String begin, String end)
   {
      comment_begin_chars.add( begin );
      comment_end_chars.add( end );
   }

   public int get_comment_delimiter_index()
   {
      int len = comment_begin_chars.size();
      
      for(int i = 0; i < len; i++)
         if( src.eat( comment_begin_chars.get( i ).toString() )) 
            return i;

      return -1;
   }

   protected void on_unterminated_comment() { }

   /** Extract the next comment.<p>
    *  If the comment is a single line comment, does not eat the EOL.
    */
   public String get_next_comment()
   {
      if(filter_whitespace) eat_whitespace();
      
      int delim_index = get_comment_delimiter_index();
      if(delim_index == -1) return null;
      
      // A null end delimiter makes a comment that runs to the end of the line.
      Object end = comment_end_chars.get( delim_index );
      String end_symbol = null;

      if( end != null )
         end_symbol =  end.toString();
      
         StringBuffer buffer = new StringBuffer();
         // The returned text includes its begin and end delimiters.
         buffer.append( comment_begin_chars.get( delim_index ).toString() );
         
         while(end_symbol == null || !src.eat( end_symbol ))
         {
            int c = src.peek();
            if(c == -1) { on_unterminated_comment(); break; } 
            // For a line comment the line break is left in the source for eat_eol().
            if(end_symbol == null && (c == '\n' || c == '\r')) break;
            
            buffer.append( (char) src.read() ); 
         }
         
         if( end_symbol != null )
            buffer.append( end_symbol );

         return buffer.toString();
   }

   public String get_next_line()
   {
      // Returns null only at end of input; an empty line gives "".
      if(src.peek() == -1) return null;
      
      StringBuffer buffer = new StringBuffer();
      int c = src.read();
      
      while(c != '\n' && c != '\r' && c != -1)
      {
         buffer.append( (char) c );
         c = src.read();
      }

      // A "\r\n" pair is eaten as a single line break.
      if(c == '\r' && src.peek() == '\n')
         src.read();

      return buffer.toString();
   }

   protected String parse_real_exponent()
   {  
      int c = src.peek();
      
      if( c != 'e' && c != 'E')
         return "";
   
      // A mark is set so that "e" with no digits after it (as in "2e") is put back rather than
      // eaten.
      src.set_mark();            
      src.read();
      String exp_int = get_next_decimal_int();
      
      if(exp_int == null)
      {
         src.rewind_to_mark(); 
         return "";
      }
      
      src.clear_mark();
      // The exponent is written back as lowercase "e" even if the source had "E".
      return "e" + exp_int;
   }
   
   /** Extract the next real number.<p>
    *  [+-]?[0-9]+(\.[0-9]+)?(e[+-]?[0-9]+)?
    *@return extracted real number
    */
   public String get_next_real()
   {
      if(filter_whitespace) eat_whitespace();
      src.set_mark();           
      
      String u_sign = get_next_seq("+-");
      String int_part = get_next_seq(decimal_chars);
      
      if(int_part.length() == 0)
      {
         src.rewind_to_mark(); 
         return null;
      }
      
      // After the integer part is accepted, a new mark is set so only a bad fraction gets rolled
      // back.
      src.clear_mark();
      src.set_mark();
      
      String real_number = u_sign + int_part;
      String fraction = "";
      
      // eat() skips whitespace when filtering is on, so "1 .5" reads as "1.5".
      if(eat("."))
      {
         fraction = get_next_seq(decimal_chars);
         
         if(fraction.length() == 0)
         {
            src.rewind_to_mark(); 
            // "3." gives "3" with the dot put back, and no exponent is parsed after it.
            return real_number;
         }

         real_number += "." + fraction;
      } 

      src.clear_mark();
      String exp_str = parse_real_exponent();

      return real_number + exp_str;
   }

   /** Extract the next raw character.<p>
    *@return character read
    */
   public int get_next_char() { return src.read(); }

   /** Sets the source 
    *@param new_src  Source from which to read
    */
   public void set_source(gkMarkReader new_src) { src = new_src; }
   /**
    * set_source() neither resets original_line nor sets context.
    */
   public void set_source(Reader reader) { set_source(new gkMarkReader( reader )); }
   public void set_source(InputStream stream) { set_source(new InputStreamReader( stream )); }
   public void set_source(String text) { set_source(new StringReader( text )); }
   

   /** Obtains the current line number of the file.<p>
    *@return the line number 
    */
   public int get_line_num() { return src.get_line_num(); }

   /** Sets the line number of the reader file
    *@param line new line number intended 
    */
   public void set_line_num(int line) { src.set_line_num(line); }

   /** Obtains the current column number of the file.<p>
    *@return the column number 
    */
   public int get_column_num() { return src.get_column_num(); }

   /** Sets the column number of the reader file
    *@param col new column number intended 
    */
   public void set_column_num(int col) { src.set_column_num(col); }
   
   /**
    * Inner class, so it captures original_line when it is created and reads context and the column
    * at print time.
    */
   protected class Exception extends RuntimeException
   { 
      protected String error_mesg;
      protected int line = 0;
      protected String full_line;
      
      public Exception(String error_mesg)
      {
         this.error_mesg = error_mesg;
         // Copied when the exception is made, so the printed line is the one current at the throw.
         full_line = original_line;
      }
      
      public Exception(int line, String error_mesg)
      {
         this.error_mesg = error_mesg;
         this.line = line;
         full_line = original_line;
      }
      
      public String toString()
      {
         String error_str;
         
         // Line 0 means no line number was given, so only the message is printed.
         if(line == 0)
            error_str = error_mesg;
         
         else if(context == null)
            error_str = "Line " + line + " - " + error_mesg;
         
         else 
            error_str = context + " line "+line + " - " + error_mesg;
         
         error_str += "\n  ";
         error_str += full_line +"\n  ";

         // Pads to the reader's column as it is when toString() runs, so the caret sits under that
         // position of full_line.
         for(int i = 1; i < get_column_num(); i++)
            error_str += " ";
         
         return error_str + "^";
      }
      
      public int get_line() { return line; }
   }
}
