// Stand-in for Digital Turbine Ignite's service helper: it keeps the bridge it is given.
package helper;

import app.ignite.ServiceBridge;

public class ServiceHelper {
    public final ServiceBridge bridge;

    public ServiceHelper(ServiceBridge bridge) {
        this.bridge = bridge;
    }
}
