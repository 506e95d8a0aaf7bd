// Stand-in for Digital Turbine Ignite's on-device service interface.
package com.digitalturbine.ignite.cl.aidl;

public interface IIgniteServiceAPI {
}
