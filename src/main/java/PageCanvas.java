/*
 * Lays the reader's text out as a page of lines that fit the screen width, drawing each line with
 * a bitmap font and an optional clock strip with a progress bar. paint walks the text from
 * reader.position, wraps, hyphenates and justifies each line, and records where every line began
 * in lineStarts and lineStartChars. jumpToLine reads those records to move forward, while
 * scrollUpLines walks the text backwards to move back. breakChar carries the character assumed to
 * precede reader.position into the next paint, and keyPressed ties the moves to keys before
 * repainting and saving the position.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PageCanvas extends Canvas
{
	public BookReader reader;
	public int width;
	public int height;
	public int linesHeight;
	public int lineHeight;
	public int topOffset;
	public int linesPerPage;
	public int linesDrawn;
	/**
	 * Text offset where each painted line begins, plus one slot for the offset after the last
	 * drawn line, so it holds linesPerPage + 1 entries.
	 */
	public int[] lineStarts;
	/**
	 * Character that preceded each recorded line start; '\n' marks a paragraph start, where up to
	 * three leading spaces are kept as an indent.
	 */
	public char[] lineStartChars;
	/**
	 * Character assumed to come before reader.position when paint begins; it becomes the first
	 * line's starting pc.
	 */
	public char breakChar;
	public BitmapFont textFont;
	public BitmapFont clockFont;
	public int spaceWidth;
	public int hyphenWidth;
	public String searchQuery;
	public String chapterTitle;
	public int searchPos;
	public boolean clockVisible;

	public PageCanvas(BookReader reader)
	{
		setFullScreenMode(true);
		this.reader = reader;
		width = getWidth();
		textFont = new BitmapFont("/fonts/default");
		clockFont = new BitmapFont("/fonts/clock");
		lineHeight = textFont.height - reader.lineOverlap;
		spaceWidth = textFont.charWidth(' ');
		hyphenWidth = textFont.charWidth('-');
		breakChar = '\n';
		searchPos = -1;
		clockVisible = true;
		topOffset = (reader.clockPlacement == 1) ? clockFont.height : 0;
		height = getHeight();
		// The clock strip's height is taken from the text area even when the clock sits at the
		// bottom. For example, height 320, adjust 0, clock 16 and lineHeight 14 give 304 / 14 = 21
		// lines.
		linesHeight = height+reader.pageHeightAdjust-clockFont.height;
		linesPerPage = linesHeight / lineHeight;
		lineStarts = new int[linesPerPage + 1];
		lineStartChars = new char[linesPerPage + 1];
	}
	
	/**
	 * Widens a line by count extra spaces spread over its interior gaps, skipping any leading
	 * indent. Example: count 5 over 2 gaps gives add 2 and rem 1, so the rightmost gap gets 3
	 * spaces and the left one 2.
	 */
	public static final void justifyLine(StringBuffer s, int count)
	{
		if( count <= 0 )
			return;
		int i = 0, l = s.length();
		for(i = 0; s.charAt(i) == 0x20; i++);
		int gaps = 0;
		for(; ++i < l;)
			if( s.charAt(i) == 0x20 )
				gaps++;
		if( gaps != 0 )
		{
			int add = count / gaps;
			int rem = count % gaps;
			do
			{
				// Walks backwards so that inserting at i never shifts the gaps still to be
				// visited; it stops once every gap is handled and so never reaches the indent.
				if( s.charAt(--i) == 0x20 )
				{
					for(int j = 0; j < add; j++)
						s.insert(i, ' ');
					if( rem != 0 )
					{
						s.insert(i, ' ');
						rem--;
					}
					gaps--;
				}
			}
			while( gaps != 0 );
		}
	}
	
	private static boolean isBreakChar(char c)
	{
		return c == ' ' || c == '!' || c == '.' || c == ',' || c == ';' || c == '?'
				|| c == '-' || c == '+' || c == '=' || c == ')' || c == '}'
				|| c == ']' || c == '\\' || c == '/' || c == ':' || c == '>';
	}
	
	/**
	 * Called when the last appended character pushed the line past width. Cuts the line at a break
	 * character, or hyphenates, then justifies it, and returns how many trailing characters paint
	 * must re-read for the next line.
	 */
	public final int wrapLastWord(StringBuffer s, int lineWidth) {
		int l = s.length();
		int i = l - 1;

		char last = s.charAt(i);
		char prelast = s.charAt(i - 1);

		// A break right before the overflowing character: a space there is dropped with that
		// character, and only the one character is handed back.
		if( isBreakChar(prelast) )
		{
			if( prelast == 0x20 )
			{
				s.delete(i - 1, l);
				lineWidth -= spaceWidth + textFont.charWidth(last);
			}
			else
			{
				s.delete(i, l);
				lineWidth -= textFont.charWidth(last);
			}
			justifyLine(s, (width - lineWidth) / spaceWidth);
			return 1;
		}

		// After each step, lineWidth covers only s[0..i-1]. Example "go home" (l = 7) overflowing
		// on 'e': at i = 5, 'o' is a vowel followed by the letter 'm', so the line becomes "go
		// ho-" and 2 characters, "me", are returned.
		for(; i>1; i--)
		{
			char prev = last;
			last = s.charAt(i - 1);
			lineWidth -= textFont.charWidth(prev);
			
			// A break at i - 2 moves s[i-1..l-1] to the next line, which is l - i + 1 characters;
			// a space there is dropped and not re-read.
			if( isBreakChar(s.charAt(i - 2)) )
			{
				if( s.charAt(i - 2) == 0x20 )
				{
					s.delete(i - 2, l);
					lineWidth -= spaceWidth + textFont.charWidth(last);
				}
				else
				{
					s.delete(i - 1, l);
					lineWidth -= textFont.charWidth(last);
				}
				justifyLine(s, (width - lineWidth) / spaceWidth);
				return l - i + 1;
			}
			else if( i + 1 < l )
			{
				// Hyphenation needs at least two characters after the split, with a letter at i +
				// 1, and a vowel-then-letter or consonant-then-consonant pair at the split.
				if( CharUtils.isLetter(s.charAt(i+1)) )
				{
					boolean hyphenate = (CharUtils.isVowel(last) && CharUtils.isLetter(prev))
							|| (CharUtils.isConsonant(last) && CharUtils.isConsonant(prev));
					if( hyphenate )
					{
						s.delete(i, l);
						s.insert(i, '-');
						lineWidth += hyphenWidth;
						justifyLine(s, (width - lineWidth) / spaceWidth);
						return l - i;
					}
				}
			}
		}
		// With no break or hyphen point found, the word is split bare at the overflow and the line
		// is not justified.
		s.deleteCharAt(l - 1);
		return 1;
	}
	
	public final void paint(Graphics g)
	{
		g.setColor(reader.colorRgb);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(),g.getClipHeight());
		g.setColor(reader.colorRgb);
		
		// pageStart keeps this page's start; UP and LEFT test it after position has been moved on.
		int pos = reader.pageStart = reader.position;
		char pc, c;
		pc = breakChar;
		boolean endOfText = false;
		String lineText;
		linesDrawn = 0;
		for(int numLine = 0; endOfText == false && numLine < linesPerPage; numLine++)
		{
			lineStarts[numLine] = pos;
			lineStartChars[numLine] = pc;
			linesDrawn++;
			int lineWidth = 0;
			StringBuffer lineBuffer = new StringBuffer();
			do
			{
				// Spaces after a paragraph start are kept only as an indent of at most three;
				// other repeated or line-leading spaces are dropped.
				c = reader.byteAt(pos++);
				if( c == 0x20 )
				{
					if( pc == '\n' )
					{
						if( lineBuffer.length() < 3)
						{
							lineBuffer.append(c);
							lineWidth += spaceWidth;
						}
						continue;
					}
					else if( pc == 0x20 || lineBuffer.length() == 0 )
						continue;
				}
				else if( c == 0 )
				{
					// A zero byte marks the end of the text and ends both loops.
					endOfText = true;
					break;
				}
				else if( c == '\n' )
				{
					// Peeks without consuming. A newline followed by a space or another newline
					// ends the paragraph, while a lone newline is joined into the text as a space.
					c = reader.byteAt(pos);
					if( c == 0x20 || c == '\n')
					{
						pc = '\n';
						break;
					}
					c = 0x20;
				}
				
				lineBuffer.append(c);
				lineWidth += textFont.charWidth(c);
				pc = c;
			}
			while(lineWidth <= width);
			
			// The first paragraph-start line painted while no title is set becomes the chapter
			// title, cut at the last space at or before index 16 when longer.
			if( chapterTitle == null && lineStartChars[numLine] == '\n' )
			{
				String chapter = lineBuffer.toString().trim();
				if(chapter.length() > 0)
				{
					if(chapter.length() > 16)
					{
						int spacePos = 16;
						for(; spacePos>0; spacePos--)
							if( chapter.charAt(spacePos) == 0x20 )
									break;
						chapter = chapter.substring(0, spacePos);
					}
					chapterTitle = CharUtils.decodeString(chapter);
				}
			}

			// An overflow on a space or newline only drops that space. Otherwise pos moves back by
			// wrapLastWord's count so those characters open the next line.
			if( lineWidth > width )
			{
				if (pc == 0x20 || pc == '\n')
				{
					lineBuffer.deleteCharAt(lineBuffer.length() - 1);
					lineWidth -= spaceWidth;
					justifyLine(lineBuffer, (width - lineWidth) / spaceWidth);
				}
				else
					pos -= wrapLastWord(lineBuffer, lineWidth);
			}
			lineText = lineBuffer.toString();
			
			textFont.drawString(g, 0, topOffset+numLine*lineHeight, lineText);
		}
		// The extra slot holds where the next page starts, which DOWN reaches through
		// jumpToLine(linesPerPage).
		lineStarts[linesDrawn] = pos;
		lineStartChars[linesDrawn] = pc;
		
		if( clockVisible )
		{
			StringBuffer clockText = new StringBuffer();
			Date currentTime = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentTime);

			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
	    
			if( hour < 10 )
				clockText.append('0');
			clockText.append(hour).append(':');
			if( minute < 10 )
				clockText.append('0');
			clockText.append(minute);
			// map characters to the clock font's glyph indices ('0' -> 1, ':' -> 11)
			for(int i=0; i<clockText.length(); i++)
				if( clockText.charAt(i) > 0x20 )
					clockText.setCharAt(i, (char)(clockText.charAt(i)-'0'+1));
			
			int clockHeight = clockFont.height;
			int yClock = (reader.clockPlacement == 1) ? 0 : height+reader.pageHeightAdjust-clockFont.height;
			g.setColor(0xCCE4FF);
			g.fillRect(0, yClock, width, yClock + clockHeight);
			clockFont.drawString(g, 0, yClock, clockText.toString());

			int clockWidth = clockFont.stringWidth(clockText.toString());
			int progressWidth = width - clockWidth;
			// Page share of the bar: 500 characters on the page out of 10000, with progressWidth 200,
			// gives 10 px. The bar is at least 3 px so it stays visible.
			int barWidth = (pos-reader.position)*progressWidth / reader.textLength;
			if( barWidth < 3 )
				barWidth = 3;
			// Offset of the page within the book, such as position 5000 of 10000 over 200 px
			// giving a bar that starts 100 px right of the clock.
			int barX = reader.position*progressWidth / reader.textLength;
			g.setColor(0xFF0000);
			g.fillRect(clockWidth + barX, yClock, barWidth, clockHeight);		
		}
	}
	
	/**
	 * Moves back by counting raw character widths from position - 1, closing a line at each
	 * newline or width overflow, without the space collapsing or word wrapping that paint applies.
	 */
	public final void scrollUpLines(int numLines)
	{
		int pos = reader.position;
		int lineWidth = 0;
		breakChar = '\n';
		for(pos--; pos >= 0 && numLines > 0; pos--)
		{
			char c = reader.byteAt(pos);
			if( c == '\n' )
			{
				lineWidth = 0;
				numLines--;
				breakChar = '\n';
				continue;
			}
			if( (lineWidth += textFont.charWidth(c)) > width )
			{
				lineWidth = 0;
				numLines--;
				breakChar = ' ';
			}
		}
		// The loop's last decrement leaves pos one before the character that closed the final
		// line, or at -1, so this steps back onto it or onto 0.
		pos++;
		reader.position = pos;
	}
	
	public final void jumpToLine(int line)
	{
		// A short page means the end of the text was reached, so forward moves are ignored there.
		if( linesDrawn == linesPerPage )
		{
			if( line > linesPerPage )
				line = linesPerPage;
			reader.position = lineStarts[line];
			breakChar = lineStartChars[line];
		}
	}
	
	public final void goToPosition(int pos)
	{
		// Integer.MAX_VALUE asks for the end of the book; half a page is scrolled back so the
		// final text shows.
		if( pos == Integer.MAX_VALUE )
		{
			reader.position = reader.textLength;
			System.out.println(reader.position);
			scrollUpLines(linesPerPage / 2);
		}
		else
		{
			reader.position = pos;
		}
	}
	
	public final void keyPressed(int keyCode)
	{
		switch(keyCode)
		{
			case -20:
			case 20:
				if( clockVisible == true )
				{
					clockVisible = false;
					topOffset = 0;
					linesHeight = height+reader.pageHeightAdjust;
					linesPerPage = linesHeight / lineHeight;
					
					// Both arrays are sized from linesPerPage, so they are rebuilt whenever the
					// clock strip is toggled.
					lineStarts = null;
					lineStartChars = null;
					lineStarts = new int[linesPerPage + 1];
					lineStartChars = new char[linesPerPage + 1];
				}
				else
				{
					clockVisible = true;
					topOffset = (reader.clockPlacement == 1) ? clockFont.height : 0;
					linesHeight = height+reader.pageHeightAdjust-clockFont.height;
					linesPerPage = linesHeight / lineHeight;
					
					lineStarts = null;
					lineStartChars = null;
					lineStarts = new int[linesPerPage + 1];
					lineStartChars = new char[linesPerPage + 1];
				}
				break;
			case KEY_STAR:
				// repeat the last search; without one, fall through to the menu
				if( searchPos >= 0 )
				{
					// Searches again from just past the previous match.
					searchPos = reader.findText(searchPos+searchQuery.length(), searchQuery);
					if( searchPos >= 0 )
					{
						reader.position = searchPos;
						break;
					}
					else
					{
						reader.showError("\u041f\u043e\u0434\u0441\u0442\u0440\u043e\u043a\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430", this);
						// Returns without repainting or saving, since the position is unchanged.
						return;
					}
				}
			case KEY_POUND://'#'
				new MainMenu(this);
				return;
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9:
				// KEY_NUM1..KEY_NUM9 map to 1..9, making that painted line the new first line.
				jumpToLine(keyCode - KEY_NUM0);
				break;
			case KEY_NUM0:
				new BookmarkList(this, this);
				return;
			default:
				switch(getGameAction(keyCode))
				{
					case UP:
						// pageStart holds the start of the last painted page. At 0 there is
						// nothing above to scroll to.
						if( reader.pageStart > 0 )
							scrollUpLines(linesPerPage);
						repaint();
						reader.savePosition();
						return;
					// The page after the current one starts at lineStarts[linesPerPage].
					case DOWN:
						jumpToLine(linesPerPage);
						repaint();
						reader.savePosition();
						return;
					case RIGHT:
						// Advances by one line.
						jumpToLine(1);
						repaint();
						reader.savePosition();
						return;
					case LEFT:
						if( reader.pageStart > 0 )
							scrollUpLines(1);
						repaint();
						reader.savePosition();
						return;
				}
				// Keys with no mapped action neither repaint nor save.
				return;
		}
		// Shared tail for the cases that break out of the switch.
		repaint();
		reader.savePosition();
		return;
	}
}
