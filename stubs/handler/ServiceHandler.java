// Stand-in for Digital Turbine Ignite's service handler.
package handler;

public class ServiceHandler {
}
