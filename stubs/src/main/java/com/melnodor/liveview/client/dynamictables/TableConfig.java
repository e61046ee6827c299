/*
 * Stand-in for the LiveView client's table configuration, with the beans it holds. The bean
 * setters are named after the fields of LiveViewCreateDropTables' TableConfig tuple, so that a
 * BeanPojoize fills them.
 */
package com.melnodor.liveview.client.dynamictables;

import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;

import java.util.List;

public interface TableConfig {

    class FilteredTableAlias {
        private String filter;
        private String formatter;

        public void setFilter(String filter) {
            this.filter = filter;
        }

        public void setFormatter(String formatter) {
            this.formatter = formatter;
        }
    }

    /**
     * A table variable; its type comes through setType, from the tuple's DataType string.
     */
    class Variable {
        private String name;
        private DataType type;
        private String insertInitialValue;
        private String updateInitialValue;

        public void setName(String name) {
            this.name = name;
        }

        public void setType(DataType type) {
            this.type = type;
        }

        public void setInsertInitialValue(String insertInitialValue) {
            this.insertInitialValue = insertInitialValue;
        }

        public void setUpdateInitialValue(String updateInitialValue) {
            this.updateInitialValue = updateInitialValue;
        }
    }

    class Assignment {
        private String fieldName;
        private String variableName;
        private String value;

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setVariableName(String variableName) {
            this.variableName = variableName;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    class RuleCase {
        private String test;
        private List<Assignment> insertAssignments;
        private List<Assignment> updateAssignments;

        public void setTest(String test) {
            this.test = test;
        }

        public void setInsertAssignments(List<Assignment> insertAssignments) {
            this.insertAssignments = insertAssignments;
        }

        public void setUpdateAssignments(List<Assignment> updateAssignments) {
            this.updateAssignments = updateAssignments;
        }
    }

    class FieldRule {
        private String description;
        private RuleCase defaultCase;
        private List<RuleCase> cases;

        public void setDescription(String description) {
            this.description = description;
        }

        public void setDefaultCase(RuleCase defaultCase) {
            this.defaultCase = defaultCase;
        }

        public void setCases(List<RuleCase> cases) {
            this.cases = cases;
        }
    }

    String getTablename();

    TableConfig setTablename(String tablename);

    String getDescription();

    TableConfig setDescription(String description);

    String getShortDescription();

    TableConfig setShortDescription(String shortDescription);

    Schema getSchema();

    TableConfig setSchema(Schema schema);

    List<List<String>> getIndices();

    TableConfig setIndices(List<List<String>> indices);

    QueryConfig getAggregateQuery();

    TableConfig setAggregateQuery(QueryConfig aggregateQuery);

    boolean isSaveInProject();

    TableConfig setSaveInProject(boolean saveInProject);

    String getRowDeleteRule();

    TableConfig setRowDeleteRule(String rowDeleteRule);

    List<String> getTableDeleteRules();

    TableConfig setTableDeleteRules(List<String> tableDeleteRules);

    int getSnapshotParallelism();

    TableConfig setSnapshotParallelism(int snapshotParallelism);

    int getSnapshotConcurrency();

    TableConfig setSnapshotConcurrency(int snapshotConcurrency);

    String getPersistenceFolder();

    TableConfig setPersistenceFolder(String persistenceFolder);

    boolean isPersistenceRestoreDataOnStart();

    TableConfig setPersistenceRestoreDataOnStart(boolean persistenceRestoreDataOnStart);

    List<FilteredTableAlias> getFilteredTableAliases();

    List<Variable> getVariables();

    List<FieldRule> getFieldRules();

    List<String> getCaseInsensitiveFieldNames();
}
