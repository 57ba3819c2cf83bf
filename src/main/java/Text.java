/*
 * Wraps a String and breaks it into display lines. wrapText first splits on newlines and trims
 * each part of spaces, then re-breaks each non-empty part at spaces so that each line measured by
 * the FontFitter fits the width where possible.
 */
import java.util.Vector;

public final class Text
{
	public Text()
	{
		super();
	}
	
	public Text(String text)
	{
		this.value = text;
	}
	
	/**
	 * A null value on this returns other itself, and a null value on other returns this; only when
	 * both are set is a new Text built.
	 */
	public final Text cat(Text other)
	{
		if (this.value == null)
		{
			return other;
		}
		if (other.value != null)
		{
			return new Text(this.value.concat(other.value));
		}
		return this;
	}
	
	private char charAt(int index)
	{
		return this.value.charAt(index);
	}
	
	public final boolean equalsText(Text other)
	{
		return this.value.equals(other.value);
	}
	
	public final Text substring(int start, int end)
	{
		return new Text(this.value.substring(start, end));
	}
	
	/**
	 * Strips only spaces; an all-space value gives an empty Text, and an empty value returns this.
	 */
	private Text trim()
	{
		if (this.value.length() > 0)
		{
			int start = 0;
			while (start < this.value.length() && this.charAt(start) == ' ')
			{
				++start;
			}
			int end = this.value.length() - 1;
			while (end >= start && this.charAt(end) == ' ')
			{
				--end;
			}
			return this.substring(start, end + 1);
		}
		return this;
	}
	
	/**
	 * Returns null without a fitter. Parts are processed from last to first, so lines inserted at
	 * index i leave the earlier parts unmoved. Text grows word by word; once it is too wide, it is
	 * cut at its last space and restarts after it. A single word wider than the limit stays whole
	 * on its own line. E.g. "aa bb cc" with room for five characters gives "aa bb" and "cc".
	 */
	public final Text[] wrapText(int width, FontFitter fontFitter)
	{
		if (fontFitter != null)
		{
			Vector lines = new Vector();
			int len = this.value.length();
			int lineStart = 0;
			int lineEnd;
			do
			{
				if ((lineEnd = this.value.indexOf('\n', lineStart)) == -1)
				{
					lineEnd = len;
				}
				lines.addElement(this.substring(lineStart, lineEnd).trim());
			}
			while ((lineStart = lineEnd + 1) < len);
			for (int i = lines.size() - 1; i >= 0; --i)
			{
				Text segment;
				if ((segment = (Text) lines.elementAt(i)) != null && segment.value.length() > 0)
				{
					lines.removeElementAt(i);
					int segLen = segment.value.length();
					int wordStart = 0;
					int insertAt = i;
					for (int pos = 0; pos < segLen; ++pos)
					{
						if (segment.charAt(pos) == ' ' || pos == segLen - 1)
						{
							int wordEnd = pos;
							if (pos == segLen - 1)
							{
								++wordEnd;
							}
							Text word = segment.substring(wordStart, wordEnd);
							if (fontFitter.measureWidth(word) > width)
							{
								int spaceIdx;
								if ((spaceIdx = word.value.lastIndexOf(' ')) >= 0)
								{
									lines.insertElementAt(word.substring(0, spaceIdx), insertAt);
									pos = wordStart + spaceIdx;
								}
								else
								{
									lines.insertElementAt(word, insertAt);
								}
								wordStart = pos + 1;
								++insertAt;
							}
							else
							{
								if (pos == segLen - 1)
								{
									lines.insertElementAt(word, insertAt);
								}
							}
						}
					}
				}
			}
			int count;
			Text[] result = new Text[count = lines.size()];
			for (int ii = 0; ii < count; ++ii)
			{
				result[ii] = (Text) lines.elementAt(ii);
			}
			return result;
		}
		return null;
	}
	
	String value;
}
