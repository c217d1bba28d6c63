/*
 * Holds a data source's type and class name together with an ordered list of named references,
 * where each DataSourceRef carries only a name.
 */
package com.me.itom.ndm.conf.snap.model;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * DataSourceDefinition
 * </p>
 *
 * <p>
 * DataSourceDefinition Contains the list of dataSources Ref.
 * </p>
 *
 */
public class DataSourceDefinition {
    private String type;
    private String className;
    private List<DataSourceRef> dataSourceRefs;

    /**
     * Both constructors start with an empty list, so addDataSourceRef and getDataSourceRefNames
     * can be called right away.
     */
    public DataSourceDefinition() {
        this.dataSourceRefs = new ArrayList<DataSourceRef>();
    }

    public DataSourceDefinition(String type, String className) {
        this.type = type;
        this.className = className;
        this.dataSourceRefs = new ArrayList<DataSourceRef>();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by the other methods.
     */
    public List<DataSourceRef> getDataSourceRefs() {
        return dataSourceRefs;
    }

    /**
     * Copies each reference's name into a new list in list order, null names included; refs named
     * a and b give [a, b].
     */
    public List<String> getDataSourceRefNames() {
        List<String> refNames = new ArrayList<String>();
        for (DataSourceRef ref : dataSourceRefs) {
            refNames.add(ref.getName());
        }
        return refNames;
    }

    /**
     * The given list replaces the current one and is used from then on by addDataSourceRef and
     * getDataSourceRefNames.
     */
    public void setDataSourceRefs(List<DataSourceRef> dataSourceRefs) {
        this.dataSourceRefs = dataSourceRefs;
    }
    
    public void addDataSourceRef(DataSourceRef dataSourceRef) {
        this.dataSourceRefs.add(dataSourceRef);
    }

    /**
     * A reference is identified by its name alone; the no-arg constructor leaves the name null
     * until setName is called.
     */
    public static class DataSourceRef {
        private String name;

        public DataSourceRef() {
        }

        public DataSourceRef(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "DataSourceRef{" +
                    "name='" + name + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "DataSourceDefinition{" +
                "type='" + type + '\'' +
                ", className='" + className + '\'' +
                ", dataSourceRefs=" + dataSourceRefs +
                '}';
    }
}
