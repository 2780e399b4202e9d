package portinglib;

import java.util.Vector;

/**
 * The game's strings, read from /texts.txt on first use: one string a line, the line number is
 * the id, and a backslash followed by n stands for a line break.
 */
public class StringTable {
	private static String[] strings = null;

	public static String get(int id) {
		if (strings == null) {
			read();
		}
		// Ids past the last line give an empty string.
		return id < strings.length ? strings[id] : "";
	}

	public static void unload() {
		strings = null;
	}

	/**
	 * Gives where the line after a break at end starts: past one space or newline.
	 */
	public static int nextLineStart(String text, int end) {
		// end is what findLineBreak returns, so the space or newline it stopped at is skipped.
		if (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n')) {
			return end + 1;
		}
		return end;
	}

	private static void read() {
		Vector lines = new Vector();
		try {
			String text = new String(Resources.readAll(StringTable.class.getResourceAsStream("/texts.txt")), "UTF-8");
			int start = 0;
			// Using <= gives text ending in a newline a trailing empty string: "a\nb\n" gives "a",
			// "b" and "".
			while (start <= text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				lines.addElement(unescape(text.substring(start, end)));
				start = end + 1;
			}
		} catch (Exception e) {
		}
		// After a failed read the lines taken so far remain; with none, every get returns "".
		strings = new String[lines.size()];
		lines.copyInto(strings);
	}

	private static String unescape(String line) {
		StringBuffer sb = new StringBuffer(line.length());
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
				sb.append('\n');
				i++;
			} else if (ch != '\r') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
