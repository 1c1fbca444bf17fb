// Stand-in for the framework: marks a service whose public methods are called by name.
package cn.cerc.mis.core;

public interface IService {
}
