/*
 * Lets a where built for a task overview drive a join between objects and tasks in the framework's
 * getAll query. getWhereForOverview wraps a task where between two SQL comment markers, and each
 * getAll hook looks for that marked text with getTaskWhereQuery. When the text is present, the
 * where gets it swapped for an always-true constraint. The FROM clause inner-joins a task
 * subselect built from that text, rows are grouped per object, and task columns and a sort key are
 * selected. Prefixes in the selected columns decide which group, location and subgroup joins are
 * added.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.database.contract.base.BasePmObjectContract;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.enums.SubFilterType;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.keyplan.uitzend.query.PmObjectQuery;
import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.query.Columns;
import builders.are.we.waf.database.query.WhereConstraints;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class PmObjectContract extends BasePmObjectContract {

	/**
	 * The markers are SQL block comments, so a where that holds them is still valid SQL; the regex
	 * below matches them quoted and case-insensitively.
	 */
	private static final String TASK_QUERY_START_COMMENT = "/* TASK_QUERY_START */";
	private static final String TASK_QUERY_END_COMMENT = "/* TASK_QUERY_END */";
	/**
	 * The greedy group does not cross line breaks, because there is no DOTALL and MULTILINE only
	 * affects ^ and $. On one line it runs from the first start marker to the last end marker.
	 */
	private static final Pattern TASK_QUERY_REGEX = Pattern.compile( "(?:" + Pattern.quote( TASK_QUERY_START_COMMENT ) + ")(.*)(?:" + Pattern.quote( TASK_QUERY_END_COMMENT ) + ")", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE );

	public PmObjectContract( WabSQLiteHelper wabSQLiteHelper ) {
		super( wabSQLiteHelper );
	}

	//region Overriding for Tasks>Objects query

	/**
	 * testable method that determines what the query for the TmTasks is in a given query.
	 *
	 * @param where a fully build (for getAll) query
	 * @return string containing the where query for tasks. null if non is supplied
	 */
	private String getTaskWhereQuery( final String where ) {
		// Stays null when no marked part is found; when there are several matches, the last one
		// wins.
		String taskWhereQuery = null;

		try {
			final Matcher taskQueryMatcher = TASK_QUERY_REGEX.matcher( where );

			while ( taskQueryMatcher.find() ) {
				taskWhereQuery = taskQueryMatcher.group( 1 );
			}
		} catch ( final PatternSyntaxException ex ) {
			WabApplication.captureException( ex );
		}

		return taskWhereQuery;
	}

	/**
	 * this looks at the given query and determines if there is a TmTasks querypart in it.
	 * If found, that part is replaced by an always-true constraint.
	 * Unless a single item is asked for, a not-archived constraint is appended.
	 *
	 * @param where query to parse
	 * @return the altered where query
	 */
	@Override
	protected String getAlteredWhereQueryForGetAll( final String where, final boolean singleItem ) {

		final String taskWhereQuery = getTaskWhereQuery( where );

		// String.replace swaps every literal occurrence of the task text and keeps the markers, so
		// START+T+END AND L becomes START+always-true+END AND L; setTablesForGetAll uses T for the
		// joined subselect instead.
		String alteredWhereQuery = taskWhereQuery != null
				? where.replace( taskWhereQuery, WhereConstraints.getAlwaysTrue() )
				: where;

		// Added after the replacement, so the not-archived object filter stays in the outer where.
		if ( !singleItem ) {
			alteredWhereQuery = appendAdditionSqlConstraint( alteredWhereQuery, PmObjectQuery.getFilterByNotArchivedSql() );
		}

		return alteredWhereQuery;
	}

	/**
	 * @param where sql statement to check
	 * @return true if the given where statement has a task subquery
	 */
	private boolean hasTaskWhereQuery( final String where ) {
		return getTaskWhereQuery( where ) != null;
	}

	@Override
	protected void setTablesForGetAll( final String where, final SQLiteQueryBuilder sqLiteQueryBuilder, final String[] allColumns ) {

		// Pieces of the FROM clause, joined by spaces at the end: the object table first, then the
		// task join, then the group, location and subgroup joins in that order.
		final ArrayList<String> queryPartsList = new ArrayList<>();

		boolean hasGroupLeftOuterJoin = false;
		boolean hasLocationLeftOuterJoin = false;
		boolean hasSubgroupLeftOuterJoin = false;

		// A join is added only when some selected column contains its prefix; for example, a
		// column holding _LOCATION_ adds the location left join. TASK is not checked here, because
		// the task join follows the where instead.
		for ( String column : allColumns ) {
			if ( column.contains( PmObjectContract.QUERY_SELECT_PREFIX.GROUP ) ) {
				hasGroupLeftOuterJoin = true;
			}
			if ( column.contains( PmObjectContract.QUERY_SELECT_PREFIX.LOCATION ) ) {
				hasLocationLeftOuterJoin = true;
			}
			if ( column.contains( PmObjectContract.QUERY_SELECT_PREFIX.SUBGROUP ) ) {
				hasSubgroupLeftOuterJoin = true;
			}
		}

		final String taskSelect = getTaskWhereQuery( where );
		final boolean isQueryingForTasks = taskSelect != null;

		queryPartsList.add( getTableName() );

		// The inner join keeps only objects with at least one matching task and gives one row per
		// matching task. The subselect is aliased with the task table's name, so task columns in
		// the outer query resolve against it.
		if ( isQueryingForTasks ) {

			queryPartsList.add( String.format( "INNER JOIN (%5$s) AS %2$s ON (%2$s.%3$s = %1$s.%4$s)"
					, getTableName()
					, TmTaskContract.TABLE_NAME
					, TmTaskContract.COLUMNS.PM_OBJECT_ID
					, COLUMNS.PM_OBJECT_ID
					, TmTaskContract.QueryHelper.getSelectForInnerJoinWithObject( taskSelect )
			) );
		}

		if ( hasGroupLeftOuterJoin ) {
			queryPartsList.add( String.format( "LEFT OUTER JOIN %2$s ON (%2$s.%3$s = %1$s.%4$s)", TABLE_NAME, PmGroupContract.TABLE_NAME, PmGroupContract.COLUMNS.PM_GROUP_ID, COLUMNS.PM_GROUP_ID ) );
		}
		if ( hasLocationLeftOuterJoin ) {
			queryPartsList.add( String.format( "LEFT OUTER JOIN %2$s ON (%2$s.%3$s = %1$s.%4$s)", TABLE_NAME, PmLocationContract.TABLE_NAME, PmLocationContract.COLUMNS.PM_LOCATION_ID, COLUMNS.PM_LOCATION_ID ) );
		}
		if ( hasSubgroupLeftOuterJoin ) {
			queryPartsList.add( String.format( "LEFT OUTER JOIN %2$s ON (%2$s.%3$s = %1$s.%4$s)", TABLE_NAME, PmSubgroupContract.TABLE_NAME, PmSubgroupContract.COLUMNS.PM_SUBGROUP_ID, COLUMNS.PM_SUBGROUP_ID ) );
		}

		sqLiteQueryBuilder.setTables( TextUtils.join( " ", queryPartsList ) );
	}

	@Override
	protected String getGroupByForGetAll( final String where ) {
		// if a task subquery is supplied, group by on the object
		if ( hasTaskWhereQuery( where ) ) {
			// Same condition as the inner task join, so the per-task rows fold into one row per
			// object for the GROUP_CONCAT and MIN columns.
			return "PmObject.pm_object_id";
		} else {
			return super.getGroupByForGetAll( where );
		}
	}

	@Override
	protected Columns getDefaultColumnsForSingleItem( String where, String sort ) {
		// Single-item reads always select group, subgroup and location columns under the prefixes
		// that setTablesForGetAll looks for, plus the blocking-tasks virtual column.
		final Columns defaultColumns = new Columns( FULL_COLUMNS_LIST );

		// add hasBlockingTasks
		defaultColumns.addVirtualColumn( TmTaskContract.QueryHelper.getSelectForObjectHasBlockingTasksWithinAWeek(), VIRTUAL_COLUMNS.HAS_BLOCKING_TASKS_COMING_WEEK );

		// add joined columns
		defaultColumns.addColumnsWithPrefix( QUERY_SELECT_PREFIX.GROUP, PmGroupContract.class );
		defaultColumns.addColumnsWithPrefix( QUERY_SELECT_PREFIX.SUBGROUP, PmSubgroupContract.class );
		defaultColumns.addColumnsWithPrefix( QUERY_SELECT_PREFIX.LOCATION, PmLocationContract.class );

		return defaultColumns;
	}

	@Override
	protected Columns getDefaultColumnsForGetAll( final String where, final String sort ) {
		//objects
		final Columns defaultColumns = new Columns( FULL_COLUMNS_LIST );

		// Without a task subquery, only the object columns are selected, so no prefixed column
		// triggers a join.
		if ( hasTaskWhereQuery( where ) ) {
			// add joined columns
			defaultColumns.addColumnsWithPrefix( QUERY_SELECT_PREFIX.LOCATION, PmLocationContract.class );

			// add the task columns with their prefix
			defaultColumns.addColumnsWithPrefix( QUERY_SELECT_PREFIX.TASK, TmTaskContract.class );

			// add title of task
			defaultColumns.addVirtualColumn( "GROUP_CONCAT(title, \", \")", VIRTUAL_COLUMNS.TASK_TITLES );

			// with a MIN() in the select, SQLite takes the task columns from the row holding the
			// minimum: the object's next task (otherwise from an arbitrary row of the group)
			defaultColumns.addVirtualColumn( "MIN(TmTask.task_sort_key)", "next_task_sort_key" );

			// add the object_task_sort_key (the alias is passed to TmTaskContract#getSortColumnForObjectsQuery)
			defaultColumns.add( TmTaskContract.QueryHelper.getSortColumnForObjectsQuery( VIRTUAL_COLUMNS.OBJECT_TASK_SORT_KEY ) );
		}

		return defaultColumns;
	}

	//endregion

	//region inner classes/interfaces/enums
	public static class QUERY_SELECT_PREFIX {
		/**
		 * Column prefixes that setTablesForGetAll matches with contains; if a prefix's text
		 * appears inside another column name, that column adds the join too.
		 */
		public static final String TASK = "_TASK_";
		public static final String GROUP = "_GROUP_";
		public static final String SUBGROUP = "_SUBGROUP_";
		public static final String LOCATION = "_LOCATION_";
	}

	public static class VIRTUAL_COLUMNS {
		public static final String HAS_BLOCKING_TASKS_COMING_WEEK = "HasBlockingTasksComingWeek";
		/**
		 * Private alias shared by the select column in getDefaultColumnsForGetAll and the sort in
		 * QueryHelper.getSortQuery; the two uses must stay equal.
		 */
		private static final String OBJECT_TASK_SORT_KEY = "object_task_sort_key";
		public static final String TASK_TITLES = "TaskTitles";
	}

	public final static class QueryHelper {

		public static String getSortQuery( final FilterType filterType ) {
			switch ( filterType ) {
				case TODO:
				case DEPARTMENT:
					return VIRTUAL_COLUMNS.OBJECT_TASK_SORT_KEY + " ASC";
				case MY_OBJECTS:
					return QueryHelper.getDefaultSortQuery();
				default:
					return null;
			}
		}

		public static String getWhereForOverview( final User user, final FilterType filterType, final EntryContext entryContext ) {
			return getWhereForOverview( user, filterType, entryContext, null );
		}

		public static String getWhereForOverview( final User user, final FilterType filterType, final EntryContext entryContext, final String searchQuery ) {
			// Starts as always-false, so combinations not handled below, such as DEPARTMENT with
			// ASSIGN, match no objects; the location filter is still appended.
			String result = WhereConstraints.getAlwaysFalse();
			// Read for every filter type, so user must not be null, even for MY_OBJECTS.
			final int rmEmployeeId = user.getRmEmployeeId();

			switch ( filterType ) {
				case TODO:
					switch ( entryContext ) {
						case TODAY: {
							result = TASK_QUERY_START_COMMENT +
									TmTaskContract.QueryHelper.getWhereEmployeeAndEntryContextAndFilterTypeAndSubType( rmEmployeeId, entryContext, filterType, SubFilterType.ALL ) +
									TASK_QUERY_END_COMMENT;
							break;
						}
						case LATER: {
							result = TASK_QUERY_START_COMMENT +
									TmTaskContract.QueryHelper.getWhereEmployeeAndEntryContextAndFilterTypeAndSubType( rmEmployeeId, entryContext, filterType, SubFilterType.ALL ) +
									TASK_QUERY_END_COMMENT;
							break;
						}
						case ASSIGN: {
							result = TASK_QUERY_START_COMMENT +
									TmTaskContract.QueryHelper.getWhereEmployeeAndEntryContextAndFilterTypeAndSubType( rmEmployeeId, entryContext, filterType, SubFilterType.ALL ) +
									TASK_QUERY_END_COMMENT;
							break;
						}
					}
					break;
				case DEPARTMENT:
					switch ( entryContext ) {
						case TODAY: {
							result = TASK_QUERY_START_COMMENT +
									TmTaskContract.QueryHelper.getWhereEmployeeAndEntryContextAndFilterTypeAndSubType( rmEmployeeId, entryContext, filterType, SubFilterType.ALL ) +
									TASK_QUERY_END_COMMENT;
							break;
						}
						case LATER: {
							result = TASK_QUERY_START_COMMENT +
									TmTaskContract.QueryHelper.getWhereEmployeeAndEntryContextAndFilterTypeAndSubType( rmEmployeeId, entryContext, filterType, SubFilterType.ALL ) +
									TASK_QUERY_END_COMMENT;
							break;
						}
					}
					break;
				case MY_OBJECTS:
					// Builds a plain object where without markers, so no task join follows;
					// searchQuery is used only here and is null when the three-argument overload
					// is called.
					PmObjectQuery objectQuery = new PmObjectQuery( "OBJECT_OVERVIEW - ALL" );
					objectQuery.filterBySearchQuery( searchQuery );
					result = objectQuery.build();
					break;
			}

			// Every result, always-false included, gets the constraint for the user's filtered
			// location ids appended.
			return appendAdditionSqlConstraint( result, PmObjectQuery.getFilterByLocationIdsSql( user.getFilteredPmLocationIdsAsList() ) );
		}

		public static String getDefaultSortQuery() {
			// COLLATE NOCASE makes SQLite compare ASCII letters without regard to case, so names
			// sort regardless of capitals.
			return "PmObject.name COLLATE NOCASE ASC";
		}
	}
	//endregion
}
