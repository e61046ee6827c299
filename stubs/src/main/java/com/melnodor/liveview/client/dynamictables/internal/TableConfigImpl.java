/*
 * Stand-in for the LiveView client's table configuration. Its lists are never null.
 */
package com.melnodor.liveview.client.dynamictables.internal;

import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.dynamictables.TableConfig;
import com.melnodor.sb.Schema;

import java.util.ArrayList;
import java.util.List;

public class TableConfigImpl implements TableConfig {
    private String tablename;
    private String description;
    private String shortDescription;
    private Schema schema;
    private List<List<String>> indices = new ArrayList<List<String>>();
    private QueryConfig aggregateQuery;
    private boolean saveInProject;
    private String rowDeleteRule;
    private List<String> tableDeleteRules = new ArrayList<String>();
    private int snapshotParallelism;
    private int snapshotConcurrency;
    private String persistenceFolder;
    private boolean persistenceRestoreDataOnStart;
    private List<FilteredTableAlias> filteredTableAliases = new ArrayList<FilteredTableAlias>();
    private List<Variable> variables = new ArrayList<Variable>();
    private List<FieldRule> fieldRules = new ArrayList<FieldRule>();
    private List<String> caseInsensitiveFieldNames = new ArrayList<String>();

    public TableConfigImpl(String tableName) {
        this.tablename = tableName;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    public String getTablename() {
        return tablename;
    }

    public TableConfig setTablename(String tablename) {
        this.tablename = tablename;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public TableConfig setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public TableConfig setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
        return this;
    }

    public Schema getSchema() {
        return schema;
    }

    public TableConfig setSchema(Schema schema) {
        this.schema = schema;
        return this;
    }

    public List<List<String>> getIndices() {
        return indices;
    }

    public TableConfig setIndices(List<List<String>> indices) {
        this.indices = orEmpty(indices);
        return this;
    }

    public QueryConfig getAggregateQuery() {
        return aggregateQuery;
    }

    public TableConfig setAggregateQuery(QueryConfig aggregateQuery) {
        this.aggregateQuery = aggregateQuery;
        return this;
    }

    public boolean isSaveInProject() {
        return saveInProject;
    }

    public TableConfig setSaveInProject(boolean saveInProject) {
        this.saveInProject = saveInProject;
        return this;
    }

    public String getRowDeleteRule() {
        return rowDeleteRule;
    }

    public TableConfig setRowDeleteRule(String rowDeleteRule) {
        this.rowDeleteRule = rowDeleteRule;
        return this;
    }

    public List<String> getTableDeleteRules() {
        return tableDeleteRules;
    }

    public TableConfig setTableDeleteRules(List<String> tableDeleteRules) {
        this.tableDeleteRules = orEmpty(tableDeleteRules);
        return this;
    }

    public int getSnapshotParallelism() {
        return snapshotParallelism;
    }

    public TableConfig setSnapshotParallelism(int snapshotParallelism) {
        this.snapshotParallelism = snapshotParallelism;
        return this;
    }

    public int getSnapshotConcurrency() {
        return snapshotConcurrency;
    }

    public TableConfig setSnapshotConcurrency(int snapshotConcurrency) {
        this.snapshotConcurrency = snapshotConcurrency;
        return this;
    }

    public String getPersistenceFolder() {
        return persistenceFolder;
    }

    public TableConfig setPersistenceFolder(String persistenceFolder) {
        this.persistenceFolder = persistenceFolder;
        return this;
    }

    public boolean isPersistenceRestoreDataOnStart() {
        return persistenceRestoreDataOnStart;
    }

    public TableConfig setPersistenceRestoreDataOnStart(boolean persistenceRestoreDataOnStart) {
        this.persistenceRestoreDataOnStart = persistenceRestoreDataOnStart;
        return this;
    }

    public List<FilteredTableAlias> getFilteredTableAliases() {
        return filteredTableAliases;
    }

    public void setFilteredTableAliases(List<FilteredTableAlias> filteredTableAliases) {
        this.filteredTableAliases = orEmpty(filteredTableAliases);
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = orEmpty(variables);
    }

    public List<FieldRule> getFieldRules() {
        return fieldRules;
    }

    public void setFieldRules(List<FieldRule> fieldRules) {
        this.fieldRules = orEmpty(fieldRules);
    }

    public List<String> getCaseInsensitiveFieldNames() {
        return caseInsensitiveFieldNames;
    }

    public void setCaseInsensitiveFieldNames(List<String> caseInsensitiveFieldNames) {
        this.caseInsensitiveFieldNames = orEmpty(caseInsensitiveFieldNames);
    }
}
