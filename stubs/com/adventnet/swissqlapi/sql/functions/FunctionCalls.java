/*
 * Stand-in for SwisSQL's function call in a select column: NAME(argument, ...), each argument an
 * expression part as SelectColumn describes.
 */
package com.adventnet.swissqlapi.sql.functions;

import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.Vector;

public class FunctionCalls {

	private TableColumn functionName;
	private Vector functionArguments = new Vector();

	public FunctionCalls() {
	}

	public void setFunctionName(TableColumn functionName) {
		this.functionName = functionName;
	}

	public void setFunctionArguments(Vector functionArguments) {
		this.functionArguments = functionArguments;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(functionName.toString()).append('(');
		for (int i = 0; i < functionArguments.size(); i++) {
			if (i > 0) {
				text.append(", ");
			}
			text.append(SelectColumn.toSQL(functionArguments.get(i)));
		}
		return text.append(')').toString();
	}
}
