/*
 * Builds a string from a pattern in which % introduces a one-character specifier (s, d or c) and
 * %% gives a literal percent sign. Setting a pattern clears the buffer and copies text up to the
 * first specifier. Each append checks its type against the pending specifier, writes the value and
 * advances. Once the pattern is used up, appends do nothing.
 */
package userapp;

public class MessageFormatter {
	private StringBuffer buffer;
	private String pattern;
	private int position;
	private boolean finished;
	private char specifier;
	private static final String OUT_OF_SPECIFIERS_MESSAGE = "out of format specifiers";

	public MessageFormatter(int size) {
		buffer = new StringBuffer(size);
		// With no pattern the formatter starts finished, so appends are ignored until setPattern
		// is called.
		finished = true;
	}

	public MessageFormatter(int size, String format) {
		buffer = new StringBuffer(size);
		setPattern(format);
	}

	public MessageFormatter setPattern(String format) {
		pattern = format;
		return reset();
	}

	private MessageFormatter reset() {
		buffer.delete(0, buffer.length());
		position = 0;
		finished = false;
		advance();
		return this;
	}

	public MessageFormatter appendString(String value) {
		if (finished) {
			return this;
		}
		// A mismatch, such as appendString while %d is pending, throws and leaves the position
		// where it was.
		if (specifier != 's') {
			throw new IllegalArgumentException("not a string");
		}
		buffer.append(value);
		advance();
		return this;
	}

	public MessageFormatter appendInt(int value) {
		if (finished) {
			return this;
		}
		if (specifier != 'd') {
			throw new IllegalArgumentException("not an int");
		}

		buffer.append(value);
		advance();
		return this;
	}

	public MessageFormatter appendChar(char character) {
		if (finished) {
			return this;
		}
		if (specifier != 'c') {
			throw new IllegalArgumentException("not a char");
		}
		buffer.append(character);
		advance();
		return this;

	}

	// copies literal text up to the next format specifier; "%%" yields a single '%'
	private void advance() {
		while (!finished) {
			int newPos = pattern.indexOf('%', position);
			if (newPos < 0) {
				newPos = pattern.length();
				finished = true;
			}
			// newPos++ steps past the % so that position lands on the specifier; for "a%sb" the
			// first pass appends "a" and reads 's'.
			buffer.append(pattern.substring(position, newPos++));
			position = newPos;
			if (finished) {
				continue;
			}
			specifier = pattern.charAt(position++);
			if (specifier != '%') {
				break;
			}
			buffer.append('%');
		}
	}

	public String toString() {
		return buffer.toString();
	}

	public String build() {
		if (!finished) {
			// Writes the text after the pending specifier verbatim. The pending specifier itself
			// is not written, and any later ones stay as raw text.
			buffer.append(pattern.substring(position));
			finished = true;
		}
		return buffer.toString();
	}

	public boolean isPending() {
		return !finished;
	}

	public char currentSpecifier() {
		return finished ? '\000' : specifier;
	}

	public MessageFormatter replaceCharAt(int position, char character) {
		buffer.setCharAt(position, character);
		return this;
	}
}
