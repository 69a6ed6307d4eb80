// Stands in for ActiveAndroid: a small local replacement. A SELECT over one Model table; values are bound
// as parameters of the where clause.
package com.activeandroid.query;

import com.activeandroid.Database;
import com.activeandroid.Model;

import java.util.Arrays;
import java.util.List;

public class From {
	private final Class<? extends Model> table;
	private String where;
	private String[] args = {};
	private String orderBy;

	From(Class<? extends Model> table) {
		this.table = table;
	}

	/** The clause, with ? placeholders for the args (all Strings). */
	public From where(String clause, Object... args) {
		this.where = clause;
		this.args = Arrays.copyOf(args, args.length, String[].class);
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
		if (where != null) {
			sql.append(" WHERE ").append(where);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit != null) {
			sql.append(" LIMIT ").append(limit.intValue());
		}
		return (List<T>) (List<?>) Database.query(table, sql.toString(), args);
	}
}
