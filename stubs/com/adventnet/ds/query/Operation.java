/*
 * Stand-in for the query layer's arithmetic column, such as (COUNT(a.X) * 100).
 */
package com.adventnet.ds.query;

public class Operation extends Column {

	public enum operationType {
		ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

		private final String operator;

		operationType(String operator) {
			this.operator = operator;
		}
	}

	private final operationType operation;
	private final Object leftOperand;
	private final Object rightOperand;

	Operation(operationType operation, Object leftOperand, Object rightOperand) {
		super(null, operation.name());
		this.operation = operation;
		this.leftOperand = leftOperand;
		this.rightOperand = rightOperand;
	}

	@Override
	public String toSQL() throws QueryConstructionException {
		return "(" + operand(leftOperand) + " " + operation.operator + " " + operand(rightOperand) + ")";
	}
}
