/*
 * Stand-in for the query layer's CASE column: CASE WHEN criteria THEN value ... ELSE value END.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {

	private final List<Object[]> whens = new ArrayList<>();
	private Object elseValue;

	public CaseExpression(String columnAlias) {
		super(null, columnAlias, columnAlias);
	}

	public void addWhen(Criteria criteria, Object value) {
		whens.add(new Object[] { criteria, value });
	}

	public void elseVal(Object value) {
		elseValue = value;
	}

	@Override
	public String toSQL() throws QueryConstructionException {
		StringBuilder sql = new StringBuilder("CASE");
		for (Object[] when : whens) {
			sql.append(" WHEN ").append(((Criteria) when[0]).toSQL()).append(" THEN ").append(operand(when[1]));
		}
		if (elseValue != null) {
			sql.append(" ELSE ").append(operand(elseValue));
		}
		return sql.append(" END").toString();
	}
}
