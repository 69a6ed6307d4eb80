// Stands in for ActiveAndroid: a small local replacement. A SELECT over one Model table; values are bound
// as parameters of the where clause.
package com.activeandroid.query;

import com.activeandroid.Database;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class From {
	private final Class<? extends Model> table;
	private final StringBuilder where = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();
	private String orderBy;

	From(Class<? extends Model> table) {
		this.table = table;
	}

	/** Adds a clause with ? placeholders; several where calls are joined with AND. */
	public From where(String clause, Object... args) {
		if (where.length() > 0) {
			where.append(" AND ");
		}
		where.append('(').append(clause).append(')');
		if (args != null) {
			this.args.addAll(Arrays.asList(args));
		}
		return this;
	}

	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	public <T extends Model> List<T> execute() {
		return query(null);
	}

	/** The first matching row, or null. */
	public <T extends Model> T executeSingle() {
		List<T> list = query(1);
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	private <T extends Model> List<T> query(Integer limit) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(Database.tableName(table));
		if (where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit != null) {
			sql.append(" LIMIT ").append(limit.intValue());
		}
		return (List<T>) (List<?>) Database.query(table, sql.toString(), args.toArray());
	}
}
