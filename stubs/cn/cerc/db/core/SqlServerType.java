// Stand-in for the framework: the kinds of database a query is written for.
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql, Mssql, Sqlite
}
