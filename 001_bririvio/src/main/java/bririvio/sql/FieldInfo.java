package bririvio.sql;

/**
 * A column of a parsed CREATE statement, or a parameter of a prepared query: name, type name
 * (VARCHAR, INTEGER, ...), default value and the "in"/"out" direction of a procedure parameter.
 */
public class FieldInfo {

	/**
	 * Null until setName; toString then prints "name=[null]".
	 */
	String name = null;
	/**
	 * Starts empty, not null.
	 */
	String dataType = "";
	/**
	 * 0 when no length was set.
	 */
	int length = 0;
	/**
	 * A field counts as nullable unless setNullable(false) is called.
	 */
	boolean nullable = true;
	/**
	 * Null means no default, which differs from an empty default "".
	 */
	String defaultValue = null;
	/**
	 * Stays null unless setIO is called, as for a table column.
	 */
	String io = null;
	int position = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getIO() {
		return io;
	}

	public void setIO(String io) {
		this.io = io;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public String toString() {
		return "name=[" + name + "] type=[" + dataType + "] length=[" + length + "] nullable=[" + nullable
				+ "] default=[" + defaultValue + "] io=[" + io + "] position=[" + position + "]";
	}
}
