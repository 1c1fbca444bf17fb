// Stand-in for the framework: what a row waits for before it is saved.
package cn.cerc.db.core;

public enum DataRowState {
    None, Insert, Update, Delete
}
