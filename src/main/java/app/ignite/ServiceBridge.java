/*
 * Bundles an Ignite service API handle with a handler and a helper, and passes the helper this
 * bridge so it can reach both.
 */
package app.ignite;

import helper.ServiceHelper;

import handler.ServiceHandler;

import com.digitalturbine.ignite.cl.aidl.IIgniteServiceAPI;

public final class ServiceBridge {
    public ServiceHandler handler;
    public ServiceHelper helper;
    public IIgniteServiceAPI igniteService;

    public ServiceBridge(IIgniteServiceAPI igniteService, ServiceHandler serviceHandler) {
        this.handler = serviceHandler;
        // The helper gets this bridge before igniteService is assigned, so the helper's
        // constructor would see that field as null.
        this.helper = new ServiceHelper(this);
        this.igniteService = igniteService;
    }

}
