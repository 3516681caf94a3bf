/*
 * Stand-in for the query layer's SQL function column, such as COUNT(a.X) or
 * CAST(a.X AS NCHAR(30)).
 */
package com.adventnet.ds.query;

import java.util.StringJoiner;

public class Function extends Column {

	/**
	 * An argument written into the SQL verbatim.
	 */
	public static class ReservedParameter {

		private final String sql;

		public ReservedParameter(String sql) {
			this.sql = sql;
		}

		@Override
		public String toString() {
			return sql;
		}
	}

	private final String functionName;
	private final Object[] functionArguments;

	Function(String functionName, Object[] functionArguments) {
		super(null, functionName);
		this.functionName = functionName;
		this.functionArguments = functionArguments;
	}

	public Object[] getFunctionArguments() {
		return functionArguments;
	}

	@Override
	public String toSQL() throws QueryConstructionException {
		if ("CAST".equalsIgnoreCase(functionName) && functionArguments.length == 2) {
			return "CAST(" + operand(functionArguments[0]) + " AS " + functionArguments[1] + ")";
		}
		StringJoiner arguments = new StringJoiner(", ", functionName + "(", ")");
		for (Object argument : functionArguments) {
			arguments.add(operand(argument));
		}
		return arguments.toString();
	}
}
