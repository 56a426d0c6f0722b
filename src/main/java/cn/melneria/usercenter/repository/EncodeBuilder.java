package cn.melneria.usercenter.repository;

/**
 * 缓存文本的编码: 每项写作 名称:类型:值长度:值, DecodeUtils.decode读回.
 * 
 */
public class EncodeBuilder {
	private StringBuilder buf = new StringBuilder();

	/**
	 * The value's length comes before it, so the value may hold any character, ':' included.
	 */
	public EncodeBuilder append(Object name, Object value) {
		String text = String.valueOf(value);
		buf.append(name).append(':').append(DecodeUtils.Type.of(value)).append(':').append(text.length()).append(':').append(text);
		return this;
	}

	public String toString() {
		return buf.toString();
	}
}
