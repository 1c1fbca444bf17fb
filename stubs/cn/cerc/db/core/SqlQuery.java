// Stand-in for the framework: a DataSet that SQL reads.
package cn.cerc.db.core;

public abstract class SqlQuery extends DataSet {

    public abstract SqlQuery add(String format, Object... args);

    public abstract SqlQuery open();
}
