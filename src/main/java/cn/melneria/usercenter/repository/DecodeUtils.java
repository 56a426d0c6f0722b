/*
 * Parses the text EncodeBuilder writes, items of name:type:length:value placed back to back, and
 * hands each item's name, value and type to the caller's handler in order.
 */
package cn.melneria.usercenter.repository;

/**
 * 缓存文本的解码, 与EncodeBuilder对应.
 * 
 */
public class DecodeUtils {

	/**
	 * 值的类型
	 */
	public enum Type {
		LONG, INT, STRING;

		static Type of(Object value) {
			// Anything that is neither a Long nor an Integer, a Boolean for instance, is tagged
			// STRING and is read back as its text.
			return value instanceof Long ? LONG : value instanceof Integer ? INT : STRING;
		}
	}

	/**
	 * 逐项接收解码结果
	 */
	public interface ItemHandler {
		void handle(String name, String value, Type type);
	}

	/**
	 * Calls handler once per item, in the order the items were appended.
	 */
	public static void decode(String text, ItemHandler handler) {
		int pos = 0;
		while (pos < text.length()) {
			int nameEnd = text.indexOf(':', pos);
			int typeEnd = text.indexOf(':', nameEnd + 1);
			int lengthEnd = text.indexOf(':', typeEnd + 1);
			// The declared length, not a colon, ends the value, so a value may hold colons. For
			// "n:INT:2:22" the colons sit at 1, 5 and 7, the value runs from 8 to 8 + 2 = 10, and
			// the handler gets (n, 22, INT).
			int valueEnd = lengthEnd + 1 + Integer.parseInt(text.substring(typeEnd + 1, lengthEnd));
			handler.handle(text.substring(pos, nameEnd), text.substring(lengthEnd + 1, valueEnd), Type.valueOf(text.substring(nameEnd + 1, typeEnd)));
			pos = valueEnd;
		}
	}
}
