// Stand-in for the framework: a service part that takes or gives no fields.
package cn.cerc.mis.ado;

public class EmptyEntity extends CustomEntity {
}
