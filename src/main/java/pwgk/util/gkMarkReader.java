package pwgk.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * gkScanner's character source: a Reader with look-ahead, nested marks to rewind to, and line and
 * column numbers counted from 1. Characters read from the Reader are kept, so a rewind can go
 * back to any mark.
 */
public class gkMarkReader
{
   protected Reader reader;
   /**
    * The buffer is never trimmed, so the whole input read so far stays in memory. This is what
    * lets a rewind reach any mark.
    */
   protected StringBuilder buffer = new StringBuilder();
   protected boolean reader_done = false;
   protected int pos = 0;
   protected int line_num = 1;
   protected int column_num = 1;
   /** Each mark holds {position, line, column}. */
   protected Vector<int[]> marks = new Vector<int[]>();

   public gkMarkReader(Reader reader) { this.reader = reader; }

   /** Makes sure the buffer holds the char at pos + ahead, if the input has one. */
   protected boolean fill(int ahead)
   {
      try
      {
         // Reads one char at a time, and only as far as the caller looks ahead.
         while(!reader_done && buffer.length() <= pos + ahead)
         {
            int c = reader.read();
            if(c == -1) reader_done = true;
            else buffer.append((char) c);
         }
      }
      catch(IOException e) { reader_done = true; }
      return buffer.length() > pos + ahead;
   }

   /** The next char, or -1 at the end. */
   public int peek() { return peek(1); }

   /** The n-th char ahead, where peek(1) is peek(); -1 past the end. */
   public int peek(int n) { return fill(n - 1) ? buffer.charAt(pos + n - 1) : -1; }

   /** Reads the next char, or -1 at the end. "\r\n", "\r" and "\n" each end one line. */
   public int read()
   {
      int c = peek();
      if(c == -1) return -1;
      pos++;
      // A '\r' followed by '\n' only advances the column. The '\n' then ends the line, so "\r\n"
      // counts one line.
      if(c == '\n' || (c == '\r' && peek() != '\n'))
      {
         line_num++;
         column_num = 1;
      }
      else column_num++;
      return c;
   }

   /** Tells whether s comes next, consuming nothing. */
   public boolean next_matches(String s)
   {
      for(int i = 0; i < s.length(); i++)
         if(peek(i + 1) != s.charAt(i)) return false;
      return true;
   }

   /** Consumes s only if it comes next. */
   public boolean eat(String s)
   {
      if(!next_matches(s)) return false;
      // Goes through read so that line and column follow the consumed text.
      for(int i = 0; i < s.length(); i++) read();
      return true;
   }

   /**
    * Marks nest. Each rewind_to_mark or clear_mark pops the newest, so calls must pair with
    * set_mark.
    */
   public void set_mark() { marks.add(new int[] { pos, line_num, column_num }); }

   /** Returns to the newest mark and drops it. */
   public void rewind_to_mark()
   {
      // With no mark set, Vector.remove(-1) throws ArrayIndexOutOfBoundsException.
      int[] mark = marks.remove(marks.size() - 1);
      pos = mark[0];
      line_num = mark[1];
      column_num = mark[2];
   }

   /** Drops the newest mark without moving. */
   public void clear_mark() { marks.remove(marks.size() - 1); }

   public int get_line_num() { return line_num; }
   /**
    * Changes only the reported numbers. The read position stays where it is.
    */
   public void set_line_num(int line) { line_num = line; }
   public int get_column_num() { return column_num; }
   public void set_column_num(int col) { column_num = col; }
}
