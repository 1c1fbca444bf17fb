// Stand-in for the framework: a DataSet that SQL reads.
package cn.cerc.db.core;

public class SqlQuery extends DataSet {
}
