/*
 * Stand-in for the persistence framework's metadata registry: reads a table's definition from the
 * PostgreSQL catalog, so tables created at run time are seen at once.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MetaDataUtil {

	private static final String COLUMNS = "SELECT upper(c.column_name), c.data_type, c.column_default LIKE 'nextval(%' OR c.is_identity = 'YES',"
			+ " EXISTS (SELECT 1 FROM information_schema.table_constraints t JOIN information_schema.key_column_usage k"
			+ " ON k.constraint_name = t.constraint_name AND k.table_schema = t.table_schema AND k.table_name = t.table_name"
			+ " WHERE t.constraint_type = 'PRIMARY KEY' AND t.table_schema = c.table_schema AND t.table_name = c.table_name AND k.column_name = c.column_name)"
			+ " FROM information_schema.columns c WHERE c.table_schema = current_schema() AND c.table_name = lower(?) ORDER BY c.ordinal_position";

	/**
	 * Null when the table does not exist.
	 */
	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(COLUMNS)) {
			statement.setString(1, tableName);
			TableDefinition definition = null;
			try (ResultSet columns = statement.executeQuery()) {
				while (columns.next()) {
					if (definition == null) {
						definition = new TableDefinition(tableName);
					}
					definition.addColumnDefinition(new ColumnDefinition(columns.getString(1), dataType(columns.getString(2)), columns.getBoolean(3)));
					if (columns.getBoolean(4)) {
						definition.getPrimaryKey().add(columns.getString(1));
					}
				}
			}
			return definition;
		} catch (SQLException e) {
			throw new MetaDataException("Reading the definition of " + tableName + " failed", e);
		}
	}

	private static String dataType(String postgresType) {
		switch (postgresType) {
		case "bigint":
			return "BIGINT";
		case "integer":
		case "smallint":
			return "INTEGER";
		case "boolean":
			return "BOOLEAN";
		case "character varying":
		case "character":
		case "text":
			return "CHAR";
		case "double precision":
		case "real":
			return "DOUBLE";
		case "numeric":
			return "DECIMAL";
		default:
			return postgresType.toUpperCase();
		}
	}
}
